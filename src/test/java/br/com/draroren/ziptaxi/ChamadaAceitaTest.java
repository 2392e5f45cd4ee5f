/*
 * Drives ChamadaAceitaActivity against the server run by Host. Each test creates a request for
 * client 1 at a fixed pickup, has a driver accept it, starts SplashScreen and takes the Activity
 * it opens. It then plays the driver's side through server actions and advances the clock with
 * Host.run. Sounds are counted by recording every MediaPlayer the app creates. The cancel tests
 * loop over express and direct, and only the screen reached after the final OK differs between
 * them.
 */
package br.com.draroren.ziptaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;


import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The ride in progress, joined as the app joins an open request at its start (SplashScreen). */
@RunWith(RobolectricTestRunner.class)
public class ChamadaAceitaTest {
	/**
	 * Holds one entry per MediaPlayer created, so its size is the number of sounds so far.
	 */
	private final List<ShadowMediaPlayer> sons = new ArrayList<ShadowMediaPlayer>();

	@Before
	public void setUp() {
		Host.start();
		// Registered before any Activity starts, so the sound of the first screen is counted.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sons.add(shadow));
		Host.login(1);
	}

	/** Express ride: card, sound, title, markers, estimate, messages both ways, "embarquei", the end. */
	@Test
	public void corridaExpressaAteOFim() throws Exception {
		Activity a = abre(true, "13");
		assertTrue(a instanceof ChamadaAceitaActivity);
		// One second lets the first poll and the map setup finish before anything is checked.
		Host.run(1000);
		String t = Host.texts(a);
		assertTrue(t, t.startsWith("Seu táxi está a caminho\n") && t.contains("Fernanda Costa\nToyota Corolla LQA-7788\n21998763333"));
		assertEquals(1, sons.size());
		// Markers are listed as lat,lng: the driver first, then the pickup that abre posts.
		assertEquals("[-22.908,-43.175, -22.899993,-43.180517]", marcadores(a));
		Host.run(2500);
		assertEquals("Chegada estimada em 2 mins", Host.text(a, R.id.lbl_tempo_estimado_chamada_aceita));
		assertTrue(((ImageView) a.findViewById(R.id.img_taxista_chamada_aceita)).getDrawable() instanceof BitmapDrawable);

		// The driver moves and sends message code 3. One 5 s run covers both, moving the driver's
		// marker, shortening the estimate to 1 min and adding exactly one sound.
		taxista("mover", "latitude", "-22.9035", "longitude", "-43.183");
		taxista("mensagem", "cod_identificador_mensagem", "3");
		Host.run(5000);
		assertEquals("[-22.9035,-43.183, -22.899993,-43.180517]", marcadores(a));
		assertEquals("Chegada estimada em 1 min", Host.text(a, R.id.lbl_tempo_estimado_chamada_aceita));
		assertEquals("Estou chegando.", Host.message());
		assertEquals(2, sons.size());

		a.findViewById(R.id.lbl_mensagem_chamada_aceita).performClick();
		// Picks item 2 of the message list, and the server then records code 9, so a list position
		// and a message code are different numbers.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		// Flushes the queued send before the server is asked what it received.
		Host.run(0);
		assertEquals("[9]", taxista("mensagens").get("mensagens").toString());

		taxista("no_local");
		Host.run(6000);
		assertEquals("O taxista está no local", Host.text(a, R.id.lbl_titulo_chamada_aceita));
		assertEquals(3, sons.size());

		// with no connection "embarquei" says it was not sent, the polls wait; back online, it is sent again
		Host.offline(true);
		a.findViewById(R.id.bt_embarquei_chamada_aceita).performClick();
		Host.run(3500);
		assertEquals(a.getString(R.string.texto_erro_mensagem_enviada), Host.message());
		Host.offline(false);
		// The neutral button of the error dialog resends, and this time the device is online.
		Host.click(AlertDialog.BUTTON_NEUTRAL);
		Host.run(3500);
		assertEquals("Aguardando resposta do taxista", Host.text(a, R.id.lbl_titulo_chamada_aceita));
		// After a confirmed send the button stays disabled, so "embarquei" cannot be sent twice;
		// the server holds code 7.
		assertEquals(false, a.findViewById(R.id.bt_embarquei_chamada_aceita).isEnabled());
		assertEquals("[7]", taxista("mensagens").get("mensagens").toString());

		taxista("finalizar");
		Host.run(3500);
		// Host.opened gives the simple class name of the next Activity started from a.
		assertEquals("FinalizarActivity", Host.opened(a));
	}

	/** Direct ride: the card from the request, at-the-location once, calling the driver (or none registered), the end. */
	@Test
	public void corridaDiretaNoLocalLigacaoEFim() throws Exception {
		Activity a = abre(false, "11");
		Host.run(1000);
		String t = Host.texts(a);
		assertTrue(t, t.startsWith("Seu táxi está a caminho\n") && t.contains("Carlos Pereira\nChevrolet Spin LPX-2041\n21998761111"));
		assertEquals(1, sons.size());

		taxista("no_local");
		Host.run(6500);
		assertEquals("O taxista está no local", Host.text(a, R.id.lbl_titulo_chamada_aceita));
		// Reaching the location adds exactly one sound.
		assertEquals(2, sons.size());

		a.findViewById(R.id.lbl_telefone_motorista_chamada_aceita).performClick();
		assertEquals("Deseja ligar para o taxista?", Host.message());
		Host.click(AlertDialog.BUTTON_POSITIVE);
		Intent ligar = shadowOf(a).getNextStartedActivity();
		// Action and data are joined into one string so a single assertion checks both.
		assertEquals(Intent.ACTION_CALL + " tel:21998761111", ligar.getAction() + " " + ligar.getData());
		// An empty phone, not a null one, is what produces the no-phone message.
		CustomAplication.getSolicitacao().getTaxista().setCelular("");
		a.findViewById(R.id.lbl_telefone_motorista_chamada_aceita).performClick();
		assertEquals("Não há telefone cadastrado para este taxista.", Host.message());

		taxista("finalizar");
		Host.run(3500);
		assertEquals("FinalizarActivity", Host.opened(a));
	}

	/** The client cancels with a reason (with no connection it says so, and sends again on its button): the server has it cancelled; express goes back to Principal, direct to the list. */
	@Test
	public void passageiroCancelaComMotivo() throws Exception {
		for (boolean expressa : new boolean[] {true, false}) {
			Activity a = abre(expressa, "13");
			Host.run(1000);
			// Going offline before the cancel makes the first send fail, so it is the retry that
			// reaches the server.
			Host.offline(true);
			a.findViewById(R.id.bt_cancelar_chamada_chamada_aceita).performClick();
			AlertDialog motivos = ShadowAlertDialog.getLatestAlertDialog();
			// Four reasons are offered, and item 3, the last, is chosen.
			assertEquals(4, motivos.getListView().getAdapter().getCount());
			shadowOf(motivos).clickOnItem(3);
			Host.run(0);
			assertEquals(a.getString(R.string.texto_nao_foi_possivel_realizar_o_cancelamento_da_sua_solicitacao), Host.message());
			Host.offline(false);
			Host.click(AlertDialog.BUTTON_NEUTRAL);
			assertEquals("Sua solicitação foi cancelada com sucesso.", Host.message());
			// After the cancel, the server's last-request status for client 1 has cod_retorno 0.
			assertEquals(0, Host.post("status_ultima_solicitacao", "cod_cliente=1").get("cod_retorno").getAsInt());
			Host.click(AlertDialog.BUTTON_NEUTRAL);
			assertEquals(expressa ? "Principal" : "ListaDeTaxistas", Host.opened(a));
		}
	}

	/** The driver cancels: a sound and the alert, then express goes back to Principal, direct to the list. */
	@Test
	public void taxistaCancela() throws Exception {
		for (boolean expressa : new boolean[] {true, false}) {
			Activity a = abre(expressa, "12");
			Host.run(1000);
			// Cleared after the start, so only the cancel's sound is counted.
			sons.clear();
			taxista("cancelar");
			Host.run(3500);
			assertEquals("A corrida foi cancelada pelo taxista.", Host.message());
			assertEquals(1, sons.size());
			Host.click(AlertDialog.BUTTON_NEUTRAL);
			assertEquals(expressa ? "Principal" : "ListaDeTaxistas", Host.opened(a));
		}
	}

	/** A request of client 1 at the start point, taken by the driver, then the app started. */
	private static Activity abre(boolean expressa, String taxista) throws Exception {
		String local = "cod_cliente=1&enderecoOrigem=Rua+dos+Andradas%2C+45&referencia=Portao&origemLatitude=-22.899993&origemLongitude=-43.180517";
		// Express is created through solicitacao_expressa_criar, whose reply carries codRetorno;
		// direct goes through solicitacao_enviar, which answers cod_retorno, hence the two keys.
		JsonObject r = Host.post(expressa ? "solicitacao_expressa_criar" : "solicitacao_enviar", local + "&cod_taxista=" + taxista);
		assertTrue(r.toString(), r.has(expressa ? "codRetorno" : "cod_retorno"));
		// An accept answers cod_retorno 1 when the driver takes the request; DiretaTest shows -1
		// once the request has timed out.
		assertEquals(1, Host.server().taxista("aceitar", Map.of("cod_taxista", taxista)).get("cod_retorno").getAsInt());
		// SplashScreen finds the open request and, 1.5 s later, has started the ride screen that
		// Host.next returns.
		Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		Host.run(1500);
		return Host.next(splash);
	}

	private static JsonObject taxista(String acao, String... campos) {
		Map<String, String> f = new HashMap<String, String>();
		// Acts as the driver set on the shared request, so this works only after abre.
		f.put("cod_taxista", String.valueOf(CustomAplication.getSolicitacao().getTaxista().getCodTaxista()));
		// campos holds alternating names and values; an odd count throws
		// ArrayIndexOutOfBoundsException on the last name.
		for (int i = 0; i < campos.length; i += 2)
			f.put(campos[i], campos[i + 1]);
		return Host.server().taxista(acao, f);
	}

	private static String marcadores(Activity a) {
		GoogleMap mapa = ((SupportMapFragment) ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.Meu_Mapa_chamada_aceita)).getMap();
		List<String> l = new ArrayList<String>();
		for (Marker m : mapa.getMarkers())
			l.add(m.getPosition().latitude + "," + m.getPosition().longitude);
		return l.toString();
	}
}
