/*
 * Stand-in for Google Maps Android API v2's
 * com.google.android.gms.maps.model.BitmapDescriptorFactory: a marker image from a drawable
 * resource.
 */
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory {

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}
}
