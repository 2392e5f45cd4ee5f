/*
 * Runs one launch from start to end: Host starts, the launcher activity is built, the clock moves
 * on one second at a time while new screens are collected, and whatever is still on screen is
 * printed.
 */
package br.com.draroren.ziptaxi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start (README): launches the manifest's MAIN/LAUNCHER activity under Robolectric,
 * lets it run for -Dstart.seconds (default 5) and prints each screen it opened, then the texts of
 * the screens still open. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		// Host.start() must run before any activity is built, as in PrincipalTest's setUp.
		Host.start();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> first = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		List<Activity> opened = new ArrayList<Activity>();
		opened.add(Robolectric.buildActivity(first, launch).setup().get());
		System.out.println("opened: " + first.getSimpleName());
		// Long.getLong gives 5 when the property is missing or is not a number. A value of 0 or
		// less runs no seconds.
		for (long s = Long.getLong("start.seconds", 5); s > 0; s--) {
			Host.run(1000);
			// Only the first activity is asked for screens, again and again until it gives null.
			for (Activity n; (n = Host.next(opened.get(0))) != null; ) {
				opened.add(n);
				System.out.println("opened: " + n.getClass().getSimpleName());
			}
		}
		for (Activity a : opened) {
			// Screens that are finishing are skipped.
			if (!a.isFinishing()) {
				System.out.println("== screen " + a.getClass().getSimpleName() + " ==");
				System.out.print(Host.texts(a));
			}
		}
		// Only the latest dialog is printed, and only while it is still showing.
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		if (alert != null && alert.isShowing()) {
			System.out.println("== alert ==");
			System.out.println(((TextView) alert.findViewById(android.R.id.message)).getText());
		}
	}
}
