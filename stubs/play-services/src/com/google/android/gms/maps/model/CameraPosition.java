/*
 * Stand-in for Google Maps Android API v2's com.google.android.gms.maps.model.CameraPosition:
 * the point the camera looks at and its zoom.
 */
package com.google.android.gms.maps.model;

public class CameraPosition {

	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
