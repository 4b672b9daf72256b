// Stand-in for Google Play services' com.google.android.gms.location.LocationRequest (not
// served): how often and after how much movement location updates are wanted.
package com.google.android.gms.location;

public final class LocationRequest {

	public static final int PRIORITY_HIGH_ACCURACY = 100;

	private long interval = 3600000L;
	/**
	 * Never read in this stub.
	 */
	private long fastestInterval = 600000L;
	private int priority = 102;
	private float smallestDisplacement;

	private LocationRequest() {
	}

	public static LocationRequest create() {
		return new LocationRequest();
	}

	/**
	 * A negative interval is kept here, whereas Google's LocationRequest throws
	 * IllegalArgumentException for it.
	 */
	public LocationRequest setInterval(long millis) {
		interval = millis;
		return this;
	}

	public long getInterval() {
		return interval;
	}

	public LocationRequest setFastestInterval(long millis) {
		fastestInterval = millis;
		return this;
	}

	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}

	public LocationRequest setSmallestDisplacement(float meters) {
		smallestDisplacement = meters;
		return this;
	}

	public float getSmallestDisplacement() {
		return smallestDisplacement;
	}
}
