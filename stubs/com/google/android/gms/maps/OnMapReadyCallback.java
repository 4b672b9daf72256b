// Stand-in for Google Play services' com.google.android.gms.maps.OnMapReadyCallback (not served):
// told the map once MapView or SupportMapFragment has it ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

	void onMapReady(GoogleMap googleMap);
}
