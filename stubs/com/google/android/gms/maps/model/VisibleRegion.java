// Stand-in for Google Play services' com.google.android.gms.maps.model.VisibleRegion (not
// served): the part of the map the view shows, as the bounds holding its four corners.
package com.google.android.gms.maps.model;

/**
 * Unlike the real class, it has only latLngBounds, not the four corner points.
 */
public final class VisibleRegion {

	public final LatLngBounds latLngBounds;

	public VisibleRegion(LatLngBounds latLngBounds) {
		this.latLngBounds = latLngBounds;
	}
}
