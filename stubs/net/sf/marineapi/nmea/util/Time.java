// Stands in for net.sf.marineapi.nmea.util.Time of marineapi 0.5.1, replaced whole to add the
// constructor Time(long millis) that the app calls; it keeps the members the jar's parsers use.
package net.sf.marineapi.nmea.util;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class Time {

	private final int hour;
	private final int minutes;
	private final double seconds;

	public Time(int hour, int min, double sec) {
		if (hour < 0 || hour > 23) {
			throw new IllegalArgumentException("Valid hour value is between 0..23");
		}
		if (min < 0 || min > 59) {
			throw new IllegalArgumentException("Valid minutes value is between 0..59");
		}
		if (sec < 0 || sec > 59.999) {
			throw new IllegalArgumentException("Invalid value for second (0..59)");
		}
		this.hour = hour;
		this.minutes = min;
		this.seconds = sec;
	}

	/** The UTC time of day of an epoch time in milliseconds, as NMEA times are. */
	public Time(long millis) {
		GregorianCalendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		c.setTimeInMillis(millis);
		hour = c.get(Calendar.HOUR_OF_DAY);
		minutes = c.get(Calendar.MINUTE);
		seconds = c.get(Calendar.SECOND) + c.get(Calendar.MILLISECOND) / 1000.0;
	}

	public int getHour() {
		return hour;
	}

	public int getMinutes() {
		return minutes;
	}

	public double getSeconds() {
		return seconds;
	}

	@Override
	public String toString() {
		return String.format("%02d:%02d:%02.03f", getHour(), getMinutes(), getSeconds());
	}
}
