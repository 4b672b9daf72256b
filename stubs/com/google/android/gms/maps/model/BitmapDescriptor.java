// Stand-in for Google Play services' com.google.android.gms.maps.model.BitmapDescriptor (not
// served): a marker image, kept as the resource id, bitmap or default-marker hue it was made from.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

	private final int resourceId;
	private final Bitmap bitmap;
	private final float hue;

	BitmapDescriptor(int resourceId, Bitmap bitmap, float hue) {
		this.resourceId = resourceId;
		this.bitmap = bitmap;
		this.hue = hue;
	}

	/** The drawable id given to fromResource, or 0. */
	public int getResourceId() {
		return resourceId;
	}

	/** The bitmap given to fromBitmap, or null. */
	public Bitmap getBitmap() {
		return bitmap;
	}

	/** The hue given to defaultMarker, or NaN. */
	public float getHue() {
		return hue;
	}
}
