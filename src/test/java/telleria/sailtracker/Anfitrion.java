package telleria.sailtracker;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The host's part that Robolectric leaves undone: permissions, sounds and the bound service. */
class Anfitrion {

	ServiceController<NavigationService> servicio;
	ActivityController<NavigationActivityDrawer> actividad;

	/** Creates the service, lets bindService reach it and starts the main activity. */
	NavigationActivityDrawer arrancar() {
		Application app = RuntimeEnvironment.getApplication();
		// Without these grants the app's location and Bluetooth permission checks fail under
		// Robolectric.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		// Every data source, the alarm sound URIs among them, reports 1000 ms long; Robolectric's
		// MediaPlayer refuses a source it has no info for.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Created before the activity, so its binder exists when the activity binds.
		servicio = Robolectric.buildService(NavigationService.class).create();
		// Robolectric does not route bindService by itself: the activity's bind gets this
		// service's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NavigationService.class),
				servicio.get().onBind(new Intent()));
		actividad = Robolectric.buildActivity(NavigationActivityDrawer.class).setup();
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		return actividad.get();
	}

	/** Delivers the start command the activity sent, as the system would. */
	void entregarStartService() {
		// Null when the activity started no service; nothing is delivered then.
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		if (i != null) servicio.withIntent(i).startCommand(0, 1);
	}

	/** Starts the app in TCP mode against the test's socket on 127.0.0.1 (the boat's instruments). */
	Socket conectar(ServerSocket server) throws Exception {
		prefs().edit().putInt("GPS_MODE", 0).putBoolean("UDP_BROADCAST", false).putString("URL_NMEA", "127.0.0.1")
				.putString("PUERTO_NMEA", "" + server.getLocalPort()).commit();
		arrancar();
		entregarStartService();
		server.setSoTimeout(10000);
		// Waits at most 10 s for the app to connect.
		return server.accept();
	}

	static ServerSocket servidor() throws Exception {
		// Port 0 lets the system pick a free port; it listens on loopback only, with a backlog of
		// 1.
		return new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** A sentence with its checksum and line end. */
	static String nmea(String cuerpo) {
		// XOR of every character between $ and *, written as two hex digits: "AB" gives 0x41 ^
		// 0x42 = 0x03, so "$AB*03".
		int x = 0;
		for (char c : cuerpo.toCharArray()) x ^= c;
		return String.format("$%s*%02X\r\n", cuerpo, x);
	}

	/** Lets ms pass on the wall clock while the main looper runs. */
	static void esperar(long ms) throws InterruptedException {
		for (long t = 0; t < ms; t += 100) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
	}

	/** A stored waypoint W1 and a stored line L1, as the waypoint and line dialogs save them. */
	static void guardarWaypointYLinea() {
		WaypointBD wbd = new WaypointBD(RuntimeEnvironment.getApplication());
		wbd.addRow("W1", 43.36, -3.02, 0);
		wbd.close();
		LineBD lbd = new LineBD(RuntimeEnvironment.getApplication());
		lbd.addRow("L1", 43.37, -3.04, 43.372, -3.035, 0);
		lbd.close();
	}
}
