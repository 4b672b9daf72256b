package telleria.sailtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LiveDataSourcesTest {

	static String nmea(String s) {
		int c = 0;
		for (int i = 1; i < s.length(); i++) c ^= s.charAt(i);
		return String.format("%s*%02X\r\n", s, c);
	}

	static void esperar(BooleanSupplier hecho) throws InterruptedException {
		for (int i = 0; i < 200 && !hecho.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(hecho.getAsBoolean());
	}

	@Test
	public void tcpLlevaCadaSentenciaAlServicio() throws Exception {
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("GPS_MODE", 0)
				.putBoolean("UDP_BROADCAST", false).putString("URL_NMEA", "127.0.0.1")
				.putString("PUERTO_NMEA", "" + server.getLocalPort()).putBoolean("POLAR_SOG", false).commit();
		Anfitrion anfitrion = new Anfitrion();
		NavigationActivityDrawer a = anfitrion.arrancar();
		anfitrion.entregarStartService();
		Socket cliente = server.accept();
		NavigationService s = a.getRealdataService();
		esperar(s::isConected);
		OutputStream out = cliente.getOutputStream();
		out.write(nmea("$GPRMC,103000.00,A,4321.0000,N,00301.8000,W,6.2,20.0,150624,1.5,W,A").getBytes());
		esperar(() -> s.getSOG() == 6.2);
		assertEquals(20.0, s.getCOG(), 1e-9);
		assertEquals(43.35, s.getPosicion().getLatitude(), 1e-9);
		assertEquals(15, s.getDate().getDay());
		out.write(nmea("$GPGGA,103010.00,4322.0000,N,00302.0000,W,1,08,0.9,5.0,M,50.0,M,,").getBytes());
		esperar(() -> s.getTime().getSeconds() == 10);
		assertEquals(43 + 22 / 60.0, s.getPosicion().getLatitude(), 1e-9);
		out.write(nmea("$GPGLL,4323.0000,N,00303.0000,W,103020.00,A").getBytes());
		esperar(() -> Math.abs(s.getPosicion().getLatitude() - (43 + 23 / 60.0)) < 1e-9);
		out.write(nmea("$IIHDT,16.0,T").getBytes());
		out.write(nmea("$IIHDM,10.0,M").getBytes());
		esperar(() -> s.getHDM() == 10.0);
		assertEquals(16.0, s.getHDT(), 1e-9);
		out.write(nmea("$IIHDG,12.0,0.0,E,1.5,W").getBytes());
		esperar(() -> s.getHDM() == 12.0);
		out.write(nmea("$IIVHW,16.0,T,12.0,M,5.5,N,10.2,K").getBytes());
		out.write(nmea("$IIMWV,295.0,R,14.5,N,A").getBytes());
		esperar(() -> s.getAVA360() == 295.0);
		assertEquals(14.5, s.getVVA(), 1e-9);
		assertEquals(-65.0, s.getAnguloRelativoViento180(), 1e-9);
		double tws = Math.sqrt(14.5 * 14.5 + 6.2 * 6.2 - 2 * 14.5 * 6.2 * Math.cos(Math.toRadians(65)));
		assertEquals(tws, s.getVVRCALCULADO(), 1e-6);
		System.out.println("AVR " + s.getAVRCALCULADO180());
		out.write(nmea("$IIMWV,250.0,T,12.0,N,A").getBytes());
		esperar(() -> s.getVVR() == 12.0);
		assertEquals(250.0, s.getAVR360(), 1e-9);
		out.write(nmea("$IIVWR,30.0,L,10.0,N,5.1,M,18.5,K").getBytes());
		esperar(() -> s.getVVA() == 10.0);
		assertEquals(330.0, s.getAVA360(), 1e-9);
		out.write(nmea("$SDDBT,40.7,f,12.4,M,6.8,F").getBytes());
		esperar(() -> s.getProfundidad() == 12.4);
		out.write(nmea("$SDDPT,8.5,0.5").getBytes());
		esperar(() -> s.getProfundidad() == 8.5);
		assertEquals(2, s.getArrayProfundidad().size());
		out.write(nmea("$IIMTW,18.6,C").getBytes());
		esperar(() -> s.getTemperatura() == 18.6);
		out.write(nmea("$GPRMB,A,0.12,L,START,BOYA1,4325.0000,N,00300.0000,W,4.2,15.0,6.1,V").getBytes());
		esperar(() -> s.getWaypoint() != null);
		assertEquals("BOYA1", s.getWaypoint().getId());
		assertEquals(15.0, s.getRumboaAWaypoint(), 1e-9);
		assertEquals(4.2, s.getDistanciaAWaypoint(), 1e-9);
		out.write(nmea("$GPWPL,4330.0000,N,00310.0000,W,BOYA2").getBytes());
		esperar(() -> "BOYA2".equals(s.getWaypoint().getId()));
		out.write(nmea("$GPZDA,103030.00,16,06,2024,00,00").getBytes());
		esperar(() -> s.getDate().getDay() == 16);
		double max = 0;
		for (double[] fila : s.getPolar()) for (double v : fila) max = Math.max(max, v);
		assertEquals(5.5, max, 1e-9);
		cliente.close();
		server.close();
	}
}
