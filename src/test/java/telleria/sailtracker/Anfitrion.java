package telleria.sailtracker;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The host's part that Robolectric leaves undone: permissions, sounds and the bound service. */
class Anfitrion {

	ServiceController<NavigationService> servicio;
	ActivityController<NavigationActivityDrawer> actividad;

	/** Creates the service, lets bindService reach it and starts the main activity. */
	NavigationActivityDrawer arrancar() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		servicio = Robolectric.buildService(NavigationService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NavigationService.class),
				servicio.get().onBind(new Intent()));
		actividad = Robolectric.buildActivity(NavigationActivityDrawer.class).setup();
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		return actividad.get();
	}

	/** Delivers the start command the activity sent, as the system would. */
	void entregarStartService() {
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		if (i != null) servicio.withIntent(i).startCommand(0, 1);
	}
}
