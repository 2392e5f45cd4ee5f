/*
 * Drives the express request through Robolectric activities against the Host test server.
 * confirmacao builds Principal, fills the number and reference and presses the express button to
 * reach the confirmation screen, and each test follows the request from there to the waiting
 * screen and its outcome. solicitacao builds a cash request at the start point, and termina opens
 * the waiting screen on it to capture the alert it ends with. The steps share state through
 * CustomAplication's current request and the server's driver actions, so each assertion reads what
 * the step before it left there.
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
import android.widget.TextView;

import br.com.draroren.ziptaxi.ent.Solicitacao;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The express request, from Principal's express button to the accepted ride, and its endings. */
@RunWith(RobolectricTestRunner.class)
public class ExpressaTest {

	@Before
	public void setUp() {
		Host.start();
		Host.tutorialSeen();
	}

	/** Principal with its address and taxis loaded, the number typed, then the express button. */
	private static Activity confirmacao() {
		Activity principal = Robolectric.buildActivity(Principal.class).setup().get();
		// Waits 3.5 s of scheduled work before typing. The confirmation in the first test shows
		// "Rua dos Andradas, 45", which joins the street loaded here with the number typed next.
		Host.run(3500);
		((EditText) principal.findViewById(R.id.txt_numero_principal)).setText("45");
		((EditText) principal.findViewById(R.id.txt_referencia_principal)).setText("Portao azul");
		principal.findViewById(R.id.bt_expressa_principal).performClick();
		// Host.next gives the activity that principal started; callers check that it is
		// ConfirmacaoExpressaActivity.
		return Host.next(principal);
	}

	@Test
	public void expressaAteOTaxistaAceitar() {
		// Logging in is what lets the call button reach the waiting screen. Without it, the same
		// press ends at Login, as chamarConferePagamentoELogin shows.
		Host.login(1);
		Activity conf = confirmacao();
		assertTrue(conf instanceof ConfirmacaoExpressaActivity);
		String t = Host.texts(conf);
		// Passing t as the failure message prints every text on the screen if either part is
		// missing.
		assertTrue(t, t.contains("Rua dos Andradas, 45") && t.contains("Portao azul"));

		conf.findViewById(R.id.txt_referencia_confirmacao_expressa).performClick();
		// Clicking the reference opens an edit popup. Its neutral button saves the typed text, and
		// Host.run(0) lets that update reach the label before it is read.
		AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) popup.findViewById(R.id.edit_popup)).setText("Em frente a banca");
		popup.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Host.run(0);
		assertEquals("Em frente a banca", ((TextView) conf.findViewById(R.id.txt_referencia_confirmacao_expressa)).getText().toString());

		conf.findViewById(R.id.bt_chamar_taxi_confirmacao_expressa).performClick();
		Activity aguardando = Host.next(conf);
		assertTrue(aguardando instanceof AguardandoExpressaActivity);
		// After 2.5 s the request has been created, so the reference edited on the confirmation
		// must now be in CustomAplication's request.
		Host.run(2500);
		assertEquals("Em frente a banca", CustomAplication.getSolicitacao().getEndereco().getReferencia());
		// Driver 13 accepting on the server returns cod_retorno 1. The 4 s that follow let the
		// waiting screen see the acceptance and open ChamadaAceitaActivity.
		assertEquals(1, Host.server().taxista("aceitar", Map.of("cod_taxista", "13")).get("cod_retorno").getAsInt());
		Host.run(4000);
		assertEquals("ChamadaAceitaActivity", Host.opened(aguardando));
	}

	/** A request reopened by the launch and cancelled: the next call creates its own, which a driver takes. */
	@Test
	public void novaChamadaDepoisDeCancelarAReaberta() throws Exception {
		Host.login(1);
		// Creating an express request on the server before the app starts leaves an open request
		// that the splash screen reopens. Its codRetorno is kept as that request's id, for
		// comparison with the later one.
		int reaberta = Host.post("solicitacao_expressa_criar", "cod_cliente=1&origemLatitude=-22.9&origemLongitude=-43.18&enderecoOrigem=Rua+Marechal+Floriano&referencia=").get("codRetorno").getAsInt();
		Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		Host.run(1600);
		Activity reabertaTela = Host.next(splash);
		assertTrue(reabertaTela instanceof AguardandoExpressaActivity);
		reabertaTela.findViewById(R.id.bt_cancelar_chamado_aguardando_expressa).performClick();
		Host.run(0);
		// The neutral button closes the cancellation alert, and only after that does Principal
		// open.
		Host.click(AlertDialog.BUTTON_NEUTRAL);
		assertEquals("Principal", Host.opened(reabertaTela));

		Activity conf = confirmacao();
		conf.findViewById(R.id.bt_chamar_taxi_confirmacao_expressa).performClick();
		Activity aguardando = Host.next(conf);
		Host.run(2500);
		// A greater id shows that the new call created a fresh request instead of reusing the
		// cancelled one.
		assertTrue(CustomAplication.getSolicitacao().getId() > reaberta);
		assertEquals(1, Host.server().taxista("aceitar", Map.of("cod_taxista", "13")).get("cod_retorno").getAsInt());
		Host.run(4000);
		assertEquals("ChamadaAceitaActivity", Host.opened(aguardando));
	}

	/** ConfirmacaoExpressa's call: no payment alerts; cash with a card asks; logged out goes to Login. */
	@Test
	public void chamarConferePagamentoELogin() {
		// There is no login here, so once the payment checks pass, the call ends at Login.
		CustomAplication.setSolicitacao(solicitacao(0));
		Activity conf = Robolectric.buildActivity(ConfirmacaoExpressaActivity.class).setup().get();
		// The request starts with cash on, so this click leaves no payment selected; the call then
		// shows only the alert and opens nothing.
		conf.findViewById(R.id.tv_dinheiro_action_bar_filtros_fragment).performClick();
		conf.findViewById(R.id.bt_chamar_taxi_confirmacao_expressa).performClick();
		assertEquals(conf.getString(R.string.texto_aviso_nenhum_pagamento_selecionado), Host.message());
		assertNull(Host.opened(conf));

		// Cash back on plus card item 0 gives two payment forms at once, which makes the call ask
		// about the payment.
		conf.findViewById(R.id.tv_dinheiro_action_bar_filtros_fragment).performClick();
		conf.findViewById(R.id.tv_cartao_action_bar_filtros_fragment).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		conf.findViewById(R.id.bt_chamar_taxi_confirmacao_expressa).performClick();
		assertEquals(conf.getString(R.string.texto_aviso_forma_pagamento), Host.message());
		// The negative answer stays on the screen. The positive one goes on, and with nobody
		// logged in that means Login, with prev_activity set to "confirmacao_expressa".
		Host.click(AlertDialog.BUTTON_NEGATIVE);
		assertNull(Host.opened(conf));
		conf.findViewById(R.id.bt_chamar_taxi_confirmacao_expressa).performClick();
		Host.click(AlertDialog.BUTTON_POSITIVE);
		Intent login = shadowOf(conf).getNextStartedActivity();
		assertEquals(Login.class.getName(), login.getComponent().getClassName());
		assertEquals("confirmacao_expressa", login.getStringExtra("prev_activity"));
	}

	/** AguardandoExpressa's endings: no taxis (on creating and while polling), server error, no connection, user cancel (failed, refused, done), timeout. */
	@Test
	public void aguardandoTerminaComoOCodigoDiz() {
		// One text covers two endings: the far origin at latitude -23.1 when creating, and every
		// candidate refusing while polling.
		String semTaxis = RuntimeEnvironment.getApplication().getString(R.string.texto_erro_taxis_proximos);
		Solicitacao longe = solicitacao(1);
		longe.setOrigemLat(-23.1);
		assertEquals(semTaxis, termina(longe));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.texto_erro_servidor), termina(solicitacao(99)));
		Host.offline(true);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.texto_conecte_se_e_tente_novamente), termina(solicitacao(1)));
		Host.offline(false);

		Solicitacao cadeirante = solicitacao(1);
		// With the wheelchair flag, the drivers refused here are 11 and 15. Once both have
		// refused, the next polls end with the no-taxis alert.
		cadeirante.setCadeirante(true);
		CustomAplication.setSolicitacao(cadeirante);
		Activity a = Robolectric.buildActivity(AguardandoExpressaActivity.class).setup().get();
		Host.run(2500);
		for (String t : new String[] {"11", "15"})
			assertEquals(1, Host.server().taxista("recusar", Map.of("cod_taxista", t)).get("cod_retorno").getAsInt());
		Host.run(4000);
		assertEquals(semTaxis, Host.message());

		CustomAplication.setSolicitacao(solicitacao(1));
		a = Robolectric.buildActivity(AguardandoExpressaActivity.class).setup().get();
		Host.run(2500);
		// Cancelling offline shows the failure alert. Its neutral button retries, and after going
		// back online the retry succeeds and its alert leads to Principal.
		Host.offline(true);
		a.findViewById(R.id.bt_cancelar_chamado_aguardando_expressa).performClick();
		Host.run(0);
		assertEquals(a.getString(R.string.texto_nao_foi_possivel_realizar_o_cancelamento_da_sua_solicitacao), Host.message());
		Host.offline(false);
		Host.click(AlertDialog.BUTTON_NEUTRAL); // Tentar novamente
		assertEquals(a.getString(R.string.texto_sua_solicitacaco_foi_cancelada_com_sucesso), Host.message());
		Host.click(AlertDialog.BUTTON_NEUTRAL);
		assertEquals("Principal", Host.opened(a));

		// the bar fills in 60 s: the request is cancelled on the server and Principal opens
		CustomAplication.setSolicitacao(solicitacao(1));
		a = Robolectric.buildActivity(AguardandoExpressaActivity.class).setup().get();
		Host.run(60000);
		assertEquals("Principal", Host.opened(a));
		// The timed-out request is no longer open on the server, so driver 13's accept answers -1.
		assertEquals(-1, Host.server().taxista("aceitar", Map.of("cod_taxista", "13")).get("cod_retorno").getAsInt());

		// the ride ended before the cancel: refused, it is sent again 2 s later, the screen free meanwhile
		CustomAplication.setSolicitacao(solicitacao(1));
		a = Robolectric.buildActivity(AguardandoExpressaActivity.class).setup().get();
		Host.run(0);
		// The driver accepts and finishes before the cancel is pressed, so the server refuses the
		// cancel.
		Host.server().taxista("aceitar", Map.of("cod_taxista", "13"));
		Host.server().taxista("finalizar", Map.of("cod_taxista", "13"));
		a.findViewById(R.id.bt_cancelar_chamado_aguardando_expressa).performClick();
		long antes = System.nanoTime();
		Host.run(0);
		// Host.run(0) returning in under 1.5 s shows that the 2 s retry is scheduled, not waited
		// for on the main thread.
		assertTrue(System.nanoTime() - antes < 1_500_000_000L);
		assertNull(Host.opened(a));
	}

	/** The request as Principal leaves it: Rua dos Andradas, 45, cash, at the start point. */
	private static Solicitacao solicitacao(int cliente) {
		Solicitacao s = Host.request(cliente, -22.899993);
		// Cash on is the state that the first click in chamarConferePagamentoELogin turns off.
		s.setDinheiro(true);
		return s;
	}

	/** Opens AguardandoExpressa on the request; the alert it ends with, left open past the bar's time, whose OK leads to Principal. */
	private static String termina(Solicitacao s) {
		CustomAplication.setSolicitacao(s);
		Activity a = Robolectric.buildActivity(AguardandoExpressaActivity.class).setup().get();
		Host.run(0);
		// The alert text is read right after start. The 61 s that follow go past the bar's 60 s,
		// to check that the timeout opens nothing while the alert is up.
		String m = Host.message();
		Host.run(61000);
		assertNull(Host.opened(a)); // nothing opens behind the alert
		Host.click(AlertDialog.BUTTON_NEUTRAL);
		assertEquals("Principal", Host.opened(a));
		return m;
	}
}
