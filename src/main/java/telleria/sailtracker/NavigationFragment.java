/*
 * Shows live navigation readings from NavigationService: position, speed, course, heading, date
 * and time, and cross-track error. A handler loop started in onResume and removed in onPause runs
 * every second, but updates the views only while the activity reports tab 1 as visible; each
 * update first lets the activity check its menu state. The hosting activity, captured in onAttach,
 * must be a NavigationActivityDrawer.
 */
package telleria.sailtracker;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.sf.marineapi.nmea.util.Date;
import net.sf.marineapi.nmea.util.Position;
import net.sf.marineapi.nmea.util.Time;

/**
 * Tab 1: position, SOG, COG, heading, date and time and cross-track error from the service,
 * refreshed every second while it is the visible tab.
 */
public class NavigationFragment extends Fragment {

	private NavigationActivityDrawer activity;
	private SharedPreferences prefs;
	private Handler handler = new Handler();
	private TextView posicionView, sogView, cogView, rumboView, fechaView, xteView;

	/**
	 * Reposts itself whatever tab is shown, so the loop runs until onPause removes it.
	 */
	private Runnable refreshTask = new Runnable() {
		public void run() {
			if (activity.getFragmentVisible() == 1) {
				actualizar();
			}
			handler.postDelayed(refreshTask, 1000);
		}
	};

	public NavigationFragment() {
	}

	@Override
	public void onAttach(Activity a) {
		super.onAttach(a);
		activity = (NavigationActivityDrawer) a;
		prefs = PreferenceManager.getDefaultSharedPreferences(a);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_navigation_main, container, false);
		posicionView = (TextView) v.findViewById(R.id.navegacion_posicion);
		sogView = (TextView) v.findViewById(R.id.navegacion_sog);
		cogView = (TextView) v.findViewById(R.id.navegacion_cog);
		rumboView = (TextView) v.findViewById(R.id.navegacion_rumbo);
		fechaView = (TextView) v.findViewById(R.id.navegacion_fecha);
		xteView = (TextView) v.findViewById(R.id.navegacion_xte);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The short first delay gives a quick refresh right after resume.
		handler.postDelayed(refreshTask, 100);
	}

	@Override
	public void onPause() {
		super.onPause();
		handler.removeCallbacks(refreshTask);
	}

	private void actualizar() {
		activity.checkEstadoMenu();
		NavigationService s = activity.getRealdataService();
		// Before the service is bound, the views keep their last text.
		if (s == null) return;
		Position p = s.getPosicion();
		posicionView.setText(p == null ? "--" : formatoPosicion(p, prefs.getBoolean("POSITION_GRADOS_Y_MINUTOS", true)));
		sogView.setText(String.format("%.1f Kn", s.getSOG()));
		// A negative COG means no course; %03.0f pads to three digits, so 7.4 shows as 007º.
		cogView.setText(s.getCOG() < 0 ? "--" : String.format("%03.0f\u00BA", s.getCOG()));
		// HDT when the instruments send it, else the magnetic heading
		if (s.getHDT() >= 0) rumboView.setText(String.format("%03.0f\u00BA T", s.getHDT()));
		else if (s.getHDM() >= 0) rumboView.setText(String.format("%03.0f\u00BA M", s.getHDM()));
		else rumboView.setText("--");
		Date d = s.getDate();
		Time t = s.getTime();
		// Day comes first; a missing date or time leaves its part empty.
		fechaView.setText((d == null ? "" : String.format("%02d/%02d/%04d ", d.getDay(), d.getMonth(), d.getYear()))
				+ (t == null ? "" : String.format("%02d:%02d:%02.0f UTC", t.getHour(), t.getMinutes(), t.getSeconds())));
		xteView.setText(String.format("%.2f NM", s.getXTE()));
	}

	/**
	 * Example in degrees and minutes: latitude 43.5 N gives 43º30.000' N, the minutes (0.5 × 60 =
	 * 30) padded to width 6 with three decimals. String.format uses the default locale, so the
	 * decimal separator follows the device.
	 */
	static String formatoPosicion(Position p, boolean gradosMinutos) {
		double lat = Math.abs(p.getLatitude());
		double lon = Math.abs(p.getLongitude());
		char ns = p.getLatHemisphere().toChar();
		char ew = p.getLonHemisphere().toChar();
		if (gradosMinutos) {
			return String.format("%02d\u00BA%06.3f' %c  %03d\u00BA%06.3f' %c", (int) lat, (lat - (int) lat) * 60, ns,
					(int) lon, (lon - (int) lon) * 60, ew);
		}
		return String.format("%.5f\u00BA %c  %.5f\u00BA %c", lat, ns, lon, ew);
	}
}
