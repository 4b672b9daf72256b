/*
 * Checks route recording and polar building, in NMEA mode over a socket and in GPS modes fed by
 * LocationManager fixes. Helpers open the record dialog from the menu, confirm it and take the
 * file name from the NombreFichero preference, then read back the .ruta and .polar files. The NMEA
 * test paces samples in wall-clock time, while the GPS tests advance Robolectric's looper clock.
 * One test drops the Bluetooth link and reconnects to show the recording continues in the same
 * file.
 */
package telleria.sailtracker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static telleria.sailtracker.AlarmsTrackTest.*;
import static telleria.sailtracker.Anfitrion.*;

import android.app.AlertDialog;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.location.LocationManager;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import telleria.util.SailData;

@RunWith(RobolectricTestRunner.class)
public class RecordingPolarTest {

	/**
	 * Idling the main looper lets the dialog be shown before it is fetched as the latest one.
	 */
	static AlertDialog grabar(NavigationActivityDrawer act) {
		shadowOf(act).clickMenuItem(R.id.main_grabar);
		ShadowLooper.idleMainLooper();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static String aceptar(AlertDialog d) {
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The recording's file name is read back from the NombreFichero preference.
		return prefs().getString("NombreFichero", null);
	}

	static List<SailData> ruta(Context c, String nombre) throws Exception {
		List<SailData> l = new ArrayList<SailData>();
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(Sailtracker.getDataFile(c, nombre + ".ruta")));
		try {
			while (true) l.add((SailData) in.readObject());
		} catch (EOFException e) {
			in.close();
		}
		return l;
	}

	static double[][] polar(Context c, String nombre) throws Exception {
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(Sailtracker.getDataFile(c, nombre + ".polar")));
		return (double[][]) in.readObject();
	}

	@Test
	public void grabacionYPolarEnModoNmea() throws Exception {
		prefs().edit().putString("GrabaRuta", "2").putBoolean("POLAR_SOG", false).commit();
		Anfitrion a = new Anfitrion();
		java.io.Writer w = conectar(a);
		NavigationActivityDrawer act = a.actividad.get();
		NavigationService s = act.getRealdataService();
		// Two wake rows at 1000 and 2000 ms, so recording from the wake has earlier samples to
		// start from.
		s.getEstelaBD().addRow(1000, 43.4, -3.3, 4, 10, 9, 18, 40, 12);
		s.getEstelaBD().addRow(2000, 43.4, -3.3, 4, 10, 9, 18, 40, 12);
		String rmc = "GPRMC,120000.00,A," + A + ",5.0,%s,150624,1.5,W,A";
		// true wind 11.2 kn at 117 degrees: row 10 kn, column 115; water speed kept at its best
		enviar(w, "IIVHW,,T,,M,6.5,N,12.0,K", String.format(rmc, "90.0"), "IIVWR,90.0,R,10.0,N,5.1,M,18.5,K", "IIVHW,,T,,M,4.0,N,7.4,K",
				"IIVWR,90.0,R,10.0,N,5.1,M,18.5,K");
		// 11.2 kn and 117° fall in row 5, column 23; water speed goes 6.5 then 4.0 and the cell
		// keeps 6.5.
		esperar(() -> s.getVVRCALCULADO() > 0 && s.getPolar()[5][23] == 6.5);

		AlertDialog d = grabar(act);
		d.findViewById(R.id.radioButtonDesdeEstela).performClick();
		((SeekBar) d.findViewById(R.id.seekBarEstela)).setProgress(1);
		String f1 = aceptar(d);
		assertEquals("V1.0", Files.readAllLines(Sailtracker.getDataFile(act, f1).toPath()).get(0));
		// first sample at once, a turn, no turn, then after GrabaRuta seconds
		enviar(w, String.format(rmc, "90.0"), String.format(rmc, "180.0"), String.format(rmc, "185.0"));
		// Longer than the 2 s GrabaRuta interval, so the 190° sample is due.
		Thread.sleep(2200);
		enviar(w, String.format(rmc, "190.0"));
		esperar(() -> s.getRuta().size() == 5);
		shadowOf(act).clickMenuItem(R.id.main_pausar);
		assertTrue(s.isPausaGrabacion());
		// Sent during the pause, so the route must still hold 5 samples afterwards.
		enviar(w, String.format(rmc, "300.0"));
		Thread.sleep(1000);
		shadowOf(act).clickMenuItem(R.id.main_continuar);
		assertFalse(s.isPausaGrabacion());
		shadowOf(act).clickMenuItem(R.id.main_parar);
		List<SailData> r = ruta(act, f1);
		assertEquals(5, r.size());
		assertEquals(2000L, r.get(0).getDate().getTime());
		assertEquals(180.0, r.get(3).getCOG(), 0);
		assertEquals(6.5, polar(act, f1)[5][23], 0);

		String f2 = aceptar(grabar(act));
		enviar(w, String.format(rmc, "190.0"));
		// the sample joins the live route before the thread writes it past the file's 4-byte header
		esperar(() -> s.getRuta().size() == 1 && Sailtracker.getDataFile(act, f2 + ".ruta").length() > 4);
		shadowOf(act).clickMenuItem(R.id.main_parar);
		// A second recording gets a new name and leaves the first file's 5 samples in place.
		assertNotEquals(f1, f2);
		assertEquals(1, ruta(act, f2).size());
		assertEquals(5, ruta(act, f1).size());
		w.close();
	}

	@Test
	public void grabacionVientoManualYPolarEnModoGps() throws Exception {
		// GPS mode fed by LocationManager fixes, with a 10 s interval between timed samples.
		prefs().edit().putInt("GPS_MODE", 2).putString("GrabaRuta", "10").commit();
		Anfitrion a = new Anfitrion();
		NavigationActivityDrawer act = a.arrancar();
		NavigationService s = act.getRealdataService();
		a.entregarStartService();
		ShadowLooper.idleMainLooper();
		LocationManager lm = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);
		act.setManualAVA("90");
		act.setManualVVA("10");
		fijo(lm, 43.5, 0);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		// Apparent wind is 10 kn at 90°; at 5 kn of boat speed the across part is 10 and the along
		// part is 0 − 5 = −5, so √125 = 11.18 kn and atan2(10, −5) = 116.57°.
		assertEquals(116.57, s.getAVRCALCULADO180(), 0.01);
		assertEquals(11.18, s.getVVRCALCULADO(), 0.01);
		assertEquals(5.0, s.getPolar()[5][23], 1e-4);
		// the boat stops: true wind is the apparent wind, whichever of the two is asked first
		org.robolectric.util.ReflectionHelpers.setField(s, "SOG", 0.0);
		assertEquals(10.0, s.getVVRCALCULADO(), 0.01);
		assertEquals(90.0, s.getAVRCALCULADO180(), 0.01);

		String f1 = aceptar(grabar(act));
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		fijo(lm, 43.501, 90);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Only once 10 s have run since the previous sample does the third one come.
		assertEquals(2, s.getRuta().size());
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertEquals(2, s.getRuta().size());
		ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
		assertEquals(3, s.getRuta().size());
		shadowOf(act).clickMenuItem(R.id.main_parar);
		assertEquals(5.0, polar(act, f1)[5][23], 1e-4);

		String f2 = aceptar(grabar(act));
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		shadowOf(act).clickMenuItem(R.id.main_parar);
		assertNotEquals(f1, f2);
		assertEquals(3, ruta(act, f1).size());
		// Two seconds with no new fix leave the second recording with its first sample only.
		assertEquals(1, ruta(act, f2).size());
	}

	@Test
	public void grabacionEnModoGpsSigueTrasCaerseYVolverLaConexion() throws Exception {
		// Bluetooth GPS with a 600 s interval, so no timed sample falls inside the test.
		prefs().edit().putInt("GPS_MODE", 4).putString("BLUETOOTH_DEVICE", "GPS").putString("BLUETOOTH_MAC", "00:11:22:33:44:55")
				.putString("GrabaRuta", "600").commit();
		// the Bluetooth device takes its time to answer
		BluetoothSocket bt = Shadow.newInstanceOf(BluetoothSocket.class);
		// Every device now hands out this socket, and its connect blocks until released.
		ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", bt);
		shadowOf(bt).blockConnect();
		Anfitrion a = new Anfitrion();
		NavigationActivityDrawer act = a.arrancar();
		NavigationService s = act.getRealdataService();
		a.entregarStartService();
		ShadowLooper.idleMainLooper();
		LocationManager lm = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);
		fijo(lm, 43.5, 0);
		String f1 = aceptar(grabar(act));
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(1, s.getRuta().size());
		// it does not answer: the connection ends and stops the service, GPS included
		Thread hilo = ReflectionHelpers.getField(s, "navigationServiceThread");
		// Closing the socket and then releasing connect makes the connection fail, ending the
		// service thread.
		bt.close();
		shadowOf(bt).unblockConnect();
		hilo.join(5000);
		assertFalse(s.isActive());
		// connected again, the recording goes on in its route file
		ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
		shadowOf(act).clickMenuItem(R.id.main_conectar);
		a.entregarStartService();
		ShadowLooper.idleMainLooper();
		assertTrue(s.isGrabando());
		fijo(lm, 43.501, 90);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(2, s.getRuta().size());
		shadowOf(act).clickMenuItem(R.id.main_parar);
		assertEquals(2, ruta(act, f1).size());
	}

	@Test
	public void celdaDeLaPolar() {
		// 11.4 kn and 116.6° select cell [5][23], the cell the recording tests fill.
		assertEquals(5, NavigationServiceThread.getIndiceVelocidad(11.4));
		assertEquals(12, NavigationServiceThread.getIndiceVelocidad(42));
		assertEquals(23, NavigationServiceThread.getIndiceAngulo(116.6));
		assertEquals(36, NavigationServiceThread.getIndiceAngulo(180.4));
	}
}
