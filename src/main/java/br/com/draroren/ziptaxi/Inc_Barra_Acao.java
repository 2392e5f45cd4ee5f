/*
 * Bottom action bar fragment with three icons that lead to Principal, to the profile or login
 * screen, and to PerfilLogadoActivity. Each time its view is built, it copies the saved client
 * code into the shared Solicitacao held by CustomAplication. It then highlights the icon that
 * matches the host activity. Each click moves the highlight, starts the target activity and
 * finishes the host, so switching screens replaces the current one instead of stacking on it.
 */
package br.com.draroren.ziptaxi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import br.com.draroren.ziptaxi.ent.Solicitacao;

public class Inc_Barra_Acao extends Fragment{
	
	private ImageView img_carros;	
	private ImageView img_menu_mais;
	private ImageView img_perfil;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);

	}
	
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
	
    	// Reads the same login preference as HistoricoCorridasActivity; 0 means no client code is
    	// saved.
    	SharedPreferences sp = getActivity().getSharedPreferences("login",Context.MODE_PRIVATE);
		final int codCliente = sp.getInt("login",0);
		
		// The shared Solicitacao gets the saved client code, or 0 when none is saved, each time
		// the bar's view is built.
		if(codCliente != 0){
			Solicitacao objSOL = CustomAplication.getSolicitacao();
			objSOL.setCodCliente(codCliente);
			CustomAplication.setSolicitacao(objSOL);	
		}
		else{
			Solicitacao objSOL = CustomAplication.getSolicitacao();
			objSOL.setCodCliente(0);
			CustomAplication.setSolicitacao(objSOL);	
		}
		
    	View Tela = inflater.inflate(R.layout.frm_inc_barra_acao, container, false);
    	
    	img_carros 	 = (ImageView)Tela.findViewById(R.id.img_carros_barra_acao); 
    	img_perfil   = (ImageView)Tela.findViewById(R.id.img_perfil_barra_acao);
    	img_menu_mais= (ImageView)Tela.findViewById(R.id.img_menu_mais_barra_acao);
    	
    	// Destaca na barra o ícone da tela atual
    	if(getActivity().getClass() == Principal.class){
    		img_carros.setBackgroundResource(R.drawable.menu_chamada_selec);
    		img_menu_mais.setBackgroundResource(R.drawable.menu_mais);		
			img_perfil.setBackgroundResource(R.drawable.menu_perfil);
    	}
    	else if(getActivity().getClass() == Login.class){
			img_perfil.setBackgroundResource(R.drawable.menu_perfil_selec);
			img_carros.setBackgroundResource(R.drawable.menu_chamada);
			img_menu_mais.setBackgroundResource(R.drawable.menu_mais);			
    	}    	
    	else if(getActivity().getClass() == PerfilLogadoActivity.class){
			img_menu_mais.setBackgroundResource(R.drawable.menu_mais_selec);
			img_carros.setBackgroundResource(R.drawable.menu_chamada);
			img_perfil.setBackgroundResource(R.drawable.menu_perfil);					
		}else{
			img_menu_mais.setBackgroundResource(R.drawable.menu_mais);		
			img_carros.setBackgroundResource(R.drawable.menu_chamada);
			img_perfil.setBackgroundResource(R.drawable.menu_perfil);
		}    	
    	
    	img_carros.setOnClickListener(new View.OnClickListener() 
    	{
    		@Override
    		public void onClick(View view)
    		{    			
    			
    			//Principal
    			img_carros.setBackgroundResource(R.drawable.menu_chamada_selec);    
    			img_perfil.setBackgroundResource(R.drawable.menu_perfil);
    			img_menu_mais.setBackgroundResource(R.drawable.menu_mais);				

    			startActivity(new Intent(getActivity(), Principal.class));
				// Finishing the host keeps it out of the back stack, so Back won't return to it.
				getActivity().finish();				

    		}
    	});    	    	
    	
    	img_perfil.setOnClickListener(new View.OnClickListener() 
    	{    		
    		@Override
    		public void onClick(View view)
    		{

			    //PerfilActivity/Login						
				img_perfil.setBackgroundResource(R.drawable.menu_perfil_selec);
				img_carros.setBackgroundResource(R.drawable.menu_chamada);
				img_menu_mais.setBackgroundResource(R.drawable.menu_mais);
				// A logged-in client goes to PerfilActivity with an empty prev_activity extra;
				// otherwise Login opens with prev_activity set to perfil.
				startActivity(new Intent(getActivity(), (codCliente != 0 ? PerfilActivity.class : Login.class)).putExtra("prev_activity", (codCliente != 0 ? "" : "perfil")));					
				getActivity().finish();
				
    		}
    	});    	
    	
    	img_menu_mais.setOnClickListener(new View.OnClickListener() 
    	{
    		@Override
    		public void onClick(View view)
    		{
    			//PerfilLogadoActivity
    			img_menu_mais.setBackgroundResource(R.drawable.menu_mais_selec);
    			img_perfil.setBackgroundResource(R.drawable.menu_perfil);
    			img_carros.setBackgroundResource(R.drawable.menu_chamada);
    			
    			// Like the other icons, this starts its target whether or not the host already is
    			// that activity.
    			startActivity(new Intent(getActivity(), PerfilLogadoActivity.class));
    			getActivity().finish();

    		}
    	});
    
    	return Tela;
    }
}
