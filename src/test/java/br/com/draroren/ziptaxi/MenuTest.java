/*
 * Covers navigation from the bottom bar and the PerfilLogadoActivity menu, logout, the
 * MeusEnderecosActivity tabs and the call action of TaxistaNoLocalActivity. The helpers read what
 * a screen does without opening the target: opens clicks a view and takes the intent it started;
 * fundo gives the resource a view's background came from, so selected and plain bar icons can be
 * told apart; look joins a button's background color and text color. login reads the stored client
 * code, or -1 when none is stored.
 */
package br.com.draroren.ziptaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import br.com.draroren.ziptaxi.ent.Taxista;

/** The bottom bar and menu, the my-addresses tabs, and the driver-at-the-pickup screen's call. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	@Before
	public void setUp() {
		Host.start();
		Host.tutorialSeen();
	}

	@Test
	public void barAndMenuOpenTheirScreensAndLogoutClearsTheLogin() {
		Host.login(1);
		Activity principal = Robolectric.buildActivity(Principal.class).setup().get();
		// Principal shows the cars icon selected and the more icon plain; the menu screen shows
		// them the other way round.
		assertEquals(R.drawable.menu_chamada_selec, fundo(principal, R.id.img_carros_barra_acao));
		assertEquals(R.drawable.menu_mais, fundo(principal, R.id.img_menu_mais_barra_acao));
		principal.findViewById(R.id.img_menu_mais_barra_acao).performClick();
		// Tapping more finishes Principal as it opens the menu.
		assertTrue(principal.isFinishing());
		Activity menu = Host.next(principal);
		assertTrue(menu instanceof PerfilLogadoActivity);
		assertEquals(R.drawable.menu_mais_selec, fundo(menu, R.id.img_menu_mais_barra_acao));
		assertEquals(R.drawable.menu_chamada, fundo(menu, R.id.img_carros_barra_acao));

		// opens consumes each click's intent, so every call sees only the screen its own click
		// started.
		assertEquals(PerfilActivity.class.getName(), opens(menu, R.id.layout_perfil_logado).getComponent().getClassName());
		assertEquals(HistoricoCorridasActivity.class.getName(), opens(menu, R.id.layout_historico_logado).getComponent().getClassName());
		assertEquals(FaleComZiptaxiActivity.class.getName(), opens(menu, R.id.layout_fale_com_ziptaxi_logado).getComponent().getClassName());
		// The rating entry opens an ACTION_VIEW intent for the app's store page.
		Intent loja = opens(menu, R.id.layout_avalie_logado);
		assertEquals(Intent.ACTION_VIEW, loja.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=br.com.draroren.ziptaxi", loja.getDataString());
		menu.findViewById(R.id.layout_como_funciona_logado).performClick();
		Activity tutorial = Host.next(menu);
		assertTrue(tutorial instanceof ComoFuncionaActivity);
		assertTrue(Host.texts(tutorial).contains(tutorial.getString(R.string.texto_seja_bem_vindo)));

		// Logout asks first; "não" keeps the login.
		menu.findViewById(R.id.tv_logout_logado).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(menu.getString(R.string.texto_deseja_deslogar), shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Host.run(0);
		// The negative button leaves the stored client at 1.
		assertEquals(1, login());
		menu.findViewById(R.id.tv_logout_logado).performClick();
		Host.click(AlertDialog.BUTTON_POSITIVE);
		// Logout writes 0 rather than removing the key, since a removed key would read as -1.
		assertEquals(0, login());
		// peek leaves the intent for next; the extra names the screen Login was sent from.
		Intent i = shadowOf(menu).peekNextStartedActivity();
		assertEquals("perfil_logado", i.getStringExtra("prev_activity"));
		Activity tela = Host.next(menu);
		assertTrue(tela instanceof Login);
		// Login shows the profile icon selected.
		assertEquals(R.drawable.menu_perfil_selec, fundo(tela, R.id.img_perfil_barra_acao));
	}

	@Test
	public void loggedOutTheMenuAndTheBarSendProfileAndHistoryToLogin() {
		// No login was stored in this test, so the menu hides logout.
		Activity menu = Robolectric.buildActivity(PerfilLogadoActivity.class).setup().get();
		assertEquals(View.GONE, menu.findViewById(R.id.tv_logout_logado).getVisibility());
		// History needs a login, so it leads to Login.
		assertEquals(Login.class.getName(), opens(menu, R.id.layout_historico_logado).getComponent().getClassName());
		Intent barra = opens(menu, R.id.img_perfil_barra_acao);
		assertEquals(Login.class.getName(), barra.getComponent().getClassName());
		// The bar sends perfil as the sender, while the menu's logout sends perfil_logado.
		assertEquals("perfil", barra.getStringExtra("prev_activity"));
		assertEquals(Principal.class.getName(), opens(menu, R.id.img_carros_barra_acao).getComponent().getClassName());

		Host.login(1);
		// Once logged in, the same bar icon opens PerfilActivity instead of Login.
		Activity principal = Robolectric.buildActivity(Principal.class).setup().get();
		assertEquals(PerfilActivity.class.getName(), opens(principal, R.id.img_perfil_barra_acao).getComponent().getClassName());
	}

	@Test
	public void myAddressesTabsSwapTheirLookOnATapOfTheOtherTab() {
		Activity a = Robolectric.buildActivity(MeusEnderecosActivity.class).setup().get();
		Button recentes = (Button) a.findViewById(R.id.btn_recentes_enderecos);
		Button favoritos = (Button) a.findViewById(R.id.btn_favoritos_enderecos);
		// The recentes look at start is the selected one; the two looks must differ for a swap to
		// be visible.
		String selecionada = look(recentes), outra = look(favoritos);
		assertFalse(selecionada.equals(outra));
		// Tapping the selected tab keeps both looks; tapping the other swaps them, and tapping it
		// again changes nothing.
		recentes.performClick();
		assertEquals(selecionada, look(recentes));
		favoritos.performClick();
		assertEquals(selecionada, look(favoritos));
		assertEquals(outra, look(recentes));
		favoritos.performClick();
		assertEquals(selecionada, look(favoritos));
		recentes.performClick();
		assertEquals(selecionada, look(recentes));
		assertEquals(outra, look(favoritos));
	}

	@Test
	public void driverAtThePickupPhoneOffersACallOrSaysThereIsNone() {
		Taxista t = new Taxista();
		t.setCelular("21998761111");
		// The screen reads the driver from the shared request, so the driver must be set before
		// the screen is built.
		CustomAplication.getSolicitacao().setTaxista(t);
		Activity a = Robolectric.buildActivity(TaxistaNoLocalActivity.class).setup().get();
		TextView telefone = (TextView) a.findViewById(R.id.tv_telefone_motorista_taxista_no_local);
		telefone.performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.texto_deseja_ligar_taxista), shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.run(0);
		// Confirming starts an ACTION_CALL intent with the number as a tel URI.
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:21998761111", call.getDataString());

		// Changed after the screen is built; the no-phone alert that follows shows the number is
		// read at click time.
		t.setCelular("");
		telefone.performClick();
		d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.texto_nao_existem_telefones_cadastrados), shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Host.run(0);
		// The neutral button closes the alert without starting anything.
		assertEquals(null, shadowOf(a).getNextStartedActivity());
	}

	private static int login() {
		// -1 means the key was never written.
		return RuntimeEnvironment.getApplication().getSharedPreferences("login", 0).getInt("login", -1);
	}

	private static Intent opens(Activity a, int id) {
		a.findViewById(id).performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	private static int fundo(Activity a, int id) {
		// Gives the resource id the background was created from, so it works only for backgrounds
		// loaded from a resource.
		return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
	}

	private static String look(Button b) {
		// Expects a ColorDrawable background; the result is the two color ints joined by a slash.
		return ((ColorDrawable) b.getBackground()).getColor() + "/" + b.getCurrentTextColor();
	}
}
