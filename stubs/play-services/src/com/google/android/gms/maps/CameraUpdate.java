/*
 * Stand-in for Google Maps Android API v2's com.google.android.gms.maps.CameraUpdate: where
 * moveCamera puts the camera.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public class CameraUpdate {

	final CameraPosition posicao;

	CameraUpdate(CameraPosition posicao) {
		this.posicao = posicao;
	}
}
