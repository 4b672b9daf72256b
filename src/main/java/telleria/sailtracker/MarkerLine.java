package telleria.sailtracker;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

/**
 * A stored line's two anchor markers and the polyline between them on the live map, as
 * SailMapFragment keeps it in lineMarkers under both anchors' keys (latitude plus longitude); key
 * is anchor A's. pass is the refresh pass that last saw the line in the table; id is its table row.
 */
public class MarkerLine {

	/**
	 * Latitude plus longitude of anchor A, one of the two keys the line is stored under.
	 */
	double key;
	Marker markerA;
	Marker markerB;
	int pass;
	Polyline polyline;
	long id;

	public MarkerLine(double key, Marker markerA, Marker markerB, int pass, Polyline polyline, long id) {
		this.key = key;
		this.markerA = markerA;
		this.markerB = markerB;
		this.pass = pass;
		this.polyline = polyline;
		this.id = id;
	}
}
