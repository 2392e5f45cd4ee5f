/*
 * Shows the splash screen and decides where the app opens, going straight to Principal when there
 * is no network or no stored client code. Otherwise, after a 1500 ms delay, it asks the server for
 * the client's latest request. If one is open, it rebuilds it into a Solicitacao with its driver
 * and address, stores it in CustomAplication and opens the screen for its status. onDestroy
 * cancels the delayed runnable, and the back key is blocked while the splash is up.
 */
package br.com.draroren.ziptaxi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import br.com.draroren.ziptaxi.ent.Endereco;
import br.com.draroren.ziptaxi.ent.Solicitacao;
import br.com.draroren.ziptaxi.ent.Taxista;
import br.com.draroren.ziptaxi.ent.cls_retorno;
import br.com.draroren.ziptaxi.util.Util;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SplashScreen extends Activity {
	/**
	 * Set only when the network is available; stays null otherwise, which onDestroy checks before
	 * removing callbacks.
	 */
	Handler handlerVerifSoliPendente = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frm_splash);
		
		// Empties the shared list of driver images each time the splash starts.
		CustomAplication.ListaImgDetaxistas.clear();
		
		if (Util.isNetworkAvailable(SplashScreen.this)){
			handlerVerifSoliPendente = new Handler();
			handlerVerifSoliPendente.postDelayed(R_VerifSoliPendente, 1500);
		}else{
			startActivity(new Intent(SplashScreen.this, Principal.class));
			finish();
		}
	}
	
	private Runnable R_VerifSoliPendente = new Runnable() {
		
		@Override
		public void run() {
			// Removes any further post of this runnable so the check is not repeated.
			handlerVerifSoliPendente.removeCallbacks(R_VerifSoliPendente);
			verificarSeExisteSolicitacaoPendente(); // Verifica se ha alguma solicitação em aberto
		}
	};
	
	private void verificarSeExisteSolicitacaoPendente(){
		SharedPreferences settings = getSharedPreferences("login", MODE_PRIVATE);
		// Key "login" in the "login" preferences holds the client code; 0, the default when
		// nothing is stored, means no logged-in client and leads to Principal.
		int CodCliente_SP = settings.getInt("login", 0);
		if (CodCliente_SP != 0){
			final List<NameValuePair> parametros = new ArrayList<NameValuePair>();
			parametros.add(new BasicNameValuePair("cod_cliente", String.valueOf(CodCliente_SP)));
			
			// The request carries cod_cliente as its only parameter; the listener runs when the
			// call completes, and each branch that opens a screen also calls finish so the splash
			// leaves the back stack.
			new AsyncHttpRequests_V3(SplashScreen.this, CustomAplication.getStrServidor()+getString(R.string.status_ultima_solicitacao), 
									new AsyncTaskCompleteListener() {
						
						@Override
						public void onTaskComplete_async(cls_retorno objretorno) {
							// An empty error message means success. On any error Principal opens,
							// as it does with no network.
							if (objretorno.getMens_Erro().equalsIgnoreCase("")){
								JsonParser parser = new JsonParser();
								JsonObject object = parser.parse(objretorno.getStrJson()).getAsJsonObject();
								// This and every field read below use get(...).getAs..., so each
								// must be present in the returned JSON.
								int cod_retorno = object.get("cod_retorno").getAsInt();
								
								/*
								 * cod_retorno > 0 -> Possui solicitação em aberto
								 * caso contrário -> Não possui solicitação em aberto
								 */
								 
								if (cod_retorno > 0){
									CustomAplication.flag_sol_pendente = true;
									int TP_Solicitacao = object.get("tipo_sol").getAsInt();
									int cod_status = object.get("cod_status").getAsInt();
									int cod_solicitacao = object.get("cod_solicitacao").getAsInt();
									int cod_expressa = object.get("cod_expressa").getAsInt();
									
									Solicitacao objSOL = new Solicitacao();
									objSOL.setCodCliente(CodCliente_SP);
									// An express code above zero takes precedence as the id:
									// cod_expressa 7 and cod_solicitacao 12 give id 7, while
									// cod_expressa 0 gives id 12.
									if (cod_expressa > 0){
										objSOL.setId(cod_expressa);
									}else{
										objSOL.setId(cod_solicitacao);
									}
									objSOL.setOrigemLat(object.get("origemLat").getAsDouble());
									objSOL.setOrigemLng(object.get("origemLng").getAsDouble());
									
									Taxista t = new Taxista();
									t.setCodTaxista(object.get("cod_taxista").getAsInt());
									t.setNomeTaxi(object.get("nomeTaxista").getAsString());
									t.setCelular(object.get("celular").getAsString());
									t.setPlaca(object.get("placa").getAsString());
									t.setModelo(object.get("veiculo").getAsString());
									// The response carries no rating, so it starts at 0.
									t.setAvaliacao(0);
									t.setdistanciaEstimada(object.get("distanciaEstimada").getAsString());
									t.settempoEstimado(object.get("tempoEstimado").getAsString());
									objSOL.setTaxista(t);
									
									Endereco e = new Endereco();
									e.setReferencia(object.get("referencia").getAsString());
									e.setenderecoOrigem(object.get("enderecoOrigem").getAsString());
									objSOL.setEndereco(e);
									
									
									// The server's type maps inversely to the local one: tipo_sol
									// 1 stores tipo 0, and any other value stores tipo 1. The
									// request is stored before startActivity so the next screen
									// can read it.
									if (TP_Solicitacao == 1) { // Solicitacao Expressa
										objSOL.setTipoSolicitacao(0);
										CustomAplication.setSolicitacao(objSOL);
										
										// Status 1 opens the waiting screen for this type, 2 or 5
										// open ChamadaAceitaActivity and 3 opens
										// FinalizarActivity; the direct branch below follows the
										// same rule.
										if (cod_status == 1){ //Aguardando confirmação...
											startActivity(new Intent(SplashScreen.this, AguardandoExpressaActivity.class));
											finish();
										}
										
										if ((cod_status == 2) || (cod_status == 5)){ // Chamada aceita
											startActivity(new Intent(SplashScreen.this, ChamadaAceitaActivity.class));
											finish();
										}
										
										if (cod_status == 3){
											startActivity(new Intent(SplashScreen.this, FinalizarActivity.class));
											finish();
										}
									} else {
										objSOL.setTipoSolicitacao(1);
										CustomAplication.setSolicitacao(objSOL);
										
										if (cod_status == 1){ // Aguardando confirmação...
											startActivity(new Intent(SplashScreen.this, AguardandoDiretaActivity.class));
											finish();
										}
										if ((cod_status == 2) || (cod_status == 5)){ // Chamada aceita
											startActivity(new Intent(SplashScreen.this, ChamadaAceitaActivity.class));
											finish();
										}
										if (cod_status == 3){
											startActivity(new Intent(SplashScreen.this, FinalizarActivity.class));
											finish();
										}
									}
								}else{
									startActivity(new Intent(SplashScreen.this, Principal.class));
									finish();
								}
							}else{
								startActivity(new Intent(SplashScreen.this, Principal.class));
								finish();
							}
							
						}
						
						
			}).execute(parametros);
		}else{
			startActivity(new Intent(SplashScreen.this, Principal.class));
			finish();
		}
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (handlerVerifSoliPendente != null){
			handlerVerifSoliPendente.removeCallbacks(R_VerifSoliPendente);
			handlerVerifSoliPendente = null;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Not calling super for back skips the default back handling, so the key does nothing
		// while the splash is shown.
		if (keyCode == KeyEvent.KEYCODE_BACK){
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
