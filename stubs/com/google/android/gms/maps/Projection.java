// Stand-in for Google Play services' com.google.android.gms.maps.Projection (not served): maps
// screen pixels of the map view to LatLng with the Web Mercator projection (256 dp world at zoom
// 0) for the camera position and view size it was taken at.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Unlike Google Maps' Projection, this one has no toScreenLocation, and its VisibleRegion holds
 * only latLngBounds, without the nearLeft, nearRight, farLeft and farRight corner points.
 */
public final class Projection {

	static final double WORLD = 256;

	private final CameraPosition camera;
	private final int width;
	private final int height;
	private final float density;

	Projection(CameraPosition camera, int width, int height, float density) {
		this.camera = camera;
		this.width = width;
		this.height = height;
		this.density = density;
	}

	public LatLng fromScreenLocation(Point point) {
		double scale = density * Math.pow(2, camera.zoom);
		double dx = point.x - width / 2.0;
		double dy = point.y - height / 2.0;
		double b = Math.toRadians(camera.bearing);
		double wx = (dx * Math.cos(b) - dy * Math.sin(b)) / scale;
		double wy = (dx * Math.sin(b) + dy * Math.cos(b)) / scale;
		double x = worldX(camera.target.longitude) + wx;
		double y = Math.max(0, Math.min(WORLD, worldY(camera.target.latitude) + wy));
		return new LatLng(latitudeOf(y), longitudeOf(x));
	}

	public VisibleRegion getVisibleRegion() {
		LatLngBounds bounds = new LatLngBounds.Builder()
				.include(fromScreenLocation(new Point(0, 0)))
				.include(fromScreenLocation(new Point(width, 0)))
				.include(fromScreenLocation(new Point(0, height)))
				.include(fromScreenLocation(new Point(width, height)))
				.build();
		return new VisibleRegion(bounds);
	}

	static double worldX(double longitude) {
		return (longitude + 180) / 360 * WORLD;
	}

	static double worldY(double latitude) {
		double s = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
		return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * WORLD;
	}

	static double longitudeOf(double x) {
		return x / WORLD * 360 - 180;
	}

	static double latitudeOf(double y) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / WORLD))));
	}
}
