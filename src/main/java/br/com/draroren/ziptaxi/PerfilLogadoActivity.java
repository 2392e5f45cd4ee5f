/*
 * Menu screen for the profile area, routing taps to profile, ride history, how-it-works, store
 * rating and contact screens, and handling logout. Login state is the int under "login" in the
 * "login" SharedPreferences, where 0 means logged out. Profile and history re-read that value on
 * each tap and send a logged-out user to Login with prev_activity set to perfil_logado. Logout
 * writes 0 back after confirmation, and Back clears CustomAplication.perfil_logado and returns to
 * Principal.
 */
package br.com.draroren.ziptaxi;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.draroren.ziptaxi.ent.Solicitacao;

public class PerfilLogadoActivity extends FragmentActivity{

	private RelativeLayout layout_perfil_logado;
	private RelativeLayout layout_historico_logado;
	private RelativeLayout layout_como_funciona_logado;
	private RelativeLayout layout_avalie_logado;
	private RelativeLayout layout_fale_com_ziptaxi_logado;
	private TextView tv_logout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frm_perfil_logado);
		
		SharedPreferences sharedPreferences = getSharedPreferences("login", MODE_PRIVATE);
		// Read once here only to decide whether the logout link is shown; each click handler reads
		// the value again.
		int id_login = sharedPreferences.getInt("login", 0);
		
		layout_perfil_logado = (RelativeLayout) findViewById(R.id.layout_perfil_logado);
		layout_historico_logado = (RelativeLayout) findViewById(R.id.layout_historico_logado);
		layout_como_funciona_logado = (RelativeLayout) findViewById(R.id.layout_como_funciona_logado);
		layout_avalie_logado = (RelativeLayout) findViewById(R.id.layout_avalie_logado);
		layout_fale_com_ziptaxi_logado = (RelativeLayout) findViewById(R.id.layout_fale_com_ziptaxi_logado);
		tv_logout = (TextView) findViewById(R.id.tv_logout_logado);
		
		layout_perfil_logado.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// cria instancia do sharedPreferences
				SharedPreferences sp = getSharedPreferences("login", MODE_PRIVATE);
				int codCliente = sp.getInt("login", 0);
				// Logged-in users open the profile, and others go to Login tagged with this screen
				// as origin; either way this menu finishes.
				if(codCliente != 0){
					startActivity(new Intent(PerfilLogadoActivity.this, PerfilActivity.class));
				}else{
					startActivity(new Intent(PerfilLogadoActivity.this, Login.class).putExtra("prev_activity", "perfil_logado"));
				}
				finish();
			}
		});
		
		layout_historico_logado.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SharedPreferences sp = getSharedPreferences("login", MODE_PRIVATE);
				int codCliente = sp.getInt("login", 0);
				if(codCliente != 0){
					startActivity(new Intent(PerfilLogadoActivity.this, HistoricoCorridasActivity.class));
				}else{
					startActivity(new Intent(PerfilLogadoActivity.this, Login.class).putExtra("prev_activity", "perfil_logado"));
				}				
				finish();
			}
		});
		
		layout_como_funciona_logado.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// How-it-works and rating leave this menu open underneath, while the other entries
				// finish it.
				startActivity(new Intent(PerfilLogadoActivity.this, ComoFuncionaActivity.class));
			}
		});
		
		layout_avalie_logado.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the app's store page through whatever app handles a view intent for that
				// address.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=br.com.draroren.ziptaxi"));
				startActivity(browserIntent); 
			}
		});
		
		layout_fale_com_ziptaxi_logado.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(PerfilLogadoActivity.this, FaleComZiptaxiActivity.class));
				finish();
			}
		});
		
		// The link is shown by default and hidden only when no customer id is stored.
		tv_logout.setVisibility(View.VISIBLE);
		if(id_login == 0)
			tv_logout.setVisibility(View.GONE);
		
		tv_logout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				final SharedPreferences sp = getSharedPreferences("login", MODE_PRIVATE);
				final int codCliente = sp.getInt("login", 0);	
				if(codCliente != 0){
					Solicitacao objSOL = CustomAplication.getSolicitacao();
                    // Copies the current id onto the shared Solicitacao before asking for
                    // confirmation.
                    objSOL.setCodCliente(codCliente);
                    CustomAplication.setSolicitacao(objSOL);
					
					CustomAplication.showDialogAlert(PerfilLogadoActivity.this, getString(R.string.texto_atencao), getString(R.string.texto_deseja_deslogar), 
							getString(R.string.texto_sim), new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Confirming writes 0, the logged-out value every check here
									// tests, with commit so it is stored before Login opens; the
									// "no" button has no listener and just closes the dialog.
									sp.edit().putInt("login", 0).commit();
									
									startActivity(new Intent(PerfilLogadoActivity.this, Login.class).putExtra("prev_activity", "perfil_logado"));
									
									finish();
								}
							}, 
							getString(R.string.texto_nao), null);

				}
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		  if(keyCode == KeyEvent.KEYCODE_BACK) {
			  
			  // Back clears the perfil_logado flag and opens Principal explicitly, then still
			  // passes the key to the superclass.
			  CustomAplication.perfil_logado = false;
			  startActivity(new Intent(PerfilLogadoActivity.this, Principal.class));
			  finish();
		     
	     
		    }
		  return super.onKeyDown(keyCode, event);
	}
	
}
