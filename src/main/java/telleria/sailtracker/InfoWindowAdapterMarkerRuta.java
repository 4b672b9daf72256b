package telleria.sailtracker;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.LinkedHashMap;

/**
 * Info windows of a recorded session's map. A route marker's title is its sample's time in
 * milliseconds: its window shows that sample (time, position, COG/SOG, wind, temperature, depth)
 * from the fragment's live sample map. Other markers (stored waypoints) get the default window.
 */
public class InfoWindowAdapterMarkerRuta implements GoogleMap.InfoWindowAdapter {

	private final SesionDetailActivity activity;
	/**
	 * Keyed by sample time in ms, matching the route markers' titles.
	 */
	private final LinkedHashMap<Long, telleria.util.SailData> sailDataByTime;

	public InfoWindowAdapterMarkerRuta(SesionDetailActivity activity,
			LinkedHashMap<Long, telleria.util.SailData> sailDataByTime) {
		this.activity = activity;
		this.sailDataByTime = sailDataByTime;
	}

	/**
	 * The default frame is kept; only the contents change.
	 */
	@Override
	public View getInfoWindow(Marker marker) {
		return null;
	}

	/**
	 * Null (the default contents) when the title is no sample time of the route.
	 */
	@Override
	public View getInfoContents(Marker marker) {
		telleria.util.SailData sample;
		try {
			// A null or non-numeric title, as on a stored waypoint, throws here and gives the
			// default window.
			sample = sailDataByTime.get(Long.parseLong(marker.getTitle()));
		} catch (NumberFormatException e) {
			return null;
		}
		if (sample == null) {
			return null;
		}
		return InfoWindowAdapterAISWaypoint.crearVista(activity, sample.getTime(), sample.toStringSinTime());
	}
}
