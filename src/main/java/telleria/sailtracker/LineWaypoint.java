/*
 * Holds a line as two waypoints, one for each end, with an optional name and the map markers drawn
 * for each end.
 */
package telleria.sailtracker;

import com.google.android.gms.maps.model.Marker;

import net.sf.marineapi.nmea.util.Waypoint;

public class LineWaypoint {
	String name;
	Waypoint waypointA;
	Waypoint waypointB;
	Marker markerA;
	Marker markerB;
	public Marker getMarkerA() {
		return markerA;
	}

	public void setMarkerA(Marker markerA) {
		this.markerA = markerA;
	}

	public Marker getMarkerB() {
		return markerB;
	}

	public void setMarkerB(Marker markerB) {
		this.markerB = markerB;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * This constructor leaves the name and both markers null until they are set.
	 */
	public LineWaypoint(Waypoint a, Waypoint b){
		super();
		this.waypointA=a;
		this.waypointB=b;
	}
	public LineWaypoint(String name, double latA, double lonA,double latB, double lonB){
		super();
		this.name=name;
		// Both ends get the line's name; Sailtracker.newWaypoint builds each one from its
		// coordinates.
		this.waypointA = Sailtracker.newWaypoint(name, latA, lonA);
		this.waypointB = Sailtracker.newWaypoint(name, latB, lonB);
	}

	public Waypoint getA() {
		return waypointA;
	}

	public void setA(Waypoint a) {
		this.waypointA = a;
	}

	public Waypoint getB() {
		return waypointB;
	}

	public void setB(Waypoint b) {
		this.waypointB = b;
	}
}
