/*
 * Checks the Bluetooth reading thread against a Robolectric RFCOMM socket. It starts the thread,
 * polls until it connects, and feeds one RMC sentence through the shadow socket's input feeder. It
 * then checks SOG and COG and stops the thread, joining it for at most 5 s.
 */
package telleria.sailtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class NavigationBluetoothServiceThreadTest {

	@Test
	public void leeNmeaDelSocketRfcommYTerminaAlPararse() throws Exception {
		// Later Android versions require BLUETOOTH_CONNECT before the socket can be opened.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		// Gives every media source a 1000 ms length, so a MediaPlayer the service prepares has
		// media info.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		NavigationService servicio = Robolectric.buildService(NavigationService.class).create().get();
		NavigationBluetoothServiceThread hilo = new NavigationBluetoothServiceThread(servicio, "GPS", "00:11:22:33:44:55");
		hilo.start();
		// Polls for up to 100 × 50 ms = 5 s.
		for (int i = 0; i < 100 && !hilo.isConected(); i++) Thread.sleep(50);
		assertTrue(hilo.isConected());
		OutputStream feeder = shadowOf(hilo.socket).getInputStreamFeeder();
		// The sentence carries 6.2 kn over ground and a 20.0° course.
		feeder.write("$GPRMC,103000.00,A,4321.0000,N,00301.8000,W,6.2,20.0,150624,1.5,W,A*0F\r\n".getBytes());
		feeder.flush();
		for (int i = 0; i < 100 && hilo.getPosicion() == null; i++) Thread.sleep(50);
		assertEquals(6.2, hilo.getSOG(), 1e-9);
		assertEquals(20.0, hilo.getCOG(), 1e-9);
		// Asks the loop to end, then waits at most 5 s for it to finish.
		hilo.stopThread();
		hilo.join(5000);
		assertFalse(hilo.isAlive());
		assertFalse(hilo.isActivo());
	}
}
