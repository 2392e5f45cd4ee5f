/*
 * Signs a client in. The login and password fields are checked for blanks and then posted with the
 * app version, platform and device name to the server's login endpoint. The JSON reply decides the
 * outcome. With cod_retorno 1 and ativo 1, the client code is stored in the "login" preferences
 * and on CustomAplication's request object, and a success dialog whose OK opens Principal is
 * shown. Every failure shows a dialog whose OK only closes the progress dialog. The other buttons
 * open the password-recovery and sign-up screens, and the back key goes by the "prev_activity"
 * extra.
 */
package br.com.draroren.ziptaxi;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import br.com.draroren.ziptaxi.ent.cls_retorno;
import br.com.draroren.ziptaxi.util.Util;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Login extends FragmentActivity {

	private EditText login;
	private EditText senha;
	private Button logar;
	private Button cadastrar;
	private TextView esqueci;
	/**
	 * Created on each login attempt and dismissed when the server answers; it stays null until the
	 * first attempt.
	 */
	private ProgressDialog progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frm_login);

		login = (EditText) findViewById(R.id.editTextLogin);
		senha = (EditText) findViewById(R.id.editTextSenha_login);

		logar = (Button) findViewById(R.id.imageButtonLogar_login);
		cadastrar = (Button) findViewById(R.id.imageButtonCadastrar_login);
		esqueci = (TextView) findViewById(R.id.imageButtonEsqueci_login);
		// Each navigation button opens its screen and finishes Login.
		esqueci.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(Login.this, EsqueciMinhaSenha.class));
				finish();
			}
		});
		cadastrar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(Login.this, CadastrarCliente.class));
				finish();
			}
		});

		logar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				efetuarLogin();
			}
		});
	}

	private void efetuarLogin() {
		if (validaForm()) {
			// Indeterminate and not cancelable, so the user cannot close it while the request
			// runs.
			progress = ProgressDialog.show(Login.this, getResources().getString(R.string.texto_mensagem), getResources().getString(R.string.texto_carregando), true, false);
			final List<NameValuePair> parametros = new ArrayList<NameValuePair>();

			// Fields are sent as typed; the trimming in validaForm only decides whether they are
			// blank.
			parametros.add(new BasicNameValuePair("login", login.getText().toString()));
			parametros.add(new BasicNameValuePair("senha", senha.getText().toString()));
			parametros.add(new BasicNameValuePair("nu_versao", Util.PegaNumeroDeVersao(Login.this)));
			parametros.add(new BasicNameValuePair("no_plataforma", Util.PegaNomeDaPlataforma()));
			parametros.add(new BasicNameValuePair("no_aparelho", Util.PegaNomeDoAparelho()));
			
			// The URL is the server base from CustomAplication plus the login path resource; the
			// listener runs when the request finishes.
			new AsyncHttpRequests_V3(Login.this, CustomAplication.getStrServidor() + getString(R.string.login),
					new AsyncTaskCompleteListener() {

						@Override
						public void onTaskComplete_async(cls_retorno objretorno) {
							progress.dismiss();
							// An empty error message means the request went through; any other
							// value is reported as a lack of connection.
							if (objretorno.getMens_Erro().equals("")){
								JsonParser parser = new JsonParser();
								JsonObject jobj = parser.parse(objretorno.getStrJson()).getAsJsonObject();

								// A cod_retorno of 1 means the credentials were accepted; ativo
								// then chooses between completing the login and the
								// unconfirmed-account message.
								int codRetorno = jobj.get("cod_retorno").getAsInt();
								int codCliente = jobj.get("cod_cliente").getAsInt();
								int ativo = jobj.get("ativo").getAsInt();
								
								if (codRetorno == 1){
									if (ativo == 1){										
										// The client code is kept both in private preferences
										// under the key "login" and in memory on the shared
										// request object.
										SharedPreferences preferences = getSharedPreferences("login", MODE_PRIVATE);
										SharedPreferences.Editor editor = preferences.edit();										
										editor.putInt("login", codCliente);
										editor.commit();
										CustomAplication.getSolicitacao().setCodCliente(codCliente);
										
										//DICA
										String mensagem_login = jobj.get("mensagem_login").getAsString().trim();
										// An optional server message, once trimmed and not empty,
										// gets its own dialog whose OK does nothing, in addition
										// to the success dialog.
										if (!mensagem_login.equals("")){
											CustomAplication.showDialogAlert(Login.this, getString(R.string.texto_login), mensagem_login,
													getString(R.string.texto_botao_ok), new DialogInterface.OnClickListener() {
														
														@Override
														public void onClick(DialogInterface dialog, int which) {
																
														}
													});
										}
										//FIM DICA
	
										CustomAplication.showDialogAlert(Login.this, getString(R.string.texto_login), getString(R.string.texto_login_efetuado_com_sucesso),
												getString(R.string.texto_botao_ok), new DialogInterface.OnClickListener() {
	
													@Override
													public void onClick(DialogInterface dialog, int which) {
														// Only the OK of the success dialog moves on to
														// Principal and closes Login.
														startActivity(new Intent(Login.this, Principal.class));
														finish();
													}
												});
									}else{
										CustomAplication.showDialogAlert(Login.this, getString(R.string.texto_conta_nao_confirmada), 
												getString(R.string.texto_mensagem_enviamos_email_confirmacao),
												getString(R.string.texto_botao_ok), okErroListener);
									}
								}else{
									CustomAplication.showDialogAlert(Login.this, getString(R.string.texto_falha_login), getString(R.string.texto_verifique_seus_dados),
											getString(R.string.texto_botao_ok), okErroListener);
								}
							}else{
								CustomAplication.showDialogAlert(Login.this, getString(R.string.texto_erro_sem_conexao), getString(R.string.texto_para_logar_necessita_wifi_3g),
										getString(R.string.texto_botao_ok), okErroListener);
							}
						}

					
					}).execute(parametros);
		} else {
			CustomAplication.showDialogAlert(Login.this, getString(R.string.texto_campo_em_branco), getString(R.string.texto_verifique_se_todos_campos_preenchidos_corretamente),
					getString(R.string.texto_botao_ok), okErroListener);
		}
	}

	/**
	 * Shared OK handler for every error dialog; it only closes the progress dialog if one is still
	 * showing. The null check covers a validation failure before any request has created one.
	 */
	private DialogInterface.OnClickListener okErroListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (progress != null)
			if (progress.isShowing()) 
				progress.dismiss();
		}
	};

	/**
	 * Returns false when either field is empty or holds only whitespace.
	 */
	public boolean validaForm() {
		if (login.getText().toString().trim().equals("") || 
			senha.getText().toString().trim().equals("")) {
			return false;
		}
		return true;
	}
	
	@Override
	public void onBackPressed() {
		// Expects a "prev_activity" extra naming the screen to return to. Unknown values, or none
		// (as from CadastrarCliente), open nothing and just close Login.
		String activity_flag = String.valueOf(getIntent().getStringExtra("prev_activity"));

		if (activity_flag.equals("perfil_logado")) {
			startActivity(new Intent(this, PerfilLogadoActivity.class));
		}
		if (activity_flag.equals("perfil")) {
			startActivity(new Intent(this, Principal.class));
		}
		if (activity_flag.equals("chamada_direta")) {
			startActivity(new Intent(this, ListaDeTaxistas.class));
		}
		if (activity_flag.equals("confirmacao_expressa")){
			startActivity(new Intent (this, ConfirmacaoExpressaActivity.class));
		}
		
		// Login closes in every case, after any screen chosen above has been started.
		this.finish();
	}
}
