/*
 * Drives the waypoint and line list dialog and the add and edit map dialogs through their views
 * under Robolectric, then checks the results in the activity's flags, the GoogleMap and the
 * WaypointBD and LineBD tables. Each test starts an activity through Anfitrion and opens the list
 * from the options menu with abrirLista. After each click the main looper is idled so that dialogs
 * and fragment transactions posted by the click have run before the asserts. vista must run before
 * mapa is read, because it stores the map of the dialog it looks up; aceptar then presses that
 * dialog's OK button.
 */
package telleria.sailtracker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.TreeMap;

/** The waypoints and lines list (menu) and the add/edit dialogs on a map, run through their views. */
@RunWith(RobolectricTestRunner.class)
public class WaypointDialogsTest {

	/**
	 * Reassigned after each recreate, so the helpers look fragments up in the live activity's
	 * FragmentManager.
	 */
	NavigationActivityDrawer activity;
	/**
	 * Set only by vista from getMapAsync, so it holds the map of the last dialog passed to vista
	 * and is null before that.
	 */
	GoogleMap mapa;

	@Test
	public void listaFijaCancelaComparteBorraYEdita() {
		// The list then holds two rows, the waypoint at index 0 and the line L1 at index 1, and
		// the indexes below rely on that.
		Anfitrion.guardarWaypointYLinea();
		activity = new Anfitrion().arrancar();
		View lista = abrirLista();
		ListView filas = (ListView) lista.findViewById(R.id.listViewWaypoints);
		assertEquals(2, filas.getCount());
		// no selection: the warning
		lista.findViewById(R.id.buttonWaypointSet).performClick();
		assertFalse(activity.isbWaypointLocal());
		assertNotNull(ShadowAlertDialog.getLatestDialog());
		// set the line active, then cancel it
		elegir(filas, 1);
		lista.findViewById(R.id.buttonWaypointSet).performClick();
		assertTrue(activity.isbWaypointLocalLine());
		// The list is opened again, so lista now refers to the new dialog's root view.
		lista = abrirLista();
		lista.findViewById(R.id.ButtonWaypointCancel).performClick();
		assertFalse(activity.isbWaypointLocalLine());
		// share the line
		filas = (ListView) lista.findViewById(R.id.listViewWaypoints);
		elegir(filas, 1);
		lista.findViewById(R.id.ButtonWaypointShare).performClick();
		// The shadow records the chooser, and the ACTION_SEND intent it wraps is read from its
		// EXTRA_INTENT extra.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent envio = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, envio.getAction());
		assertTrue(envio.getStringExtra(Intent.EXTRA_TEXT).startsWith("Line:L1"));
		// delete the waypoint with its confirmation
		elegir(filas, 0);
		lista.findViewById(R.id.buttonWaypointDelete).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the deletion posted by the confirmation run, so the count drops from 2 to 1.
		ShadowLooper.idleMainLooper();
		assertEquals(1, filas.getCount());
		// the row that moved into the deleted one's place is not set without a new choice
		lista.findViewById(R.id.buttonWaypointSet).performClick();
		assertFalse(activity.isbWaypointLocalLine());
		// edit the line: the line dialog draws it and zooms to it
		elegir(filas, 0);
		lista.findViewById(R.id.ButtonWaypointEdit).performClick();
		View linea = vista("AddLine");
		assertEquals("L1", ((EditText) linea.findViewById(R.id.EditTextViewAddWaypointName)).getText().toString());
		boolean blanca = false;
		// 0xffffffff is opaque white in ARGB, the colour that marks the edited line.
		for (Polyline p : mapa.getPolylines()) if (p.getColor() == 0xffffffff) blanca = true;
		assertTrue(blanca);
		assertEquals(43.371, mapa.getCameraPosition().target.latitude, 0.001);
	}

	@Test
	public void waypointYLineaEnElMapaConGradosYMinutos() throws Exception {
		Anfitrion.prefs().edit().putString("NombreBarco", "Ardilla").putString("NVela", "ESP 1234").commit();
		Anfitrion a = new Anfitrion();
		// The socket feeds NMEA sentences to the started activity, which is then taken from
		// a.actividad.
		java.net.Socket nmea = a.conectar(Anfitrion.servidor());
		activity = a.actividad.get();
		// Puts the boat at 43°21'N 3°01.8'W: 21/60 gives 43.35 and 1.8/60 gives 3.03, so the fix
		// is 43.35, -3.03.
		nmea.getOutputStream().write(Anfitrion.nmea("GPRMC,103000.00,A,4321.0000,N,00301.8000,W,6.0,0.0,150624,1.5,W,A").getBytes());
		// Gives the sentence a second to be read before the list is opened.
		Anfitrion.esperar(1000);
		View lista = abrirLista();
		// add a waypoint: tap at 0°30' S 0°15' W fills "-0" and the minutes, OK saves the signed value
		lista.findViewById(R.id.ButtonWaypointAdd).performClick();
		// Item 0 of the type chooser opens the waypoint dialog; item 1, at the line step below,
		// opens the line dialog.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
		View w = vista("AddWaypoint");
		w.findViewById(R.id.radioButtonSatelite).performClick();
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, mapa.getMapType());
		// 0.5° is 0°30.000' and 0.25° is 0°15.000'; the sign can only go on the degrees field,
		// which is why it reads "-0".
		mapa.getOnMapClickListener().onMapClick(new LatLng(-0.5, -0.25));
		assertEquals("-0", texto(w, R.id.EditTextAddWaypointLatitudGrados));
		assertEquals("30.000", texto(w, R.id.EditTextAddWaypointLatitudMinutos));
		assertEquals("-0", texto(w, R.id.EditTextAddWaypointLongitudGrados));
		aceptar("AddWaypoint");
		// a typed entry, comma accepted, on edit
		TreeMap fila = filas(0);
		assertEquals(-0.5, (Double) fila.get("Lat"), 1e-9);
		assertEquals(-0.25, (Double) fila.get("Long"), 1e-9);
		// Passing a stored row opens the dialog in edit mode with that row's values.
		activity.showAddWaypoint(fila);
		w = vista("AddWaypoint");
		assertEquals("-0", texto(w, R.id.EditTextAddWaypointLatitudGrados));
		assertEquals("15.000", texto(w, R.id.EditTextAddWaypointLongitudMinutos));
		((EditText) w.findViewById(R.id.EditTextAddWaypointLatitudGrados)).setText("43");
		((EditText) w.findViewById(R.id.EditTextAddWaypointLatitudMinutos)).setText("21,5");
		aceptar("AddWaypoint");
		// 43 + 21.5/60 = 43.358333…, which shows that "21,5" was read as 21.5 minutes.
		assertEquals(43 + 21.5 / 60, (Double) filas(0).get("Lat"), 1e-9);

		// add a line: A and B by taps, OK saves it to LineBD
		lista.findViewById(R.id.ButtonWaypointAdd).performClick();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
		View l = vista("AddLine");
		// the boat marker is titled with the boat's name and sail number
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		assertTrue(mapa.getMarkers().stream().anyMatch(m -> "Ardilla/ESP 1234".equals(m.getTitle())));
		// With end A selected, this tap sets A; after the radio click the next tap sets B.
		mapa.getOnMapClickListener().onMapClick(new LatLng(43.37, -3.04));
		l.findViewById(R.id.radioButtonLineB).performClick();
		mapa.getOnMapClickListener().onMapClick(new LatLng(43.372, -3.035));
		// dragging marker A while end B is selected fills A's fields, not B's
		Marker extremoA = null;
		for (Marker m : mapa.getMarkers()) if (m.getTitle().endsWith("-LineA")) extremoA = m;
		extremoA.setPosition(new LatLng(43.371, -3.041));
		AddLineDialogFragment dl = (AddLineDialogFragment) activity.getFragmentManager().findFragmentByTag("AddLine");
		// Calls the map's drag callbacks by hand, in the order a real drag fires them.
		dl.onMarkerDragStart(extremoA);
		dl.onMarkerDrag(extremoA);
		dl.onMarkerDragEnd(extremoA);
		aceptar("AddLine");
		LineBD lbd = new LineBD(activity);
		ArrayList<TreeMap> lineas = lbd.getAllRowsAsArrays();
		lbd.close();
		// No lines were stored in this test, so the single row is the one just added.
		assertEquals(1, lineas.size());
		// B keeps its tap value, while A has the dragged value rather than its tap at -3.04.
		assertEquals(-3.035, (Double) lineas.get(0).get("LongB"), 1e-6);
		assertEquals(-3.041, (Double) lineas.get(0).get("LongA"), 1e-6);
	}

	@Test
	public void editarTrasGirarElAparatoActualizaLaFila() {
		Anfitrion.guardarWaypointYLinea();
		Anfitrion anfitrion = new Anfitrion();
		activity = anfitrion.arrancar();
		// the device turns while W1 is edited: OK updates W1 and adds no row
		activity.showAddWaypoint(filas(0));
		vista("AddWaypoint");
		// recreate rebuilds the activity as a rotation does; the dialog is looked up again because
		// its view and map are new.
		activity = anfitrion.actividad.recreate().get();
		View w = vista("AddWaypoint");
		((EditText) w.findViewById(R.id.EditTextViewAddWaypointName)).setText("W2");
		aceptar("AddWaypoint");
		WaypointBD bd = new WaypointBD(activity);
		ArrayList<TreeMap> waypoints = bd.getAllRowsAsArrays();
		bd.close();
		// Only one row means the OK button updated W1 instead of inserting a copy.
		assertEquals(1, waypoints.size());
		assertEquals("W2", waypoints.get(0).get("Name"));
		// the same for the line L1
		LineBD lbd = new LineBD(activity);
		// lbd stays open through the recreate and is read again below before it is closed.
		activity.showAddLine(lbd.getAllRowsAsArrays().get(0));
		vista("AddLine");
		activity = anfitrion.actividad.recreate().get();
		View l = vista("AddLine");
		((EditText) l.findViewById(R.id.EditTextViewAddWaypointName)).setText("L2");
		aceptar("AddLine");
		ArrayList<TreeMap> lineas = lbd.getAllRowsAsArrays();
		lbd.close();
		assertEquals(1, lineas.size());
		assertEquals("L2", lineas.get(0).get("Name"));
	}

	/**
	 * Clicks the menu item, idles so the "Waypoints" fragment shows its dialog, and returns that
	 * dialog's root view so its buttons and list can be found.
	 */
	View abrirLista() {
		shadowOf(activity).clickMenuItem(R.id.main_waypoints);
		ShadowLooper.idleMainLooper();
		DialogFragment f = (DialogFragment) activity.getFragmentManager().findFragmentByTag("Waypoints");
		return f.getDialog().findViewById(R.id.listViewWaypoints).getRootView();
	}

	/**
	 * Builds the row view from the adapter and clicks it, passing i as both the position and the
	 * id.
	 */
	void elegir(ListView filas, int i) {
		filas.performItemClick(filas.getAdapter().getView(i, null, filas), i, i);
	}

	/**
	 * Finds the dialog fragment by tag, idles again after getMapAsync so the callback can store
	 * the map, and returns the root view of the dialog.
	 */
	View vista(String tag) {
		ShadowLooper.idleMainLooper();
		DialogFragment f = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
		View v = f.getDialog().findViewById(R.id.map).getRootView();
		((MapView) v.findViewById(R.id.map)).getMapAsync(m -> mapa = m);
		ShadowLooper.idleMainLooper();
		return v;
	}

	/**
	 * Presses OK on the tagged dialog, then idles so the save it posts has run.
	 */
	void aceptar(String tag) {
		DialogFragment f = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
		((AlertDialog) f.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	static String texto(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Opens WaypointBD for each call and closes it after reading row i; an i past the last row
	 * throws.
	 */
	TreeMap filas(int i) {
		WaypointBD bd = new WaypointBD(activity);
		TreeMap fila = bd.getAllRowsAsArrays().get(i);
		bd.close();
		return fila;
	}
}
