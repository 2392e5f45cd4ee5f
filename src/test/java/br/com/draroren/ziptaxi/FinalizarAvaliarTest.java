/*
 * Tests the end of a ride: the finished-ride screen that the app opens at start, and the rating
 * screen after it. finalizada creates a request for client 1 on the server, has the driver accept
 * and finish it, then starts SplashScreen and returns the screen it opens. avaliar continues from
 * there through bt_finalizar to AvaliarActivity. enviar rates the ride and reads back the client's
 * history for today's date, and favoritoNoServidor reads a driver's favourite flag from the direct
 * taxi list.
 */
package br.com.draroren.ziptaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;


import com.google.gson.JsonElement;

import java.time.LocalDate;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The finished ride (FinalizarActivity), joined at the app's start, and the rating (AvaliarActivity). */
@RunWith(RobolectricTestRunner.class)
public class FinalizarAvaliarTest {

	@Before
	public void setUp() {
		Host.start();
		Host.login(1);
	}

	/** The phone shown with its call offer; "finalizar" clears number and reference and opens the rating. */
	@Test
	public void finalizarAbreAAvaliacao() throws Exception {
		Activity a = finalizada(true, "13");
		assertTrue(a instanceof FinalizarActivity);
		assertEquals("21998763333", Host.text(a, R.id.tv_tel_taxista_finalizar));
		assertEquals("Não se esqueça de pedir o recibo ao taxista.", Host.message());
		// The reference "Portao" sent to the server is the one found in CustomAplication's
		// request.
		assertEquals("Portao", CustomAplication.getSolicitacao().getEndereco().getReferencia());

		a.findViewById(R.id.tv_tel_taxista_finalizar).performClick();
		assertEquals("Deseja ligar para o taxista?", Host.message());
		Host.click(AlertDialog.BUTTON_POSITIVE);
		Intent ligar = shadowOf(a).getNextStartedActivity();
		// Joining action and data lets one assert check both, e.g. "android.intent.action.CALL
		// tel:21998763333".
		assertEquals(Intent.ACTION_CALL + " tel:21998763333", ligar.getAction() + " " + ligar.getData());

		// A number set just before finalizar shows that the button clears it. The concatenation is
		// "" only if both fields are empty strings.
		CustomAplication.getSolicitacao().getEndereco().setNumero("45");
		a.findViewById(R.id.bt_finalizar).performClick();
		assertEquals("", CustomAplication.getSolicitacao().getEndereco().getNumero() + CustomAplication.getSolicitacao().getEndereco().getReferencia());
		assertEquals(false, CustomAplication.flag_sol_pendente);
		assertTrue(Host.next(a) instanceof AvaliarActivity);
	}

	/** "Não embarquei" > cancel: the server records it, then the reasons; express back to Principal, direct to the list. */
	@Test
	public void naoEmbarqueiVoltaPeloTipo() throws Exception {
		// The same steps run for an express ride and a direct ride; only the express round first
		// tries the cancel offline.
		for (boolean expressa : new boolean[] {true, false}) {
			Activity a = finalizada(expressa, "12");
			if (expressa) {
				// no connection: says so, and the button asks again
				Host.offline(true);
				a.findViewById(R.id.bt_nao_embarquei_finalizar).performClick();
				// Offline, the negative answer shows the connection alert, and its neutral button
				// closes it so the next try starts again from the Não embarquei alert.
				Host.click(AlertDialog.BUTTON_NEGATIVE);
				assertEquals(a.getString(R.string.texto_conecte_se_e_tente_novamente), Host.message());
				Host.click(AlertDialog.BUTTON_NEUTRAL);
				Host.offline(false);
			}
			a.findViewById(R.id.bt_nao_embarquei_finalizar).performClick();
			assertEquals("Se você não embarcou no táxi, pode cancelar a corrida.", Host.message());
			Host.click(AlertDialog.BUTTON_NEGATIVE);
			// cod_retorno 0 for the last request confirms that the server has recorded the cancel
			// before the reasons dialog is answered.
			assertEquals(0, Host.post("status_ultima_solicitacao", "cod_cliente=1").get("cod_retorno").getAsInt());
			AlertDialog motivos = ShadowAlertDialog.getLatestAlertDialog();
			// There are four reasons. Picking item 1 ends the flow, and the screen it opens
			// depends on the ride's type.
			assertEquals(4, motivos.getListView().getAdapter().getCount());
			shadowOf(motivos).clickOnItem(1);
			assertEquals(expressa ? "Principal" : "ListaDeTaxistas", Host.opened(a));
		}
	}

	/** Driver card and photo, favourite toggle, zero stars refused, the rating sent to the express endpoint, thanks > Principal. */
	@Test
	public void avaliarCorridaExpressa() throws Exception {
		Activity a = avaliar(true, "11");
		assertEquals("Carlos Pereira", Host.text(a, R.id.tv_nome_motorista_avaliar));
		assertEquals("21998761111", Host.text(a, R.id.tv_tel_taxista_avaliar));
		assertTrue(((ImageView) a.findViewById(R.id.img_pess_avaliar)).getDrawable() instanceof BitmapDrawable);
		assertEquals(R.drawable.favoritar, favorito(a));
		// The favourite state shows on the right drawable, read by favorito, and one click
		// switches it to favoritar_selec.
		a.findViewById(R.id.tv_favoritar_avaliar).performClick();
		assertEquals(R.drawable.favoritar_selec, favorito(a));

		// With zero stars, pressing the button shows only the alert and sends nothing.
		a.findViewById(R.id.bt_avaliar).performClick();
		assertEquals("Marque pelo menos uma estrela.", Host.message());
		Host.click(AlertDialog.BUTTON_NEUTRAL);

		String t = enviar(a, 4);
		assertTrue(t, t.contains("\"cod_taxista\":11") && t.contains("\"avaliacao\":4"));
		// The favourite turned on above reaches the server as "1". In the direct test it is left
		// off and reads "0".
		assertEquals("1", favoritoNoServidor("11"));
		Host.click(AlertDialog.BUTTON_NEUTRAL);
		Intent principal = shadowOf(a).getNextStartedActivity();
		assertEquals("avaliar_activity", principal.getStringExtra("prev_activity"));
		assertEquals(Principal.class.getName(), principal.getComponent().getClassName());
	}

	/** A direct ride's rating goes to the direct endpoint; favourite left off stays off; no connection, or a refusal, each says so and leaves the screen free. */
	@Test
	public void avaliarCorridaDireta() throws Exception {
		Activity a = avaliar(false, "12");
		Host.offline(true);
		((RatingBar) a.findViewById(R.id.ratingBar_avaliar)).setRating(2);
		a.findViewById(R.id.bt_avaliar).performClick();
		Host.run(0);
		assertEquals(a.getString(R.string.texto_conecte_se_e_tente_novamente), Host.message());
		// After the offline failure no progress dialog is left showing, so the screen stays
		// usable.
		assertFalse(esperando());
		Host.click(AlertDialog.BUTTON_NEUTRAL);
		Host.offline(false);

		String t = enviar(a, 2);
		assertTrue(t, t.contains("\"cod_taxista\":12") && t.contains("\"avaliacao\":2"));
		assertEquals("0", favoritoNoServidor("12"));

		// sent again, the server refuses it: the ride is rated already
		a.findViewById(R.id.bt_avaliar).performClick();
		Host.run(0);
		assertEquals(a.getString(R.string.texto_houve_erro_ao_tentar_enviar_seu_cadastro), Host.message());
		assertFalse(esperando());
	}

	/** Whether a progress dialog is still up. */
	private static boolean esperando() {
		// Only a ProgressDialog that is still showing counts; a dismissed one in the shown list
		// does not.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof ProgressDialog && d.isShowing())
				return true;
		return false;
	}

	/** A ride of client 1 at the start point, taken and finished by the driver, then the app started. */
	private static Activity finalizada(boolean expressa, String taxista) throws Exception {
		String local = "cod_cliente=1&enderecoOrigem=Rua+dos+Andradas%2C+45&referencia=Portao&origemLatitude=-22.899993&origemLongitude=-43.180517";
		// Express and direct rides go to different creation endpoints, both with the same origin
		// plus cod_taxista.
		Host.post(expressa ? "solicitacao_expressa_criar" : "solicitacao_enviar", local + "&cod_taxista=" + taxista);
		assertEquals(1, Host.server().taxista("aceitar", Map.of("cod_taxista", taxista)).get("cod_retorno").getAsInt());
		assertEquals(1, Host.server().taxista("finalizar", Map.of("cod_taxista", taxista)).get("cod_retorno").getAsInt());
		Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		// 1.5 s lets the splash screen finish and open the screen for the finished ride.
		Host.run(1500);
		return Host.next(splash);
	}

	private static Activity avaliar(boolean expressa, String taxista) throws Exception {
		Activity f = finalizada(expressa, taxista);
		f.findViewById(R.id.bt_finalizar).performClick();
		Activity a = Host.next(f);
		// Host.run(0) lets the rating screen load the driver's data before callers read it.
		Host.run(0);
		return a;
	}

	/** Rates with the given stars and a comment; gives the client's rides of this month on the server after the thanks. */
	private static String enviar(Activity a, int estrelas) throws Exception {
		((RatingBar) a.findViewById(R.id.ratingBar_avaliar)).setRating(estrelas);
		((EditText) a.findViewById(R.id.edit_comentarios_avaliar)).setText("Bom");
		a.findViewById(R.id.bt_avaliar).performClick();
		Host.run(0);
		assertEquals("Avaliação enviada com sucesso.", Host.message());
		// The history is read after the thanks alert, so the rating is already stored. It is
		// returned as JSON text for the contains checks.
		return Host.post("cliente_historico_chamadas_retorno", "cod_cliente=1&data=" + LocalDate.now()).toString();
	}

	private static String favoritoNoServidor(String taxista) throws Exception {
		// Scans the IDTaxi array for a matching codTaxista string and returns null if that driver
		// is absent.
		for (JsonElement t : Host.post("taxis_disponiveis_direta", "cod_cliente=1&latitude=-22.899993&longitude=-43.180517").getAsJsonArray("IDTaxi"))
			if (t.getAsJsonObject().get("codTaxista").getAsString().equals(taxista))
				return t.getAsJsonObject().get("favorito").getAsString();
		return null;
	}

	private static int favorito(Activity a) {
		// Index 2 of getCompoundDrawables is the right drawable, where the favourite icon sits.
		Drawable d = ((TextView) a.findViewById(R.id.tv_favoritar_avaliar)).getCompoundDrawables()[2];
		return shadowOf(d).getCreatedFromResId();
	}
}
