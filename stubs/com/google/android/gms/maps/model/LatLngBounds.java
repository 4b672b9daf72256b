// Stand-in for Google Play services' com.google.android.gms.maps.model.LatLngBounds (not served):
// a latitude/longitude rectangle (it may cross the 180th meridian) and its Builder.
package com.google.android.gms.maps.model;

/**
 * A latitude/longitude rectangle and its Builder. It has no equals or hashCode, so two bounds with
 * equal corners are unequal here, unlike Google Maps' LatLngBounds, which compares the corners.
 */
public final class LatLngBounds {

	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		if (northeast.latitude < southwest.latitude) {
			throw new IllegalArgumentException("southern latitude exceeds northern latitude ("
					+ southwest.latitude + " > " + northeast.latitude + ")");
		}
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public static Builder builder() {
		return new Builder();
	}

	public boolean contains(LatLng point) {
		return southwest.latitude <= point.latitude && point.latitude <= northeast.latitude
				&& containsLongitude(southwest.longitude, northeast.longitude, point.longitude);
	}

	static boolean containsLongitude(double west, double east, double lng) {
		if (west <= east) {
			return west <= lng && lng <= east;
		}
		return west <= lng || lng <= east;
	}

	@Override
	public String toString() {
		return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
	}

	public static final class Builder {

		private double south = Double.POSITIVE_INFINITY;
		private double north = Double.NEGATIVE_INFINITY;
		private double west = Double.NaN;
		private double east = Double.NaN;

		public Builder() {
		}

		/**
		 * Widens the bounds to hold the point; a longitude outside them widens whichever side
		 * gives the narrower result.
		 */
		public Builder include(LatLng point) {
			south = Math.min(south, point.latitude);
			north = Math.max(north, point.latitude);
			double lng = point.longitude;
			if (Double.isNaN(west)) {
				west = lng;
				east = lng;
			} else if (!containsLongitude(west, east, lng)) {
				double toWest = ((west - lng) % 360 + 360) % 360;
				double toEast = ((lng - east) % 360 + 360) % 360;
				if (toWest < toEast) {
					west = lng;
				} else {
					east = lng;
				}
			}
			return this;
		}

		public LatLngBounds build() {
			if (Double.isNaN(west)) {
				throw new IllegalStateException("no included points");
			}
			return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
		}
	}
}
