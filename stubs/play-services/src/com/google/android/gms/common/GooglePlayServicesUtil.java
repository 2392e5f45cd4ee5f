/*
 * Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil. The
 * maps stand-in beside it runs inside the app and needs nothing installed on the device, so the
 * services the app asks for are always there.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		// Always SUCCESS; the real one checks the device.
		return ConnectionResult.SUCCESS;
	}
}
