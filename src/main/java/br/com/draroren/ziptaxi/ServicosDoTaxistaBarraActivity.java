/*
 * Shows a bar of seven service icons for the taxi driver held in the app's current request, each
 * drawn in a selected or plain form. onCreateView inflates the layout and reads the driver's flags
 * once. From each flag it picks the icon's background and tooltip text, then wires each icon to
 * openToolTip. Icons and texts are fixed at that moment, so a later change to the stored driver is
 * not shown until the view is created again. Tapping an icon passes its prebuilt item and the
 * tapped view to openToolTip, which builds and shows a fresh popup.
 */
package br.com.draroren.ziptaxi;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import br.com.draroren.ziptaxi.ent.Taxista;

public class ServicosDoTaxistaBarraActivity extends Fragment{
	
	/**
	 * Icon views looked up in onCreateView; each one's background shows whether the driver offers
	 * that service.
	 */
	private ImageView img_credito_fragment_servico;
	private ImageView img_debito_fragment_servico;
	private ImageView img_cadeirante_fragment_servico;
	private ImageView img_animal_fragment_servico;
	private ImageView img_ingles_fragment_servico;
	private ImageView img_espanhol_fragment_servico;
	private ImageView img_tv_fragment_servico;
	
	/**
	 * Flags set in onCreateView from the driver's fields and read there to choose the drawables
	 * and tooltip texts.
	 */
	private boolean bol_credito_fragment_servico;
	private boolean bol_debito_fragment_servico;
	private boolean bol_cadeirante_fragment_servico;
	private boolean bol_animal_fragment_servico;
	private boolean bol_ingles_fragment_servico;
	private boolean bol_espanhol_fragment_servico;
	private boolean bol_tv_fragment_servico;
	
	/**
	 * Latest popup built by openToolTip; each tap replaces it with a new one.
	 */
	private QuickAction quickAction;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			 Bundle savedInstanceState) {
		
		// attachToRoot is false so the fragment manager, not this call, adds the view to
		// container.
		View tela = inflater.inflate(R.layout.frm_barra_servicos_do_taxista, container, false);
		
		img_credito_fragment_servico = (ImageView) tela.findViewById(R.id.img_credito_fragment_servico);
		img_debito_fragment_servico = (ImageView) tela.findViewById(R.id.img_debito_fragment_servico);
		img_cadeirante_fragment_servico = (ImageView) tela.findViewById(R.id.img_cadeirante_fragment_servico);
		img_animal_fragment_servico = (ImageView) tela.findViewById(R.id.img_animal_fragment_servico);
		img_ingles_fragment_servico = (ImageView) tela.findViewById(R.id.img_ingles_fragment_servico);
		img_espanhol_fragment_servico = (ImageView) tela.findViewById(R.id.img_espanhol_fragment_servico);
		img_tv_fragment_servico = (ImageView) tela.findViewById(R.id.img_tv_fragment_servico);
		
		// The driver comes from the request shared through CustomAplication, so a request with a
		// driver must be set before this fragment is shown.
		Taxista objTaxista = CustomAplication.getSolicitacao().getTaxista();
		
		// Only the string "1" (compared ignoring case) counts as offered, and "0", "" or any other
		// value gives false. For example, getcartao_credito() returning "1" yields true and the
		// credito_selec icon. Every getter must return a non-null string.
		bol_credito_fragment_servico = objTaxista.getcartao_credito().equalsIgnoreCase("1");
		bol_debito_fragment_servico =  objTaxista.getcartao_debito().equalsIgnoreCase("1");
		bol_cadeirante_fragment_servico =  objTaxista.getcadeirante().equalsIgnoreCase("1");
		bol_animal_fragment_servico = objTaxista.getanimais().equalsIgnoreCase("1");
		bol_ingles_fragment_servico =  objTaxista.getingles().equalsIgnoreCase("1");
		bol_espanhol_fragment_servico = objTaxista.getespanhol().equalsIgnoreCase("1");
		bol_tv_fragment_servico =  objTaxista.gettv().equalsIgnoreCase("1");
		
		img_credito_fragment_servico.setBackgroundResource(bol_credito_fragment_servico ? R.drawable.credito_selec : R.drawable.credito);
		img_debito_fragment_servico.setBackgroundResource(bol_debito_fragment_servico ? R.drawable.debito_selec : R.drawable.debito);
		img_cadeirante_fragment_servico.setBackgroundResource(bol_cadeirante_fragment_servico ? R.drawable.cadeirante_selec : R.drawable.cadeirante);
		img_animal_fragment_servico.setBackgroundResource(bol_animal_fragment_servico ? R.drawable.animal_selec : R.drawable.animal);
		img_tv_fragment_servico.setBackgroundResource(bol_tv_fragment_servico ? R.drawable.tv_selec : R.drawable.tv);
		img_ingles_fragment_servico.setBackgroundResource(bol_ingles_fragment_servico ? R.drawable.ingles_selec : R.drawable.ingles);
		img_espanhol_fragment_servico.setBackgroundResource(bol_espanhol_fragment_servico ? R.drawable.espanhol_selec : R.drawable.espanhol);
	
	      // Tooltip texts are chosen now from the flags and kept in final locals so the anonymous
	      // listeners below can use them; for example, a driver without debit gets the
	      // texto_nao_aceita_cartao_de_debito text.
	      final ActionItem creditoToolTip = new ActionItem(1, bol_credito_fragment_servico ? getString(R.string.texto_aceita_cartao_de_credito) 
	    		  													   : getString(R.string.texto_nao_aceita_cartao_de_credito));
	      final ActionItem debitoToolTip = new ActionItem(1 , bol_debito_fragment_servico ? getString(R.string.texto_aceita_cartao_de_debito) 
	    		  													  : getString(R.string.texto_nao_aceita_cartao_de_debito));
	      final ActionItem cadeiranteToolTip = new ActionItem(1, bol_cadeirante_fragment_servico ? getString(R.string.texto_aceita_cadeirantes) 
	    		  													      : getString(R.string.texto_nao_aceita_cadeirantes));
	      final ActionItem animalToolTip = new ActionItem(1, bol_animal_fragment_servico ? getString(R.string.texto_aceita_animais_de_estimacao) 
	    		  													  : getString(R.string.texto_nao_aceita_animais_de_estimacao));
	      final ActionItem tvToolTip = new ActionItem(1, bol_tv_fragment_servico ? getString(R.string.texto_possui_tv) 
	    		  											    : getString(R.string.texto_nao_possui_tv));
	      final ActionItem inglesToolTip = new ActionItem(1, bol_ingles_fragment_servico ? getString(R.string.texto_aceita_idioma_ingles) 
	    		  													  : getString(R.string.texto_nao_aceita_idioma_ingles));
	      final ActionItem espanholToolTip = new ActionItem(1, bol_espanhol_fragment_servico ? getString(R.string.texto_fala_espanhol) 
	    		  													  : getString(R.string.texto_nao_fala_espanhol));


			
	      // Each listener passes its own prebuilt item together with the tapped view, so the popup
	      // shows that icon's text.
	      img_credito_fragment_servico.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v){
					openToolTip(creditoToolTip, v);
				      
				}
			});
			 
	      img_debito_fragment_servico.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v){
					openToolTip(debitoToolTip, v);
				}
			});
	      
	      img_cadeirante_fragment_servico.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v){
					openToolTip(cadeiranteToolTip, v);
				}
			});
	      
	      img_animal_fragment_servico.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v){
					openToolTip(animalToolTip, v);
				}
			});
	      
	      img_tv_fragment_servico.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v){
					openToolTip(tvToolTip, v);
				}
			});
	      
	      img_ingles_fragment_servico.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v){
					openToolTip(inglesToolTip, v);
				}
			});
	      
	      img_espanhol_fragment_servico.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v){
					openToolTip(espanholToolTip, v);
				}
			});
			
		
		return tela;
		}
		
	/**
	 * Builds a new popup from the tapped view's context, adds the single item and calls show with
	 * that view; the previous popup is not reused, only the field reference is replaced.
	 */
	private void openToolTip(ActionItem action, View v){
	      quickAction = new QuickAction(v.getContext());
		  
	      quickAction.addActionItem(action);
		  
	      quickAction.show(v);
		
	}
	
	
}
