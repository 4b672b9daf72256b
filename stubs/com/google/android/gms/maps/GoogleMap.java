// Stand-in for Google Play services' com.google.android.gms.maps.GoogleMap (not served): a map
// that draws nothing but keeps the markers and polylines it is given (getMarkers/getPolylines),
// its camera, map type and listeners. A camera move sets the camera at once; the move's
// CancelableCallback.onFinish and then the camera-idle listener run on the main looper (a newer
// move cancels a pending one with onCancel). getMyLocation gives Android's LocationManager last
// GPS fix. Clicks are simulated by calling the stored listeners (getters below).
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;

	public interface OnCameraIdleListener {
		void onCameraIdle();
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMapLongClickListener {
		void onMapLongClick(LatLng point);
	}

	public interface OnMarkerDragListener {
		void onMarkerDragStart(Marker marker);

		void onMarkerDrag(Marker marker);

		void onMarkerDragEnd(Marker marker);
	}

	public interface OnMyLocationButtonClickListener {
		/** True when the click was handled, so the map does not recentre by itself. */
		boolean onMyLocationButtonClick();
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	/** Builds a marker's info window: getInfoWindow first, then getInfoContents; null for both is the default window. */
	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private final View view;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), CameraUpdateFactory.MIN_ZOOM, 0);
	private int mapType = MAP_TYPE_NORMAL;
	private boolean myLocationEnabled;
	private Marker infoWindowMarker;
	private View infoWindowView;
	private Runnable pendingMove;
	private CancelableCallback pendingCallback;

	private InfoWindowAdapter infoWindowAdapter;
	private OnCameraIdleListener onCameraIdleListener;
	private OnInfoWindowClickListener onInfoWindowClickListener;
	private OnMapClickListener onMapClickListener;
	private OnMapLongClickListener onMapLongClickListener;

	/** Made by MapView for itself: the view gives the size and context. */
	GoogleMap(View view) {
		this.view = view;
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	public void moveCamera(CameraUpdate update) {
		move(update, null);
	}

	public void animateCamera(CameraUpdate update) {
		move(update, null);
	}

	public void animateCamera(CameraUpdate update, CancelableCallback callback) {
		move(update, callback);
	}

	private void move(CameraUpdate update, CancelableCallback callback) {
		CameraPosition next = update.change.apply(cameraPosition, view.getWidth(), view.getHeight(),
				view.getResources().getDisplayMetrics().density);
		if (pendingMove != null) {
			handler.removeCallbacks(pendingMove);
			CancelableCallback cancelled = pendingCallback;
			pendingMove = null;
			pendingCallback = null;
			if (cancelled != null) {
				cancelled.onCancel();
			}
		}
		// The camera is set at once even for animateCamera, so getCameraPosition never shows an
		// in-between camera as it does during a real animation.
		cameraPosition = next;
		pendingCallback = callback;
		pendingMove = new Runnable() {
			@Override
			public void run() {
				CancelableCallback finished = pendingCallback;
				pendingMove = null;
				pendingCallback = null;
				if (finished != null) {
					finished.onFinish();
				}
				if (onCameraIdleListener != null) {
					onCameraIdleListener.onCameraIdle();
				}
			}
		};
		handler.post(pendingMove);
	}

	public Projection getProjection() {
		return new Projection(cameraPosition, view.getWidth(), view.getHeight(),
				view.getResources().getDisplayMetrics().density);
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		markers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(this, options);
		polylines.add(polyline);
		return polyline;
	}

	/** Removes every marker and polyline. */
	public void clear() {
		infoWindowMarker = null;
		infoWindowView = null;
		markers.clear();
		polylines.clear();
	}

	/** The markers on the map, in the order they were added. */
	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(markers);
	}

	/** The polylines on the map, in the order they were added. */
	public List<Polyline> getPolylines() {
		return new ArrayList<Polyline>(polylines);
	}

	/** Called by Marker.remove. */
	public void removeMarker(Marker marker) {
		hideInfoWindow(marker);
		markers.remove(marker);
	}

	/** Called by Polyline.remove. */
	public void removePolyline(Polyline polyline) {
		polylines.remove(polyline);
	}

	/** Called by Marker.showInfoWindow: the window's view comes from the InfoWindowAdapter. */
	public void showInfoWindow(Marker marker) {
		if (!markers.contains(marker)) {
			return;
		}
		View window = null;
		if (infoWindowAdapter != null) {
			window = infoWindowAdapter.getInfoWindow(marker);
			if (window == null) {
				window = infoWindowAdapter.getInfoContents(marker);
			}
		}
		infoWindowMarker = marker;
		infoWindowView = window;
	}

	/** Called by Marker.hideInfoWindow. */
	public void hideInfoWindow(Marker marker) {
		if (infoWindowMarker == marker) {
			infoWindowMarker = null;
			infoWindowView = null;
		}
	}

	/** The marker whose info window is shown, or null. */
	public Marker getInfoWindowMarker() {
		return infoWindowMarker;
	}

	/** The adapter's view for the shown info window; null for none or the default window. */
	public View getInfoWindowView() {
		return infoWindowView;
	}

	/**
	 * The last GPS fix Android's LocationManager has, or null (also without the location
	 * permission). Throws IllegalStateException while the my-location layer is off.
	 */
	public Location getMyLocation() {
		if (!myLocationEnabled) {
			throw new IllegalStateException("my-location layer not enabled");
		}
		LocationManager lm = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
		try {
			return lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		} catch (SecurityException e) {
			return null;
		}
	}

	public void setMyLocationEnabled(boolean enabled) {
		// No permission check is made here; the real setter throws SecurityException when neither
		// location permission is granted.
		myLocationEnabled = enabled;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public int getMapType() {
		return mapType;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnCameraIdleListener(OnCameraIdleListener listener) {
		onCameraIdleListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	public OnInfoWindowClickListener getOnInfoWindowClickListener() {
		return onInfoWindowClickListener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		onMapClickListener = listener;
	}

	public OnMapClickListener getOnMapClickListener() {
		return onMapClickListener;
	}

	public void setOnMapLongClickListener(OnMapLongClickListener listener) {
		onMapLongClickListener = listener;
	}

	public OnMapLongClickListener getOnMapLongClickListener() {
		return onMapLongClickListener;
	}

	/** No marker is dragged on this map, so the listener is not kept. */
	public void setOnMarkerDragListener(OnMarkerDragListener listener) {
	}

	/** No my-location button is drawn, so the listener is not kept. */
	public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
	}
}
