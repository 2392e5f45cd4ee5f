/*
 * Shows the logged-in customer's profile. It lets the customer edit name, surname, e-mail and
 * password, and ask for a phone number change. onCreate binds the widgets, locks every field and
 * calls resgataDadosCliente, which fetches the profile using the id stored under "login" in the
 * "login" SharedPreferences and only then reveals the edit button. The edit button is a two-step
 * toggle driven by editar: the first tap unlocks the fields, and later taps compare the passwords
 * and call enviaDadosAlteradosCliente. The phone request runs through its own dialog, and
 * popupIsShowing is shared by every dialog path so only one dialog is open at a time.
 */
package br.com.draroren.ziptaxi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import br.com.draroren.ziptaxi.ent.cls_retorno;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PerfilActivity extends Activity{
	
	/**
	 * Last toast shown by mensagem, kept so the next message can cancel it instead of waiting
	 * behind it.
	 */
	private Toast toast;
	/**
	 * True until the first tap on the edit button; from then on every tap on that same button
	 * means save.
	 */
	private boolean editar = true;
	
	/*
	 * Componentes da tela
	 */
	
	private TextView tvVoltarPerfil;
	private TextView tvEditarPerfil;
	private TextView tvAlterarTelefone;
	private EditText editNome;
	private EditText editSobrenome;
	private EditText editEmail;
	private EditText editTelefone;
	private EditText editSenha;
	private TextView tvSenha;
	private EditText editConfirmaSenha;
	private ProgressBar progressBar;
	/**
	 * Set before any dialog opens and cleared in each of that dialog's button handlers, so double
	 * taps or repeated server errors cannot stack several dialogs.
	 */
	private boolean popupIsShowing = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frm_perfil);
		// Keeps the keyboard closed on entry, since every field starts disabled.
		getWindow().setSoftInputMode(
			      LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		iniciaWidgets();
		
		// Fields start read-only and the edit button hidden until resgataDadosCliente fills them;
		// editTelefone is never enabled here, so the phone number can only change through
		// showAlertTel.
		editNome.setEnabled(false);
		editSobrenome.setEnabled(false);
		editEmail.setEnabled(false);
		editTelefone.setEnabled(false);
		editSenha.setEnabled(false);
		tvEditarPerfil.setVisibility(View.GONE);
		
		resgataDadosCliente();
		
		tvVoltarPerfil.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				voltar();
			}
		});
		
		tvEditarPerfil.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The first tap switches to edit mode: the button becomes save, the password field
				// is emptied, and the confirmation field and phone-change link appear. editar
				// stays false afterwards, so every later tap, including the performClick retries
				// in enviaDadosAlteradosCliente, takes the save branches below.
				if(editar){
					editar = false;
					tvEditarPerfil.setText(getResources().getString(R.string.texto_salvar));
					tvSenha.setText(getResources().getString(R.string.texto_alterar_senha_));
					editSenha.setEnabled(true);
					editNome.setEnabled(true);
					editSobrenome.setEnabled(true);
					editEmail.setEnabled(true);
					editNome.setTextColor(getResources().getColor(R.color.black));
					editNome.requestFocus();
					editSobrenome.setTextColor(getResources().getColor(R.color.black));
					editEmail.setTextColor(getResources().getColor(R.color.black));
					editSenha.setTextColor(getResources().getColor(R.color.black));
					editConfirmaSenha.setTextColor(getResources().getColor(R.color.black));
					editConfirmaSenha.setSingleLine(true);
					editSenha.getText().clear();
					editSenha.setHint(getResources().getString(R.string.texto_nova_senha));
					editConfirmaSenha.setVisibility(View.VISIBLE);
					editConfirmaSenha.setHint(getResources().getString(R.string.texto_confirmar_a_senha));
					tvAlterarTelefone.setVisibility(View.VISIBLE);
					
				}else if(!editSenha.getText().toString().equals(editConfirmaSenha.getText().toString())){
					// Saving is refused while the two password fields differ; two empty fields
					// count as equal and go on to the request.
					mensagem(getResources().getString(R.string.texto_as_duas_senhas_precisa_ser_identicas));
				}else{
					enviaDadosAlteradosCliente();
					
				}
				
			}
		});
		
		
		tvAlterarTelefone.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Ignores taps while any dialog from this screen is still open.
				if(!popupIsShowing){
					popupIsShowing = true;
					showAlertTel();
				}
			}
		});

		
	}
	
	private void iniciaWidgets() {

		tvVoltarPerfil = (TextView) findViewById(R.id.tv_voltar_perfil);
		tvEditarPerfil = (TextView) findViewById(R.id.tv_editar_perfil);
		tvAlterarTelefone = (TextView) findViewById(R.id.tv_alterar_telefone_perfil);
		editNome = (EditText) findViewById(R.id.edit_nome_perfil);
		editSobrenome = (EditText) findViewById(R.id.edit_sobrenome_perfil);
		editEmail = (EditText) findViewById(R.id.edit_email_perfil);
		editTelefone = (EditText) findViewById(R.id.edit_tel_perfil);
		editSenha = (EditText) findViewById(R.id.edit_senha_perfil);
		tvSenha = (TextView) findViewById(R.id.tv_senha_perfil);
		editConfirmaSenha = (EditText) findViewById(R.id.edit_confirma_senha_perfil);
		progressBar = (ProgressBar) findViewById(R.id.progressBar_perfil);
	}
	
	/**
	 * Builds a non-cancelable dialog with a phone-type input and no title. On send it checks the
	 * length, then posts the number as a message, together with the stored user id and a fixed
	 * subject, and reports the result as a toast. Both buttons clear popupIsShowing, which the
	 * caller set before opening the dialog.
	 */
	private void showAlertTel(){
		LayoutInflater li = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View v = li.inflate(R.layout.frm_popup_com_edit, null);
		
		final EditText editAlterar = (EditText) v.findViewById(R.id.edit_popup);
		editAlterar.setInputType(InputType.TYPE_CLASS_PHONE);
		
		TextView tvTitulo = (TextView) v.findViewById(R.id.tv_titulo_popup);
		tvTitulo.setVisibility(View.GONE);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setView(v);
		
		builder.setMessage(getResources().getString(R.string.texto_popup_envie_seu_numero));
		builder.setCancelable(false);
				
		builder.setPositiveButton(getResources().getString(R.string.texto_enviar), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Accepts only 11 or 12 characters: 10 digits fails the <= 10 test, 13 fails the
				// >= 13 test, and an empty field is rejected as well.
				if(editAlterar.getText().toString().equals("")||(editAlterar.getText().toString().length() <= 10) || (editAlterar.getText().toString().length() >= 13)){
				
					mensagem(getResources().getString(R.string.texto_preencher_campos));
				
				}else{
					
					progressBar.setVisibility(View.VISIBLE);

					List<NameValuePair> parametro = new ArrayList<NameValuePair>();

					// Customer id saved at login; the default 0 is used when the key is absent.
					SharedPreferences sp = getSharedPreferences("login", MODE_PRIVATE);

					int id_login = sp.getInt("login", 0);

					parametro.add(new BasicNameValuePair("cod_usuario",
							String.valueOf(id_login)));
					parametro.add(new BasicNameValuePair("assunto",
							getResources().getString(R.string.assunto_troca_telefone)));
					parametro.add(new BasicNameValuePair("mensagem",
							editAlterar.getText().toString()));

					AsyncHttpRequests_V3 objHTTP = new AsyncHttpRequests_V3(
							PerfilActivity.this, CustomAplication.getStrServidor()
									+ getResources().getString(R.string.enviar_mensagem_usuario), new AsyncTaskCompleteListener() {
								
								@Override
								public void onTaskComplete_async(
										cls_retorno objretorno) {
									progressBar.setVisibility(View.GONE);
									
									// An empty error text means a reply came back, so only then is
									// the body parsed; any transport error goes straight to the
									// failure toast.
									if(objretorno.getMens_Erro().equals("")){
										
										JsonParser parser = new JsonParser();
										JsonObject obj = parser.parse(objretorno.getStrJson()).getAsJsonObject();
									
										int codRetorno = obj.get("cod_retorno").getAsInt();
										
										// 1 is the only success code; 0, -1 and -2 all show the
										// same failure toast, and any other value shows nothing.
										switch (codRetorno) {
										case 1:
											mensagem(getResources().getString(R.string.texto_dados_enviados));
											
											break;
											
										case 0:
											mensagem(getResources().getString(R.string.texto_erro_mensagem_enviada));
											
											break;
											
										case -1:
											mensagem(getResources().getString(R.string.texto_erro_mensagem_enviada));
											
											break;
											
										case -2:
											mensagem(getResources().getString(R.string.texto_erro_mensagem_enviada));
											
											break;

										default:
											break;
										}
									}else{
										mensagem(getResources().getString(R.string.texto_erro_mensagem_enviada));
									}
									
								}
							});

					objHTTP.execute(parametro);
				}
				// Cleared on every send, whether validation failed or the request was just
				// started, because the dialog was already dismissed above.
				popupIsShowing = false;
									
				}

		});

		builder.setNegativeButton(getResources().getString(R.string.texto_cancelar), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				popupIsShowing = false;
			}
		});
		
		AlertDialog alerta = builder.create();
		alerta.show();
	
	}
	
	/**
	 * Loads the profile for the stored id. The edit button is revealed only on a positive
	 * cod_retorno, so a failed load leaves nothing editable. A non-positive code or a transport
	 * error shows an alert whose OK returns to PerfilLogadoActivity.
	 */
	public void resgataDadosCliente(){
		
		progressBar.setVisibility(View.VISIBLE);
		
		List<NameValuePair> parametros = new ArrayList<NameValuePair>();
		
		SharedPreferences sp = getSharedPreferences("login", MODE_PRIVATE);
		
		int id_login = sp.getInt("login", 0);
		
		parametros.add(new BasicNameValuePair("cod_cliente", String.valueOf(id_login)));
		
		
		AsyncHttpRequests_V3 objHTTP = new AsyncHttpRequests_V3(PerfilActivity.this, CustomAplication.getStrServidor()+getResources().getString(R.string.cliente_perfil_retorno), new AsyncTaskCompleteListener() {
			
			@Override
			public void onTaskComplete_async(cls_retorno objretorno) {
				progressBar.setVisibility(View.GONE);
				
				if(objretorno.getMens_Erro().equals("")){
					
					JsonParser parser = new JsonParser();
					JsonObject obj = parser.parse(objretorno.getStrJson()).getAsJsonObject();
					
					int codRetorno = obj.get("cod_retorno").getAsInt();
					
					// A positive code means a profile was found; the four fields are filled
					// straight from the JSON keys nome, sobrenome, email and celular.
					if(codRetorno > 0){						
						
						tvEditarPerfil.setVisibility(View.VISIBLE);
						editNome.setText(obj.get("nome").getAsString());
						editSobrenome.setText(obj.get("sobrenome").getAsString());
						editEmail.setText(obj.get("email").getAsString());
						editTelefone.setText(obj.get("celular").getAsString());
						
					}else{
						if(!popupIsShowing){
							popupIsShowing = true;
							CustomAplication.showDialogAlert(PerfilActivity.this, getResources().getString(R.string.texto_falha_na_conexao), 
									getResources().getString(R.string.texto_erro_servidor), 
									getResources().getString(R.string.texto_botao_ok), new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									popupIsShowing = false;
									voltar();
								}
							});
						}
					}
					
				}else{
					if(!popupIsShowing){
						popupIsShowing = true;
						CustomAplication.showDialogAlert(PerfilActivity.this, getResources().getString(R.string.texto_falha_na_conexao), 
								getResources().getString(R.string.texto_nao_conectado_nem_wifi_3g), 
								getResources().getString(R.string.texto_botao_ok), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								popupIsShowing = false;
								voltar();
							}
						});
					}
					
				}					
				
			}
		});
		
		objHTTP.execute(parametros);
		
	}
	
	
	/**
	 * Posts the edited data and is only reached after the password fields matched. Code 1 toasts
	 * success and leaves the screen. Code -1 toasts that the e-mail is taken and keeps the form
	 * open for correction. Code -2, any other code, or a transport error offers retry or cancel.
	 */
	public void enviaDadosAlteradosCliente(){
		progressBar.setVisibility(View.VISIBLE);
		
		SharedPreferences sp = getSharedPreferences("login", MODE_PRIVATE);
		
		int id_login = sp.getInt("login", 0);
		
		List<NameValuePair> parametros = new ArrayList<NameValuePair>();
		
		parametros.add(new BasicNameValuePair("cod_cliente", String.valueOf(id_login)));
		
		// Name and surname are sent as one value joined by a space, e.g. "A" and "B" become "A B".
		String nome = editNome.getText().toString()+" "+editSobrenome.getText().toString(); 
		parametros.add(new BasicNameValuePair("nome",nome));
		parametros.add(new BasicNameValuePair("email",editEmail.getText().toString()));
		parametros.add(new BasicNameValuePair("senha",editSenha.getText().toString()));
		
		
		AsyncHttpRequests_V3 objHTTP = new AsyncHttpRequests_V3(PerfilActivity.this, CustomAplication.getStrServidor()+getResources().getString(R.string.cliente_cadastro_criar), new AsyncTaskCompleteListener() {
					
					@Override
					public void onTaskComplete_async(cls_retorno objretorno) {
						progressBar.setVisibility(View.GONE);
						
						if(objretorno.getMens_Erro().equals("")){
							
							JsonParser parser = new JsonParser();
		    				JsonObject obj = parser.parse(objretorno.getStrJson()).getAsJsonObject();
							
							int codRetorno = obj.get("cod_retorno").getAsInt();
							
							if(codRetorno == 1){
								mensagem(getResources().getString(R.string.texto_dados_alterados));
								voltar();															
								
								
							}else if(codRetorno == -1){
								mensagem(getResources().getString(R.string.texto_email_ja_existe));
								
							}else if(codRetorno == -2){
								if(!popupIsShowing){
									popupIsShowing = true;
									CustomAplication.showDialogAlert(PerfilActivity.this, getResources().getString(R.string.texto_mensagem), 
											getResources().getString(R.string.texto_erro_servidor_tentar_novamente), 
											getResources().getString(R.string.texto_botao_tentar_novamente), new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											popupIsShowing = false;
											// Retry replays the save tap; since editar is already
											// false, this re-runs the password check and this
											// method with the current field values.
											tvEditarPerfil.performClick();										
											
										}
									}, getResources().getString(R.string.texto_cancelar), new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											popupIsShowing = false;
											voltar();
										}
									});
								}
								
							}else{
								// Unknown codes get the same retry/cancel dialog as -2.
								if(!popupIsShowing){
									popupIsShowing = true;
									CustomAplication.showDialogAlert(PerfilActivity.this, getResources().getString(R.string.texto_mensagem), 
											getResources().getString(R.string.texto_erro_servidor_tentar_novamente), 
											getResources().getString(R.string.texto_botao_tentar_novamente), new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											popupIsShowing = false;
											tvEditarPerfil.performClick();										
											
										}
									}, getResources().getString(R.string.texto_cancelar), new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											popupIsShowing = false;
											voltar();
										}
									});
								}
								
							}
							
						}else{
							// Transport failures also get the retry/cancel choice, with the same
							// texts as the server error codes.
							if(!popupIsShowing){
								popupIsShowing = true;
								CustomAplication.showDialogAlert(PerfilActivity.this, getResources().getString(R.string.texto_mensagem), 
										getResources().getString(R.string.texto_erro_servidor_tentar_novamente), 
										getResources().getString(R.string.texto_botao_tentar_novamente), new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										popupIsShowing = false;
										tvEditarPerfil.performClick();										
										
									}
								}, getResources().getString(R.string.texto_cancelar), new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										popupIsShowing = false;
										voltar();
									}
								});
							}
							
						}					
						
					}
				});
				
				objHTTP.execute(parametros);
	}
	
	public void mensagem(String texto){
        /*
         * Chamada da função toast para informar o sucesso/erro ao usuário 
         */
		if(toast != null) toast.cancel();
		// Cancelling the previous toast first lets a new message replace it at once instead of
		// queuing behind its long duration.
		toast = Toast.makeText(this, texto, Toast.LENGTH_LONG);
    	toast.setGravity(Gravity.CENTER, 0, 0);
    	toast.show();
}
	
	/**
	 * Volta para a tela de perfil logado
	 */
	private void voltar(){
		// Starts a new PerfilLogadoActivity instead of relying on the back stack, then finishes
		// this screen.
		startActivity(new Intent(this,PerfilLogadoActivity.class));
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	        // Back also goes through voltar and clears the shared perfil_logado flag; the key
	        // event is still passed to the superclass afterwards.
	        if(keyCode == KeyEvent.KEYCODE_BACK) {
		        voltar();
		        CustomAplication.perfil_logado = false;
		     
		    }
	        return super.onKeyDown(keyCode, event);

	}
}
