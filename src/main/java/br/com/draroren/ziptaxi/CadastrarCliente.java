/*
 * Registers a new client. The save link first runs checkFields, which stops at the first bad field
 * and shows a dialog for it. It then posts the form asynchronously and maps the returned
 * cod_retorno to a dialog. On a positive code the OK button sends a second request that logs in
 * with the same login and password. On an active account it stores the client code under "login",
 * sets it on the shared CustomAplication request, and moves to Principal.
 */
package br.com.draroren.ziptaxi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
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

public class CadastrarCliente extends Activity {

	private EditText nome, sobrenome, email, cod_promocional, login, senha, confirma_senha;
	private EditText celular;
	private TextView voltar, salvar, concorda_termos, termos_de_uso;
	/**
	 * Shown before each send and dismissed first thing in the response callback.
	 */
	private ProgressDialog progress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frm_cadastrar_cliente);

		nome = (EditText) findViewById(R.id.edit_nome_cadastrar);
		sobrenome = (EditText) findViewById(R.id.edit_sobrenome_cadastrar);
		email = (EditText) findViewById(R.id.edit_email_cadastrar);
		cod_promocional = (EditText) findViewById(R.id.edit_cod_promocional_cadastrar);
		login = (EditText) findViewById(R.id.edit_login_completo_cadastrar);
		senha = (EditText) findViewById(R.id.edit_senha_cadastrar);
		confirma_senha = (EditText) findViewById(R.id.edit_confirma_senha_cadastrar);
		celular = (EditText) findViewById(R.id.edit_cel_cadastrar);
		salvar = (TextView) findViewById(R.id.tv_salvar_editar_perfil_cadastrar);
		voltar = (TextView) findViewById(R.id.tv_voltar_cadastrar);
		concorda_termos = (TextView) findViewById(R.id.tv_concorda_termos_cadastrar);

		concorda_termos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(CadastrarCliente.this, TermosDeUsoActivity.class));
			}
		});

		termos_de_uso = (TextView) findViewById(R.id.tv_termos_de_uso_cadastro_cadastrar);
		termos_de_uso.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(CadastrarCliente.this, TermosDeUsoActivity.class));
			}
		});

		voltar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(CadastrarCliente.this, Login.class));
				finish();
			}
		});

		salvar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (checkFields()) {
					List<NameValuePair> parametros = new ArrayList<NameValuePair>();
					// Joined with one space, so "Ana" and "Souza" give "Ana Souza", and an empty
					// surname leaves "Ana " with a trailing space.
					String nomeCompleto = nome.getText().toString() + " " + sobrenome.getText().toString();
					parametros.add(new BasicNameValuePair("nome", nomeCompleto));
					parametros.add(new BasicNameValuePair("login", login.getText().toString()));
					parametros.add(new BasicNameValuePair("senha", senha.getText().toString()));
					parametros.add(new BasicNameValuePair("telefone", celular.getText().toString()));
					parametros.add(new BasicNameValuePair("email", email.getText().toString()));
					parametros.add(new BasicNameValuePair("codigo promocional", cod_promocional.getText().toString()));
					parametros.add(new BasicNameValuePair("Confirmar Senha", confirma_senha.getText().toString()));

					progress = ProgressDialog.show(CadastrarCliente.this, getString(R.string.texto_aguarde), getString(R.string.texto_enviando_cadastro), true, false);
					new AsyncHttpRequests_V3(CadastrarCliente.this, CustomAplication.getStrServidor() + getString(R.string.cliente_cadastro_criar), new AsyncTaskCompleteListener() {

						@Override
						public void onTaskComplete_async(cls_retorno objretorno) {
							// Closed before any branch, so a code that no branch matches (0, -2 or
							// below -5) just ends the wait with no message.
							progress.dismiss();
							if (objretorno.getMens_Erro().equals("")) {

								JsonParser parser = new JsonParser();
								JsonObject jsonObjectMain = parser.parse(objretorno.getStrJson()).getAsJsonObject();
								int codRetorno = jsonObjectMain.get("cod_retorno").getAsInt();

								if (codRetorno == -5) {
									CustomAplication.showDialogAlert(CadastrarCliente.this, getString(R.string.texto_usuario_nao_confirmado), getString(R.string.texto_seu_usuario_ja_esta_cadastrado), getString(R.string.texto_botao_ok));

								} else if (codRetorno == -4) {
									CustomAplication.showDialogAlert(CadastrarCliente.this, getString(R.string.texto_email_ja_existe), getString(R.string.texto_caso_tenha_esquecido_a_senha_clique_no_botao), getString(R.string.texto_botao_ok));

								} else if (codRetorno == -3) {
									CustomAplication.showDialogAlert(CadastrarCliente.this, getString(R.string.texto_login_ja_existe), getString(R.string.texto_caso_tenha_esquecido_a_senha_clique_no_botao), getString(R.string.texto_botao_ok));

								} else if (codRetorno == -1) {
									CustomAplication.showDialogAlert(CadastrarCliente.this, getString(R.string.texto_erro), getString(R.string.texto_houve_um_erro_ao_tentar_enviar_seu_cadastro), getString(R.string.texto_tentar_novamente), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// Re-runs the whole save handler, so the fields are
											// checked again and the form is resent with whatever
											// they hold now.
											salvar.performClick();
										}
									}, getString(R.string.texto_cancelar), null);
								} else if (codRetorno > 0) {
									CustomAplication.showDialogAlert(CadastrarCliente.this, getString(R.string.texto_sucesso_solicitacao), getString(R.string.texto_cadastro_efetuado_com_sucesso), getString(R.string.texto_botao_ok), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {

											// The success dialog is closed before the login
											// request starts, and that request shows no progress
											// dialog of its own.
											dialog.dismiss();

											List<NameValuePair> parametros = new ArrayList<NameValuePair>();
											parametros.add(new BasicNameValuePair("login", login.getText().toString()));
											parametros.add(new BasicNameValuePair("senha", senha.getText().toString()));

											new AsyncHttpRequests_V3(CadastrarCliente.this, CustomAplication.getStrServidor() + getString(R.string.login), new AsyncTaskCompleteListener() {
												@Override
												public void onTaskComplete_async(cls_retorno objretorno) {
													
												
												
													if (objretorno.getMens_Erro().equals("")) {

														JsonParser parser = new JsonParser();
														JsonObject jsonObjectMain = parser.parse(objretorno.getStrJson()).getAsJsonObject();
														int codRetorno = jsonObjectMain.get("cod_retorno").getAsInt();
														int codCliente = jsonObjectMain.get("cod_cliente").getAsInt();
														int ativo = jsonObjectMain.get("ativo").getAsInt();

														// Only code 1 with ativo 1 signs the user in; code 1
														// with any other ativo shows the unconfirmed-user
														// dialog, and other codes show nothing.
														if (codRetorno == 1) {

															if (ativo == 1) {
																// commit writes synchronously, so the client code is
																// saved before Principal starts; AvaliarActivity
																// reads it back from this same file and key.
																SharedPreferences preferences = getSharedPreferences("login", Context.MODE_PRIVATE);
																SharedPreferences.Editor editor = preferences.edit();
																editor.putInt("login", codCliente);
																editor.commit();
																// Also stored on the shared request object, so later
																// screens have the code without reading preferences.
																CustomAplication.getSolicitacao().setCodCliente(codCliente);

																startActivity(new Intent(CadastrarCliente.this, Principal.class));
																finish();
															} else {
																CustomAplication.showDialogAlert(CadastrarCliente.this, getResources().getString(R.string.texto_usuario_nao_confirmado), getResources().getString(R.string.texto_seu_usuario_ja_esta_cadastrado), getString(R.string.texto_botao_ok));
															}
														}
													} else {
														CustomAplication.showDialogAlert(CadastrarCliente.this, getResources().getString(R.string.texto_erro_sem_conexao), getResources().getString(R.string.texto_nao_conectado_nem_wifi_3g), getString(R.string.texto_botao_ok));
													}
												}
											}).execute(parametros);

										}
									});
								}
							} else {
								// A transport failure offers the same retry as code -1, which
								// resends through the full save handler.
								CustomAplication.showDialogAlert(CadastrarCliente.this, getString(R.string.texto_erro), getString(R.string.texto_houve_um_erro_ao_tentar_enviar_seu_cadastro), getString(R.string.texto_tentar_novamente), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										salvar.performClick();
									}
								}, getString(R.string.texto_cancelar), null);
							}
						}
					}).execute(parametros);
				}
			}
		});
	}

	/**
	 * Checks nome, celular, email, senha and its confirmation in that order, and shows only the
	 * first failure. Sobrenome, login and the promo code are sent as entered.
	 */
	private boolean checkFields() {
		boolean fieldsOk = false;

		if (nome.getText().toString().trim().equals("")) {
			CustomAplication.showDialogAlert(this, getString(R.string.texto_campo_incorreto), getString(R.string.texto_campo_nome_nao_foi_preenchido_corretamente), getString(R.string.texto_botao_ok));

		} else if (celular.getText().toString().trim().equals("") || !(celular.getText().toString().length() > 10 && (celular.getText().toString().length() < 13))) {
			CustomAplication.showDialogAlert(this, getString(R.string.texto_campo_incorreto), getString(R.string.texto_campo_celular_nao_foi_preenchido_corretamente), getString(R.string.texto_botao_ok));

		} else if (email.getText().toString().trim().equals("")) {
			CustomAplication.showDialogAlert(this, getString(R.string.texto_campo_incorreto), getString(R.string.texto_campo_email_nao_foi_preenchido_corretamente), getString(R.string.texto_botao_ok));

		} else if (senha.getText().toString().trim().equals("")) {
			CustomAplication.showDialogAlert(this, getString(R.string.texto_campo_incorreto), getString(R.string.texto_campo_senha_nao_foi_preenchido_corretamente), getString(R.string.texto_botao_ok));

		} else if (!confirma_senha.getText().toString().equals(senha.getText().toString())) {
			CustomAplication.showDialogAlert(this, getString(R.string.texto_campo_incorreto), getString(R.string.texto_as_duas_senhas_precisa_ser_identicas), getString(R.string.texto_botao_ok));

		} else {
			fieldsOk = true;
		}

		return fieldsOk;
	}

	@Override
	public void onBackPressed() {
		// Back lands on Login, the same screen the voltar link opens.
		super.onBackPressed();
		startActivity(new Intent(this, Login.class));
		finish();
	}
}
