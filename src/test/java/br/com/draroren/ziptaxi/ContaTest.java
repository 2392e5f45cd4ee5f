/*
 * Exercises Login, CadastrarCliente and EsqueciMinhaSenha against the Host server. Each result is
 * read from the dialog shown and from the int "login" in the "login" shared preferences, which is
 * 0 when logged out and holds the account's code after a login. setUp clears those preferences and
 * marks the tutorial as seen, so every test starts logged out on the screen it builds. The
 * table-driven tests fill the fields, click, flush with Host.run(0), check the dialog and close it
 * with the neutral button before the next case.
 */
package br.com.draroren.ziptaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Log in, sign up, forgot password. */
@RunWith(RobolectricTestRunner.class)
public class ContaTest {

	@Before
	public void setUp() {
		Host.start();
		Host.tutorialSeen();
		// commit writes synchronously, unlike apply, so the cleared state is on disk before the
		// first screen reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences("login", 0).edit().clear().commit();
	}

	@Test
	public void logsInFromTheBottomBar() {
		Activity principal = Robolectric.buildActivity(Principal.class).setup().get();
		// For a logged-out client, the profile icon in Principal's bar opens Login.
		principal.findViewById(R.id.img_perfil_barra_acao).performClick();
		Login login = (Login) Host.next(principal);

		entra(login, "ana", "ana123");
		assertEquals(login.getString(R.string.texto_login_efetuado_com_sucesso), Host.message());
		// The stored value is the server's code for this account: 1 here, 4 for the sign-up below.
		assertEquals(1, RuntimeEnvironment.getApplication().getSharedPreferences("login", 0).getInt("login", 0));
		Host.click(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(Principal.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertTrue(login.isFinishing());
	}

	@Test
	public void loginRefusesBlankWrongAndUnconfirmed() {
		Login login = abreLogin("confirmacao_expressa");
		// Covers a blank password, a wrong one and an unconfirmed account. A single space counts
		// as blank, and none of the cases stores a login.
		Object[][] casos = {{"ana", " ", R.string.texto_campo_em_branco}, {"ana", "errada", R.string.texto_falha_login}, {"bruno", "bruno123", R.string.texto_conta_nao_confirmada}};
		for (Object[] c : casos) {
			entra(login, (String) c[0], (String) c[1]);
			// These three refusals put their reason in the dialog title, not in the message.
			assertEquals(login.getString((Integer) c[2]), titulo().toString());
			Host.click(AlertDialog.BUTTON_NEUTRAL);
		}
		assertEquals(0, RuntimeEnvironment.getApplication().getSharedPreferences("login", 0).getInt("login", 0));
	}

	@Test
	public void loginBackFollowsPrevActivity() {
		// Maps each prev_activity value to the screen that back should start; Login also finishes
		// itself each time.
		Object[][] casos = {{"perfil_logado", PerfilLogadoActivity.class}, {"perfil", Principal.class}, {"chamada_direta", ListaDeTaxistas.class}, {"confirmacao_expressa", ConfirmacaoExpressaActivity.class}};
		for (Object[] c : casos) {
			Login login = abreLogin((String) c[0]);
			login.onBackPressed();
			assertEquals(((Class<?>) c[1]).getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
			assertTrue(login.isFinishing());
		}
		// Login opened by the sign-up screen's "voltar" carries no prev_activity: back just closes it.
		CadastrarCliente cadastro = Robolectric.buildActivity(CadastrarCliente.class).setup().get();
		cadastro.findViewById(R.id.tv_voltar_cadastrar).performClick();
		Login semOrigem = (Login) Host.next(cadastro);
		semOrigem.onBackPressed();
		// With no next Activity started, back only finishes Login.
		assertNull(shadowOf(semOrigem).getNextStartedActivity());
		assertTrue(semOrigem.isFinishing());
	}

	@Test
	public void signsUpAndLogsIn() {
		Login login = abreLogin("perfil");
		login.findViewById(R.id.imageButtonCadastrar_login).performClick();
		CadastrarCliente cadastro = (CadastrarCliente) Host.next(login);
		cadastro.findViewById(R.id.tv_termos_de_uso_cadastro_cadastrar).performClick();
		TermosDeUsoActivity termos = (TermosDeUsoActivity) Host.next(cadastro);
		termos.findViewById(R.id.tv_voltar__termos).performClick();
		// The terms screen's back starts CadastrarCliente again instead of only closing.
		assertEquals(CadastrarCliente.class.getName(), shadowOf(termos).getNextStartedActivity().getComponent().getClassName());

		// The arguments are name, phone, e-mail, login, password and confirmation, in the order
		// preenche fills them.
		preenche(cadastro, "Dora", "21987650004", "dora@exemplo.com.br", "dora", "dora123", "dora123");
		cadastro.findViewById(R.id.tv_salvar_editar_perfil_cadastrar).performClick();
		Host.run(0);
		assertEquals(cadastro.getString(R.string.texto_cadastro_efetuado_com_sucesso), Host.message());
		Host.click(AlertDialog.BUTTON_NEUTRAL);
		// The OK after sign-up logs the new account in, and this run lets that login complete
		// before Principal is checked.
		Host.run(0);
		assertEquals(Principal.class.getName(), shadowOf(cadastro).getNextStartedActivity().getComponent().getClassName());
		assertEquals(4, RuntimeEnvironment.getApplication().getSharedPreferences("login", 0).getInt("login", 0));
	}

	@Test
	public void signUpChecksFieldsAndRefusesTakenOrUnconfirmedAccounts() {
		CadastrarCliente cadastro = Robolectric.buildActivity(CadastrarCliente.class).setup().get();
		// Each row breaks one rule and keeps the other fields valid: an empty name, a 7-digit
		// phone where 11 digits pass, a blank e-mail, a blank password, mismatched passwords, then
		// a taken login, a taken e-mail and an already registered user. The last integer is the
		// expected message; rows for a taken login or e-mail also give the expected title.
		Object[][] casos = {
				{"", "21987650004", "a@b.com", "novo", "x1", "x1", R.string.texto_campo_nome_nao_foi_preenchido_corretamente},
				{"Dora", "2198765", "a@b.com", "novo", "x1", "x1", R.string.texto_campo_celular_nao_foi_preenchido_corretamente},
				{"Dora", "21987650004", " ", "novo", "x1", "x1", R.string.texto_campo_email_nao_foi_preenchido_corretamente},
				{"Dora", "21987650004", "a@b.com", "novo", " ", " ", R.string.texto_campo_senha_nao_foi_preenchido_corretamente},
				{"Dora", "21987650004", "a@b.com", "novo", "x1", "x2", R.string.texto_as_duas_senhas_precisa_ser_identicas},
				{"Dora", "21987650004", "a@b.com", "ana", "x1", "x1", R.string.texto_caso_tenha_esquecido_a_senha_clique_no_botao, R.string.texto_login_ja_existe},
				{"Dora", "21987650004", "ana.souza@exemplo.com.br", "novo", "x1", "x1", R.string.texto_caso_tenha_esquecido_a_senha_clique_no_botao, R.string.texto_email_ja_existe},
				{"Dora", "21987650004", "a@b.com", "bruno", "x1", "x1", R.string.texto_seu_usuario_ja_esta_cadastrado}};
		for (Object[] c : casos) {
			preenche(cadastro, (String) c[0], (String) c[1], (String) c[2], (String) c[3], (String) c[4], (String) c[5]);
			cadastro.findViewById(R.id.tv_salvar_editar_perfil_cadastrar).performClick();
			Host.run(0);
			assertEquals(cadastro.getString((Integer) c[6]), Host.message());
			if (c.length > 7) // the title of a taken login or e-mail
				assertEquals(cadastro.getString((Integer) c[7]), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
			Host.click(AlertDialog.BUTTON_NEUTRAL);
		}
		// No refused sign-up stored a login.
		assertEquals(0, RuntimeEnvironment.getApplication().getSharedPreferences("login", 0).getInt("login", 0));
	}

	@Test
	public void sendsTheForgottenPassword() {
		Login login = abreLogin("perfil");
		login.findViewById(R.id.imageButtonEsqueci_login).performClick();
		EsqueciMinhaSenha esqueci = (EsqueciMinhaSenha) Host.next(login);
		// Tries a blank e-mail, an unknown one and a registered one; only the last sends the
		// password.
		Object[][] casos = {{" ", R.string.texto_campo_email_nao_preenchido_corretamente},
				{"ninguem@exemplo.com.br", R.string.texto_nao_foi_possivel_encontrar_email_em_nosso_sistema},
				{"carla.dias@exemplo.com.br", R.string.texto_senha_enviada_ao_email}};
		for (Object[] c : casos) {
			((EditText) esqueci.findViewById(R.id.editTextEmail_esqueci_senha)).setText((String) c[0]);
			esqueci.findViewById(R.id.button_esqueci_senha).performClick();
			Host.run(0);
			assertEquals(esqueci.getString((Integer) c[1]), Host.message());
			Host.click(AlertDialog.BUTTON_NEUTRAL);
		}
		// The OK on the last case finishes the screen.
		assertTrue(esqueci.isFinishing());
	}

	private static Login abreLogin(String origem) {
		// prev_activity tells Login where back leads, as loginBackFollowsPrevActivity checks.
		Intent it = new Intent(RuntimeEnvironment.getApplication(), Login.class).putExtra("prev_activity", origem);
		return Robolectric.buildActivity(Login.class, it).setup().get();
	}

	private static void entra(Login login, String usuario, String senha) {
		((EditText) login.findViewById(R.id.editTextLogin)).setText(usuario);
		((EditText) login.findViewById(R.id.editTextSenha_login)).setText(senha);
		login.findViewById(R.id.imageButtonLogar_login).performClick();
		// Lets the login reply be handled before the caller reads the dialog.
		Host.run(0);
	}

	private static void preenche(Activity a, String nome, String cel, String email, String usuario, String senha, String confirma) {
		// ids and v are parallel arrays: v[i] goes into the field ids[i].
		int[] ids = {R.id.edit_nome_cadastrar, R.id.edit_cel_cadastrar, R.id.edit_email_cadastrar, R.id.edit_login_completo_cadastrar, R.id.edit_senha_cadastrar, R.id.edit_confirma_senha_cadastrar};
		String[] v = {nome, cel, email, usuario, senha, confirma};
		for (int i = 0; i < ids.length; i++) {
			((EditText) a.findViewById(ids[i])).setText(v[i]);
		}
	}

	private static CharSequence titulo() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle();
	}
}
