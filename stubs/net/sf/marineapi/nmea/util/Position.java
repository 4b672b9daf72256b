// Stands in for net.sf.marineapi.nmea.util.Position of marineapi 0.5.1, replaced whole to add the
// members the app calls (toLatitudGoogle, toLongitudGoogle, sonCasiIguales, toStringSinAltitud).
// Latitude and longitude stay magnitudes with a hemisphere, as in 0.5.1; distanceTo takes the
// hemispheres into account (0.5.1's does not).
package net.sf.marineapi.nmea.util;

public class Position {

	/** Earth radius in km that 0.5.1 uses: one degree of arc is 60 nautical miles. */
	private static final double RADIO_TIERRA = 6366.70702;

	/** Distance in metres under which two positions are the same place. */
	private static final double METROS_CASI_IGUALES = 5.0;

	private double latitude;
	private double longitude;
	private CompassPoint lathem;
	private CompassPoint lonhem;
	private double altitude = -0.0;

	public Position(double lat, CompassPoint lathem, double lon, CompassPoint lonhem) {
		setLatitude(lat);
		setLongitude(lon);
		setLatHemisphere(lathem);
		setLonHemisphere(lonhem);
	}

	/** Used by the jar's parsers; the datum is not kept, as nothing reads it. */
	public Position(double lat, CompassPoint lathem, double lon, CompassPoint lonhem, Datum datum) {
		this(lat, lathem, lon, lonhem);
	}

	/** Great-circle distance in metres. */
	public double distanceTo(Position pos) {
		double lat1 = Math.toRadians(toLatitudGoogle());
		double lat2 = Math.toRadians(pos.toLatitudGoogle());
		double dLat = lat2 - lat1;
		double dLon = Math.toRadians(pos.toLongitudGoogle() - toLongitudGoogle());
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)) * RADIO_TIERRA * 1000;
	}

	/** Signed decimal latitude, negative in the south. */
	public double toLatitudGoogle() {
		return lathem == CompassPoint.SOUTH ? -latitude : latitude;
	}

	/** Signed decimal longitude, negative in the west. */
	public double toLongitudGoogle() {
		return lonhem == CompassPoint.WEST ? -longitude : longitude;
	}

	public boolean sonCasiIguales(Position pos) {
		return distanceTo(pos) < METROS_CASI_IGUALES;
	}

	public double getAltitude() {
		return altitude;
	}

	public CompassPoint getLatHemisphere() {
		return lathem;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public CompassPoint getLonHemisphere() {
		return lonhem;
	}

	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}

	private void setLatHemisphere(CompassPoint hem) {
		if (!CompassPoint.NORTH.equals(hem) && !CompassPoint.SOUTH.equals(hem)) {
			throw new IllegalArgumentException("Valid hemisphere for latitude is N or S");
		}
		lathem = hem;
	}

	private void setLatitude(double lat) {
		if (lat < 0 || lat > 90) {
			throw new IllegalArgumentException("Latitude out of bounds 0..90 degrees");
		}
		latitude = lat;
	}

	private void setLongitude(double lon) {
		if (lon < 0 || lon > 180) {
			throw new IllegalArgumentException("Longitude out of bounds 0..180 degrees");
		}
		longitude = lon;
	}

	private void setLonHemisphere(CompassPoint hem) {
		if (!CompassPoint.EAST.equals(hem) && !CompassPoint.WEST.equals(hem)) {
			throw new IllegalArgumentException("Valid hemisphere for longitude is E or W");
		}
		lonhem = hem;
	}

	/** As 0.5.1: "[0.5000 S, 3.2500 W, -0.0 m]". */
	@Override
	public String toString() {
		return toStringSinAltitud().replace("]", ", " + getAltitude() + " m]");
	}

	/** toString without the altitude: "[0.5000 S, 3.2500 W]". */
	public String toStringSinAltitud() {
		return "[" + String.format("%02.04f", getLatitude()) + " " + getLatHemisphere().toChar()
				+ ", " + String.format("%03.04f", getLongitude()) + " " + getLonHemisphere().toChar() + "]";
	}
}
