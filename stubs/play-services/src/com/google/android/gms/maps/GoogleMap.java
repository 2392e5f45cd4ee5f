/*
 * Stand-in for Google Maps Android API v2's com.google.android.gms.maps.GoogleMap, which needs
 * Google Play services and a map renderer on the device. This one draws nothing: it keeps the
 * camera, the markers added until clear(), the UiSettings and the listeners. moveCamera moves
 * the camera and tells the camera-change listener; performMarkerClick hands a marker's click to
 * the marker-click listener.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	// A new map looks at the whole world, centred on 0,0.
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
	private final List<Marker> markers = new ArrayList<Marker>();
	private final UiSettings uiSettings = new UiSettings();
	private OnMarkerClickListener onMarkerClickListener;
	private OnCameraChangeListener onCameraChangeListener;
	private boolean myLocationEnabled;
	private int mapType = MAP_TYPE_NORMAL;

	GoogleMap() {
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void moveCamera(CameraUpdate update) {
		// Zoom is kept as given; the real map clamps it to its range.
		camera = update.posicao;
		if (onCameraChangeListener != null)
			onCameraChangeListener.onCameraChange(camera);
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public void clear() {
		markers.clear();
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		onCameraChangeListener = listener;
	}

	/** The markers on the map, in the order they were added. */
	public List<Marker> getMarkers() {
		// Absent from the real GoogleMap.
		return markers;
	}

	/** A tap on a marker: true when the listener consumed it. */
	public boolean performMarkerClick(Marker marker) {
		// On false the real map centres the marker and opens its info window; this one does
		// neither.
		return onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker);
	}
}
