// Stands in for net.sf.marineapi.nmea.util.Time of marineapi 0.5.1, replaced whole to add the
// constructor Time(long millis) that the app calls; the other members behave as 0.5.1's.
package net.sf.marineapi.nmea.util;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class Time {

	private int hour = 0;
	private int minutes = 0;
	private double seconds = 0;

	/** The current time of day (as 0.5.1, the hour is Calendar.HOUR of the local zone). */
	public Time() {
		GregorianCalendar c = new GregorianCalendar();
		hour = c.get(Calendar.HOUR);
		minutes = c.get(Calendar.MINUTE);
		seconds = c.get(Calendar.SECOND);
	}

	public Time(int hour, int min, double sec) {
		setHour(hour);
		setMinutes(min);
		setSeconds(sec);
	}

	/** The UTC time of day of an epoch time in milliseconds, as NMEA times are. */
	public Time(long millis) {
		GregorianCalendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		c.setTimeInMillis(millis);
		setHour(c.get(Calendar.HOUR_OF_DAY));
		setMinutes(c.get(Calendar.MINUTE));
		setSeconds(c.get(Calendar.SECOND) + c.get(Calendar.MILLISECOND) / 1000.0);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj instanceof Time) {
			Time t = (Time) obj;
			return t.getHour() == hour && t.getMinutes() == minutes && t.getSeconds() == seconds;
		}
		return false;
	}

	public int getHour() {
		return hour;
	}

	public long getMilliseconds() {
		long m = (long) Math.floor(getSeconds()) * 1000;
		m += getMinutes() * 60 * 1000;
		m += getHour() * 3600 * 1000;
		return m;
	}

	public int getMinutes() {
		return minutes;
	}

	public double getSeconds() {
		return seconds;
	}

	@Override
	public int hashCode() {
		return String.format("%02d%02d%02f", hour, minutes, seconds).hashCode();
	}

	public void setHour(int hour) {
		if (hour < 0 || hour > 23) {
			throw new IllegalArgumentException("Valid hour value is between 0..23");
		}
		this.hour = hour;
	}

	public void setMinutes(int minutes) {
		if (minutes < 0 || minutes > 59) {
			throw new IllegalArgumentException("Valid minutes value is between 0..59");
		}
		this.minutes = minutes;
	}

	public void setSeconds(double seconds) {
		if (seconds < 0 || seconds > 59.999) {
			throw new IllegalArgumentException("Invalid value for second (0..59)");
		}
		this.seconds = seconds;
	}

	public void setTime(java.util.Date date) {
		GregorianCalendar c = new GregorianCalendar();
		c.setTime(date);
		setHour(c.get(Calendar.HOUR_OF_DAY));
		setMinutes(c.get(Calendar.MINUTE));
		setSeconds(c.get(Calendar.SECOND));
	}

	public java.util.Date toDate(java.util.Date date) {
		GregorianCalendar c = new GregorianCalendar();
		c.setTime(date);
		c.set(Calendar.HOUR, getHour());
		c.set(Calendar.MINUTE, getMinutes());
		c.set(Calendar.SECOND, (int) Math.floor(getSeconds()));
		return c.getTime();
	}

	@Override
	public String toString() {
		return String.format("%02d:%02d:%02.03f", getHour(), getMinutes(), getSeconds());
	}
}
