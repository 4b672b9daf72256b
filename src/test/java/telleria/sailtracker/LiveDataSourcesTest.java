/*
 * Feeds live data into NavigationService through each source the app offers: TCP, UDP, the
 * internal GPS simulated on LocationManager, Bluetooth through Robolectric's shadow socket, and
 * modes that mix GPS position with NMEA data. Each test writes the source into default
 * preferences, starts the activity and bound service with Anfitrion, delivers the start command
 * and then polls the service. Two tests check that bad ports and repeated failed connections leave
 * the app and the service working. The last test checks AIS targets and that a new service gets
 * back the static data the previous one received.
 */
package telleria.sailtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static telleria.sailtracker.Anfitrion.*;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LiveDataSourcesTest {

	/**
	 * Up to 200 rounds of 50 ms, about 10 s, idling the main looper each time; the final assert
	 * reports a timeout.
	 */
	static void esperar(BooleanSupplier hecho) throws InterruptedException {
		for (int i = 0; i < 200 && !hecho.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(hecho.getAsBoolean());
	}

	@Test
	public void tcpLlevaCadaSentenciaAlServicio() throws Exception {
		ServerSocket server = servidor();
		// With POLAR_SOG off the polar table takes water speed, so its maximum below is the VHW
		// 5.5 kn and not the 6.2 kn SOG.
		prefs().edit().putBoolean("POLAR_SOG", false).commit();
		Anfitrion anfitrion = new Anfitrion();
		Socket cliente = anfitrion.conectar(server);
		NavigationActivityDrawer a = anfitrion.actividad.get();
		NavigationService s = a.getRealdataService();
		// Waits for the connection before writing, so no sentence is sent before the service
		// reads.
		esperar(s::isConected);
		OutputStream out = cliente.getOutputStream();
		out.write(nmea("GPRMC,103000.00,A,4321.0000,N,00301.8000,W,6.2,20.0,150624,1.5,W,A").getBytes());
		esperar(() -> s.getSOG() == 6.2);
		assertEquals(20.0, s.getCOG(), 1e-9);
		// 4321.0000 N is 43 + 21/60 = 43.35 degrees.
		assertEquals(43.35, s.getPosicion().getLatitude(), 1e-9);
		assertEquals(15, s.getDate().getDay());
		out.write(nmea("GPGGA,103010.00,4322.0000,N,00302.0000,W,1,08,0.9,5.0,M,50.0,M,,").getBytes());
		// GGA time 10:30:10 gives 10 seconds.
		esperar(() -> s.getTime().getSeconds() == 10);
		assertEquals(43 + 22 / 60.0, s.getPosicion().getLatitude(), 1e-9);
		out.write(nmea("GPGLL,4323.0000,N,00303.0000,W,103020.00,A").getBytes());
		esperar(() -> Math.abs(s.getPosicion().getLatitude() - (43 + 23 / 60.0)) < 1e-9);
		out.write(nmea("IIHDT,16.0,T").getBytes());
		out.write(nmea("IIHDM,10.0,M").getBytes());
		// Both headings are sent; waiting on the later HDM means the HDT before it has been
		// handled.
		esperar(() -> s.getHDM() == 10.0);
		assertEquals(16.0, s.getHDT(), 1e-9);
		out.write(nmea("IIHDG,12.0,0.0,E,1.5,W").getBytes());
		// HDG's magnetic heading of 12.0 replaces the HDM value.
		esperar(() -> s.getHDM() == 12.0);
		out.write(nmea("IIVHW,16.0,T,12.0,M,5.5,N,10.2,K").getBytes());
		out.write(nmea("IIMWV,295.0,R,14.5,N,A").getBytes());
		esperar(() -> s.getAVA360() == 295.0);
		assertEquals(14.5, s.getVVA(), 1e-9);
		// A relative angle of 295 on the 360 scale is 295 - 360 = -65 on the ±180 scale.
		assertEquals(-65.0, s.getAnguloRelativoViento180(), 1e-9);
		// True wind speed by the law of cosines from 14.5 kn apparent, 6.2 kn SOG and 65 degrees:
		// sqrt(210.25 + 38.44 - 75.99), about 13.14 kn.
		double tws = Math.sqrt(14.5 * 14.5 + 6.2 * 6.2 - 2 * 14.5 * 6.2 * Math.cos(Math.toRadians(65)));
		assertEquals(tws, s.getVVRCALCULADO(), 1e-6);
		// With 90 - 65 = 25 degrees, atan((6.128 - 6.2) / 13.14) is about -0.31, so the expected
		// angle is about -90.3, on the port side.
		assertEquals(-(90 - Math.toDegrees(Math.atan((14.5 * Math.sin(Math.toRadians(25)) - 6.2) / (14.5 * Math.cos(Math.toRadians(25)))))),
				s.getAVRCALCULADO180(), 1e-6);
		// An MWV with reference T sets true wind directly instead of the calculated one.
		out.write(nmea("IIMWV,250.0,T,12.0,N,A").getBytes());
		esperar(() -> s.getVVR() == 12.0);
		assertEquals(250.0, s.getAVR360(), 1e-9);
		// VWR 30 degrees L is read as 360 - 30 = 330 on the 360 scale.
		out.write(nmea("IIVWR,30.0,L,10.0,N,5.1,M,18.5,K").getBytes());
		esperar(() -> s.getVVA() == 10.0);
		assertEquals(330.0, s.getAVA360(), 1e-9);
		// DBT's metre field, 12.4, is the depth used.
		out.write(nmea("SDDBT,40.7,f,12.4,M,6.8,F").getBytes());
		esperar(() -> s.getProfundidad() == 12.4);
		out.write(nmea("SDDPT,8.5,0.5").getBytes());
		// DPT replaces the depth, and the depth history now holds both readings.
		esperar(() -> s.getProfundidad() == 8.5);
		assertEquals(2, s.getArrayProfundidad().size());
		out.write(nmea("IIMTW,18.6,C").getBytes());
		esperar(() -> s.getTemperatura() == 18.6);
		// RMB gives the destination waypoint, its bearing 15.0 and distance 4.2.
		out.write(nmea("GPRMB,A,0.12,L,START,BOYA1,4325.0000,N,00300.0000,W,4.2,15.0,6.1,V").getBytes());
		esperar(() -> s.getWaypoint() != null);
		assertEquals("BOYA1", s.getWaypoint().getId());
		assertEquals(15.0, s.getRumboaAWaypoint(), 1e-9);
		assertEquals(4.2, s.getDistanciaAWaypoint(), 1e-9);
		// A WPL replaces the current waypoint.
		out.write(nmea("GPWPL,4330.0000,N,00310.0000,W,BOYA2").getBytes());
		esperar(() -> "BOYA2".equals(s.getWaypoint().getId()));
		// ZDA's day 16 replaces the day 15 set by the earlier RMC.
		out.write(nmea("GPZDA,103030.00,16,06,2024,00,00").getBytes());
		esperar(() -> s.getDate().getDay() == 16);
		double max = 0;
		// Maximum over every cell of the polar table.
		for (double[] fila : s.getPolar()) for (double v : fila) max = Math.max(max, v);
		assertEquals(5.5, max, 1e-9);
		cliente.close();
		server.close();
	}

	/** Delivers the start command and waits for the connection thread it starts to end. */
	static void entregarYEsperarElHilo(Anfitrion anfitrion) throws InterruptedException {
		// Snapshot of the threads before the start command; any new thread named
		// NavigationIPServiceThread is joined for up to 5 s.
		java.util.Set<Thread> antes = Thread.getAllStackTraces().keySet();
		anfitrion.entregarStartService();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (!antes.contains(t) && t.getName().equals("NavigationIPServiceThread")) t.join(5000);
	}

	@Test
	public void unPuertoQueNoEsUnNumeroOFueraDeRangoNoTiraLaApp() throws Exception {
		// On a device an exception that escapes a thread ends the app
		java.util.List<Throwable> escapadas = new java.util.concurrent.CopyOnWriteArrayList<Throwable>();
		Thread.UncaughtExceptionHandler previo = Thread.getDefaultUncaughtExceptionHandler();
		// Collects exceptions escaping any thread, so they can be checked instead of ending the
		// test run.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> escapadas.add(e));
		try {
			// "abc" cannot be read as a port number.
			prefs().edit().putInt("GPS_MODE", 0).putBoolean("UDP_BROADCAST", false).putString("URL_NMEA", "127.0.0.1")
					.putString("PUERTO_NMEA", "abc").commit();
			Anfitrion anfitrion = new Anfitrion();
			NavigationActivityDrawer a = anfitrion.arrancar();
			entregarYEsperarElHilo(anfitrion);
			assertFalse(a.getRealdataService().isActive());
			// 70000 is above 65535, the highest port number, and this time UDP is used.
			prefs().edit().putBoolean("UDP_BROADCAST", true).putString("PUERTO_NMEA", "70000").commit();
			shadowOf(a).clickMenuItem(R.id.main_conectar);
			entregarYEsperarElHilo(anfitrion);
			assertFalse(a.getRealdataService().isActive());
		} finally {
			// Restores the handler even when an assertion fails.
			Thread.setDefaultUncaughtExceptionHandler(previo);
		}
		// Any escaped exception would show in the list text.
		assertEquals("[]", escapadas.toString());
	}

	@Test
	public void conectarOtraVezTrasUnaConexionFallidaNoRompeElServicio() throws Exception {
		// A refused connection (a closed port, a MAC that is not one) ends its thread at once, at
		// times before onStartCommand has stored it: the next Connect then finds a thread that has
		// ended. Twenty tries over TCP and fifty over Bluetooth meet that.
		ServerSocket server = servidor();
		int puerto = server.getLocalPort();
		// Closing the server leaves a port that refuses connections.
		server.close();
		prefs().edit().putInt("GPS_MODE", 0).putBoolean("UDP_BROADCAST", false).putString("URL_NMEA", "127.0.0.1")
				.putString("PUERTO_NMEA", "" + puerto).commit();
		Anfitrion anfitrion = new Anfitrion();
		NavigationActivityDrawer a = anfitrion.arrancar();
		NavigationService s = a.getRealdataService();
		// 70 rounds: 20 over TCP to the closed port, then 50 over Bluetooth with an invalid MAC
		// from round 20 on.
		for (int i = 0; i < 70; i++) {
			if (i == 20) prefs().edit().putInt("GPS_MODE", 1).putString("BLUETOOTH_DEVICE", "GPS").putString("BLUETOOTH_MAC", "no es una MAC").commit();
			if (i > 0) shadowOf(a).clickMenuItem(R.id.main_conectar);
			anfitrion.entregarStartService();
			// Joins the connection thread the service holds, if any, so the next round starts
			// after it ended.
			Thread hilo = ReflectionHelpers.getField(s, "navigationServiceThread");
			if (hilo != null) hilo.join(5000);
		}
		prefs().edit().putInt("GPS_MODE", 0).commit();
		// The same port is opened again in TCP mode; the connection must now succeed after all the
		// failed ones.
		server = new ServerSocket(puerto, 1, java.net.InetAddress.getByName("127.0.0.1"));
		shadowOf(a).clickMenuItem(R.id.main_conectar);
		anfitrion.entregarStartService();
		server.setSoTimeout(10000);
		Socket cliente = server.accept();
		esperar(s::isConected);
		cliente.close();
		server.close();
	}

	static void fix(double lat, double lon, float speed, float bearing) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The GPS provider is enabled before the location is simulated; the looper is idled
		// afterwards so the service handles it.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setSpeed(speed);
		l.setBearing(bearing);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(l);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void gpsInternoConNotificacionYDesconexionPorMenuYPorSuAccion() {
		prefs().edit().putInt("GPS_MODE", 2).commit();
		Anfitrion anfitrion = new Anfitrion();
		NavigationActivityDrawer a = anfitrion.arrancar();
		anfitrion.entregarStartService();
		NavigationService s = a.getRealdataService();
		assertTrue(s.isActive());
		fix(43.35, -3.03, 3f, 45f);
		assertEquals(-3.03, s.getPosicion().toLongitudGoogle(), 1e-9);
		// 3 m/s times 1.9438444 is about 5.83 kn.
		assertEquals(3 * 1.9438444, s.getSOG(), 1e-5);
		assertEquals(45.0, s.getCOG(), 1e-9);
		NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(NavigationService.NOTIFICATION_CONNECT);
		assertEquals("Sailtracker iGPS", n.extras.getString(Notification.EXTRA_TITLE));
		// The notification's first action, delivered to the activity as a new intent, must
		// disconnect and remove the notification.
		anfitrion.actividad.newIntent(shadowOf(n.actions[0].actionIntent).getSavedIntent());
		assertFalse(s.isActive());
		assertNull(shadowOf(nm).getNotification(NavigationService.NOTIFICATION_CONNECT));
		shadowOf(a).clickMenuItem(R.id.main_conectar);
		anfitrion.entregarStartService();
		// Connecting again from the menu must post the notification again.
		assertTrue(s.isActive());
		assertNotNull(shadowOf(nm).getNotification(NavigationService.NOTIFICATION_CONNECT));
		shadowOf(a).clickMenuItem(R.id.main_desconectar);
		assertFalse(s.isActive());
	}

	@Test
	public void udpEnModo3DaVientoYFondoConPosicionDelGps() throws Exception {
		int puerto;
		// The socket is only used to find a free port and is closed before the service binds it.
		try (DatagramSocket libre = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			puerto = libre.getLocalPort();
		}
		prefs().edit().putInt("GPS_MODE", 3).putBoolean("UDP_BROADCAST", true).putString("URL_NMEA", "127.0.0.1")
				.putString("PUERTO_NMEA", "" + puerto).commit();
		Anfitrion anfitrion = new Anfitrion();
		NavigationService s = anfitrion.arrancar().getRealdataService();
		anfitrion.entregarStartService();
		esperar(s::isConected);
		fix(43.4, -3.1, 2f, 90f);
		byte[] b = (nmea("GPRMC,103000.00,A,4321.0000,N,00301.8000,W,6.2,20.0,150624,1.5,W,A")
				+ nmea("SDDBT,40.7,f,12.4,M,6.8,F")).getBytes();
		try (DatagramSocket emisor = new DatagramSocket()) {
			// Resends every 200 ms, up to 20 times, until the depth arrives, since a datagram sent
			// before the service listens is lost.
			for (int i = 0; i < 20 && s.getProfundidad() != 12.4; i++) {
				emisor.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), puerto));
				Thread.sleep(200);
			}
		}
		assertEquals(12.4, s.getProfundidad(), 1e-9);
		// Position and speed come from the GPS (43.4, 2 m/s = 3.888 kn), not from the RMC's 43.35
		// and 6.2 kn.
		assertEquals(43.4, s.getPosicion().toLatitudGoogle(), 1e-9);
		assertEquals(2 * 1.9438444, s.getSOG(), 1e-5);
	}

	static OutputStream bluetooth(NavigationService s) throws Exception {
		Field f = NavigationService.class.getDeclaredField("navigationServiceThread");
		f.setAccessible(true);
		// In mode 1 the service's connection thread is the Bluetooth one.
		NavigationBluetoothServiceThread hilo = (NavigationBluetoothServiceThread) f.get(s);
		esperar(hilo::isConected);
		// The feeder writes into the socket's input stream as if the device sent the bytes.
		return shadowOf(hilo.socket).getInputStreamFeeder();
	}

	@Test
	public void bluetoothYModosCombinadosTomanPosicionDelGpsYVientoYFondoDelNmea() throws Exception {
		prefs().edit().putInt("GPS_MODE", 1).putString("BLUETOOTH_DEVICE", "GPS").putString("BLUETOOTH_MAC", "00:11:22:33:44:55").commit();
		Anfitrion anfitrion = new Anfitrion();
		NavigationActivityDrawer a = anfitrion.arrancar();
		anfitrion.entregarStartService();
		NavigationService s = a.getRealdataService();
		OutputStream bt = bluetooth(s);
		bt.write(nmea("GPRMC,103000.00,A,4321.0000,N,00301.8000,W,6.2,20.0,150624,1.5,W,A").getBytes());
		bt.flush();
		esperar(() -> s.getSOG() == 6.2);
		Field f = NavigationService.class.getDeclaredField("navigationServiceThread");
		f.setAccessible(true);
		Thread viejo = (Thread) f.get(s);
		shadowOf(a).clickMenuItem(R.id.main_desconectar);
		// Robolectric keeps one socket for every connection, and the old thread closes it when it
		// ends: once it has, the next connection gets a new socket, as on a device.
		viejo.join(5000);
		// Clears the shadow's stored socket so the next connection gets a new one.
		org.robolectric.util.ReflectionHelpers.setStaticField(org.robolectric.shadows.ShadowBluetoothDevice.class, "bluetoothSocket", null);
		// Mode 4 takes position from the GPS and wind and depth from Bluetooth NMEA.
		prefs().edit().putInt("GPS_MODE", 4).commit();
		shadowOf(a).clickMenuItem(R.id.main_conectar);
		anfitrion.entregarStartService();
		bt = bluetooth(s);
		fix(43.4, -3.1, 2f, 90f);
		bt.write((nmea("GPRMC,103000.00,A,4321.0000,N,00301.8000,W,6.2,20.0,150624,1.5,W,A")
				+ nmea("IIMWV,40.0,R,12.0,N,A") + nmea("SDDBT,40.7,f,12.4,M,6.8,F")).getBytes());
		bt.flush();
		esperar(() -> s.getProfundidad() == 12.4);
		assertEquals(40.0, s.getAVA360(), 1e-9);
		assertEquals(43.4, s.getPosicion().toLatitudGoogle(), 1e-9);
		assertEquals(2 * 1.9438444, s.getSOG(), 1e-5);
		assertEquals(90.0, s.getCOG(), 1e-9);
		double sog = 2 * 1.9438444;
		// True wind from 12 kn apparent at 40 degrees and a GPS SOG of 3.888 kn: sqrt(144 + 15.12
		// - 71.47), about 9.36 kn.
		assertEquals(Math.sqrt(144 + sog * sog - 2 * 12 * sog * Math.cos(Math.toRadians(40))), s.getVVRCALCULADO(), 1e-4);
		// After 2.5 s with no more data the service must still be active.
		Thread.sleep(2500);
		assertTrue(s.isActive());
	}

	@Test
	public void aisDaBlancosYUnServicioNuevoRecuperaSusDatosEstaticos() throws Exception {
		ServerSocket server = servidor();
		Anfitrion anfitrion = new Anfitrion();
		Socket nmea = anfitrion.conectar(server);
		NavigationService s = anfitrion.actividad.get().getRealdataService();
		// Raw AIS sentences already carry their checksums, so nmea is not used.
		nmea.getOutputStream().write(("!AIVDM,1,1,,B,13u?etPv2;0n:dDPwUM1U1Cb069D,0*27\r\n"
				+ "!AIVDM,2,1,3,B,55?MbV02;H;s<HtKR20EHE:0@T4@Dn2222222216L961O5Gf0NSQEp6ClRp8,0*1D\r\n"
				+ "!AIVDM,2,2,3,B,88888888880,2*24\r\n").getBytes());
		// Targets are keyed by MMSI, and the two-part message adds the second target.
		esperar(() -> s.getAIS_Targets().size() == 2);
		assertNotNull(s.getAIS_Targets().get(265547250L).getPosition());
		assertEquals("EVER DIADEM", s.getAIS_Targets().get(351759000L).getName());
		// Disconnects this service; the new Anfitrion builds a new service and a new connection to
		// the same server socket.
		shadowOf(anfitrion.actividad.get()).clickMenuItem(R.id.main_desconectar);
		nmea.close();
		Anfitrion otro = new Anfitrion();
		nmea = otro.conectar(server);
		NavigationService s2 = otro.actividad.get().getRealdataService();
		// Only one single-part sentence is sent to the new service, and the test expects the name
		// from the first connection.
		nmea.getOutputStream().write("!AIVDM,1,1,,A,15?MbV0P1TOj8CRHkQT3Q2lD0000,0*33\r\n".getBytes());
		esperar(() -> s2.getAIS_Targets().containsKey(351759000L));
		AISTarget t = s2.getAIS_Targets().get(351759000L);
		assertEquals("EVER DIADEM", t.getName());
		// The position comes from this new report.
		assertEquals(43.35, t.getPosition().toLatitudGoogle(), 1e-6);
		server.close();
	}
}
