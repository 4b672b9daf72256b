// Stand-in for Google Play services' com.google.android.gms.maps.CameraUpdate (not served): a
// camera move made by CameraUpdateFactory, applied by GoogleMap.moveCamera/animateCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

	interface Change {
		/** The camera after the move, from the current one and the map view's size in pixels. */
		CameraPosition apply(CameraPosition current, int width, int height, float density);
	}

	final Change change;

	CameraUpdate(Change change) {
		this.change = change;
	}
}
