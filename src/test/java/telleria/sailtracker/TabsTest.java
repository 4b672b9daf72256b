package telleria.sailtracker;

import static telleria.sailtracker.Anfitrion.esperar;
import static telleria.sailtracker.Anfitrion.nmea;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.TextView;

import net.sf.marineapi.nmea.util.Position;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.TreeMap;

import telleria.standin.NmeaSource;

/** The instrument tabs run as a user runs them: NMEA from the stand-in on 127.0.0.1, tabs through the pager. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {

	NavigationActivityDrawer activity;
	ViewPager pager;

	/**
	 * Starts the activity with the depth alarm on at 3.0 m. When sentences are given, they are
	 * written to a file and served on a free local port, and the app's NMEA settings point to that
	 * port.
	 */
	NavigationActivityDrawer arrancar(String... frases) throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		SharedPreferences.Editor e = prefs.edit().putBoolean("alarma_profundidad", true).putString("AlarmaMin", "3.0");
		if (frases.length > 0) {
			File f = File.createTempFile("tabs", ".nmea");
			StringBuilder sb = new StringBuilder();
			for (String s : frases) sb.append(nmea(s));
			Files.write(f.toPath(), sb.toString().getBytes("US-ASCII"));
			// Port 0 lets the system choose a free port. The socket is closed again, so only its
			// number is kept for the NMEA source.
			ServerSocket libre = new ServerSocket(0);
			int puerto = libre.getLocalPort();
			libre.close();
			new NmeaSource(f.toPath(), puerto, false, 20).start();
			e.putInt("GPS_MODE", 0).putString("URL_NMEA", "127.0.0.1").putString("PUERTO_NMEA", "" + puerto)
					.putBoolean("UDP_BROADCAST", false);
		}
		// commit writes synchronously, so the activity and service read these settings when they
		// start.
		e.commit();
		Anfitrion a = new Anfitrion();
		activity = a.arrancar();
		a.entregarStartService();
		pager = (ViewPager) activity.findViewById(R.id.pager);
		// Gives the service time to connect and take in the sentences before any tab is read.
		esperar(3000);
		return activity;
	}


	String texto(int tab, int id) throws InterruptedException {
		// false switches page without the scroll animation. The wait lets the tab refresh from the
		// service.
		pager.setCurrentItem(tab, false);
		esperar(2500);
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void pestanasConNMEA() throws Exception {
		// Boat at 43º21'N 3º01.8'W, 6 kn due north, depth 2 m, an RMB range of 0.75 Mn
		arrancar("GPRMC,103000.00,A,4321.0000,N,00301.8000,W,6.0,0.0,150624,1.5,W,A",
				"IIHDT,0.0,T", "IIMWV,300.0,R,12.0,N,A", "SDDBT,6.6,f,2.0,M,1.1,F", "IIMTW,18.6,C",
				"GPRMB,A,0.12,L,START,BOYA1,4325.0000,N,00300.0000,W,0.75,15.0,6.0,V");
		// The service must have connected to the local port for the checks below to hold.
		assertTrue(activity.getRealdataService().isConected());
		assertTrue(texto(1, R.id.navegacion_sog).contains("6.0"));
		assertTrue(texto(2, R.id.textViewCOGViento).contains("000"));
		// the NMEA waypoint's range is shown, and the ETA is range over SOG: 0.125 h
		assertTrue(texto(3, R.id.textViewDistancia).endsWith(" 0.75 Mn"));
		assertEquals("015º", ((TextView) activity.findViewById(R.id.TextViewRumboaWaypoint)).getText().toString());
		// 0.75 Mn / 6 kn = 0.125 h = 7.5 min, shown as 00:07:30.
		assertEquals("ETA: 00:07:30", ((TextView) activity.findViewById(R.id.textViewETA)).getText().toString());
		// depth under AlarmaMin: red depth text and the toast
		assertEquals("2.0m", texto(4, R.id.textViewProfundidad));
		assertEquals(Color.RED, ((ColorDrawable) activity.findViewById(R.id.textViewProfundidad).getBackground()).getColor());
		assertEquals("ALARMA PROFUNDIDAD!", ShadowToast.getTextOfLatestToast());

		// a local waypoint 5.60475 Mn due north at 6 kn: 3362.85 s, rounded once to 00:56:03
		TreeMap<String, Object> wp = new TreeMap<String, Object>();
		wp.put("Name", "W");
		wp.put("Id", 2L);
		// 43.35 (43º21') + 5.60475/60 = 43.4434125. With the boat's longitude this puts the
		// waypoint due north.
		wp.put("Lat", 43.4434125);
		wp.put("Long", -3.03);
		activity.setLocalWaypoint(wp);
		// 5.60475 / 6 = 0.934125 h = 3362.85 s. Rounding the seconds once gives 3363 s = 00:56:03.
		assertEquals("ETA: 00:56:03", texto(3, R.id.textViewETA));

		// a local start line across north of the boat: bearing and distance to its midpoint
		TreeMap<String, Object> linea = new TreeMap<String, Object>();
		linea.put("Name", "SALIDA");
		linea.put("Id", 1L);
		linea.put("LatA", 43.40);
		linea.put("LongA", -3.025);
		linea.put("LatB", 43.40);
		linea.put("LongB", -3.045);
		activity.setLocalLine(linea);
		String rumbo = texto(3, R.id.TextViewRumboaWaypoint);
		Position boat = activity.getRealdataService().getPosicion();
		// Midpoint of the line: longitude (-3.025 + -3.045) / 2 = -3.035.
		Position medio = Sailtracker.newWaypoint("M", 43.40, -3.035);
		// 1º tolerance because the tab shows whole degrees.
		assertEquals(Sailtracker.RumboAwaypoint(boat, (net.sf.marineapi.nmea.util.Waypoint) medio), Double.parseDouble(rumbo.replace("º", "")), 1.0);
		String dist = ((TextView) activity.findViewById(R.id.textViewDistancia)).getText().toString();
		// distanceTo gives metres and / 1852 turns them into Mn. 0.02 allows for display rounding.
		assertEquals(boat.distanceTo(medio) / 1852, Double.parseDouble(dist.replaceAll("[^0-9.]", "")), 0.02);

		// ETA with a countdown running (Time tab's start) shows the countdown too
		pager.setCurrentItem(6, false);
		esperar(500);
		activity.findViewById(R.id.buttonIniciaCrono).performClick();
		String eta = texto(3, R.id.textViewETA);
		// About 3 Mn to the midpoint (43.35 to 43.40) at 6 kn gives roughly 30 min. The chrono
		// minute may read 04 or 05 depending on timing.
		assertTrue(eta, eta.matches("ETA: 00:30:\\d\\d\nChrono: 0[45]:\\d\\d"));
	}

	@Test
	public void cuentaAtrasYVientoManual() throws Exception {
		// A 4-second countdown, stored before start so the activity reads it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("Temporizador", "0:04").commit();
		arrancar();
		pager.setCurrentItem(6, false);
		esperar(500);
		TextView crono = (TextView) activity.findViewById(R.id.textViewCrono);
		activity.findViewById(R.id.buttonIniciaCrono).performClick();
		esperar(1500);
		// 1.5 s after start, the 4 s countdown shows 3 s left.
		assertEquals("00:03", activity.getCronoTick());
		activity.findViewById(R.id.ButtonSyncUpCrono).performClick();
		// Sync up moves the remaining time up to the next whole minute.
		assertEquals("01:00", activity.getCronoTick());
		esperar(2200);
		// 2.2 s later two whole seconds have gone: 00:58.
		assertEquals("00:58", activity.getCronoTick());
		// under a minute sync down ends it at once: the end text shows while the tab is visible
		activity.findViewById(R.id.ButtonSyncDownCrono).performClick();
		esperar(1500);
		assertEquals(activity.getString(R.string.main_salida), crono.getText().toString());
		activity.findViewById(R.id.buttonParaCrono).performClick();
		esperar(1200);
		// Stopping puts back the Temporizador text as it was stored.
		assertEquals("0:04", crono.getText().toString());

		// Waypoint tab: a tap on the apparent wind angle opens the manual dialog, which reaches the service
		pager.setCurrentItem(3, false);
		esperar(500);
		activity.findViewById(R.id.textViewWaypointAVA).performClick();
		// Runs the posted work so the ManualAVA dialog fragment exists before it is looked up.
		ShadowLooper.idleMainLooper();
		AlertDialog d = (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("ManualAVA")).getDialog();
		((EditText) d.findViewById(R.id.textManualAVA)).setText("-45");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The negative angle reaches the service unchanged, so the tolerance is zero.
		assertEquals(-45.0, activity.getRealdataService().getAVA360(), 0.0);
	}

	/** Wind dial means: directions either side of north or of ±180 keep their side, and the arc runs from true to apparent wind. */
	@Test
	public void vientoMedioYArco() {
		VientoRealView norte = new VientoRealView(RuntimeEnvironment.getApplication(), null);
		norte.setHDT(0);
		norte.setAVR180(-10);
		norte.setAVR180(10);
		// -10 and 10 must average to 0 (north), not 180 as a plain mean of 350 and 10 would give.
		assertEquals(0, Sailtracker.anguloAWaypoint(0, norte.getMediaRVR()), 0.01);
		norte.setAVARelativo180(175);
		norte.setAVARelativo180(-175);
		// 175 and -175 must average to ±180, not 0.
		assertEquals(180, Math.abs(norte.getMediaAVA180()), 0.01);
		VientoRealView popa = new VientoRealView(RuntimeEnvironment.getApplication(), null);
		popa.setAVR180(170);
		popa.setAVR180(-170);
		assertEquals(180, Math.abs(popa.getMediaAVR180()), 0.01);

		// true wind 30º, apparent 50º: the arc starts at 270 + 30 and sweeps +20º
		VientoRealView dial = new VientoRealView(RuntimeEnvironment.getApplication(), null);
		dial.setModoViento(true);
		dial.setBshowVientoReal(true);
		// Gives the view a 400x400 size so draw has bounds for the dial.
		dial.layout(0, 0, 400, 400);
		dial.setHDT(0);
		dial.setAVR180(30);
		dial.setAVARelativo180(50);
		float[] barrido = new float[1];
		dial.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawArc(RectF oval, float inicio, float arco, boolean centro, Paint paint) {
				// Only the arc starting at 300 is kept. Every other drawArc call is dropped and
				// draws nothing.
				if (Math.abs(inicio - 300) < 0.01) barrido[0] = arco;
			}
		});
		assertEquals(20, barrido[0], 0.01);
	}
}
