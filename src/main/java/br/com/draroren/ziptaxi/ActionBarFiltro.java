/*
 * Fragment that draws a filter bar with back, cash, card and services buttons, and keeps the
 * chosen filters in the Solicitacao held by CustomAplication. Each change reads that shared
 * object, edits its flags and stores it back, so other screens see the same filters. The card and
 * services buttons open a list dialog through abrirDialogoFiltro, which passes the tapped index
 * and a filter key to setaValoresDaSolicitacao, where the flags and button icons are set. When the
 * host activity is ListaDeTaxistas, every change also clears its flag_primeira_vez and calls
 * AtualizaListaDeTaxistas.
 */
package br.com.draroren.ziptaxi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import br.com.draroren.ziptaxi.ent.Solicitacao;

public class ActionBarFiltro extends Fragment{

	private TextView tv_voltar, tv_dinheiro, tv_cartao, tv_mais, lbl_titulo;
	/**
	 * Cash filter state kept by the fragment; it starts true and is flipped by each tap on the
	 * cash button.
	 */
	private boolean dinheiro_check = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frm_action_bar_filtros, container, false);
		
		Drawable icon;
		
		Solicitacao objsol = CustomAplication.getSolicitacao();	
		// Each time the view is built, the stored cash flag is overwritten with this field, so a
		// new fragment always starts with cash selected whatever was saved before.
		objsol.setDinheiro(dinheiro_check);
		CustomAplication.setSolicitacao(objsol);
		
		lbl_titulo = (TextView) v.findViewById(R.id.lbl_titulo_action_bar_filtros_fragment);
		
		tv_voltar = (TextView) v.findViewById(R.id.bt_voltar_action_bar_filtros_fragment);
		 // Back starts Principal and finishes the host activity, so the filter screen is dropped
		 // from the back stack.
		 tv_voltar.setOnClickListener(new View.OnClickListener() {
		     public void onClick(View v) {
		    	 Intent it = new Intent(getActivity(), Principal.class);
		    	 startActivity(it);
		    	 getActivity().finish();
		     }
		 });
		
		 //Define qual título irá aparecer de acordo com a chamada da tela de filtro.
		 if(getActivity().getClass().equals(ConfirmacaoExpressaActivity.class)){
			 lbl_titulo.setText(R.string.texto_confirmacao);
		 }
		 // If neither class matches, the label keeps the title set in the layout.
		 if(getActivity().getClass().equals(ListaDeTaxistas.class)){
			 lbl_titulo.setText(R.string.texto_chamada_direta);
		 }
		
		// Botão de filtro para dinheiro	 
		tv_dinheiro = (TextView) v.findViewById(R.id.tv_dinheiro_action_bar_filtros_fragment);
		icon = getResources().getDrawable(dinheiro_check ? R.drawable.filtro_pag_selec : R.drawable.filtro_pag);
		tv_dinheiro.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
		tv_dinheiro.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Drawable icon;
				// The icon and the stored flag use the negated old value because the field is only
				// flipped afterwards; with dinheiro_check true, a tap shows filtro_pag and stores
				// false.
				icon = getResources().getDrawable(dinheiro_check ? R.drawable.filtro_pag : R.drawable.filtro_pag_selec);
				tv_dinheiro.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
					
				Solicitacao objsol = CustomAplication.getSolicitacao();	
				objsol.setDinheiro(!dinheiro_check);
				CustomAplication.setSolicitacao(objsol);
				dinheiro_check = ! dinheiro_check;
				
				//Action se estiver na tela de LIsta de chamada direta
				if(getActivity().getClass().getSimpleName().toString().equalsIgnoreCase("ListaDeTaxistas")){
					ListaDeTaxistas activity = (ListaDeTaxistas) getActivity();  
					activity.flag_primeira_vez = false;
					activity.AtualizaListaDeTaxistas();
				} 	
				
			}// fim onClick dinheiro
		});		
				
		//Botão de filtro para cartao
		tv_cartao = (TextView) v.findViewById(R.id.tv_cartao_action_bar_filtros_fragment); 
		// Unselected is the default icon; of the four exclusive credit/debit cases below, only the
		// one with neither flag set keeps it.
		icon = getResources().getDrawable(R.drawable.filtro_pag);
		
		if(objsol.getCredito() && !objsol.getDebito()){
			tv_cartao.setText(R.string.texto_credito);
			icon = getResources().getDrawable(R.drawable.filtro_pag_selec);
		}

		if(!objsol.getCredito() && objsol.getDebito()){
			tv_cartao.setText(R.string.texto_debito);
			icon = getResources().getDrawable(R.drawable.filtro_pag_selec);
		}
		
		if(objsol.getCredito() && objsol.getDebito()){
			tv_cartao.setText(R.string.texto_cred_deb);
			icon = getResources().getDrawable(R.drawable.filtro_pag_selec);
		}	
		
		if(!objsol.getCredito() && !objsol.getDebito()){
			tv_cartao.setText(R.string.texto_cartao);		
		}
		
		tv_cartao.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);	
		
	    tv_cartao.setOnClickListener(new View.OnClickListener(){
		    @Override
			public void onClick(View v){
				// This is the aray to be showed in the dialog
			    String[] myStringArray = {getString(R.string.texto_credito),
						 getString(R.string.texto_debito),
						 getString(R.string.texto_credito_debito),
						 getString(R.string.texto_limpar_filtro)}; 							
				
				// The key must match "pagamento_cartao" in setaValoresDaSolicitacao, and the array
				// order sets the switch index there: 0 credit, 1 debit, 2 both, 3 clear.
				abrirDialogoFiltro(myStringArray,"pagamento_cartao");// abre o dialogo de seleção do pagamento com critério de cartão de crédito/débito 
	    	}});
	    
		//Botão de filtro para serviços (mais)
		tv_mais = (TextView) v.findViewById(R.id.tv_mais_action_bar_filtros_fragment); 
		icon = getResources().getDrawable(R.drawable.filtro_mais);
		tv_mais.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
		
		// These checks run in order and each replaces the icon, so if several services are set,
		// the last true one shows; with animal and Spanish both true, espanhol_selec wins.
		if(objsol.getCadeirante()){
			icon = getResources().getDrawable(R.drawable.cadeirante_selec);
			tv_mais.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
		}
		
		if(objsol.getAnimal_estimacao()){
			icon = getResources().getDrawable(R.drawable.animal_selec);
			tv_mais.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
		}
		
		if(objsol.getIdioma_ingles()){
			icon = getResources().getDrawable(R.drawable.ingles_selec);
			tv_mais.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
		}
		
		if(objsol.getIdioma_espanhol()){
			icon = getResources().getDrawable(R.drawable.espanhol_selec);
			tv_mais.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
		}
						
		tv_mais.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// This is the aray to be showed in the dialog
				String[] myStringArray = {getString(R.string.texto_cadeirante),
						 getString(R.string.texto_animal_estimacao),
						 getString(R.string.texto_idioma_ingles),
						 getString(R.string.texto_idioma_espanhol),
						 getString(R.string.texto_limpar_filtro)};
					
				// This key must match "servicos" exactly as it is written in
				// setaValoresDaSolicitacao.
				abrirDialogoFiltro(myStringArray,"servicos");// abre o dialogo de seleção de serviços/bônus.
		    }});
				
				
		return v;
	}
	/**
	 * Builds a plain list dialog from items; tipo_filtro is final because the click listener
	 * captures it, and it picks which branch of setaValoresDaSolicitacao runs.
	 */
	public void abrirDialogoFiltro(String[] items, final String tipo_filtro) {

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, items);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
        .setAdapter(adapter, new DialogInterface.OnClickListener() {
             @Override
             public void onClick(DialogInterface dialog, int which) {
                // The 'which' argument contains the index position of the selected item 	
				 setaValoresDaSolicitacao(which,tipo_filtro); 
				 
				 //Se estiver na tela de LIsta de chamada direta ele busca os dados
				 if(getActivity().getClass().getSimpleName().toString().equalsIgnoreCase("ListaDeTaxistas")){
					 ListaDeTaxistas activity = (ListaDeTaxistas) getActivity(); 
					 activity.flag_primeira_vez = false; 
					 activity.AtualizaListaDeTaxistas();
				 }
             }
        });
        builder.show();
	}
	
	/**
	 * Reads the shared Solicitacao, changes only the group named by tipo_filtro, updates that
	 * button's icon and text, and stores the object back at the end; an unknown key changes
	 * nothing but the object is still stored back.
	 */
	private void setaValoresDaSolicitacao(int which, String tipo_filtro) {

		Solicitacao objsol = CustomAplication.getSolicitacao();

		
		Drawable icon;
		
		if (tipo_filtro.equals("servicos")) {// SET para os bonus
			// All four services are cleared first so at most one stays selected; picking index 2
			// leaves only Idioma_ingles true.
			objsol.setCadeirante(false);
			objsol.setAnimal_estimacao(false);
			objsol.setIdioma_ingles(false);
			objsol.setIdioma_espanhol(false);

			switch (which) {
			case 0:
				objsol.setCadeirante(true);
				icon = getResources().getDrawable(R.drawable.cadeirante_selec);
				tv_mais.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
				break;
			case 1:
				objsol.setAnimal_estimacao(true);
				icon = getResources().getDrawable(R.drawable.animal_selec);
				tv_mais.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
				break;
			case 2:
				objsol.setIdioma_ingles(true);
				icon = getResources().getDrawable(R.drawable.ingles_selec);
				tv_mais.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
				break;
			case 3:
				objsol.setIdioma_espanhol(true);
				icon = getResources().getDrawable(R.drawable.espanhol_selec);
				tv_mais.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
				break;
			case 4:// Limpar filtro
				objsol.setCadeirante(false);
				objsol.setAnimal_estimacao(false);
				objsol.setIdioma_ingles(false);
				objsol.setIdioma_espanhol(false);
				icon = getResources().getDrawable(R.drawable.filtro_mais);
				tv_mais.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
				break;
			}
			// Altera os textos dos campos
			tv_mais.setText(which != 4 ? R.string.texto_editar : R.string.texto_mais);
		}// Fim SET para os bonus
		
		
		// Each case sets both card flags, so the earlier credit/debit state never carries over;
		// index 2 sets both true and shows texto_cred_deb.
		if (tipo_filtro.equals("pagamento_cartao")) {// SET para o pagamento com cartão
			switch (which) {
			case 0://CREDITO
				objsol.setCredito(true);
				objsol.setDebito(false);
				
				tv_cartao.setText(R.string.texto_credito);
				break;
			case 1://DEBITO
				objsol.setDebito(true);
				objsol.setCredito(false);
				
				tv_cartao.setText(R.string.texto_debito);
				break;

			case 2://CREDITO e DEBITO
				objsol.setDebito(true);
				objsol.setCredito(true);
				
				tv_cartao.setText(R.string.texto_cred_deb);
				break;
			case 3:// Limpar filtros
				objsol.setDebito(false);
				objsol.setCredito(false);
				
				tv_cartao.setText(R.string.texto_cartao);
				
				break;
	
			}
			// Altera o ícone do campo
			icon = getResources().getDrawable(which != 3 ? R.drawable.filtro_pag_selec : R.drawable.filtro_pag);
			tv_cartao.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
		}// Fim SET para o pagamento com cartão

		// Seta as informações novas na classe
		CustomAplication.setSolicitacao(objsol);

	}

}
