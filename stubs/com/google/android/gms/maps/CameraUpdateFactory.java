// Stand-in for Google Play services' com.google.android.gms.maps.CameraUpdateFactory (not
// served): the camera moves the code asks for. A bounds move centres the bounds and takes the
// largest zoom that fits them, less the padding, in the view (bearing back to north).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

	/**
	 * Both limits are fixed here, while Google Maps' maximum zoom depends on the map type and
	 * location.
	 */
	static final float MIN_ZOOM = 2.0f;
	static final float MAX_ZOOM = 21.0f;

	private CameraUpdateFactory() {
	}

	public static CameraUpdate newLatLng(final LatLng latLng) {
		return new CameraUpdate(new CameraUpdate.Change() {
			@Override
			public CameraPosition apply(CameraPosition current, int width, int height, float density) {
				return new CameraPosition(latLng, current.zoom, current.bearing);
			}
		});
	}

	public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
		return new CameraUpdate(new CameraUpdate.Change() {
			@Override
			public CameraPosition apply(CameraPosition current, int width, int height, float density) {
				return new CameraPosition(latLng, clampZoom(zoom), current.bearing);
			}
		});
	}

	public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
		return new CameraUpdate(new CameraUpdate.Change() {
			@Override
			public CameraPosition apply(CameraPosition current, int width, int height, float density) {
				return new CameraPosition(cameraPosition.target, clampZoom(cameraPosition.zoom),
						cameraPosition.bearing);
			}
		});
	}

	/** Throws IllegalStateException when applied before the map view has a size. */
	public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
		return new CameraUpdate(new CameraUpdate.Change() {
			@Override
			public CameraPosition apply(CameraPosition current, int width, int height, float density) {
				if (width == 0 || height == 0) {
					throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): "
							+ "Map size can't be 0. Layout has not yet occurred for the map view.");
				}
				return fit(bounds, width, height, padding, density);
			}
		});
	}

	public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width,
			final int height, final int padding) {
		return new CameraUpdate(new CameraUpdate.Change() {
			@Override
			public CameraPosition apply(CameraPosition current, int viewWidth, int viewHeight,
					float density) {
				return fit(bounds, width, height, padding, density);
			}
		});
	}

	static CameraPosition fit(LatLngBounds bounds, int width, int height, int padding, float density) {
		double x0 = Projection.worldX(bounds.southwest.longitude);
		double x1 = Projection.worldX(bounds.northeast.longitude);
		if (x1 < x0) {
			x1 += Projection.WORLD;
		}
		double y0 = Projection.worldY(bounds.northeast.latitude);
		double y1 = Projection.worldY(bounds.southwest.latitude);
		LatLng center = new LatLng(Projection.latitudeOf((y0 + y1) / 2),
				Projection.longitudeOf((x0 + x1) / 2));
		double fitX = Math.log((width - 2 * padding) / density / (x1 - x0)) / Math.log(2);
		double fitY = Math.log((height - 2 * padding) / density / (y1 - y0)) / Math.log(2);
		double zoom = Math.min(fitX, fitY);
		if (Double.isNaN(zoom)) {
			zoom = MIN_ZOOM;
		}
		return new CameraPosition(center, clampZoom((float) zoom), 0);
	}

	static float clampZoom(float zoom) {
		return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
	}
}
