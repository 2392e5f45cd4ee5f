/*
 * Exercises Geolocalizacao, Util and DownloadImagem under Robolectric, with Geocoder served by the
 * Geocodificador shadow registered in @Config. Each test first calls Host.start, which resets the
 * app's static state and routes HTTP to the StandInServer. The async helpers are driven through
 * geo and foto: each executes a task, then calls Host.run(0) so the background work and its
 * main-thread callback both finish before the result is read. Geocodificador's static fields are
 * shared by the tests: a test sets enderecos before asking, and pedido shows whether a query was
 * made and for which point.
 */
package br.com.draroren.ziptaxi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Vibrator;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import br.com.draroren.ziptaxi.util.Util;

/** Geolocalizacao, util.Util and DownloadImagem on real input. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HelpersTest.Geocodificador.class)
public class HelpersTest {

	/** The device's geocoding provider: the addresses it knows, and the last point asked. */
	@Implements(Geocoder.class)
	public static class Geocodificador {
		/**
		 * Static because Robolectric creates the shadow instances itself, so tests reach it only
		 * through the class; each test assigns a new immutable list, which subList only reads.
		 */
		static List<Address> enderecos = new ArrayList<Address>();
		/**
		 * Holds the last point queried; the offline case sets it to null first so it can prove no
		 * query was made.
		 */
		static double[] pedido;

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int max) {
			pedido = new double[] {latitude, longitude};
			// Caps the reply at max: with two addresses set and max 1 only the first is returned,
			// and an empty list gives an empty list.
			return enderecos.subList(0, Math.min(max, enderecos.size()));
		}
	}

	private Context c;

	@Before
	public void setUp() {
		// Must run before the context is used: it installs the AsyncTask executor that geo and
		// foto wait on through Host.run.
		Host.start();
		c = RuntimeEnvironment.getApplication();
	}

	@Test
	public void geolocalizacaoGivesTheAddressOfThePointOrNull() {
		// Geolocalizacao needs an Activity, so a MeusEnderecosActivity is built through its full
		// lifecycle.
		Activity a = Robolectric.buildActivity(MeusEnderecosActivity.class).setup().get();
		Address rua = new Address(new Locale("pt", "BR"));
		rua.setThoroughfare("Rua dos Andradas");
		rua.setSubLocality("Centro");
		// With two addresses, assertSame shows the callback receives the first one's very
		// instance, not a copy.
		Geocodificador.enderecos = List.of(rua, new Address(Locale.ROOT));
		assertSame(rua, geo(a, -22.899993, -43.180517));
		assertArrayEquals(new double[] {-22.899993, -43.180517}, Geocodificador.pedido, 0);

		// No address for the point: the callback must receive null.
		Geocodificador.enderecos = List.of();
		assertNull(geo(a, -23.5, -46.6));

		Geocodificador.enderecos = List.of(rua);
		Geocodificador.pedido = null;
		// With both networks down the test expects null and pedido still null, so no geocoder
		// query happens at all.
		offline();
		assertNull(geo(a, -22.899993, -43.180517));
		assertNull(Geocodificador.pedido);
	}

	@Test
	public void utilGivesTheDeviceStateAndActs() {
		// StatusGPS and StatusNetwork are instance methods on a Util built from the context; the
		// rest of Util is called statically.
		Util u = new Util(c);
		LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
		ShadowLocationManager s = shadowOf(lm);
		// The providers are flipped in opposite directions so each status is shown to follow only
		// its own provider.
		s.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		s.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		assertTrue(u.StatusGPS());
		assertFalse(u.StatusNetwork());
		s.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		s.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		assertFalse(u.StatusGPS());
		assertTrue(u.StatusNetwork());

		// Position: the last GPS fix, else the last network fix, else the fixed start point.
		s.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		assertEquals("-22.899993,-43.180517", texto(Util.PegaPosicaoAtualCliente(c)));
		// With a network fix but still no GPS fix, the network fix is used; the next step shows a
		// GPS fix taking precedence over it.
		s.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, local(LocationManager.NETWORK_PROVIDER, -22.91, -43.17));
		assertEquals("-22.91,-43.17", texto(Util.PegaPosicaoAtualCliente(c)));
		s.setLastKnownLocation(LocationManager.GPS_PROVIDER, local(LocationManager.GPS_PROVIDER, -22.95, -43.2));
		assertEquals("-22.95,-43.2", texto(Util.PegaPosicaoAtualCliente(c)));

		Util.Vibrador(c, 500);
		// The Vibrator shadow records the duration of the last vibrate call.
		assertEquals(500, shadowOf((Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Collects every MediaPlayer Robolectric creates, so the test can check that TocarSom
		// makes exactly one and starts it.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// A device's ring volume is up by default; Robolectric starts it at 0.
		((AudioManager) c.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		// Host.start registered media info for the default notification URI, which
		// ShadowMediaPlayer needs before a player can use that source.
		Util.TocarSom(c);
		assertEquals(1, players.size());
		assertTrue(players.get(0).isPlaying());

		// Robolectric starts with a connected network, so this holds until offline disconnects
		// both types.
		assertTrue(Util.isNetworkAvailable(c));
		offline();
		assertFalse(Util.isNetworkAvailable(c));

		// The expected text is versionCode followed by versionName in parentheses, 1 and 1.0 here.
		assertEquals("1(1.0)", Util.PegaNumeroDeVersao(c));
		// ShadowBuild changes the Build fields, which the Util methods read at call time.
		ShadowBuild.setVersionRelease("14");
		assertEquals("Android: 14", Util.PegaNomeDaPlataforma());
		ShadowBuild.setManufacturer("motorola");
		ShadowBuild.setModel("moto g");
		assertEquals("motorola - moto g", Util.PegaNomeDoAparelho());
	}

	@Test
	public void downloadImagemGetsTheDriverPhotoOrNull() {
		// The test expects a photo 120 pixels wide for driver 13 and none for 99; the missing
		// photo still reaches the callback, as null.
		assertEquals(120, foto(CustomAplication.getStrServidor() + "FotosTaxistas/13.jpg").getWidth());
		assertNull(foto(CustomAplication.getStrServidor() + "FotosTaxistas/99.jpg"));
	}

	private static Address geo(Activity a, double lat, double lng) {
		// Seeded with a non-null Address so a missing callback can't pass as a null result: it
		// would fail both assertSame and assertNull.
		Address[] r = {new Address(Locale.ROOT)};
		new Geolocalizacao(new LatLng(lat, lng), a, endereco -> r[0] = endereco).execute();
		// Waits for the background task and delivers its callback on the main looper.
		Host.run(0);
		return r[0];
	}

	private Bitmap foto(String url) {
		Bitmap[] r = new Bitmap[1];
		// Records that the callback ran at all, since a null bitmap alone can't show it.
		boolean[] veio = new boolean[1];
		new DownloadImagem(c, url, b -> {
			r[0] = b;
			veio[0] = true;
		}).execute();
		Host.run(0);
		assertTrue(veio[0]);
		return r[0];
	}

	private void offline() {
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Marks both mobile and Wi-Fi disconnected, so no connection of either type is reported.
		for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI})
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
	}

	private static Location local(String provider, double lat, double lng) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lng);
		return l;
	}

	private static String texto(LatLng p) {
		// Uses Double.toString, so -43.2 prints as -43.2 with no padding and -22.899993 keeps all
		// its digits, matching the expected strings.
		return p.latitude + "," + p.longitude;
	}
}
