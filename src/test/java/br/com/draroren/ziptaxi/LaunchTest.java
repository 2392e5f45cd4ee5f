/*
 * Checks how SplashScreen, the launcher activity, routes the user. Each test starts the Host and
 * marks the tutorial seen. The routing test creates requests on the StandInServer through
 * Host.post, moves them through driver actions with Host.server().taxista, and relaunches the
 * splash after each step to see which screen it picks and what CustomAplication.getSolicitacao
 * then holds. With no network the splash sends the user to Principal at once, and Principal shows
 * an alert.
 */
package br.com.draroren.ziptaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;


/** The launcher screen routes to Principal or to the screen of the client's open request. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Before
	public void setUp() {
		Host.start();
		Host.tutorialSeen();
	}

	@Test
	public void launcherWithNoLoginOpensPrincipalAfterTheSplash() {
		// Reads the launch intent the package manager gives, so the test covers the declared entry
		// point and not only the class.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertEquals(SplashScreen.class.getName(), launch.getComponent().getClassName());
		// Robolectric instantiates the manifest's application class, so it is CustomAplication
		// that runs.
		assertTrue(RuntimeEnvironment.getApplication() instanceof CustomAplication);
		Activity splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
		// Nothing starts before the splash's delay has passed.
		assertEquals(null, shadowOf(splash).peekNextStartedActivity());
		// 1600 ms of looper time is enough for the splash's delay, and run also waits for any
		// background check.
		Host.run(1600);
		Activity principal = Host.next(splash);
		assertTrue(principal instanceof Principal);
		assertTrue(splash.isFinishing());
	}

	@Test
	public void openRequestOpensTheScreenOfItsTypeAndStatus() throws Exception {
		Host.login(1);
		// Client 1 has no open request on a fresh server.
		assertEquals(Principal.class.getName(), launch()); // no open request
		// An express request's code comes back under codRetorno; a direct one's comes back under
		// cod_retorno.
		int expressa = Host.post("solicitacao_expressa_criar", "cod_cliente=1&origemLatitude=-22.9&origemLongitude=-43.18&enderecoOrigem=Rua+dos+Andradas&referencia=").get("codRetorno").getAsInt();
		assertEquals(AguardandoExpressaActivity.class.getName(), launch());
		// Type 0 is an express request and type 1 a direct one, as the later asserts show.
		assertEquals(0, CustomAplication.getSolicitacao().getTipoSolicitacao());
		assertEquals(expressa, CustomAplication.getSolicitacao().getId());
		assertEquals(1, CustomAplication.getSolicitacao().getCodCliente());
		// Once driver 11 accepts, the splash routes to ChamadaAceitaActivity and the request
		// carries the driver's details.
		Host.server().taxista("aceitar", Map.of("cod_taxista", "11", "cod_solicitacao", String.valueOf(expressa)));
		assertEquals(ChamadaAceitaActivity.class.getName(), launch());
		assertEquals("Carlos Pereira", CustomAplication.getSolicitacao().getTaxista().getNomeTaxi());
		// The driver being at the pickup still routes to ChamadaAceitaActivity.
		Host.server().taxista("no_local", Map.of("cod_taxista", "11"));
		assertEquals(ChamadaAceitaActivity.class.getName(), launch());
		Host.server().taxista("finalizar", Map.of("cod_taxista", "11"));
		assertEquals(FinalizarActivity.class.getName(), launch());

		// Changing the stored login makes the splash look up client 3's requests instead.
		Host.login(3);
		int direta = Host.post("solicitacao_enviar", "cod_cliente=3&cod_taxista=14&origemLatitude=-22.9&origemLongitude=-43.18&enderecoOrigem=Rua+dos+Andradas&referencia=").get("cod_retorno").getAsInt();
		assertEquals(AguardandoDiretaActivity.class.getName(), launch());
		assertEquals(1, CustomAplication.getSolicitacao().getTipoSolicitacao());
		assertEquals(direta, CustomAplication.getSolicitacao().getId());
		Host.server().taxista("aceitar", Map.of("cod_taxista", "14"));
		assertEquals(ChamadaAceitaActivity.class.getName(), launch());
		Host.server().taxista("finalizar", Map.of("cod_taxista", "14"));
		assertEquals(FinalizarActivity.class.getName(), launch());

		// the server can't be reached: Principal, as with no network
		Host.offline(true);
		// The port stays cut after this test; the next Host.start sets it back.
		assertEquals(Principal.class.getName(), launch());
	}

	@Test
	public void offlineOpensPrincipalAtOnceWhichSaysSo() {
		Host.login(1);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Disconnects both network types, as HelpersTest.offline does.
		for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI})
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
		Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		// Principal is started during setup itself, with no delay to wait for.
		assertEquals(Principal.class.getName(), shadowOf(splash).peekNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
		// peek left the intent queued, so next can still open it.
		Activity principal = Host.next(splash);
		AlertDialog alerta = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(principal.getString(R.string.texto_conecte_se_e_tente_novamente), shadowOf(alerta).getMessage().toString());
		Host.run(1600);
		// After the delay no second screen is started.
		assertEquals(null, shadowOf(splash).getNextStartedActivity());
	}

	/** The splash's route: the screen it starts after its check. */
	private static String launch() {
		// A new splash for every call, so each result reflects the server's current state.
		Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		Host.run(1600);
		// Null when the splash started nothing within 1600 ms.
		Intent next = shadowOf(splash).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}
}
