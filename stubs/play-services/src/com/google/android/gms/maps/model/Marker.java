/*
 * Stand-in for Google Maps Android API v2's com.google.android.gms.maps.model.Marker: a marker
 * on the map, made from its MarkerOptions, whose info window (title and snippet) can be shown.
 */
package com.google.android.gms.maps.model;

public class Marker {

	private final LatLng position;
	private final String title;
	private final String snippet;
	private boolean infoWindowShown;

	public Marker(MarkerOptions options) {
		position = options.getPosition();
		title = options.getTitle();
		snippet = options.getSnippet();
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void showInfoWindow() {
		infoWindowShown = true;
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}
}
