/*
 * Checks the main activity started through Anfitrion.arrancar. The tests cover its seven tabs and
 * bound service, setting and cancelling a local waypoint, and the countdown driven by
 * Robolectric's main-looper clock. They also check Unir, which merges two sessions that the sesion
 * helper writes straight to the data directory.
 */
package telleria.sailtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import telleria.util.SailData;

@RunWith(RobolectricTestRunner.class)
public class NavigationActivityDrawerTest {

	@Test
	public void arrancaConSusSieteTabsYElServicio() {
		NavigationActivityDrawer a = new Anfitrion().arrancar();
		assertNotNull(a.getRealdataService());
		assertEquals(7, a.pagerAdapter.getCount());
		assertNotNull(a.findViewById(R.id.fragment_sesiones));
	}

	@Test
	public void waypointLocalSeFijaYSeCancela() {
		NavigationActivityDrawer a = new Anfitrion().arrancar();
		TreeMap<String, Object> row = new TreeMap<String, Object>();
		row.put("Id", 7L);
		row.put("Name", "BOYA");
		row.put("Lat", 43.5);
		row.put("Long", -3.25);
		row.put("Icon", 0);
		// The row map uses the same keys as a stored waypoint row; with no line attached,
		// isbWaypointLocalLine stays false.
		a.setLocalWaypoint(row);
		assertTrue(a.isbWaypointLocal());
		assertFalse(a.isbWaypointLocalLine());
		assertEquals(-3.25, a.getWaypointActivo().toLongitudGoogle(), 1e-9);
		a.cancelLocalWaypoint(null);
		assertFalse(a.isbWaypointLocal());
		assertNull(a.getWaypointActivo());
		// The default passed here is true, so the assertion passes only if cancelling wrote false.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("waypointLocal", true));
	}

	@Test
	public void cuentaAtrasLlegaACeroYDejaElTextoDeSalida() {
		NavigationActivityDrawer a = new Anfitrion().arrancar();
		// 1 and 5 read back as "01:05", so the counter starts at 65 seconds.
		a.iniciarCrono(1, 5);
		assertEquals("01:05", a.getCronoTick());
		// Six seconds of looper time: 65 − 6 = 59, shown as "00:59".
		ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals("00:59", a.getCronoTick());
		// Sixty more seconds runs past zero, after which the timer is cleared and a departure text
		// is stored.
		ShadowLooper.idleMainLooper(60, java.util.concurrent.TimeUnit.SECONDS);
		assertNull(a.getCrono());
		assertNotNull(PreferenceManager.getDefaultSharedPreferences(a).getString("textoSalida_", null));
	}

	@Test
	public void unirJuntaRutasEnOrdenYPolaresPorMaximo() throws Exception {
		NavigationActivityDrawer a = new Anfitrion().arrancar();
		// s1's samples are out of order (3000, 1000), so the expected merged 1000, 2000, 3000
		// shows that Unir orders by date instead of concatenating.
		sesion(a, "s1", new long[] {3000, 1000}, 1.0, 5.0);
		sesion(a, "s2", new long[] {2000}, 4.0, 2.0);
		List<String> antes = Arrays.asList(Sailtracker.listDataFiles(a));
		a.Unir(new ArrayList<String>(Arrays.asList("s1", "s2")), new ArrayList<String>(Arrays.asList("A", "B")));
		String nueva = null;
		// The merged session is the one new file without a dot, meaning its header file rather
		// than .ruta or .polar.
		for (String f : Sailtracker.listDataFiles(a)) if (!antes.contains(f) && !f.contains(".")) nueva = f;
		assertNotNull(nueva);
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(Sailtracker.getDataFile(a, nueva + ".ruta")));
		List<Long> tiempos = new ArrayList<Long>();
		try {
			while (true) tiempos.add(((SailData) in.readObject()).getDate().getTime());
		} catch (EOFException e) {
			in.close();
		}
		assertEquals(Arrays.asList(1000L, 2000L, 3000L), tiempos);
		in = new ObjectInputStream(new FileInputStream(Sailtracker.getDataFile(a, nueva + ".polar")));
		double[][] polar = (double[][]) in.readObject();
		in.close();
		// Cells merge by maximum: [2][10] is max(1.0, 4.0) = 4.0 and [3][20] is max(5.0, 2.0) =
		// 5.0.
		assertEquals(4.0, polar[2][10], 0);
		assertEquals(5.0, polar[3][20], 0);
	}

	/**
	 * Writes a session's three files: a text header starting "V1.0", a .ruta of serialized
	 * SailData stamped with the given times, and a .polar array sized speedSteps × angleSteps.
	 */
	private static void sesion(NavigationActivityDrawer a, String nombre, long[] tiempos, double v1, double v2) throws Exception {
		FileWriter w = new FileWriter(Sailtracker.getDataFile(a, nombre));
		w.write("V1.0\ncomentario\n" + nombre + "\nfecha\n");
		w.close();
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(Sailtracker.getDataFile(a, nombre + ".ruta")));
		for (long t : tiempos) {
			SailData d = new SailData(5, 90, 45, 12, 18, 10, 43.5, -3.2);
			d.setDate(new Date(t));
			out.writeObject(d);
		}
		out.close();
		double[][] polar = new double[Sailtracker.speedSteps.length][Sailtracker.angleSteps.length];
		polar[2][10] = v1;
		polar[3][20] = v2;
		out = new ObjectOutputStream(new FileOutputStream(Sailtracker.getDataFile(a, nombre + ".polar")));
		out.writeObject(polar);
		out.close();
	}
}
