/*
 * Runs the Map tab end to end under Robolectric, with real NMEA and AIS data feeding the
 * navigation service and the test reading the map's markers and polylines. The first test replays
 * a file on local port 10111, starts the activity and service, then works the map through its
 * menu, AIS toggle, long-press and info-window listeners and the actions dialog. The second test
 * writes RMC and AIS sentences straight into a socket from Anfitrion and watches one vessel marker
 * move. Both tests wait with esperar for data to arrive, request the map asynchronously, and only
 * then look markers up by title or snippet.
 */
package telleria.sailtracker;

import static telleria.sailtracker.Anfitrion.esperar;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ToggleButton;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Paths;

import telleria.standin.NmeaSource;

/** The Map tab as a user runs it: the service connected to the NMEA stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class MapTabTest {

	/**
	 * Set by the getMapAsync callback, so every test waits 300 ms after requesting the map before
	 * reading it.
	 */
	GoogleMap mapa;

	@Test
	public void mapaConBarcoWaypointsLineasAisYAcciones() throws Exception {
		// Replays stubs/nmea/replay.nmea on port 10111, the same port written to PUERTO_NMEA
		// below.
		NmeaSource nmea = new NmeaSource(Paths.get("stubs", "nmea", "replay.nmea"), 10111, false, 20);
		nmea.start();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// commit() writes synchronously, so these settings are stored before the activity and
		// service are started.
		prefs.edit().putInt("GPS_MODE", 0).putString("URL_NMEA", "127.0.0.1").putString("PUERTO_NMEA", "10111").putBoolean("AIS", true).commit();
		Anfitrion.guardarWaypointYLinea();
		Anfitrion anfitrion = new Anfitrion();
		NavigationActivityDrawer activity = anfitrion.arrancar();
		anfitrion.entregarStartService();
		// Gives the replayed sentences time to reach the service before the map is inspected.
		esperar(5000);
		SailMapFragment f = activity.pagerAdapter.sailMapFragment;
		((MapView) f.getView().findViewById(R.id.map)).getMapAsync(m -> mapa = m);
		esperar(300);

		// boat, NMEA waypoint, stored waypoint and line, AIS vessels
		Marker barco = marcador("My boat/0000");
		assertEquals(43.35, barco.getPosition().latitude, 0.01);
		assertEquals(R.drawable.poswaypointseleccion, marcador("").getIcon().getResourceId());
		assertEquals(R.drawable.poswaypoint, marcador("W1").getIcon().getResourceId());
		assertEquals(R.drawable.posverde, marcador("L1-A").getIcon().getResourceId());
		assertEquals(R.drawable.posrojo, marcador("L1-B").getIcon().getResourceId());
		marcador("EVER DIADEM 351759000").showInfoWindow();
		assertNotNull(mapa.getInfoWindowView());
		// map type from the activity's menu
		shadowOf(activity).clickMenuItem(R.id.main_mapa_satelite);
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, mapa.getMapType());
		// AIS toggle off removes the vessels
		((ToggleButton) f.getView().findViewById(R.id.toggleButtonAIS)).performClick();
		esperar(1500);
		assertNull(marcador("EVER DIADEM 351759000"));

		// long press makes a new waypoint, a tap on its window saves it
		mapa.getOnMapLongClickListener().onMapLongClick(new LatLng(43.38, -3.01));
		// Takes the new waypoint as the last marker, relying on the long press appending it to
		// getMarkers().
		Marker nuevo = mapa.getMarkers().get(mapa.getMarkers().size() - 1);
		mapa.getOnInfoWindowClickListener().onInfoWindowClick(nuevo);
		// The stored waypoint plus the one just saved makes two rows.
		assertEquals(2, filas());

		// "Go to" on the stored waypoint's window: the blue line runs from the boat to it
		mapa.getOnInfoWindowClickListener().onInfoWindowClick(marcador("W1"));
		AlertDialog acciones = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Item 3 of the actions list is "Go to".
		shadowOf(acciones).clickOnItem(3);
		esperar(1500);
		assertTrue(activity.isbWaypointLocal());
		assertEquals(R.drawable.poswaypointseleccion, marcador("W1").getIcon().getResourceId());
		boolean linea = false;
		for (Polyline p : mapa.getPolylines()) {
			// 0xff0000ff is opaque blue in ARGB, and a second point at latitude 43.36 marks the
			// line ending at W1; the exact == holds only while the point keeps that value
			// unchanged.
			if (p.getColor() == 0xff0000ff && p.getPoints().get(1).latitude == 43.36) linea = true;
		}
		assertTrue(linea);

		// "Delete" with its confirmation
		mapa.getOnInfoWindowClickListener().onInfoWindowClick(marcador("W1"));
		// Item 0 opens a confirmation dialog, whose positive button is clicked next.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		esperar(300);
		// Deleting W1 takes the count back from two rows to one and clears the local waypoint.
		assertEquals(1, filas());
		assertFalse(activity.isbWaypointLocal());
		assertNull(marcador("W1"));
		nmea.close();
	}

	@Test
	public void aeronaveSarSeMueveEnElMapa() throws Exception {
		Anfitrion.prefs().edit().putBoolean("AIS", true).commit();
		Anfitrion anfitrion = new Anfitrion();
		java.net.Socket nmea = anfitrion.conectar(Anfitrion.servidor());
		NavigationActivityDrawer activity = anfitrion.actividad.get();
		java.io.OutputStream salida = nmea.getOutputStream();
		// A position fix is sent before the AIS sentences.
		salida.write(Anfitrion.nmea("GPRMC,103000.00,A,4321.0000,N,00301.8000,W,6.0,0.0,150624,1.5,W,A").getBytes());
		// a SAR aircraft (AIS message 9, MMSI 111224001) at 43.38 N 3.03 W, then at 43.40 N 3.00 W
		salida.write(ais("91b4ThA;1pwj8CPHlWp3Q7P20000").getBytes());
		esperar(3000);
		((MapView) activity.pagerAdapter.sailMapFragment.getView().findViewById(R.id.map)).getMapAsync(m -> mapa = m);
		esperar(300);
		// Vessels are found by snippet, which holds the MMSI.
		assertEquals(43.38, porSnippet("111224001").getPosition().latitude, 1e-4);
		salida.write(ais("91b4ThA;1pwjA60HmFh3Q7P20000").getBytes());
		esperar(3000);
		// porSnippet returns the first match, so the first marker with this MMSI must now show the
		// second position.
		assertEquals(43.40, porSnippet("111224001").getPosition().latitude, 1e-4);
		assertEquals(-3.00, porSnippet("111224001").getPosition().longitude, 1e-4);
		nmea.close();
	}

	/**
	 * Swaps the first character of what Anfitrion.nmea builds for '!', which starts AIVDM
	 * sentences; the fields describe a one-fragment message on channel A with 0 fill bits.
	 */
	static String ais(String carga) {
		return "!" + Anfitrion.nmea("AIVDM,1,1,,A," + carga + ",0").substring(1);
	}

	/**
	 * Returns null when no marker has this snippet.
	 */
	Marker porSnippet(String snippet) {
		for (Marker m : mapa.getMarkers()) if (snippet.equals(m.getSnippet())) return m;
		return null;
	}

	/**
	 * Returns null when no title matches, which the assertNull checks depend on.
	 */
	Marker marcador(String titulo) {
		for (Marker m : mapa.getMarkers()) if (titulo.equals(m.getTitle())) return m;
		return null;
	}

	/**
	 * Opens a fresh WaypointBD for each count and closes it after reading every row.
	 */
	int filas() {
		WaypointBD bd = new WaypointBD(RuntimeEnvironment.getApplication());
		int n = bd.getAllRowsAsArrays().size();
		bd.close();
		return n;
	}

}
