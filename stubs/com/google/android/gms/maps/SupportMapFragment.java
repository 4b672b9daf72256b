// Stand-in for Google Play services' com.google.android.gms.maps.SupportMapFragment (not served):
// a support-v4 Fragment whose view is its own MapView stand-in; getMapAsync hands that view's
// map on (callbacks asked for before the view exists wait for it).
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

	private MapView mapView;
	private final List<OnMapReadyCallback> waiting = new ArrayList<OnMapReadyCallback>();

	public SupportMapFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mapView = new MapView(getActivity());
		mapView.onCreate(savedInstanceState);
		for (OnMapReadyCallback callback : waiting) {
			mapView.getMapAsync(callback);
		}
		waiting.clear();
		return mapView;
	}

	public void getMapAsync(OnMapReadyCallback callback) {
		if (mapView != null) {
			mapView.getMapAsync(callback);
		} else {
			waiting.add(callback);
		}
	}

	@Override
	public void onDestroyView() {
		if (mapView != null) {
			mapView.onDestroy();
			mapView = null;
		}
		super.onDestroyView();
	}
}
