/*
 * Stand-in for Google Maps Android API v2's com.google.android.gms.maps.UiSettings: the map's
 * controls and gestures switched on or off.
 */
package com.google.android.gms.maps;

public class UiSettings {

	private boolean zoomControlsEnabled = true;
	private boolean myLocationButtonEnabled = true;
	private boolean allGesturesEnabled = true;

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}

	public void setAllGesturesEnabled(boolean enabled) {
		// Only stored; the real setting switches the map's gestures.
		allGesturesEnabled = enabled;
	}
}
