/*
 * Password-recovery screen: it checks that the email field is non-blank, posts the email to the
 * server's recovery endpoint behind a blocking progress dialog, and turns the reply into a dialog.
 * If the request fails, the user is offered a retry that re-clicks the send button, which runs
 * validation and the request again. Otherwise the integer cod_retorno in the JSON reply picks the
 * message, and a positive code closes the screen once the user confirms.
 */
package br.com.draroren.ziptaxi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import br.com.draroren.ziptaxi.ent.cls_retorno;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class EsqueciMinhaSenha extends Activity {
	private EditText email;
	private Button enviar;
	private ProgressDialog progress;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.frm_esqueci_minha_senha);
		
		email = (EditText) this.findViewById(R.id.editTextEmail_esqueci_senha);
		enviar = (Button) this.findViewById(R.id.button_esqueci_senha);
		
		enviar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				if(checkFields()) {
					
					List<NameValuePair> parametros = new ArrayList<NameValuePair>();
					parametros.add(new BasicNameValuePair("email", email.getText().toString()));
					
					// Indeterminate and not cancelable, so the user cannot send again until the
					// callback dismisses it.
					progress = ProgressDialog.show(EsqueciMinhaSenha.this, getString(R.string.texto_aguarde), EsqueciMinhaSenha.this.getString(R.string.texto_enviando_cadastro), true, false);
															
					new AsyncHttpRequests_V3(EsqueciMinhaSenha.this, CustomAplication.getStrServidor() + getString(R.string.recuperar_senha), new AsyncTaskCompleteListener() {
						
						@Override
						public void onTaskComplete_async(cls_retorno objretorno) {
							// Dismissed first on every path, errors included, so the screen never
							// stays blocked after a reply.
							progress.dismiss();
						
							
							// A non-empty error text from AsyncHttpRequests_V3 means the request
							// itself failed; the JSON body is parsed only when that text is empty.
							if(!objretorno.getMens_Erro().equals("")) {								
								CustomAplication.showDialogAlert(EsqueciMinhaSenha.this, EsqueciMinhaSenha.this.getString(R.string.texto_erro), EsqueciMinhaSenha.this.getString(R.string.texto_houve_erro_ao_tentar_enviar_seu_cadastro), EsqueciMinhaSenha.this.getString(R.string.texto_tentar_novamente), 
										new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											enviar.performClick();
										}
								}, getString(R.string.texto_cancelar), null);
							}
							else {
								JsonParser parser = new JsonParser();
								JsonObject retornoJson = parser.parse(objretorno.getStrJson()).getAsJsonObject();
							
								// The reply must be a JSON object with an integer cod_retorno;
								// otherwise parsing throws inside this callback.
								int codRetorno = retornoJson.get("cod_retorno").getAsInt();
									
								if(codRetorno == -4) 
								{
									CustomAplication.showDialogAlert(EsqueciMinhaSenha.this, EsqueciMinhaSenha.this.getString(R.string.texto_email_nao_cadastrado), EsqueciMinhaSenha.this.getString(R.string.texto_nao_foi_possivel_encontrar_email_em_nosso_sistema), EsqueciMinhaSenha.this.getString(R.string.texto_botao_ok));
								}
								else if(codRetorno == -3) 
								{
									CustomAplication.showDialogAlert(EsqueciMinhaSenha.this, EsqueciMinhaSenha.this.getString(R.string.texto_usuario_nao_cadastrado), EsqueciMinhaSenha.this.getString(R.string.texto_nao_foi_possivel_encontrar_login_em_nosso_sistema), EsqueciMinhaSenha.this.getString(R.string.texto_botao_ok));									
								}
								else if(codRetorno > 0) {
									CustomAplication.showDialogAlert(EsqueciMinhaSenha.this, EsqueciMinhaSenha.this.getString(R.string.texto_sucesso) + "!", EsqueciMinhaSenha.this.getString(R.string.texto_senha_enviada_ao_email), EsqueciMinhaSenha.this.getString(R.string.texto_botao_ok), 
											new DialogInterface.OnClickListener() {
												
												@Override
												public void onClick(DialogInterface dialog, int which) {
													EsqueciMinhaSenha.this.finish();
												}
										});
									
								}
								
							}
						}
					}).execute(parametros);
				}
				
			}
		});
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity directly; every key, back included, then goes on to the
		// default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK)
			finish();
		
		return super.onKeyDown(keyCode, event);		
	}
	
	private boolean checkFields() {
		
		boolean valido = true;
		
		// Only blank input is rejected, so a whitespace-only entry fails after trimming; the
		// untrimmed text is what gets sent.
		if(email.getText().toString().trim().equals("")) {
			CustomAplication.showDialogAlert(EsqueciMinhaSenha.this, EsqueciMinhaSenha.this.getString(R.string.texto_campo_incorreto),getString(R.string.texto_campo_email_nao_preenchido_corretamente),getString(R.string.texto_botao_ok));
			
			valido = false;
		}
	
		return valido;
	}
}
