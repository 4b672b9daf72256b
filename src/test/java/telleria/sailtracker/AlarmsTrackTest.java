/*
 * Drives the depth and anchor alarms, their sound, mute and the track table end to end under
 * Robolectric. Data comes either as NMEA sentences over a test TCP socket or as locations
 * simulated on LocationManager. Time is moved on by sleeping on the wall clock while advancing the
 * shadow clock, or by idling the main looper. Results are read from notifications by id, from the
 * MediaPlayer taken by reflection and from EstelaBD row counts. One test also runs an IAISServer
 * on IAISServiceThread.PORT to receive the lines the service sends out.
 */
package telleria.sailtracker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static telleria.sailtracker.Anfitrion.*;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import telleria.standin.IAISServer;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTrackTest {

	/**
	 * The two positions differ by 0.1 minute of latitude, about 185 m, which is well past the 50 m
	 * anchor distance the tests set.
	 */
	static final String A = "4330.0000,N,00315.0000,W", B = "4330.1000,N,00315.0000,W";

	/** Starts the app in TCP mode against a socket of the test on 127.0.0.1: the boat's instruments. */
	static Writer conectar(Anfitrion a) throws Exception {
		// try-with-resources closes only the listening socket after accept; the accepted
		// connection stays open for writing.
		try (ServerSocket ss = servidor()) {
			return new java.io.OutputStreamWriter(a.conectar(ss).getOutputStream(), "US-ASCII");
		}
	}

	static void enviar(Writer w, String... cuerpos) throws Exception {
		// nmea adds the leading $, the XOR checksum and CRLF to each body.
		for (String c : cuerpos) w.write(nmea(c));
		w.flush();
	}

	/**
	 * Advances the shadow clock by each 100 ms slept, so code that reads the device clock sees the
	 * same time pass; ms is taken in steps of 100.
	 */
	static void pasar(long ms) throws Exception {
		for (long t = 0; t < ms; t += 100) {
			Thread.sleep(100);
			ShadowSystemClock.advanceBy(Duration.ofMillis(100));
		}
	}

	/** Waits for a condition while the device clock runs with the wall clock. */
	static void esperar(Callable<Boolean> c) throws Exception {
		// Up to 200 rounds of 100 ms, about 20 s, before the timeout failure.
		for (int i = 0; i < 200; i++) {
			if (c.call()) return;
			Thread.sleep(100);
			ShadowSystemClock.advanceBy(Duration.ofMillis(100));
		}
		fail("timed out");
	}

	static NotificationManager mNM() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	static Notification notif(int id) {
		return shadowOf(mNM()).getNotification(id);
	}

	@Test
	public void alarmasYEstelaEnModoNmea() throws Exception {
		// The depth alarm is set at a 3.0 m minimum, the anchor alarm at 50 m, and track recording
		// is on.
		prefs().edit().putBoolean("alarma_profundidad", true).putString("AlarmaMin", "3.0").putBoolean("alarma_fondeo", true)
				.putString("DistanciaFondeo", "50").putString("GrabaEstela", "1").commit();
		IAISServer iais = new IAISServer(IAISServiceThread.PORT);
		iais.start();
		Anfitrion a = new Anfitrion();
		Writer w = conectar(a);
		NavigationService s = a.actividad.get().getRealdataService();
		String rmc = "GPRMC,120000.00,A,%s,5.0,90.0,150624,1.5,W,A";
		// DBT reports 2.0 m, under the 3.0 m minimum, so the depth alarm fires.
		enviar(w, String.format(rmc, A), "SDDBT,6.6,f,2.0,M,1.1,F");
		esperar(() -> s.getPosicion() != null);
		pasar(2500); // the alarm loop takes A as the anchor point
		// Moving from A to B (about 185 m) passes the 50 m anchor distance.
		enviar(w, String.format(rmc, A), String.format(rmc, B));
		esperar(() -> notif(NavigationService.NOTIFICATION_ALARMA_PROFUNDIDAD) != null && notif(NavigationService.NOTIFICATION_ALARMA_FONDEO) != null);
		// In this mode the player is read from the connection thread's field, while the GPS-mode
		// tests read it from the service.
		MediaPlayer sonido = ReflectionHelpers.getField(ReflectionHelpers.getField(s, "navigationServiceThread"), "mediaPlayer");
		assertTrue(sonido.isPlaying());
		// track: A, not A again (no move), B
		assertEquals(2, s.getEstelaBD().count());
		// "clear track" from the menu empties the track table, not only the map lines
		shadowOf(a.actividad.get()).clickMenuItem(R.id.main_borrar_estela);
		assertEquals(0, s.getEstelaBD().count());
		// The line must carry 4330.1 N as 43.5017 and 00315.0 W as -3.2500, with 5.0 kn, course
		// 090 and the 2.0 m depth.
		esperar(() -> iais.getLineas().toString().contains(";43.5017;-3.2500;5.0;090;2.0;"));
		iais.close();

		Notification n = notif(NavigationService.NOTIFICATION_ALARMA_PROFUNDIDAD);
		// The first action of the depth notification is delivered to the service as a start
		// command with startId 2.
		Intent silencio = shadowOf(n.actions[0].actionIntent).getSavedIntent();
		a.servicio.withIntent(silencio).startCommand(0, 2);
		assertTrue(s.isMute());
		// Muting sets the volume to 0 rather than stopping the player.
		assertEquals(0f, shadowOf(sonido).getLeftVolume(), 0);
		// The menu item toggles mute back off.
		shadowOf(a.actividad.get()).clickMenuItem(R.id.main_silenciar);
		assertFalse(s.isMute());

		// 5.0 m is above the minimum and A is the anchor point, so both notifications must be
		// removed.
		enviar(w, "SDDBT,16.4,f,5.0,M,2.7,F", String.format(rmc, A));
		esperar(() -> notif(NavigationService.NOTIFICATION_ALARMA_PROFUNDIDAD) == null && notif(NavigationService.NOTIFICATION_ALARMA_FONDEO) == null);
		w.close();
	}

	@Test
	public void fondeoYEstelaEnModoGps() throws Exception {
		// Mode 2 takes positions from LocationManager. The sound URI is served by the MediaInfo
		// provider that Anfitrion sets, which gives every source 1000 ms.
		prefs().edit().putInt("GPS_MODE", 2).putBoolean("alarma_fondeo", true).putString("DistanciaFondeo", "50")
				.putString("sonido_fondeo_alarm", "content://media/internal/audio/media/7").putString("GrabaEstela", "1").commit();
		Anfitrion a = new Anfitrion();
		NavigationActivityDrawer act = a.arrancar();
		NavigationService s = act.getRealdataService();
		android.database.sqlite.SQLiteDatabase db = ReflectionHelpers.getField(s.getEstelaBD(), "database");
		// 1000 rows with times 0 to 999, written in one transaction.
		db.beginTransaction();
		for (int i = 0; i < 1000; i++) s.getEstelaBD().addRow(i, 43, -3, 5, 90, -1, -1, -1, -1);
		db.setTransactionSuccessful();
		db.endTransaction();
		a.entregarStartService();
		ShadowLooper.idleMainLooper();
		LocationManager lm = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);
		fijo(lm, 43.5, 90);
		// Three seconds of looper time let the location be handled and the track written.
		ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
		// 1001 rows: the 20 oldest go
		assertEquals(981, s.getEstelaBD().count());
		// Trimming removed the rows with times 0 to 19, so the oldest left is 20.
		assertEquals(20.0, (Double) s.getEstelaBD().getAllRowsAsArrays().get(0).get("Time"), 0);
		MediaPlayer sonido = ReflectionHelpers.getField(s, "mediaPlayer");
		// a call out of order throws, as on a device
		shadowOf(sonido).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		// Two rounds of drift and return check that the player can start again after stopping,
		// with EMULATE making an invalid call order throw.
		for (int vez = 0; vez < 2; vez++) {
			// 43.502 is 0.002 degree north of the anchor at 43.5, about 222 m.
			fijo(lm, 43.502, 90);
			ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
			assertEquals(act.getString(R.string.alarmafondeo_),
					notif(NavigationService.NOTIFICATION_ALARMA_FONDEO).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
			assertTrue(sonido.isPlaying());
			fijo(lm, 43.5, 90);
			ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
			assertFalse(sonido.isPlaying());
			mNM().cancel(NavigationService.NOTIFICATION_ALARMA_FONDEO); // swiped away: this mode posts no cancel
		}
		// 981 plus the four locations of the two rounds gives 985, one row each.
		assertEquals(985, s.getEstelaBD().count());
		// audio focus refused at first: a later check sounds
		AudioManager am = (AudioManager) act.getSystemService(Context.AUDIO_SERVICE);
		// Only the next focus request is refused; the second idle then sounds the alarm once focus
		// is granted.
		shadowOf(am).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
		fijo(lm, 43.502, 90);
		ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
		assertFalse(sonido.isPlaying());
		shadowOf(am).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
		ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
		assertTrue(sonido.isPlaying());
		shadowOf(act).clickMenuItem(R.id.main_silenciar);
		assertTrue(s.isMute());
		assertEquals(0f, shadowOf(sonido).getLeftVolume(), 0);
	}

	/** Anchors at the first fix and drifts 220 m: the anchor alarm of the internal GPS sounds. */
	static MediaPlayer garrear(NavigationService s, LocationManager lm) {
		// The first location becomes the anchor point.
		fijo(lm, 43.5, 90);
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		fijo(lm, 43.502, 90);
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		MediaPlayer sonido = ReflectionHelpers.getField(s, "mediaPlayer");
		assertTrue(sonido.isPlaying());
		return sonido;
	}

	@Test
	public void fondeoEnModoTcpMasGpsSeSilenciaDesdeElMenu() throws Exception {
		// Port 0 lets the system pick a free port.
		ServerSocket ss = servidor();
		// Mode 3 takes NMEA over TCP together with positions from the internal GPS.
		prefs().edit().putInt("GPS_MODE", 3).putBoolean("UDP_BROADCAST", false).putString("URL_NMEA", "127.0.0.1")
				.putString("PUERTO_NMEA", "" + ss.getLocalPort()).putBoolean("alarma_fondeo", true).putString("DistanciaFondeo", "50")
				.putString("sonido_fondeo_alarm", "content://media/internal/audio/media/7").commit();
		Anfitrion a = new Anfitrion();
		NavigationActivityDrawer act = a.arrancar();
		a.entregarStartService();
		// accept waits at most 10 s for the service to connect.
		ss.setSoTimeout(10000);
		Socket nmea = ss.accept();
		NavigationService s = act.getRealdataService();
		MediaPlayer sonido = garrear(s, (LocationManager) act.getSystemService(Context.LOCATION_SERVICE));
		shadowOf(act).clickMenuItem(R.id.main_silenciar);
		assertTrue(s.isMute());
		assertEquals(0f, shadowOf(sonido).getLeftVolume(), 0);
		shadowOf(act).clickMenuItem(R.id.main_silenciar);
		// Unmuting restores full volume.
		assertEquals(1f, shadowOf(sonido).getLeftVolume(), 0);
		nmea.close();
		ss.close();
	}

	@Test
	public void girarElTelefonoNoDejaSonandoElFondeoNiDosHilosIais() throws Exception {
		prefs().edit().putInt("GPS_MODE", 2).putBoolean("alarma_fondeo", true).putString("DistanciaFondeo", "50")
				.putString("sonido_fondeo_alarm", "content://media/internal/audio/media/7").commit();
		Anfitrion a = new Anfitrion();
		NavigationActivityDrawer act = a.arrancar();
		NavigationService s = act.getRealdataService();
		a.entregarStartService();
		LocationManager lm = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);
		MediaPlayer sonido = garrear(s, lm);
		// The IAIS thread is taken before recreate so the thread from the first start can be
		// checked afterwards.
		Thread iais = ReflectionHelpers.getField(s, "iAISThread");
		// the screen is made again and sends the service another start command
		a.actividad.recreate();
		a.entregarStartService();
		// Returning to the anchor after the new start command must stop both the player that was
		// sounding and the one the field holds now.
		fijo(lm, 43.5, 90);
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertFalse(sonido.isPlaying());
		assertFalse(((MediaPlayer) ReflectionHelpers.getField(s, "mediaPlayer")).isPlaying());
		// The first IAIS thread must end within 3 s, so two do not run at once.
		iais.join(3000);
		assertFalse(iais.isAlive());
	}

	/**
	 * Shared by all tests in the class; each location moves it on by 3000 ms so every location is
	 * newer than the last.
	 */
	static long tiempo = System.currentTimeMillis();

	static void fijo(LocationManager lm, double lat, float rumbo) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(-3.25);
		// Location speed is in m/s: 5 kn / 1.9438444 is about 2.572 m/s.
		l.setSpeed(5 / 1.9438444f);
		l.setBearing(rumbo);
		l.setAccuracy(5);
		l.setTime(tiempo += 3000);
		// Elapsed realtime is set to the current shadow value, so the location is current for the
		// device clock.
		l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(l);
	}
}
