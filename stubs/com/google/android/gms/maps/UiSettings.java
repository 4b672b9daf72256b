// Stand-in for Google Play services' com.google.android.gms.maps.UiSettings (not served): the
// on-map controls' switches; no controls are drawn, so nothing is kept.
package com.google.android.gms.maps;

/**
 * Unlike the real class, the switches are ignored and cannot be read back.
 */
public final class UiSettings {

	UiSettings() {
	}

	public void setMapToolbarEnabled(boolean enabled) {
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
	}
}
