/*
 * Prepares the environment every test class shares and offers helpers for driving screens. start
 * must be called once per test before any activity is built: it installs a URLConnection content
 * handler once per JVM, starts a fresh StandInServer and points the JVM proxy properties at it,
 * resets CustomAplication's static fields, registers the notification sound with ShadowMediaPlayer
 * and sends AsyncTask work to a thread pool whose running tasks are counted. run and settle use
 * that count to wait for background tasks and to idle the paused main looper, so callbacks land
 * before assertions. offline swaps the proxy port to cut connections or restore them.
 */
package br.com.draroren.ziptaxi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ContentHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import br.com.draroren.ziptaxi.ent.Endereco;
import br.com.draroren.ziptaxi.ent.Solicitacao;

import stub.server.StandInServer;

/**
 * Host setup shared by the tests and the start: the stand-in server behind the JVM's proxy
 * settings (as a device's Wi-Fi proxy would be), URLConnection content as Android gives it, the
 * app's background tasks on counted threads, a default notification sound, and the main looper driven by its clock.
 */
public final class Host {
	/**
	 * Null until start; when started here it is replaced on every later start.
	 */
	private static StandInServer server;
	/**
	 * Guards the content handler factory, which the JVM accepts only once.
	 */
	private static boolean handlerSet;
	/**
	 * Tasks submitted but not yet finished; settle waits until this reaches zero.
	 */
	private static final AtomicInteger running = new AtomicInteger();
	/**
	 * A cached pool starts each task at once on an idle or new thread, so tasks never queue behind
	 * one another.
	 */
	private static final ExecutorService threads = Executors.newCachedThreadPool();

	private Host() {
	}

	/** Prepares the host; call before the first screen opens. */
	public static synchronized StandInServer start() {
		if (!handlerSet) {
			handlerSet = true;
			// setContentHandlerFactory throws an Error when a factory is already set in the JVM,
			// as by another load of this class; the catch absorbs it.
			try {
				// Android's getContent() gives the body's stream; the JDK gives an ImageProducer for images.
				URLConnection.setContentHandlerFactory(mime -> new ContentHandler() {
					@Override
					public Object getContent(URLConnection c) throws IOException {
						// Every MIME type gets the raw stream, so getContent yields an InputStream
						// for images too.
						return c.getInputStream();
					}
				});
			} catch (Error alreadySet) {
				// set once per JVM
			}
		}
		// Each start gets a stand-in fresh from its seed, unless -Dhttp.proxyHost names a running one.
		if (server != null) {
			server.stop();
		}
		// Starts a server when the previous one was owned here and just stopped, or when no proxy
		// is configured; if http.proxyHost was set externally on the first start, server stays
		// null and that proxy is used.
		if (server != null || System.getProperty("http.proxyHost") == null) {
			try {
				// Port 0 lets the OS choose a free port, which port() then reports.
				server = StandInServer.start(0);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			// The JDK's HttpURLConnection reads these properties at connection time, so every app
			// request goes through the server.
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(server.port()));
		}
		// Each start is a fresh process of the app: its static state starts anew.
		CustomAplication.setSolicitacao(new Solicitacao());
		// Static fields outlive a test inside one JVM, so each one is set back here.
		CustomAplication.FezSplash = false;
		CustomAplication.perfil_logado = false;
		CustomAplication.fechou_app = false;
		CustomAplication.flag_sol_pendente = false;
		CustomAplication.ListaImgDetaxistas.clear();
		// A device has a default notification sound; Util.TocarSom plays it.
		Uri som = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		// Duration 500 ms and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), som), new ShadowMediaPlayer.MediaInfo(500, 0));
		// The counter is raised before the task is handed to the pool, so settle can never see
		// zero while a task is queued but not yet started.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			running.incrementAndGet();
			threads.execute(() -> {
				try {
					task.run();
				} finally {
					// In finally so a task that throws still lowers the count and settle doesn't
					// wait out its full 20 seconds.
					running.decrementAndGet();
				}
			});
		});
		return server;
	}

	/** A request as Principal leaves it: Rua dos Andradas, 45, Centro, at the latitude given. */
	public static Solicitacao request(int client, double lat) {
		// Only the client and the latitude vary with the arguments; the address and longitude are
		// always the same.
		Solicitacao s = new Solicitacao();
		Endereco e = new Endereco();
		e.setLogradouro("Rua dos Andradas");
		e.setNumero("45");
		e.setBairro("Centro");
		e.setReferencia("");
		s.setEndereco(e);
		s.setCodCliente(client);
		s.setOrigemLat(lat);
		s.setOrigemLng(-43.180517);
		return s;
	}

	/** The in-process stand-in, or null where a running one is used. */
	public static StandInServer server() {
		return server;
	}

	/** Lets the app run for ms of its clock, each reply delivered when it comes. */
	public static void run(long ms) {
		// Advances the clock in 100 ms slices, settling before each slice and once at the end:
		// run(0) only settles, while run(250) settles at 0, 100, 200 and 300, so the clock moves
		// 300 ms because the last slice rounds up.
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (long t = 0; ; t += 100) {
			settle(looper);
			if (t >= ms) {
				return;
			}
			looper.idleFor(100, TimeUnit.MILLISECONDS);
		}
	}

	private static void settle(ShadowLooper looper) {
		// Wall-clock limit of 20 seconds, so a hung task ends the wait and the test fails on its
		// asserts rather than stalling.
		long end = System.currentTimeMillis() + 20000;
		do {
			// Runs posted main-thread work first, since it can start more tasks.
			looper.idle();
			// Polls every 2 ms while any task is still running.
			while (running.get() > 0 && System.currentTimeMillis() < end) {
				try {
					Thread.sleep(2);
				} catch (InterruptedException e) {
					return;
				}
			}
			// Delivers what the finished tasks posted; the outer loop repeats when those callbacks
			// started new tasks.
			looper.idle();
		} while (running.get() > 0 && System.currentTimeMillis() < end);
	}

	/** Opens the screen that the given one started last, as the system would. */
	public static Activity next(Activity from) {
		// getNextStartedActivity consumes the intent, so a second call on the same screen gets the
		// screen started after it, or null.
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			return null;
		}
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			// Built with the started intent so its extras reach the new screen, then settled so
			// the screen's startup tasks finish.
			Activity a = Robolectric.buildActivity(c, intent).setup().get();
			settle(shadowOf(Looper.getMainLooper()));
			return a;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The visible texts of a screen, in layout order. */
	public static String texts(Activity a) {
		StringBuilder sb = new StringBuilder();
		collect(a.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		// A hidden or gone view is skipped together with all its children.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Every non-empty TextView, Buttons and EditTexts included, gives one line; the walk is
		// depth first in child order.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	/** The message of the latest alert, or null when none is showing. */
	public static String message() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Null also when the latest alert was dismissed.
		return d == null || !d.isShowing() ? null : ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	/** Clicks the given button of the latest alert and lets the app react. */
	public static void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// run(0) lets the click handler's background work and callbacks finish.
		run(0);
	}

	/** Stores the client as logged in, as Login does. */
	public static void login(int client) {
		// Both the preference file and the key are named login; the value is the client code.
		RuntimeEnvironment.getApplication().getSharedPreferences("login", 0).edit().putInt("login", client).commit();
	}

	/** Marks the tutorial as seen, so Principal doesn't open it. */
	public static void tutorialSeen() {
		RuntimeEnvironment.getApplication().getSharedPreferences("PrimeiraVez", 0).edit().putInt("primeiravez", 1).commit();
	}

	/** The stand-in's JSON reply to the form fields POSTed to one of the app's endpoints, as the app asks. */
	public static JsonObject post(String endpoint, String form) throws IOException {
		// Opened through the same proxy properties as the app's requests, so it reaches the
		// StandInServer.
		HttpURLConnection c = (HttpURLConnection) new URL(CustomAplication.getStrServidor() + endpoint).openConnection();
		// Writing to the output stream turns the request into a POST; the body is the form string
		// as given, so callers must encode it themselves, spaces as +.
		c.setDoOutput(true);
		c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		// Reading the input sends the request; getAsJsonObject throws when the reply is not a JSON
		// object.
		return JsonParser.parseReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
	}

	/** Cuts the app's connections off (refused, as with no route to the servers) or lets them through again. */
	public static void offline(boolean off) {
		// Port 1 has nothing listening, so connections are refused; going back online reads
		// server's port, so it needs a server started by start.
		System.setProperty("http.proxyPort", off ? "1" : String.valueOf(server.port()));
	}

	/** The simple name of the screen the given one started last, or null. */
	public static String opened(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		// Drops everything up to the last dot, so a full class name becomes its simple name; the
		// intent is consumed as in next.
		return i == null ? null : i.getComponent().getClassName().replaceFirst(".*\\.", "");
	}

	/** The text of the TextView with the id on the screen. */
	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
