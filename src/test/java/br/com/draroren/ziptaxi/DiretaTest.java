/*
 * Plays the direct request through the real screens and the Host server. It covers Principal's
 * direct button, ListaDeTaxistas with its sorting, reloads and filters, ConfirmacaoDireta,
 * AguardandoDireta and the driver's answers, including a different driver taking the request as a
 * surprise express. Helpers build the shared Solicitacao as Principal leaves it and open a screen
 * on it, so each step can start without the ones before. The h1600dp qualifier makes the screen
 * tall enough that every row of the list is laid out as a child.
 */
package br.com.draroren.ziptaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import br.com.draroren.ziptaxi.ent.Solicitacao;
import br.com.draroren.ziptaxi.ent.Taxista;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The direct request, from Principal's direct button through the list to the driver's answer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class DiretaTest {

	@Before
	public void setUp() {
		Host.start();
		Host.tutorialSeen();
		Host.login(1);
	}

	private static String texto(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Only laid-out children are searched, so a row scrolled off screen gives null.
	 */
	private static View linha(Activity lista, String nome) {
		ListView l = (ListView) lista.findViewById(R.id.listView_lista_taxistas);
		for (int i = 0; i < l.getChildCount(); i++)
			if (texto(l.getChildAt(i), R.id.tv_nome_taxista_listView).equals(nome))
				return l.getChildAt(i);
		return null;
	}

	/** Distance of a row in metres, as the row shows it ("0.45 km", "1.1 km"). */
	private static double metros(View linha) {
		// "0.45 km" gives 0.45 * 1000 = 450. A text in metres such as "450 m" would keep its unit
		// and fail to parse.
		return Double.parseDouble(texto(linha, R.id.tv_distancia_estimada).replace(" km", "")) * 1000;
	}

	@Test
	public void diretaAteOTaxistaAceitar() throws IOException {
		Activity principal = Robolectric.buildActivity(Principal.class).setup().get();
		// Lets Principal's startup work finish before the number is typed; the 45 shows up again
		// in the address on ConfirmacaoDireta.
		Host.run(3500);
		((EditText) principal.findViewById(R.id.txt_numero_principal)).setText("45");
		principal.findViewById(R.id.bt_direta_principal).performClick();
		Activity lista = Host.next(principal);
		assertTrue(lista instanceof ListaDeTaxistas);
		// Half a second lets the list and its distances load.
		Host.run(500);

		// drivers 11-15 take cash, nearest first; 16 takes cards only, 17 is far
		ListView l = (ListView) lista.findViewById(R.id.listView_lista_taxistas);
		assertEquals(5, l.getChildCount());
		assertEquals("Carlos Pereira", texto(l.getChildAt(0), R.id.tv_nome_taxista_listView));
		// Checks the distance order pairwise: each row's metres are at most those of the next row.
		for (int i = 1; i < l.getChildCount(); i++)
			assertTrue(metros(l.getChildAt(i - 1)) <= metros(l.getChildAt(i)));
		View fernanda = linha(lista, "Fernanda Costa");
		assertEquals("Toyota Corolla 2015", texto(fernanda, R.id.tv_marca_veiculo).trim());
		// The rating, accepted percentage and rated count come from the driver's record. The
		// favourite icon is VISIBLE only for a favourite and INVISIBLE, still taking space, for
		// the others.
		assertEquals(5f, ((RatingBar) fernanda.findViewById(R.id.ratingBar_linha_listView)).getRating(), 0f);
		assertEquals("96%", texto(fernanda, R.id.tv_medias_aceitas));
		assertEquals("12", texto(fernanda, R.id.tv_total_avaliadas));
		assertEquals(View.VISIBLE, fernanda.findViewById(R.id.img_favorito).getVisibility());
		assertEquals(View.INVISIBLE, linha(lista, "Carlos Pereira").findViewById(R.id.img_favorito).getVisibility());
		assertEquals("1.1 km", texto(fernanda, R.id.tv_distancia_estimada));
		assertEquals("2 mins", texto(fernanda, R.id.tv_tempo));
		ImageView foto = (ImageView) fernanda.findViewById(R.id.img_foto_taxista);
		// The photo is shown as a bitmap 120 px wide.
		assertEquals(120, ((BitmapDrawable) foto.getDrawable()).getBitmap().getWidth());

		// every 10 s the list reloads: driver 15 drives up to the pickup and comes first
		Host.server().taxista("mover", Map.of("cod_taxista", "15", "latitude", "-22.9001", "longitude", "-43.1806"));
		// One reload period later, the same ListView l shows the reloaded rows.
		Host.run(10000);
		assertEquals("Ricardo Almeida", texto(l.getChildAt(0), R.id.tv_nome_taxista_listView));

		// The row is looked up again, because the reload may have reordered or rebuilt it.
		linha(lista, "Fernanda Costa").performClick();
		Activity conf = Host.next(lista);
		assertTrue(conf instanceof ConfirmacaoDiretaActivity);
		String t = Host.texts(conf);
		for (String s : new String[] {"Fernanda Costa", "Toyota Corolla", "2015", "1.1 km", "2 mins", "96%", "Rua dos Andradas, 45"})
			assertTrue(s + " in " + t, t.contains(s));
		assertNotNull(((ImageView) conf.findViewById(R.id.img_foto_taxista_confirmacao_direta)).getDrawable());
		// Tapping the reference opens an edit popup, whose neutral button writes the text back
		// into the field.
		conf.findViewById(R.id.txt_referencia_confirmacao_direta).performClick();
		AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) popup.findViewById(R.id.edit_popup)).setText("Portao azul");
		popup.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Host.run(0);
		assertEquals("Portao azul", texto(conf.getWindow().getDecorView(), R.id.txt_referencia_confirmacao_direta));

		conf.findViewById(R.id.bt_pedir_taxi_confirmacao_direta).performClick();
		Host.run(0);
		Activity aguardando = Host.next(conf);
		assertTrue(aguardando instanceof AguardandoDiretaActivity);
		// The server holds the reference typed in the popup, so the edit reached the request that
		// was sent.
		assertEquals("Portao azul", Host.post("status_ultima_solicitacao", "cod_cliente=1").get("referencia").getAsString());
		Host.run(4000);
		// The asked driver accepts, and within the next 4 s the waiting screen moves on to the
		// ride.
		assertEquals(1, Host.server().taxista("aceitar", Map.of("cod_taxista", "13")).get("cod_retorno").getAsInt());
		Host.run(4000);
		assertEquals("ChamadaAceitaActivity", Host.opened(aguardando));
	}

	/** The driver's answers and the client's own endings, each as AguardandoDireta and ExpressaSurpresa code them. */
	@Test
	public void respostasDoTaxista() {
		// One text serves a refusal, a timeout and a busy driver alike.
		String naoPode = RuntimeEnvironment.getApplication().getString(R.string.texto_mensagem_cancelamento_taxista);
		Activity a = aguardando(13);
		Host.server().taxista("recusar", Map.of("cod_taxista", "13"));
		assertEquals(naoPode, fim(a, 4000));

		a = aguardando(13);
		a.findViewById(R.id.bt_cancelar_chamada_aguardando_direta).performClick();
		assertEquals(a.getString(R.string.texto_sua_solicitacaco_foi_cancelada_com_sucesso), fim(a, 0));

		a = aguardando(13);
		// With no answer for another 60 s the wait ends, and the server then refuses driver 13's
		// accept with -1.
		assertEquals(naoPode, fim(a, 60000));
		assertEquals(-1, Host.server().taxista("aceitar", Map.of("cod_taxista", "13")).get("cod_retorno").getAsInt());

		// another driver takes it: the surprise express, accepted
		a = aguardando(13);
		String id = String.valueOf(CustomAplication.getSolicitacao().getId());
		// Driver 11 accepts the same request by its id, without being the driver asked.
		Host.server().taxista("aceitar", Map.of("cod_taxista", "11", "cod_solicitacao", id));
		Host.run(4000);
		Activity surpresa = Host.next(a);
		assertTrue(surpresa instanceof ExpressaSurpresaActivity);
		assertTrue(Host.texts(surpresa).contains("Carlos Pereira"));
		surpresa.findViewById(R.id.bt_aceitar_sugestao_expressa_surpresa).performClick();
		assertEquals("ChamadaAceitaActivity", Host.opened(surpresa));
		// Accepting the surprise makes the request type 0, express.
		assertEquals(0, CustomAplication.getSolicitacao().getTipoSolicitacao());

		// driver 11 is now busy: asking him directly is refused
		Activity conf = confirmacao(11);
		conf.findViewById(R.id.bt_pedir_taxi_confirmacao_direta).performClick();
		assertEquals(naoPode, fim(conf, 0));

		// surprise cancelled: back to the list
		a = aguardando(13);
		// Each new request has a new id, so it is read again here.
		Host.server().taxista("aceitar", Map.of("cod_taxista", "12", "cod_solicitacao", String.valueOf(CustomAplication.getSolicitacao().getId())));
		Host.run(4000);
		surpresa = Host.next(a);
		surpresa.findViewById(R.id.imgbt_cancelar_expressa_surpresa).performClick();
		assertEquals(a.getString(R.string.texto_sua_solicitacaco_foi_cancelada_com_sucesso), fim(surpresa, 0));
	}

	/** With no connection the request, its cancel and the surprise's cancel each say so once; a button sends again. */
	@Test
	public void semConexaoDizEOBotaoRepete() {
		String falhou = RuntimeEnvironment.getApplication().getString(R.string.texto_nao_foi_possivel_realizar_o_cancelamento_da_sua_solicitacao);
		Activity conf = confirmacao(13);
		Host.offline(true);
		conf.findViewById(R.id.bt_pedir_taxi_confirmacao_direta).performClick();
		Host.run(0);
		// Sending the request has its own connect-and-retry text; its neutral button only closes
		// the dialog, and a second tap sends again.
		assertEquals(conf.getString(R.string.texto_conecte_se_e_tente_novamente), Host.message());
		Host.click(AlertDialog.BUTTON_NEUTRAL);
		Host.offline(false);
		conf.findViewById(R.id.bt_pedir_taxi_confirmacao_direta).performClick();
		Host.run(0);
		Activity a = Host.next(conf);
		assertTrue(a instanceof AguardandoDiretaActivity);

		Host.offline(true);
		a.findViewById(R.id.bt_cancelar_chamada_aguardando_direta).performClick();
		Host.run(0);
		assertEquals(falhou, Host.message());
		Host.offline(false);
		Host.click(AlertDialog.BUTTON_NEUTRAL); // Tentar novamente
		// The retry succeeds without another tap.
		assertEquals(a.getString(R.string.texto_sua_solicitacaco_foi_cancelada_com_sucesso), fim(a, 0));

		a = aguardando(13);
		Host.server().taxista("aceitar", Map.of("cod_taxista", "12", "cod_solicitacao", String.valueOf(CustomAplication.getSolicitacao().getId())));
		Host.run(4000);
		Activity surpresa = Host.next(a);
		Host.offline(true);
		surpresa.findViewById(R.id.imgbt_cancelar_expressa_surpresa).performClick();
		Host.run(0);
		assertEquals(falhou, Host.message());
		// Closed while still offline; the cancel is then tapped again once online.
		Host.click(AlertDialog.BUTTON_NEUTRAL);
		Host.offline(false);
		surpresa.findViewById(R.id.imgbt_cancelar_expressa_surpresa).performClick();
		assertEquals(a.getString(R.string.texto_sua_solicitacaco_foi_cancelada_com_sucesso), fim(surpresa, 0));
	}

	private static Taxista taxista(int cod) {
		return new Taxista(cod, "", 0, "", "Taxista " + cod, 0, "Carro", "2014", 4, 80, 10, "2 mins", "1.0 km");
	}

	/** ConfirmacaoDireta for the driver, as a tap on his row leaves the request. */
	private static Activity confirmacao(int cod) {
		// Each call sets the driver on a fresh request, so nothing carries over from an earlier
		// case.
		solicitacao(-22.899993).setTaxista(taxista(cod));
		return Robolectric.buildActivity(ConfirmacaoDiretaActivity.class).setup().get();
	}

	/** The request as Principal's direct button leaves it, at the latitude. */
	private static Solicitacao solicitacao(double lat) {
		// Host.request gives client 1's request at this latitude; type 1 marks it as direct.
		Solicitacao s = Host.request(1, lat);
		s.setTipoSolicitacao(1);
		CustomAplication.setSolicitacao(s);
		return s;
	}

	/** The request asked of the driver, waiting for his answer (one poll done). */
	private static Activity aguardando(int cod) {
		Activity conf = confirmacao(cod);
		conf.findViewById(R.id.bt_pedir_taxi_confirmacao_direta).performClick();
		Host.run(0);
		Activity a = Host.next(conf);
		// Four seconds, so the waiting screen has polled once before the test acts.
		Host.run(4000);
		return a;
	}

	/** After ms: the alert shown, whose OK leads back to the list. */
	private static String fim(Activity a, long ms) {
		// Runs ms first, so a poll or timeout can raise the alert; 0 only flushes queued work.
		Host.run(ms);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		String m = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
		d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Host.run(0);
		// Every ending passed to this helper leads back to the list.
		assertEquals("ListaDeTaxistas", Host.opened(a));
		return m;
	}

	/** The list's tap asks for a payment, confirms cash with a card and sends a logged-out client to Login; no drivers near and a failed reply. */
	@Test
	public void listaConferePagamentoLoginEFalhas() {
		// Logged out, so the card branch below leads to Login.
		Host.login(0);
		Activity lista = lista(-22.899993);
		// Turning the cash filter off leaves no payment chosen, so a row tap only warns and opens
		// nothing.
		lista.findViewById(R.id.tv_dinheiro_action_bar_filtros_fragment).performClick();
		Host.run(0);
		linha(lista, "Carlos Pereira").performClick();
		assertEquals(lista.getString(R.string.texto_aviso_nenhum_pagamento_selecionado), Host.message());
		assertEquals(null, Host.opened(lista));

		// Cash is turned back on, then card, and item 1 is picked in the card dialog. A row tap
		// then asks to confirm the payment, and yes sends the logged-out client to Login marked
		// chamada_direta.
		lista.findViewById(R.id.tv_dinheiro_action_bar_filtros_fragment).performClick();
		lista.findViewById(R.id.tv_cartao_action_bar_filtros_fragment).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Host.run(0);
		linha(lista, "Carlos Pereira").performClick();
		assertEquals(lista.getString(R.string.texto_aviso_forma_pagamento), Host.message());
		Host.click(AlertDialog.BUTTON_POSITIVE);
		Intent login = shadowOf(lista).getNextStartedActivity();
		assertEquals(Login.class.getName(), login.getComponent().getClassName());
		assertEquals("chamada_direta", login.getStringExtra("prev_activity"));

		// At latitude -23.1 no driver is near, which gives an empty list and no message.
		lista = lista(-23.1);
		assertEquals(0, ((ListView) lista.findViewById(R.id.listView_lista_taxistas)).getCount());
		assertEquals(null, Host.message());

		// NaN makes the list request fail, and the error dialog's negative button goes back to
		// Principal.
		lista = lista(Double.NaN);
		assertEquals(lista.getString(R.string.texto_erro_atualizar_lista_taxista), Host.message());
		Host.click(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("Principal", Host.opened(lista));

		// a row bound again before its photo comes shows the new driver's; one with no photo keeps the icon
		CustomAplication.ListaImgDetaxistas.clear();
		ListView l = (ListView) lista.findViewById(R.id.listView_lista_taxistas);
		ListadeTaxistas_Adaptador adaptador = new ListadeTaxistas_Adaptador(lista, List.of(taxista(13), taxista(99)), l);
		// Row 0's view is passed as convertView for row 1, so one view is bound twice before any
		// photo arrives.
		View linha = adaptador.getView(1, adaptador.getView(0, null, l), l);
		Host.run(0);
		// Driver 99 has no photo, so the bound view keeps the icon and hides the spinner, while
		// driver 13's photo still lands in the cache at 120 px wide.
		assertEquals(R.drawable.icone_taxi, shadowOf(((ImageView) linha.findViewById(R.id.img_foto_taxista)).getDrawable()).getCreatedFromResId());
		assertEquals(View.INVISIBLE, linha.findViewById(R.id.progresso).getVisibility());
		assertEquals(120, CustomAplication.ListaImgDetaxistas.get(13).getWidth());
	}

	/** ListaDeTaxistas loaded for a request at the latitude. */
	private static Activity lista(double lat) {
		solicitacao(lat);
		Activity l = Robolectric.buildActivity(ListaDeTaxistas.class).setup().get();
		// Half a second lets the list load before the caller reads it.
		Host.run(500);
		return l;
	}
}
