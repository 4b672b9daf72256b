// Stand-in for Google Play services' com.google.android.gms.maps.model.BitmapDescriptor (not
// served): a marker image; nothing is drawn, so only the resource id it was made from is kept.
package com.google.android.gms.maps.model;

/**
 * The real class exposes no resource id; getResourceId exists only here.
 */
public final class BitmapDescriptor {

	private final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}

	/** The drawable id given to fromResource, or 0 (bitmap or default marker). */
	public int getResourceId() {
		return resourceId;
	}
}
