/*
 * Robolectric tests of the session detail screen and the combined polar dialog, run on files
 * written by sesion(). abrir() opens a session through the main activity's onItemSelected and
 * builds the detail activity from the intent that call starts. It waits with esperar() until the
 * pager reaches page 1, the map, and keeps the controller in pantalla so a test can recreate the
 * screen. pagina(), mapa() and log() reach the tabs' fragments and views. Paid features are
 * switched on by writing a current timestamp to the "Features" preference, and each sharing test
 * checks the behaviour before and after that write.
 */
package telleria.sailtracker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SessionScreenTest {

	/**
	 * A fixed date in MEDIUM format and the default locale, written into every header and expected
	 * in the loading message.
	 */
	static final String FECHA = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(new Date(1591000000000L));

	static Context ctx() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper while the background tasks work, until done or 4 s. */
	static void esperar(BooleanSupplier hecho) throws Exception {
		for (int i = 0; i < 200 && !hecho.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		ShadowLooper.idleMainLooper();
	}

	/** A session as the service writes it: 4-line header, .ruta of samples, .polar table. */
	static void sesion(String f, double[][] polar, Object... puntos) throws Exception {
		FileWriter w = new FileWriter(Sailtracker.getDataFile(ctx(), f));
		w.write("V1.0\nAlba ESP-1\nRegata\n" + FECHA + "\n");
		w.close();
		ObjectOutputStream o = new ObjectOutputStream(new FileOutputStream(Sailtracker.getDataFile(ctx(), f + ".ruta")));
		for (Object p : puntos) o.writeObject(p);
		o.close();
		o = new ObjectOutputStream(new FileOutputStream(Sailtracker.getDataFile(ctx(), f + ".polar")));
		o.writeObject(polar);
		o.close();
	}

	/**
	 * Sample i has speed 5 + i, latitude 43.5 + i × 0.01 and a date of (i + 1) × 1,000,000 ms. For
	 * example, punto(1) is at 43.51 and dated 2,000,000 ms.
	 */
	static telleria.util.SailData punto(int i) {
		telleria.util.SailData d = new telleria.util.SailData(5 + i, 90, 45, 12, 18, 20, 43.5 + i * 0.01, -3.25);
		d.setDate(new Date(1000000L * (i + 1)));
		return d;
	}

	/** The session screen that abrir opened, to turn it. */
	static ActivityController<SesionDetailActivity> pantalla;

	/** Opens the session from the main activity as the sessions list does, and waits for the map. */
	static SesionDetailActivity abrir(String f) throws Exception {
		NavigationActivityDrawer main = new Anfitrion().arrancar();
		main.onItemSelected(f, "Regata", FECHA);
		Intent i = shadowOf(main).getNextStartedActivity();
		pantalla = Robolectric.buildActivity(SesionDetailActivity.class, i).setup();
		SesionDetailActivity a = pantalla.get();
		ProgressDialog carga = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The loading dialog's text is the title and date from onItemSelected, separated by a
		// newline.
		assertEquals("Regata\n" + FECHA, shadowOf(carga).getMessage().toString());
		esperar(() -> a.viewPager.getCurrentItem() == 1);
		// The loading dialog must be closed once the pager has reached the map page.
		assertFalse(carga.isShowing());
		return a;
	}

	@SuppressWarnings("unchecked")
	static <T> T pagina(SesionDetailActivity a, Class<T> c) {
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (c.isInstance(f)) return (T) f;
		return null;
	}

	static GoogleMap mapa(SesionDetailActivity a) throws Exception {
		// A one-element array lets the callback lambda store the map.
		GoogleMap[] m = new GoogleMap[1];
		((MapView) pagina(a, SailMapFicheroFragment.class).getView()).getMapAsync(g -> m[0] = g);
		esperar(() -> m[0] != null);
		return m[0];
	}

	static String log(SesionDetailActivity a) {
		return ((TextView) a.findViewById(R.id.textViewLogInfoSesion)).getText().toString();
	}

	static AlertDialog ultimoDialogo() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void pantallaDeSesion() throws Exception {
		double[][] polar = new double[13][37];
		polar[3][9] = 6.5;
		sesion("sailtracker1", polar, punto(0), punto(1), punto(2));
		SesionDetailActivity a = abrir("sailtracker1");
		// data tab: header, one line per point, the polar table
		String t = log(a);
		assertTrue(t.contains("Title: Regata") && t.contains("Boat: Alba ESP-1"));
		assertTrue(t.contains("3# " + punto(2).getTime()) && !t.contains("4# "));
		// Column 9 of a 37-column table is read as 45 degrees and row 3 is the fourth value on its
		// line.
		assertTrue(t.contains("[045] 0.0 0.0 0.0 6.5 0.0"));
		// map tab: start and end, then every point with its data window
		GoogleMap m = mapa(a);
		// Before the route is shown, only the start and end markers exist, titled with their dates
		// in milliseconds.
		assertEquals(Arrays.asList("1000000", "3000000"), titulos(m));
		assertEquals(R.drawable.posverde, m.getMarkers().get(0).getIcon().getResourceId());
		assertEquals(R.drawable.posrojo, m.getMarkers().get(1).getIcon().getResourceId());
		assertTrue(shadowOf(a).clickMenuItem(R.id.itemRuta));
		ShadowLooper.idleMainLooper();
		// After itemRuta the list holds start, end and then each point, so index 3 is the point at
		// index 1.
		Marker medio = m.getMarkers().get(3);
		assertEquals("2000000", medio.getTitle());
		medio.showInfoWindow();
		assertEquals(punto(1).getTime(), ((TextView) ((ViewGroup) m.getInfoWindowView()).getChildAt(0)).getText().toString());
		shadowOf(a).clickMenuItem(R.id.itemSatelite);
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, m.getMapType());
		shadowOf(a).clickMenuItem(R.id.itemScreenLock);
		// Screen lock turns pager swiping off and announces it with a toast.
		assertFalse(a.viewPager.isEnabledPaging());
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(a.getString(R.string.bloqueado_)));
		// polar tab: the free version draws two curves; the legend item hides the legend
		a.viewPager.setCurrentItem(2);
		PolarFicheroFragment p = pagina(a, PolarFicheroFragment.class);
		// In the unpaid mode, series 1 is drawn and series 2 is not.
		assertNotNull(p.series[1]);
		assertNull(p.series[2]);
		telleria.polargraphview.PolarGraphView g = (telleria.polargraphview.PolarGraphView) p.getView();
		assertTrue(g.isShowLegend());
		shadowOf(a).clickMenuItem(R.id.itemLegendaPolar);
		assertFalse(g.isShowLegend());
	}

	static ArrayList<String> titulos(GoogleMap m) {
		ArrayList<String> r = new ArrayList<String>();
		for (Marker k : m.getMarkers()) r.add(k.getTitle());
		return r;
	}

	@Test
	public void sesionAntiguaConservaFechasYEnsanchaLaPolar() throws Exception {
		// Samples of two older classes are written so that reading them must keep their dates,
		// which equal those of punto(4) and punto(5).
		telleria.sailtracker.SailData viejo = new telleria.sailtracker.SailData(4, 80, 40, 10, 17, 15, 43.4, -3.3);
		viejo.setDate(new Date(5000000L));
		telleria.sailtrackerpro.SailData pro = new telleria.sailtrackerpro.SailData(6, 85, 50, 11, 17, 16, 43.45, -3.3);
		pro.setDate(new Date(6000000L));
		double[][] polar = new double[13][33];
		// An old 33-column table is written, and the log must show it widened; its column 0 is
		// read as 20 degrees.
		polar[0][0] = 3.5; // 20 degrees in the old 33-column table
		sesion("sailtrackerOld", polar, viejo, pro);
		SesionDetailActivity a = abrir("sailtrackerOld");
		String t = log(a);
		assertTrue(t.contains("1# " + punto(4).getTime()) && t.contains("2# " + punto(5).getTime()));
		assertTrue(t.contains("[020] 3.5 0.0"));
		assertEquals(Arrays.asList("5000000", "6000000"), titulos(mapa(a)));
	}

	@Test
	public void compartirSesionYPolarSoloEnPRO() throws Exception {
		double[][] polar = new double[13][37];
		polar[0][10] = 4;
		sesion("sailtracker2", polar, punto(0), punto(1));
		SesionDetailActivity a = abrir("sailtracker2");
		String aviso = a.getString(R.string.solo_en_version_donacion);
		// Without the feature timestamp, share shows the paid-only notice on both the data and
		// polar tabs and starts nothing.
		a.viewPager.setCurrentItem(0);
		shadowOf(a).clickMenuItem(R.id.itemShare);
		assertEquals(aviso, shadowOf(ultimoDialogo()).getMessage());
		a.viewPager.setCurrentItem(2);
		shadowOf(a).clickMenuItem(R.id.itemShare);
		assertEquals(aviso, shadowOf(ultimoDialogo()).getMessage());
		assertNull(shadowOf(a).getNextStartedActivity());

		PreferenceManager.getDefaultSharedPreferences(a).edit().putLong("Features", System.currentTimeMillis()).commit();
		a.viewPager.setCurrentItem(0);
		// A long press on the data text offers a list; item 0 shares the log as plain text,
		// wrapped in a chooser under EXTRA_INTENT.
		a.findViewById(R.id.textViewLogInfoSesion).performLongClick();
		shadowOf(ultimoDialogo()).clickOnItem(0);
		Intent texto = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", texto.getType());
		assertEquals(log(a), texto.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
		shadowOf(a).clickMenuItem(R.id.itemShare);
		shadowOf(ultimoDialogo()).clickOnItem(1);
		String kml = new String(Files.readAllBytes(adjunto(a).toPath()), "UTF-8");
		// KML coordinates are longitude,latitude,altitude with six decimals; this one is punto(1),
		// at -3.25, 43.51.
		assertTrue(kml.contains("-3.250000,43.510000,0"));
		a.viewPager.setCurrentItem(2); // its view is made anew: the paid version draws all 12 curves
		assertNotNull(pagina(a, PolarFicheroFragment.class).series[11]);
		shadowOf(a).clickMenuItem(R.id.itemShare);
		// adjunto() uses peek, which leaves the intent in place, so it can be called twice.
		assertTrue(adjunto(a).getName().endsWith(".png") && adjunto(a).length() > 0);
	}

	@Test
	public void posicionJuntoAlMeridianoYRutaCompartidaTrasGirar() throws Exception {
		telleria.util.SailData oeste = new telleria.util.SailData(5, 90, 45, 12, 18, 20, 43.5, -0.5);
		oeste.setDate(new Date(1000000L));
		sesion("sailtracker3", new double[13][37], oeste, punto(1));
		SesionDetailActivity a = abrir("sailtracker3");
		String t = log(a);
		// A longitude of -0.5 must keep its sign even though its whole degrees are 0: 43.5, -0.5 →
		// 43º30.000' -00º30.000'.
		assertTrue(t, t.contains("43\u00BA30.000' -00\u00BA30.000'"));
		// the screen is turned: the data tab keeps its log and the route it shares
		pantalla.recreate();
		SesionDetailActivity b = pantalla.get();
		esperar(() -> b.viewPager.getCurrentItem() == 1);
		assertEquals(t, log(b));
		PreferenceManager.getDefaultSharedPreferences(b).edit().putLong("Features", System.currentTimeMillis()).commit();
		b.viewPager.setCurrentItem(0);
		shadowOf(b).clickMenuItem(R.id.itemShare);
		shadowOf(ultimoDialogo()).clickOnItem(1);
		String kml = new String(Files.readAllBytes(adjunto(b).toPath()), "UTF-8");
		assertTrue(kml, kml.contains("-0.500000,43.500000,0") && kml.contains("-3.250000,43.510000,0"));
	}

	static File adjunto(SesionDetailActivity a) {
		// Reads the attachment's path from the stream URI of the intent inside the chooser.
		Intent i = shadowOf(a).peekNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		return new File(((Uri) i.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
	}

	@Test
	public void polarCombinadaYMaestra() throws Exception {
		// The old table starts at 20 degrees in 5-degree steps and the new one at 0, so old column
		// c matches new column c + 4: 20 degrees is old column 0 and new column 4.
		double[][] vieja = new double[13][33];
		vieja[2][0] = 5; // 20 degrees
		vieja[2][1] = 9;
		double[][] nueva = new double[13][37];
		nueva[2][5] = 7;
		nueva[2][6] = 8;
		// Both sessions have headers and polar tables but no points.
		sesion("s1", vieja);
		sesion("s2", nueva);
		NavigationActivityDrawer main = new Anfitrion().arrancar();
		// With no session lists and no master file, the label shows the no-polar text.
		main.showDialogPolar(null, null);
		TextView etiqueta = (TextView) dialogo(main).findViewById(R.id.textViewPolarMaestra);
		assertEquals(main.getString(R.string.no_hay_polar), etiqueta.getText().toString());
		dialogo(main).dismiss();

		// The share button in the two-session dialog offers two items, and item 1 writes
		// master.polar.
		main.showDialogPolar(new ArrayList<String>(Arrays.asList("s1", "s2")), new ArrayList<String>(Arrays.asList("A", "B")));
		dialogo(main).findViewById(R.id.imageButtonShare).performClick();
		assertEquals(2, ultimoDialogo().getListView().getCount());
		shadowOf(ultimoDialogo()).clickOnItem(1);
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(Sailtracker.getDataFile(main, "master.polar")));
		double[][] m = (double[][]) in.readObject();
		in.close();
		// In the master table, old column 0 moves to column 4. At 25 degrees, the old 9 is
		// expected over the new 7. Column 6 keeps the new 8, and rows have 37 columns.
		assertEquals(5, m[2][4], 0);
		assertEquals(9, m[2][5], 0);
		assertEquals(8, m[2][6], 0);
		assertEquals(37, m[2].length);
		dialogo(main).dismiss();

		main.showDialogPolar(null, null);
		etiqueta = (TextView) dialogo(main).findViewById(R.id.textViewPolarMaestra);
		// Once a master exists, opening without lists shows its label, and series 2 is not drawn.
		assertEquals("Unknown / Unknown", etiqueta.getText().toString());
		assertNull(((PolarCombinadaDialogFragment) main.getFragmentManager().findFragmentByTag("PolarCombinada")).seriesArray[2]);
		View compartir = dialogo(main).findViewById(R.id.imageButtonShare);
		compartir.performClick();
		// Without session lists, the share list has one item, which needs the paid feature.
		assertEquals(1, ultimoDialogo().getListView().getCount());
		shadowOf(ultimoDialogo()).clickOnItem(0);
		assertEquals(main.getString(R.string.solo_en_version_donacion), shadowOf(ultimoDialogo()).getMessage());
		assertNull(shadowOf(main).getNextStartedActivity());
		PreferenceManager.getDefaultSharedPreferences(main).edit().putLong("Features", System.currentTimeMillis()).commit();
		compartir.performClick();
		shadowOf(ultimoDialogo()).clickOnItem(0);
		Intent png = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// With the feature on, the same item starts a share whose subject is "Master Polar".
		assertEquals("Master Polar", png.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	/** The dialog showDialogPolar opened; dismiss() closes it through its fragment. */
	static android.app.Dialog dialogo(NavigationActivityDrawer main) {
		// The looper is idled first so the fragment's pending show transaction runs and its dialog
		// exists.
		ShadowLooper.idleMainLooper();
		return ((PolarCombinadaDialogFragment) main.getFragmentManager().findFragmentByTag("PolarCombinada")).getDialog();
	}
}
