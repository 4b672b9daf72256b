// Stand-in for Google Play services' com.google.android.gms.maps.model.Polyline (not served): a
// line on a GoogleMap stand-in, keeping its points, width and colour; nothing is drawn.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

	private final GoogleMap map;
	private final List<LatLng> points;
	private final float width;
	private int color;

	/** Made by GoogleMap.addPolyline, from a copy of the options' current values. */
	public Polyline(GoogleMap map, PolylineOptions options) {
		this.map = map;
		this.points = new ArrayList<LatLng>(options.getPoints());
		this.width = options.getWidth();
		this.color = options.getColor();
	}

	/** Takes the line off its map; removing it again does nothing. */
	public void remove() {
		map.removePolyline(this);
	}

	public void setColor(int color) {
		this.color = color;
	}

	public int getColor() {
		return color;
	}

	public List<LatLng> getPoints() {
		return new ArrayList<LatLng>(points);
	}

	public float getWidth() {
		return width;
	}
}
