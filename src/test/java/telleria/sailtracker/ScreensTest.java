/*
 * Robolectric tests that drive three screens reached from the main activity's options menu, with
 * the activity started through Anfitrion. ajustesYListaAIS frees an ephemeral port and replays an
 * NMEA file on it. It writes that host and port through the settings fragment's preferences,
 * connects, and then reads the AIS dialog's adapter and row views. barometro registers a shadow
 * pressure sensor and switches the GPS provider off before opening the barometer, so the GPS-off
 * dialog shows first. It then feeds a pressure event and a location fix, and checks the
 * declination that the screen saves.
 */
package telleria.sailtracker;

import static telleria.sailtracker.Anfitrion.esperar;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.net.ServerSocket;
import java.nio.file.Paths;

import telleria.standin.NmeaSource;

/** The screens reached from the options menu: AIS list, barometer, settings. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {


	/** Settings changed on the screen reach the service: it connects to the host and port typed there. */
	@Test
	public void ajustesYListaAIS() throws Exception {
		// Port 0 makes the OS pick a free port; closing the socket releases it so NmeaSource can
		// bind the same number.
		ServerSocket libre = new ServerSocket(0);
		int puerto = libre.getLocalPort();
		libre.close();
		NmeaSource nmea = new NmeaSource(Paths.get("stubs", "nmea", "replay.nmea"), puerto, false, 5);
		nmea.start();
		Anfitrion a = new Anfitrion();
		NavigationActivityDrawer activity = a.arrancar();

		shadowOf(activity).clickMenuItem(R.id.main_ajustes);
		// Robolectric records the started intent instead of launching it, so the settings activity
		// is built from that intent; setup() runs it up to resume, which attaches the preference
		// fragment.
		SettingsActivity ajustes = Robolectric.buildActivity(SettingsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		PreferenceFragment pf = (PreferenceFragment) ajustes.getFragmentManager().findFragmentById(android.R.id.content);
		((IntListPreference) pf.findPreference("GPS_MODE")).setValue("0");
		((EditTextPreference) pf.findPreference("URL_NMEA")).setText("127.0.0.1");
		((EditTextPreference) pf.findPreference("PUERTO_NMEA")).setText("" + puerto);
		// GPS_MODE is read with getInt, so this checks that the string "0" given to
		// IntListPreference was stored as an int: a value stored as a String would make getInt
		// throw ClassCastException.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		assertEquals(0, prefs.getInt("GPS_MODE", -1));

		shadowOf(activity).clickMenuItem(R.id.main_conectar);
		a.entregarStartService();
		a.entregarStartService();
		// The connection assertion below depends on the service having connected within
		// esperar(5000).
		esperar(5000);
		assertTrue(activity.getRealdataService().isConected());

		// AIS list: nearest first, five lines, distance and icon; a swipe refreshes it
		shadowOf(activity).clickMenuItem(R.id.main_ais);
		esperar(300);
		AlertDialog d = (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("AIS")).getDialog();
		ListView lista = (ListView) d.findViewById(R.id.ais_listview);
		AISTargetAdapter ad = (AISTargetAdapter) lista.getAdapter();
		// At least two targets are needed so the ordering loop compares at least one pair.
		assertTrue(ad.getCount() >= 2);
		assertEquals("AIS objects: " + ad.getCount(), ((TextView) d.findViewById(R.id.aisCount)).getText().toString());
		// Each neighbour pair is compared, so the whole list must be sorted by non-decreasing
		// distance.
		for (int i = 1; i < ad.getCount(); i++)
			assertTrue(((AISTarget) ad.getItem(i - 1)).distance <= ((AISTarget) ad.getItem(i)).distance);
		View fila = ad.getView(0, null, lista);
		for (int id : new int[] { R.id.textViewAisLinea1, R.id.textViewAisLinea2, R.id.textViewAisLinea3, R.id.textViewAisLinea4, R.id.textViewAisLinea5 })
			assertTrue(((TextView) fila.findViewById(id)).getText().length() > 0);
		// The expected text uses the same pattern and default locale as the row, so a distance of
		// 2.345 gives "2.3" on both sides.
		assertEquals(String.format("%1.01f", ((AISTarget) ad.getItem(0)).distance), ((TextView) fila.findViewById(R.id.textViewAisMn)).getText().toString());
		assertNotNull(((android.widget.ImageView) fila.findViewById(R.id.imageViewAisIcono)).getDrawable());
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) d.findViewById(R.id.swipe_layout_ais);
		// SwipeRefreshLayout exposes no getter for its listener, so the private mListener field is
		// read by reflection; the field name must match the support library in use or
		// getDeclaredField throws NoSuchFieldException.
		java.lang.reflect.Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
		f.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
		// Refreshing must be on right after onRefresh and off again after the 300 ms wait, when
		// the reload has ended.
		assertTrue(swipe.isRefreshing());
		esperar(300);
		assertFalse(swipe.isRefreshing());
		// The activity is taken down before the replay source closes.
		a.actividad.pause().stop().destroy();
		nmea.close();
	}

	/** Barometer: the GPS-off dialog, pressure from the sensor, declination from a fix saved to Declinacion. */
	@Test
	public void barometro() throws Exception {
		Anfitrion a = new Anfitrion();
		NavigationActivityDrawer activity = a.arrancar();
		// The pressure sensor and the disabled GPS provider are set before the barometer opens,
		// since the screen checks them as it starts.
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PRESSURE));
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);

		shadowOf(activity).clickMenuItem(R.id.main_barometro);
		PresionActivity p = Robolectric.buildActivity(PresionActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		AlertDialog gps = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(gps.isShowing());
		gps.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work posted by the button click, so the started intent
		// can be read.
		ShadowLooper.idleMainLooper();
		assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(p).getNextStartedActivity().getAction());

		// The event carries one value, 1013.2, which the screen shows with one decimal and a " mb"
		// suffix.
		SensorEvent ev = org.robolectric.shadows.SensorEventBuilder.newBuilder().setSensor(sm.getDefaultSensor(Sensor.TYPE_PRESSURE))
				.setValues(new float[] { 1013.2f }).build();
		shadowOf(sm).sendSensorEventToListeners(ev);
		assertEquals("1013.2 mb", ((TextView) p.findViewById(R.id.textViewPresion)).getText().toString());

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(43.35);
		fix.setLongitude(-3.03);
		fix.setAltitude(5);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).simulateLocation(fix);
		ShadowLooper.idleMainLooper();
		// The expected declination uses the same position and the current time; the few
		// milliseconds between this call and the screen's fix do not change the one-decimal text.
		float dec = new GeomagneticField(43.35f, -3.03f, 5f, System.currentTimeMillis()).getDeclination();
		// "Dec:%02.1f" gives one decimal and a minimum width of 2, so for example -1.23 becomes
		// "Dec:-1.2".
		assertTrue(((TextView) p.findViewById(R.id.textViewDeclinacion)).getText().toString().contains(String.format("Dec:%02.1f", dec)));
		// The save button has no id here, so every Button sibling of the declination text is
		// clicked.
		ViewGroup raiz = (ViewGroup) p.findViewById(R.id.textViewDeclinacion).getParent();
		for (int i = 0; i < raiz.getChildCount(); i++)
			if (raiz.getChildAt(i) instanceof android.widget.Button) raiz.getChildAt(i).performClick();
		// The default of 99 makes a missing "Declinacion" key fail; the tolerance is 0.01 degrees.
		assertEquals(dec, PreferenceManager.getDefaultSharedPreferences(p).getFloat("Declinacion", 99f), 0.01f);
	}
}
