/*
 * Stand-in for Google Maps Android API v2's com.google.android.gms.maps.SupportMapFragment: a
 * support Fragment whose view is a plain placeholder in a map's background colour, holding the
 * GoogleMap stand-in that getMap() gives.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout placeholder = new FrameLayout(getActivity());
		placeholder.setBackgroundColor(0xFFE5E3DF);
		return placeholder;
	}

	public GoogleMap getMap() {
		// Never null here; the real getMap() gives null until the map is ready.
		return map;
	}
}
