// Stand-in for Google Play services' com.google.android.gms.maps.model.CameraPosition (not
// served): where the camera looks (target), its zoom level and its bearing in degrees.
package com.google.android.gms.maps.model;

public final class CameraPosition {

	public final LatLng target;
	public final float zoom;
	public final float bearing;

	/**
	 * Takes no tilt and keeps a null target; the real constructor takes tilt and throws on null.
	 */
	public CameraPosition(LatLng target, float zoom, float bearing) {
		this.target = target;
		this.zoom = zoom;
		this.bearing = ((bearing % 360) + 360) % 360;
	}

	@Override
	public String toString() {
		return "CameraPosition{target=" + target + ", zoom=" + zoom + ", bearing=" + bearing + "}";
	}

	public static final class Builder {

		private LatLng target;
		private float zoom;
		private float bearing;

		public Builder() {
		}

		public Builder target(LatLng target) {
			this.target = target;
			return this;
		}

		public Builder zoom(float zoom) {
			this.zoom = zoom;
			return this;
		}

		public Builder bearing(float bearing) {
			this.bearing = bearing;
			return this;
		}

		public CameraPosition build() {
			return new CameraPosition(target, zoom, bearing);
		}
	}
}
