/*
 * Lets a logged-in user write a message and send it to the server, then returns to
 * PerfilLogadoActivity. The send text runs validaCampos and, if that passes, enviaDadosMensagem
 * posts the stored user code, a fixed subject and the message body through AsyncHttpRequests_V3
 * while a progress dialog blocks the screen. The reply's cod_retorno chooses between a success
 * alert and a retry/cancel alert. The popUpIsShowing flag is shared by every alert so that only
 * one opens at a time, and each alert button clears it again.
 */
package br.com.draroren.ziptaxi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import br.com.draroren.ziptaxi.ent.cls_retorno;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FaleComZiptaxiActivity extends Activity {
	private EditText editEnderecoEmail,editConteudoEmail;
	private ProgressDialog dialog;
	private TextView tvFaleComZipTaxi,tvParaFaleComZipTaxi,tvFaleZipEnviar,tvVoltar;
	/**
	 * Set to true just before an alert opens and cleared in that alert's button handlers; while it
	 * is true, further alert requests are skipped.
	 */
	private boolean popUpIsShowing = false;//verifica se o popUp ja esta sendo exibido;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frm_fale_com_ziptaxi);
		
		editEnderecoEmail	  = (EditText) findViewById(R.id.edit_endereco_email_fale_com_zip);
		editConteudoEmail	  = (EditText) findViewById(R.id.edit_conteudo_email_fale_com_zip);
		tvFaleComZipTaxi	  = (TextView) findViewById(R.id.tv_fale_com_o_ziptaxi);
		tvParaFaleComZipTaxi  = (TextView) findViewById(R.id.tv_para_fale_com_zip);
		tvFaleZipEnviar		  = (TextView) findViewById(R.id.tv_falezip_enviar);
		tvVoltar			  = (TextView) findViewById(R.id.tv_voltar_fale_com_zip);
		
		
		Display display =getWindowManager().getDefaultDisplay();
		if(display.getWidth()<=240){//ajusta o tamanho do texto para componentes nos dispositivos com menor largura;
			tvVoltar.setTextSize(15);
			tvFaleZipEnviar.setTextSize(15);
			tvFaleComZipTaxi.setTextSize(15);
			tvParaFaleComZipTaxi.setTextSize(15);
			editEnderecoEmail .setTextSize(14);
		}

		tvFaleZipEnviar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When validation fails nothing is sent, because the validation alert has already
				// told the user.
				if(validaCampos()){
					enviaDadosMensagem();
				}
			}
		});
		
		tvVoltar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same exit as voltar: a new PerfilLogadoActivity is started and this activity is
				// finished, so it does not stay on the back stack.
				Intent it = new Intent(FaleComZiptaxiActivity.this,PerfilLogadoActivity.class);
				FaleComZiptaxiActivity.this.startActivity(it);
				FaleComZiptaxiActivity.this.finish();
				
			}
		});	
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps the progress dialog from outliving the activity if the activity is
		// destroyed while a request is still running.
		if(dialog!=null && dialog.isShowing()){
			dialog.dismiss();
		}
	}
	
	
	
	/**
	 * Builds the form parameters, shows the progress dialog and starts the request; all outcome
	 * handling happens in the listener once the request completes.
	 */
	private void enviaDadosMensagem(){
		List<NameValuePair> parametros = new ArrayList<NameValuePair>();
		SharedPreferences preferences = this.getSharedPreferences("login", MODE_PRIVATE);
		// The user code is stored under the key "login" in the "login" preferences file; 0 is sent
		// when nothing was saved.
		int iCodUsuario=preferences.getInt("login", 0);
		
		parametros.add(new BasicNameValuePair("cod_usuario",String.valueOf(iCodUsuario)));
		parametros.add(new BasicNameValuePair("assunto",this.getResources().getString(R.string.assunto_fale_com_zip)));
		parametros.add(new BasicNameValuePair("mensagem",editConteudoEmail.getText().toString()));

		// The last two arguments make it indeterminate and not cancelable, so the screen stays
		// blocked until the reply callback dismisses it.
		dialog = ProgressDialog.show(FaleComZiptaxiActivity.this, this.getResources().getString(R.string.texto_aguarde),this.getResources().getString(R.string.texto_enviando),true,false);
	
	// The URL is the server base from CustomAplication followed by the enviar_mensagem_usuario
	// path resource.
	AsyncHttpRequests_V3 task = new AsyncHttpRequests_V3(FaleComZiptaxiActivity.this,
				CustomAplication.getStrServidor()+this.getResources().getString(R.string.enviar_mensagem_usuario),new AsyncTaskCompleteListener() {
			@Override
			public void onTaskComplete_async(cls_retorno objretorno) {
				// The dialog is closed before the reply is parsed, so it closes on every outcome.
				if (dialog.isShowing() && dialog!=null) {
					dialog.dismiss();
				}
				
			// An empty Mens_Erro means the transport succeeded and getStrJson holds the server's
			// JSON; any other value goes to the retry alert in the else branch.
			if(objretorno.getMens_Erro().equals("")){
				JsonParser parser = new JsonParser();
				JsonObject jsonObject= parser.parse(objretorno.getStrJson()).getAsJsonObject();
				
				// Outcome mapping: 1 is success; -2, -1 and 0 all show the same error alert; any
				// other number shows nothing.
				int codRetorno = jsonObject.get("cod_retorno").getAsInt();


				switch (codRetorno) {
				case -2:
					// Retry dismisses the alert and clicks the send text programmatically, so
					// validaCampos runs again before a new request is made; Cancel returns to the
					// profile screen.
					if (!popUpIsShowing) {
						popUpIsShowing=true;
						CustomAplication.showDialogAlert(
								FaleComZiptaxiActivity.this,
								getResources().getString(R.string.texto_mensagem),
								getResources().getString(R.string.texto_erro_mensagem_enviada),
								getResources().getString(R.string.texto_botao_tentar_novamente),
								new DialogInterface.OnClickListener() { @Override
									public void onClick(DialogInterface dialog,int arg1) { dialog.dismiss();popUpIsShowing=false;
									tvFaleZipEnviar.performClick();}},
								getResources().getString(R.string.texto_cancelar),
								new DialogInterface.OnClickListener() { @Override
									public void onClick(DialogInterface dialog,int arg1) { dialog.dismiss();popUpIsShowing=false;
									voltar();}}								
								);
					}
					break;
				case -1:
					if (!popUpIsShowing) {
						popUpIsShowing=true;
						CustomAplication.showDialogAlert(
								FaleComZiptaxiActivity.this,
								getResources().getString(R.string.texto_mensagem),
								getResources().getString(R.string.texto_erro_mensagem_enviada),
								getResources().getString(R.string.texto_botao_tentar_novamente),
								new DialogInterface.OnClickListener() { @Override
									public void onClick(DialogInterface dialog,int arg1) { dialog.dismiss();popUpIsShowing=false;
									tvFaleZipEnviar.performClick();}},
								getResources().getString(R.string.texto_cancelar),
								new DialogInterface.OnClickListener() { @Override
									public void onClick(DialogInterface dialog,int arg1) { dialog.dismiss();popUpIsShowing=false;
									voltar();}}								
								);
					}
					break;
				case 0:
					if (!popUpIsShowing) {
						popUpIsShowing=true;
						CustomAplication.showDialogAlert(
								FaleComZiptaxiActivity.this,
								getResources().getString(R.string.texto_mensagem),
								getResources().getString(R.string.texto_erro_mensagem_enviada),
								getResources().getString(R.string.texto_botao_tentar_novamente),
								new DialogInterface.OnClickListener() { @Override
									public void onClick(DialogInterface dialog,int arg1) { dialog.dismiss();popUpIsShowing=false;
									tvFaleZipEnviar.performClick();} },
								getResources().getString(R.string.texto_cancelar),
								new DialogInterface.OnClickListener() { @Override
									public void onClick(DialogInterface dialog,int arg1) { dialog.dismiss();popUpIsShowing=false;
									voltar();}}								
								);
					}
					break;
				// Success has a single OK button, and it returns to the profile screen.
				case 1:
					if (!popUpIsShowing) {
						popUpIsShowing=true;
						CustomAplication.showDialogAlert(
								FaleComZiptaxiActivity.this,
								getResources().getString(R.string.texto_sucesso_solicitacao),
								getResources().getString(R.string.texto_mensagem_enviada_sucesso),
								getResources().getString(R.string.texto_botao_ok),
								new DialogInterface.OnClickListener() { @Override
									public void onClick(DialogInterface dialog,int arg1) { dialog.dismiss();popUpIsShowing=false;voltar();
									}
								});
					}
					break;
				default:
					break;
				}

				 
				 
				 
			}else{
				// A transport failure offers the same retry/cancel choice as the error codes.
				if(!popUpIsShowing){
					popUpIsShowing =true;
					CustomAplication.showDialogAlert(FaleComZiptaxiActivity.this,
							 getResources().getString(R.string.texto_mensagem),
							 getResources().getString(R.string.texto_erro_mensagem_enviada), 
							 getResources().getString(R.string.texto_botao_tentar_novamente),	
							 new DialogInterface.OnClickListener() { @Override
								 public void onClick(DialogInterface dialog,int arg1) { dialog.dismiss(); popUpIsShowing=false; tvFaleZipEnviar.performClick();
								 }}, 
								 getResources().getString(R.string.texto_cancelar), 
								 new DialogInterface.OnClickListener() {
									 @Override
									 public void onClick(DialogInterface dialog,int arg1) { dialog.dismiss(); popUpIsShowing=false; voltar();} }								
							 );
				}
			}
		}
			});			
			
			task.execute(parametros);
	}
	
	/**
	 * Requires the message to be at least 4 characters long. For example, "oi" (2 characters)
	 * fails and opens the alert, while "olá!" (4 characters) passes. The address field is not
	 * checked.
	 */
	private boolean validaCampos(){
		boolean valida = true;
		
		if(editConteudoEmail.getText().toString().length()<4){
			if (!popUpIsShowing) {
				popUpIsShowing=true;
				CustomAplication.showDialogAlert(
						FaleComZiptaxiActivity.this,
						"",
						getResources().getString(R.string.texto_mensagem_email_invalida),
						getResources().getString(R.string.texto_botao_ok), 
						new DialogInterface.OnClickListener() { @Override
							public void onClick(DialogInterface dialog,int arg1) { dialog.dismiss();popUpIsShowing=false;}}								
						);
				
				valida = false;
			}
		}
		
		
		return valida;
	}

	/**
	 * Shared return path used by the Cancel and OK alert buttons and by the back key.
	 */
	private void voltar(){
		Intent it = new Intent(FaleComZiptaxiActivity.this,PerfilLogadoActivity.class);
		FaleComZiptaxiActivity.this.startActivity(it);
		FaleComZiptaxiActivity.this.finish();
	}
	
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back also clears CustomAplication.perfil_logado after returning to the profile screen;
        // the key event is still passed on to the superclass.
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
        	voltar();
        	CustomAplication.perfil_logado=false;
        }
        return super.onKeyDown(keyCode, event);
	}
	
}
