package telleria.sailtracker;

import com.google.android.gms.maps.model.Marker;

/**
 * A stored waypoint's marker on the live map, as SailMapFragment keeps it in waypointMarkers under
 * key (latitude plus longitude). pass is the refresh pass that last saw the waypoint in the table;
 * selected tells that the marker carries the selected icon; id is the waypoint's table row.
 */
public class MarkerWaypoint {

	/**
	 * Latitude plus longitude, so two waypoints whose coordinates give the same sum share one key.
	 */
	double key;
	Marker marker;
	int pass;
	long id;
	boolean selected = false;

	public MarkerWaypoint(double key, Marker marker, int pass, long id) {
		this.key = key;
		this.marker = marker;
		this.pass = pass;
		this.id = id;
	}
}
