/*
 * Stand-in for Google Maps Android API v2's com.google.android.gms.maps.model.BitmapDescriptor:
 * names the image of a marker.
 */
package com.google.android.gms.maps.model;

public class BitmapDescriptor {

	private final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
