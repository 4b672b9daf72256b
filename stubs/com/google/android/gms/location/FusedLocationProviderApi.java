// Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderApi
// (not served): the fused provider handed on to Android's LocationManager GPS provider, so a
// fix the LocationManager gets (e.g. Robolectric's ShadowLocationManager) reaches the listener.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {

	private final Map<LocationListener, android.location.LocationListener> registered =
			new HashMap<LocationListener, android.location.LocationListener>();

	FusedLocationProviderApi() {
	}

	private static LocationManager manager(GoogleApiClient client) {
		return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
	}

	/** The GPS provider's last fix; null while the client is not connected or there is none. */
	public Location getLastLocation(GoogleApiClient client) {
		if (!client.isConnected()) {
			return null;
		}
		return manager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
	}

	/** Throws IllegalStateException while the client is not connected. */
	public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
			final LocationListener listener) {
		if (!client.isConnected()) {
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
		}
		removeLocationUpdates(client, listener);
		android.location.LocationListener gps = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		// The request's priority and fastest interval are not passed on, and fixes arrive on the
		// main looper rather than on the calling thread's looper.
		manager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(),
				request.getSmallestDisplacement(), gps, Looper.getMainLooper());
		registered.put(listener, gps);
	}

	public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
		android.location.LocationListener gps = registered.remove(listener);
		if (gps != null) {
			manager(client).removeUpdates(gps);
		}
	}
}
