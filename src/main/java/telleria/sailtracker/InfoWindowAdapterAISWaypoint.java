package telleria.sailtracker;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Info windows of the live map. An AIS marker carries its target's MMSI as snippet: its window
 * shows that target's details, looked up in the fragment's live marker maps (vessels, then base
 * stations, SAR and AtoN). Every other marker (boat, waypoints, lines, new waypoint) gets the
 * default window with its title and snippet.
 */
public class InfoWindowAdapterAISWaypoint implements GoogleMap.InfoWindowAdapter {

	private final Activity activity;
	/**
	 * Vessels keyed by MMSI. mobileAisMarkers is looked up only when this map has no entry.
	 */
	private final ConcurrentHashMap<Long, MarkerAIS> aisMarkers;
	private final ConcurrentHashMap<Long, MarkerAIS> mobileAisMarkers;

	public InfoWindowAdapterAISWaypoint(Activity act, ConcurrentHashMap<Long, MarkerAIS> aisMarkers,
			ConcurrentHashMap<Long, MarkerAIS> mobileAisMarkers) {
		this.activity = act;
		this.aisMarkers = aisMarkers;
		this.mobileAisMarkers = mobileAisMarkers;
	}

	/**
	 * The default frame is kept; only the contents change.
	 */
	@Override
	public View getInfoWindow(Marker marker) {
		return null;
	}

	/**
	 * Null (the default contents) when the snippet is no MMSI of a shown AIS target.
	 */
	@Override
	public View getInfoContents(Marker marker) {
		long mmsi;
		try {
			// Long.parseLong throws NumberFormatException on null as well, so a marker without a
			// snippet also gets the default window.
			mmsi = Long.parseLong(marker.getSnippet());
		} catch (NumberFormatException e) {
			return null;
		}
		MarkerAIS aisM = aisMarkers.get(mmsi);
		if (aisM != null) {
			return crearVista(activity, nombre(aisM), detallesBarco(aisM));
		}
		aisM = mobileAisMarkers.get(mmsi);
		if (aisM != null) {
			// Other targets show their MMSI and their own snippet, not the vessel details.
			return crearVista(activity, nombre(aisM), "MMSI: " + aisM.getUserid() + "\n" + aisM.toSnippet());
		}
		return null;
	}

	private static String nombre(MarkerAIS aisM) {
		String name = aisM.getName();
		// A blank name falls back to "MMSI " plus the number.
		return (name == null || name.trim().isEmpty()) ? "MMSI " + aisM.getUserid() : name.trim();
	}

	/**
	 * Raw AIS units: SOG in 1/10 knot (1023 not available), COG in 1/10 degree (3600 not
	 * available), heading in degrees (511 not available), draught in 1/10 m, ETA packed as
	 * month<<16 | day<<11 | hour<<6 | minute. -1 is never received; unknown values are left out.
	 */
	private static String detallesBarco(MarkerAIS aisM) {
		StringBuilder sb = new StringBuilder();
		sb.append("MMSI: ").append(aisM.getUserid());
		// A zero or negative IMO is left out.
		if (aisM.getImo() > 0) {
			sb.append("  IMO: ").append(aisM.getImo());
		}
		String callsign = aisM.getCallsign();
		if (callsign != null && !callsign.isEmpty()) {
			sb.append("  Call: ").append(callsign);
		}
		sb.append("\n").append(aisM.getTipoBarco());
		sb.append("\n").append(aisM.getEstadoNavegacion());
		if (aisM.getSog() >= 0 && aisM.getSog() != 1023) {
			// For example, a raw 125 shows as 12.5 kn.
			sb.append("\nSOG: ").append(String.format("%.1f", aisM.getSog() / 10f)).append(" kn");
		}
		if (aisM.getCog() >= 0 && aisM.getCog() != 3600) {
			sb.append("\nCOG: ").append(String.format("%.1f", aisM.getCog() / 10f)).append("\u00b0");
		}
		if (aisM.getTrue_heading() >= 0 && aisM.getTrue_heading() != 511) {
			sb.append("\nHDG: ").append(aisM.getTrue_heading()).append("\u00b0");
		}
		if (aisM.getDim_bow() >= 0 && aisM.getDim_stern() >= 0 && aisM.getDim_port() >= 0
				&& aisM.getDim_starboard() >= 0 && aisM.getDim_bow() + aisM.getDim_stern() > 0) {
			sb.append("\nSize: ").append(aisM.getDim_bow() + aisM.getDim_stern()).append(" x ")
					.append(aisM.getDim_port() + aisM.getDim_starboard()).append(" m");
		}
		if (aisM.getDraught() > 0) {
			sb.append("\nDraught: ").append(String.format("%.1f", aisM.getDraught() / 10f)).append(" m");
		}
		String dest = aisM.getDest();
		if (dest != null && !dest.isEmpty()) {
			sb.append("\nDest: ").append(dest);
		}
		long eta = aisM.getEta();
		// Month is in bits 16-19, day in 11-15, hour in 6-10 and minute in 0-5.
		int month = (int) ((eta >> 16) & 0xF);
		if (eta >= 0 && month >= 1 && month <= 12) {
			// For example, month 3, day 14, hour 9 and minute 30 print as 14/03 09:30.
			sb.append("\nETA: ").append(String.format("%02d/%02d %02d:%02d", (eta >> 11) & 0x1F, month,
					(eta >> 6) & 0x1F, eta & 0x3F));
		}
		return sb.toString();
	}

	/** A bold title over a plain text; InfoWindowAdapterMarkerRuta uses it too. */
	static View crearVista(Context context, String titulo, String texto) {
		// A new view is built on every call.
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(context);
		title.setTypeface(null, Typeface.BOLD);
		title.setText(titulo);
		TextView body = new TextView(context);
		body.setText(texto);
		layout.addView(title);
		layout.addView(body);
		return layout;
	}
}
