// Stand-in for Google Play services' com.google.android.gms.maps.UiSettings (not served): the
// on-map controls' switches, kept as set (no controls are drawn).
package com.google.android.gms.maps;

public final class UiSettings {

	private boolean mapToolbarEnabled = true;
	private boolean myLocationButtonEnabled = true;

	UiSettings() {
	}

	public void setMapToolbarEnabled(boolean enabled) {
		mapToolbarEnabled = enabled;
	}

	public boolean isMapToolbarEnabled() {
		return mapToolbarEnabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}

	public boolean isMyLocationButtonEnabled() {
		return myLocationButtonEnabled;
	}
}
