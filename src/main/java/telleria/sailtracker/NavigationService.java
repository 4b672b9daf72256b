/*
 * Runs as an Android service that gathers navigation data from one of five sources chosen by the
 * stored GPS_MODE: an IP or Bluetooth NMEA thread, the device's fused location, or the fused
 * location combined with one of those threads. onStartCommand prepares the alarm player and starts
 * the chosen sources plus an IAIS thread. Fused fixes arrive in onLocationChanged, which updates
 * position, speed, course and the polar table, then stores a track row at a set interval and sends
 * it to the IAIS thread as a semicolon line. Most getters switch on GPS_MODE: modes 0 and 1 read
 * from the external thread, while modes 2 to 4 take position, SOG, COG and time from the internal
 * fixes and the rest from the thread when one exists. Internal-mode recording writes a text header
 * file and a serialized .ruta stream fed by a one-second Handler loop, a second Handler loop
 * checks the anchor alarm, and every notification, including the foreground one, is built by
 * showStatusBarNotification.
 */
package telleria.sailtracker;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.marineapi.nmea.util.CompassPoint;
import net.sf.marineapi.nmea.util.DataStatus;
import net.sf.marineapi.nmea.util.Date;
import net.sf.marineapi.nmea.util.Position;
import net.sf.marineapi.nmea.util.Time;
import net.sf.marineapi.nmea.util.Waypoint;

/**
 * Implements the Play services connection callbacks and the fused LocationListener itself, so the
 * fused provider calls onConnected and onLocationChanged on this instance; LocationManager gets
 * the separate GPSLocationListener instead.
 */
public class NavigationService extends Service implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, LocationListener {
	/**
	 * Loaded from the POLAR_SOG preference, default true, each time startNavigationThread runs.
	 */
	public boolean isPOLAR_SOG() {
		return POLAR_SOG;
	}

	/**
	 * When the track table holds more than this many rows, truncarEstela calls deleteOldEntries
	 * with ENTRADAS_ESTELA_A_ELIMINAR.
	 */
	private int MAX_ENTRADAS_ESTELA = 1000;
	private int ENTRADAS_ESTELA_A_ELIMINAR = 20;
	/**
	 * Track database, opened writable in onCreate and closed in onDestroy; grabaEstela adds rows
	 * and grabaEstelaARuta reads them back from a start time.
	 */
	private EstelaBD estelaBD;
	/**
	 * Reread from the MMSI preference on every grabaEstela call, so a change applies from the next
	 * track row.
	 */
	private String MMSI;
	/**
	 * Settings.Secure.ANDROID_ID, read once in onCreate and put first in each line sent to the
	 * IAIS thread.
	 */
	private String android_id;
	private static final String newline = "\n";

	public EstelaBD getEstelaBD() {
		return estelaBD;
	}

	/**
	 * Opened in onCreate, closed in onDestroy and handed out through getAisBD.
	 */
	private AISBD aisBD;

	/**
	 * Returns an angle difference between two courses used only for the turn test in
	 * mGrabaDatosGPS. Example: ultimoCOG 350, cog 10 gives ultimoCOG360 710, cog360 370,
	 * diferencia 340 > 180 so giro = 350 - 370 = -20, returned as 20.
	 */
	private double getAnguloCOG(double cog, double ultimoCOG) {
		double ultimoCOG360 = Math.abs(ultimoCOG) + 360;
		double cog360 = Math.abs(cog) + 360;
		double giro;
		double diferencia = ultimoCOG360 - cog360;
		double diferenciaMenosVuelta = ultimoCOG - cog360;
		if (diferencia > 180) {
			giro = diferenciaMenosVuelta;
		} else {
			giro = diferencia;
		}
		// Folds a turn that still looks longer than half a circle back into range. Example:
		// ultimoCOG 10, cog 350 gives diferencia 370 - 710 = -340, not above 180, so giro = -340,
		// and -340 + 360 = 20.
		if (Math.abs(giro) > 180) {
			giro += 360;
		}

		return Math.abs(giro);
	}

	/**
	 * Stores one track row and builds the matching semicolon line for the IAIS thread. The row
	 * date is wall-clock milliseconds held as a double. In modes 0 and 1 a row is written only
	 * when the external thread exists; in modes 2 to 4 a row is always written, with the thread's
	 * depth, temperature and wind values when a thread exists. In this class it is called from
	 * onLocationChanged.
	 */
	public void grabaEstela(Position fix) {
		String msg = "";
		// A null fix stores nothing and sends nothing.
		if (fix != null) {
			double date = Calendar.getInstance().getTimeInMillis();
			MMSI = settings.getString("MMSI", "0");
			switch (GPS_MODE) {
			case 0:// TCPIP
			case 1:// BLUETOOTH
				if (navigationServiceThread != null) {
					estelaBD.addRow(date, fix.toLatitudGoogle(), fix.toLongitudGoogle(),
							navigationServiceThread.getSOG(), navigationServiceThread.getCOG(),
							navigationServiceThread.getProfundidad(),
							navigationServiceThread.getTemperatura(),
							navigationServiceThread.getAVR360(),
							navigationServiceThread.getVVR());
					// android_id;MMSI;TimeStamp;Lat;Long;SOG;COG;PROF;TEMP;AVR;VVR
					msg = android_id + ";" + MMSI + ";" + date;
					// Latitude and longitude get four decimals; SOG, depth, temperature and wind
					// speed get one; COG and the angle get none.
					msg += String.format(";%03.04f;%03.04f;%02.01f;%03.0f;%02.01f;%02.01f;%03.00f;%02.01f",
							fix.toLatitudGoogle(), fix.toLongitudGoogle(),
							navigationServiceThread.getSOG(), navigationServiceThread.getCOG(),
							navigationServiceThread.getProfundidad(),
							navigationServiceThread.getTemperatura(),
							navigationServiceThread.getAVRCALCULADO180(),
							navigationServiceThread.getVVRCALCULADO());
				}
				// Checked after each insert made by this method.
				truncarEstela();
				break;
			case 2:// IGPS
			case 3:// TCPIP+IGPS
			case 4:// BLUETOOTH+IGPS
				// In modes 2 to 4 the internal GPS supplies the position, and the external thread,
				// when present, supplies SOG, COG, depth, temperature and the calculated wind
				// values.
				if (navigationServiceThread != null) {
					estelaBD.addRow(date, fix.toLatitudGoogle(), fix.toLongitudGoogle(),
							navigationServiceThread.getSOG(), navigationServiceThread.getCOG(),
							navigationServiceThread.getProfundidad(),
							navigationServiceThread.getTemperatura(),
							navigationServiceThread.getAVRCALCULADO180(),
							navigationServiceThread.getVVRCALCULADO());
					msg = android_id + ";" + MMSI + ";" + date;
					msg += String
							.format(";%03.04f;%03.04f;%02.01f;%03.0f;%02.01f;%02.01f;%03.00f;%02.01f",
									fix.toLatitudGoogle(), fix.toLongitudGoogle(), navigationServiceThread.getSOG(), navigationServiceThread.getCOG(), navigationServiceThread
											.getProfundidad(), navigationServiceThread.getTemperatura(), navigationServiceThread.getAVRCALCULADO180(), navigationServiceThread
											.getVVRCALCULADO());
				} else {
					// Without an external thread only the internal SOG and COG are known, so
					// depth, temperature and both wind values are stored as -1.0 and sent as a
					// literal -1.
					estelaBD.addRow(date, fix.toLatitudGoogle(), fix.toLongitudGoogle(), SOG, COG,
							-1.0d, -1.0d, -1.0d, -1.0d);
					msg = android_id + ";" + MMSI + ";" + date;
					msg += String.format(";%03.04f;%03.04f;%02.01f;%03.0f;-1;-1;-1;-1",
							fix.toLatitudGoogle(), fix.toLongitudGoogle(), SOG, COG);
				}
				truncarEstela();
				break;
			}
			// The line goes to the IAIS thread after the row has been stored.
			if (iAISThread != null)
				iAISThread.sendMessage(msg);
		}
	}

	/**
	 * Example: with 1001 rows the count exceeds 1000 and deleteOldEntries(20) is called; at
	 * exactly 1000 rows nothing is removed.
	 */
	public void truncarEstela() {
		if (estelaBD.count() > MAX_ENTRADAS_ESTELA) {
			estelaBD.deleteOldEntries(ENTRADAS_ESTELA_A_ELIMINAR);
		}
	}

	/**
	 * Sets up the state that later calls rely on: preferences, both Handlers, both databases and
	 * the route buffer. The track database is opened writable here and closed in onDestroy. The
	 * route buffer is built with 2 * 1024 = 2048.
	 */
	@Override
	public void onCreate() {
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		settings = PreferenceManager.getDefaultSharedPreferences(NavigationService.this);
		android_id = Settings.Secure
				.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
		mHandler = new Handler();
		mHandlerFondeoiGPS = new Handler();
		estelaBD = new EstelaBD(this);
		estelaBD.openWritable();
		aisBD = new AISBD(this);
		Ruta = new ArrayTubular(2 * 1024);
	}

	public int getGPS_MODE() {
		return GPS_MODE;
	}

	public AISBD getAisBD() {
		return aisBD;
	}

	/**
	 * One tick of the anchor alarm loop, run through mFondeo on mHandlerFondeoiGPS; each branch
	 * reposts mFondeo, so the loop keeps going until stopNavigationGPSInternalService removes it.
	 * The anchor point is the first internal position seen while the alarm is enabled, and
	 * disabling the alarm clears it so the next enable sets a new one.
	 */
	protected void alarmaFondeo() {
		boolean alarmaActiva = settings.getBoolean("alarma_fondeo", false);
		// The distance is stored as a string preference and parsed as a whole number; the default
		// "-1" keeps the alarm off even when alarma_fondeo is true.
		float margenFondeo = Integer.parseInt(settings.getString("DistanciaFondeo", "-1"));
		if (alarmaActiva && margenFondeo != -1) {
			// Takes the current internal position as the anchor point once, and announces it.
			if (posicionFondeo == null && Posicion != null) {
				posicionFondeo = Posicion;
				showStatusBarNotification(NOTIFICATION_ALARMA_FONDEO,
						getResources().getText(R.string.fondeo_),
						posicionFondeo.toString(), true,
						getResources().getText(R.string.fondeo_set_)+" "+posicionFondeo.toString());
			}
			// No anchor and no fix yet: try again in 5 seconds.
			if (posicionFondeo == null && Posicion == null) {
				mHandlerFondeoiGPS.postDelayed(mFondeo, 5000L);
			} else {
				// Example: with DistanciaFondeo 30, a drift of 42 is above 30 and sounds the
				// alarm, while a drift of 25 stops a playing alarm. The notification labels both
				// numbers as metres.
				double desplazado = posicionFondeo.distanceTo(Posicion);
				if (desplazado > margenFondeo) {
					// With no sound preference set, the player's data source is left unchanged,
					// but the notification below is still shown.
					String alarm = settings.getString("sonido_fondeo_alarm", null);
					try {
						// media player init set datasource
						if (alarm != null)
							if (!mediaPlayer.isPlaying()) {
								// A player stopped before, or set up on a tick without audio focus,
								// takes a data source again only once reset.
								mediaPlayer.reset();
								Uri alert = Uri.parse(alarm);
								mediaPlayer.setDataSource(this, alert);
							}
						AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
						// Focus is requested on each tick while the boat is outside the margin;
						// playback starts only when focus is granted and the player is not already
						// playing.
						int result = am.requestAudioFocus(null, AudioManager.STREAM_ALARM, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
						showStatusBarNotification(
								NOTIFICATION_ALARMA_FONDEO,
								getResources().getText(R.string.alarmafondeo_),
								String.format("%s %01.1f mts - Limit:%01.1f mts ",
										getResources().getText(R.string.desplazamiento_),
										desplazado, margenFondeo),
								true,
								String.format("Warning Actual %s %01.1f mts - Limit:%01.1f mts ",
										getResources().getText(R.string.desplazamiento_),
										desplazado, margenFondeo));

						if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
							if (!mediaPlayer.isPlaying()) {
								mediaPlayer.prepare();
								// Looping keeps the sound going between ticks until the in-range
								// branch or the disabled branch stops it.
								mediaPlayer.setLooping(true);
								mediaPlayer.setVolume(1.0f, 1.0f);
								mediaPlayer.start();
							}
						}
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (SecurityException e) {
						e.printStackTrace();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
				// While the alarm is enabled and an anchor exists, the check repeats every 2
				// seconds.
				mHandlerFondeoiGPS.postDelayed(mFondeo, 2000L);
			}
		} else {
			// Forgetting the anchor means that re-enabling the alarm anchors at the position
			// current at that moment.
			posicionFondeo = null;
			try {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			// Polls every 5 seconds so that enabling the preference takes effect without a
			// restart.
			mHandlerFondeoiGPS.postDelayed(mFondeo, 5000L);
		}
	}

	/**
	 * Counts bound clients in the static iNumClientes; every client gets the same servicebinder
	 * instance.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		iNumClientes++;
		return servicebinder;
	}

	/**
	 * Returning false means onRebind is not requested for clients that bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		iNumClientes--;
		return false;
	}

	/**
	 * Cancels the alarm, GPS and recording notifications, then stops the source threads, the
	 * internal GPS and the IAIS thread. The NOTIFICATION_CONNECT notice is removed by
	 * stopForeground(true) inside the stop methods.
	 */
	public void stopService() {
		super.stopSelf();
		mNM.cancel(NOTIFICATION_ALARMA_FONDEO);
		mNM.cancel(NOTIFICATION_ALARMA_PROFUNDIDAD);
		mNM.cancel(NOTIFICATION_GPS);
		mNM.cancel(NOTIFICATION_RECORD);
		stopNavigationThread();
		stopSelf();
	}

	/**
	 * Runs for every start request, including those from the notification buttons.
	 * ACTION_DISCONNECT stops any recording and the service, and returns START_NOT_STICKY so the
	 * system does not recreate it. The alarm dismiss action only toggles mute. Any other intent,
	 * or the null intent of a sticky restart, rebuilds the alarm player and starts the sources
	 * again.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String intentAction = null;
		// Decoded on each start command and used as large icons by showStatusBarNotification.
		bitmapPlay = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_play);
		bitmapWarning = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_warning);

		if (intent != null) {
			intentAction = intent.getAction();
		}
		if (intentAction != null && intentAction.equals(ACTION_DISCONNECT)) {
			pararGrabacion();
			stopService();
			return START_NOT_STICKY;
		}
		if (intentAction != null && intentAction.equals(ACTION_DISMISS_ALARM_PROFUNDIDAD)) {
			mute();
			return START_STICKY;
		}
		if (intentAction != null && intentAction.equals(ACTION_DISMISS_ALARM_PROFUNDIDAD)) {
			mute();
			return START_STICKY;
		}

		// Raises the alarm stream to its maximum on every start, because the anchor alarm plays on
		// STREAM_ALARM.
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		audioManager.setStreamVolume(AudioManager.STREAM_ALARM, audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
		// The player is created from a resource and then reset, so it is left idle with no data
		// source; alarmaFondeo sets the source before preparing. The player of an earlier start
		// command is released first.
		if (mediaPlayer != null)
			mediaPlayer.release();
		mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.beep7long);
		mediaPlayer.reset();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
		// Returning true marks the error as handled, so the completion listener is not called
		// after an error.
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				return true;
			}
		});
		mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {

			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				return false;
			}
		});
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
			}
		});

		// The sources start only after the player exists, because the internal GPS start posts the
		// anchor loop that uses mediaPlayer.
		startNavigationThread();
		return START_STICKY;
	}

	/**
	 * Reads GPS_MODE (default 2, internal GPS) and POLAR_SOG afresh, so a changed preference
	 * applies at the next start command. Modes 3 and 4 start the internal GPS before the external
	 * thread; both use NOTIFICATION_CONNECT, so a later foreground notification replaces the
	 * earlier one.
	 */
	private void startNavigationThread() {
		GPS_MODE = settings.getInt("GPS_MODE", 2);
		POLAR_SOG = settings.getBoolean("POLAR_SOG", true);
		switch (GPS_MODE) {
		case 0:// TCPIP
			startNavigationTCPIPServiceThread();
			break;
		case 1:// BLUETOOTH
			startNavigationBluetoothServiceThread();
			break;
		case 2:// IGPS
			startNavigationGPSInternalService();
			break;
		case 3:// TCPIP+IGPS
			startNavigationGPSInternalService();
			startNavigationTCPIPServiceThread();
			break;
		case 4:// BLUETOOTH+IGPS
			startNavigationGPSInternalService();
			startNavigationBluetoothServiceThread();
			break;
		// Any other stored mode starts no source, but the IAIS thread still starts.
		default:
			break;
		}
		startIAISServiceThread();
	}

	private void startIAISServiceThread() {
		// The thread of an earlier start command is stopped first, so only one sends the track
		stopIAISServiceThread();
		iAISThread = new IAISServiceThread();
		iAISThread.setName("iAISServiceThread");
		iAISThread.setContextClassLoader(getClass().getClassLoader());
		iAISThread.start();
	}

	/**
	 * Needs both the BLUETOOTH_DEVICE and BLUETOOTH_MAC preferences; if either is missing and no
	 * live Bluetooth thread exists, nothing starts and navigationServiceThread keeps its previous
	 * value.
	 */
	private void startNavigationBluetoothServiceThread() {
		String DEBUG_TEXT = "CONECTAR";
		String BT_Device_Name = settings.getString("BLUETOOTH_DEVICE", null);
		String BT_Device_MAC = settings.getString("BLUETOOTH_MAC", null);
		Notification notification = null;

		// An existing Bluetooth thread is reused while it runs: if connected only the status is
		// shown, otherwise start() is called on it again. A thread that has ended cannot be started
		// again, so a new one is made.
		if (navigationServiceThread != null && navigationServiceThread instanceof NavigationBluetoothServiceThread
				&& navigationServiceThread.isAlive()) {
			if (navigationServiceThread.isConected()) {
				DEBUG_TEXT = getResources().getString(R.string.nmea_con_exis_) + " " + BT_Device_Name + " " + BT_Device_MAC;
				// CONECTADO, MOSTRAMOS EL ESTADO
				showStatusBarNotification(NOTIFICATION_CONNECT, "Sailtracker Bluetooth", " "
						+ BT_Device_Name + " " + BT_Device_MAC, false, DEBUG_TEXT);
			} else { // DESCONECTADO MAS NO INICIALIZADO, MOSTRAMOS ESTADO E
						// INICIAMOS
				DEBUG_TEXT = getResources().getString(R.string.nmea_recon_) + " " + BT_Device_Name
						+ " " + BT_Device_MAC;
				showStatusBarNotification(NOTIFICATION_CONNECT, "Sailtracker Bluetooth", " "
						+ BT_Device_Name + " " + BT_Device_MAC, false, DEBUG_TEXT);
				navigationServiceThread.start();
			}
		} else {
			// DESCONECTADO E INICIALIZADO
			if (BT_Device_Name != null && BT_Device_MAC != null) {
				NavigationBluetoothServiceThread navigationBluetoothServiceThread = new NavigationBluetoothServiceThread(
						this, BT_Device_Name, BT_Device_MAC);
				navigationBluetoothServiceThread.setName("NavigationBluetoothServiceThread");
				navigationBluetoothServiceThread.setContextClassLoader(getClass().getClassLoader());
				navigationBluetoothServiceThread.start();
				DEBUG_TEXT = getResources().getString(R.string.conectando_) + " " + BT_Device_Name
						+ " " + BT_Device_MAC;
				notification = showStatusBarNotification(NOTIFICATION_CONNECT,
						"Sailtracker Bluetooth", getResources().getString(R.string.conectando_),
						false, DEBUG_TEXT);
				navigationServiceThread = navigationBluetoothServiceThread;
				// Only a newly created thread puts the service in the foreground in this method.
				startForeground(NOTIFICATION_CONNECT, notification);
			}
		}
	}

	/**
	 * Connects the Play services client, whose onConnected then requests fused updates; registers
	 * GPSLocationListener with LocationManager; seeds the position from the last known fused
	 * location; enters the foreground; and starts the anchor loop 2 seconds later. gpsService is
	 * set only when no SecurityException occurs, and the internal-mode recording methods that test
	 * it do nothing while it is false.
	 */
	private void startNavigationGPSInternalService() {
		Notification notification = null;
		// An old GPS status notice is removed before the connection notice is built.
		mNM.cancel(NOTIFICATION_GPS);
		notification = showStatusBarNotification(NOTIFICATION_CONNECT, "Sailtracker iGPS",
				getResources().getString(R.string.conectado_igps_), false,
				getResources().getString(R.string.conectado_) + " "
						+ getResources().getString(R.string.conectado_igps_));
		// Create and connect the GoogleApiClient
		mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
		if (mGoogleApiClient != null)
			mGoogleApiClient.connect();
		// Initialize the location manager to initialize the location servicess
		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// This listener's onLocationChanged is empty; fixes reach the service through the fused
		// callback on this class.
		locationListener = new GPSLocationListener();
		try {
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTimeMillis,
					minDistanceMeters, locationListener);
			Location tempLocationLast = LocationServices.FusedLocationApi
					.getLastLocation(mGoogleApiClient);
			if (tempLocationLast != null) {
				newPosicion(tempLocationLast);
			}

			startForeground(NOTIFICATION_CONNECT, notification);

			gpsService = true;
			// The loop of an earlier start command is removed first, so only one runs
			mHandlerFondeoiGPS.removeCallbacks(mFondeo);
			mHandlerFondeoiGPS.postDelayed(mFondeo, 2000L);
		}

		catch (SecurityException e) {
			// Without location permission gpsService stays false and an error notice is posted
			// under NOTIFICATION_DISCONNECT.
			e.printStackTrace();
			showStatusBarNotification(NOTIFICATION_DISCONNECT, "GPS Permission ERROR",
					e.getMessage(), true, e.getLocalizedMessage());
		}
	}

	/**
	 * Two null providers count as the same; a null first provider and a non-null second one do
	 * not.
	 */
	private boolean isSameProvider(String provider1, String provider2) {
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

	/**
	 * Decides whether a fix may replace currentBestLocation. Example: a fix 12 s newer is accepted
	 * on age alone, since 12000 > LOCATION_WAIT. A fix 5 s newer and 50 m less accurate from the
	 * same provider is accepted. A fix 5 s newer and 250 m less accurate is rejected, since 250 >
	 * 200 and it is not significantly newer.
	 */
	protected boolean isBetterLocation(Location location, Location currentBestLocation) {
		// A new location is always better than no location
		boolean isBetter = true;
		if (currentBestLocation != null) {
			// Check whether the new location fix is newer or older
			long timeDelta = location.getTime() - currentBestLocation.getTime();
			boolean isSignificantlyNewer = timeDelta > LOCATION_WAIT;
			boolean isNewer = timeDelta > 0;

			// Check whether the new location fix is more or less accurate
			int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
					.getAccuracy());
			boolean isLessAccurate = accuracyDelta > 0;
			boolean isMoreAccurate = accuracyDelta < 0;
			boolean isSignificantlyLessAccurate = accuracyDelta > 200;

			// Check if the old and new location are from the same provider
			boolean isFromSameProvider = isSameProvider(location.getProvider(),
					currentBestLocation.getProvider());
			// Determine location quality using a combination of timeliness
			// and accuracy
			if (!isMoreAccurate && !(isNewer && !isLessAccurate)
					&& !(isNewer && !isSignificantlyLessAccurate && isFromSameProvider)
					&& !isSignificantlyNewer) {
				isBetter = false;
			}
		}
		return isBetter;
	}

	/**
	 * Converts signed degrees into the Position form of magnitude plus hemisphere. Example: -33.5,
	 * 151.2 becomes 33.5 SOUTH, 151.2 EAST; exactly 0 counts as NORTH or EAST. A null location
	 * leaves Posicion as it was.
	 */
	protected void newPosicion(Location location) {
		if (location != null) {
			// LATITUD
			CompassPoint cardinalLat = location.getLatitude() < 0 ? CompassPoint.SOUTH
					: CompassPoint.NORTH;
			// LONGITUD
			CompassPoint cardinalLong = location.getLongitude() < 0 ? CompassPoint.WEST
					: CompassPoint.EAST;

			Posicion = new Position(Math.abs(location.getLatitude()), cardinalLat,
					Math.abs(location.getLongitude()), cardinalLong);
		}
	}

	/**
	 * The position follows only fixes that pass isBetterLocation, but time, speed and course are
	 * taken from every fix, including a rejected one. Example: 5 m/s becomes 5 * 1.9438444 = 9.72
	 * knots.
	 */
	private void newPosicionGPSInterno(Location location) {
		if (isBetterLocation(location, lastLocation)) {
			newPosicion(location);
			lastLocation = location;
		}
		setTime(new Time(location.getTime()));
		// m/s to knots
		setSOG(location.getSpeed() * 1.9438444f);
		setCOG(location.getBearing());
		// Each fix also feeds the polar table built from internal data.
		calcularPolariGPS(isPOLAR_SOG());
	}

	/**
	 * Keeps the highest speed seen for each cell of polariGPS. The manual wind speed and angle are
	 * resolved against SOG the same way as in calcularVVR and calcularAVR, and
	 * NavigationServiceThread helpers map the resulting speed and angle to cell indexes. Modes 0
	 * to 4 use getSOG as the candidate speed; any other mode uses 0, which leaves a cell that
	 * starts at 0 unchanged.
	 */
	private void calcularPolariGPS(boolean sog) {
		double velporpolar = 0;
		switch (getGPS_MODE()) {
		case 0:// TCPIP
		case 1:// BLUETOOTH
		case 2:// IGPS
		case 3:// TCPIP+IGPS
		case 4:// BLUETOOTH+IGPS
			velporpolar = getSOG();
			break;
		default:
			break;
		}

		double vw = ManualVVA;
		double a = ManualAVA180;
		if (a > 180)
			a = 360 - a;
		double angulo = Math.abs(a);
		angulo = 90 - angulo;
		double x = vw * Math.cos(Math.toRadians(angulo));
		double y = vw * Math.sin(Math.toRadians(angulo)) - SOG;
		double vwa = Math.sqrt(x * x + y * y);
		// Example: wind 10 at 90 degrees with SOG 10 gives x 10, y -10, vwa 14.14 and an angle of
		// 90 - (-45) = 135.
		angulo = 90 - Math.toDegrees(Math.atan(y / x));
		int indiceAngulo = NavigationServiceThread.getIndiceAngulo(angulo);
		int indiceVelocidad = NavigationServiceThread.getIndiceVelocidad(vwa);
		// A cell only ever grows, and this class never resets the table.
		if (polariGPS[indiceVelocidad][indiceAngulo] < velporpolar)
			polariGPS[indiceVelocidad][indiceAngulo] = velporpolar;
	}

	protected void setCOG(double cog) {
		COG = cog;
	}

	/**
	 * Clamps to [-180, 180] and hands the thread the same angle in 0 to 360 form. Example: -90 is
	 * sent as 270, and 200 is first clamped to 180.
	 */
	public void setManualAVA180(double angulo) {
		// Angulo entre [-180,180]
		angulo = angulo > 180 ? 180 : angulo;
		angulo = angulo < -180 ? -180 : angulo;

		if (navigationServiceThread != null) {
			double angulo360 = angulo < 0 ? 360 + angulo : angulo;
			navigationServiceThread.setAVA360(angulo360);
		}
		ManualAVA180 = angulo;
	}

	/**
	 * A negative speed is ignored, leaving both the thread and ManualVVA unchanged; 0 is accepted.
	 */
	public void setManualVVA(double velocidad) {
		if (velocidad >= 0) {
			if (navigationServiceThread != null) {
				navigationServiceThread.setVVA(velocidad);
			}
			ManualVVA = velocidad;
		}
	}

	protected void setSOG(double sog) {
		SOG = sog;
	}

	protected void setTime(Time time) {
		Time = time;
	}

	/**
	 * Implementation of {@link LocationListener}.
	 */
	@Override
	public void onLocationChanged(Location location) {
		if (location != null) {
			try {
				newPosicionGPSInterno(location);
				// Track interval in seconds from the GrabaEstela preference, default 300. Example:
				// with 300, a row is stored once more than 300000 ms of elapsed realtime have
				// passed since the last one, and the first fix after start
				// (timeUltimaPosicionEstela 0) is stored at once. A non-numeric setting throws and
				// is logged by the catch below.
				int GrabaEstela = Integer.parseInt(settings.getString("GrabaEstela", "300"));
				long Now = SystemClock.elapsedRealtime();
				if (timeUltimaPosicionEstela == 0 || (Now - timeUltimaPosicionEstela) > (GrabaEstela * 1000)) {
					// In modes 2 to 4 getPosicion returns the internal position just updated
					// above.
					Position fix = getPosicion();
					timeUltimaPosicionEstela = Now;
					// PARA IAIS!!!!!
					grabaEstela(fix);
				}
			} catch (Exception ex) {
				Log.e("GPSLocationListener", ex.toString());
			}
		}

	}

	@Override
	public void onConnected(@Nullable Bundle arg0) {
		// Fused updates come every minTimeMillis (2000 ms), at most every 1000 ms, and only after
		// a move of minDistanceMeters (5); they arrive in onLocationChanged on this class.
		mLocationRequest = LocationRequest.create().setInterval(minTimeMillis)
				.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).setFastestInterval(1000)
				.setSmallestDisplacement(minDistanceMeters);
		try {
			LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,
					mLocationRequest, this);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * OnConnectionSuspended &Failed
	 */
	@Override
	public void onConnectionSuspended(int arg0) {
		// Posted under NOTIFICATION_GPS, so it replaces any earlier GPS status notice.
		showStatusBarNotification(NOTIFICATION_GPS, "Sailtracker", "Suspended location", true,
				null);

	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult arg0) {
		showStatusBarNotification(NOTIFICATION_GPS, "Sailtracker", "Disabled location", true, null);
	}

	/**
	 * STOP IGPS AND KILL NAVIGATION SERVICES THREADS
	 */
	private void stopNavigationThread() {
		// The TCP/IP and Bluetooth stop methods both stop whatever navigationServiceThread holds,
		// so the first call stops it and the second finds null.
		stopNavigationTCPIPServiceThread();
		stopNavigationGPSInternalService();
		stopNavigationBluetoothServiceThread();
		stopIAISServiceThread();
	}

	/**
	 * The reference is kept after stopThread; startIAISServiceThread replaces it with a new
	 * thread.
	 */
	private void stopIAISServiceThread() {
		if (iAISThread != null) {
			iAISThread.stopThread();
		}
	}

	/**
	 * Bluetooth
	 */
	private void stopNavigationBluetoothServiceThread() {
		// Stops the current external thread whatever its kind and drops the reference, so the
		// getters return their fallbacks (-1, 0 or null) until a new thread starts.
		if (navigationServiceThread != null) {
			navigationServiceThread.stopThread();
		}
		navigationServiceThread = null;
		// stopForeground(true) also removes the NOTIFICATION_CONNECT notice.
		stopForeground(true);
	}

	/**
	 * Undoes startNavigationGPSInternalService: removes the fused and LocationManager updates,
	 * disconnects the client, stops the anchor loop and forgets the anchor point, so a restart
	 * anchors afresh.
	 */
	private void stopNavigationGPSInternalService() {
		mNM.cancel(NOTIFICATION_GPS);
		if (mGoogleApiClient != null) {
			LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
		}
		if (mGoogleApiClient != null) {
			mGoogleApiClient.disconnect();
		}
		mHandlerFondeoiGPS.removeCallbacks(mFondeo);
		posicionFondeo = null;
		// The route stream is closed and cleared, so a recording that goes on after a restart opens
		// it again.
		if (outRuta != null) {
			try {
				outRuta.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			outRuta = null;
		}
		// The internal-mode recording methods that test this flag do nothing once it is false.
		gpsService = false;
		try {
			if (lm != null) {
				lm.removeUpdates(locationListener);
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}

		stopForeground(true);
	}

	private void startNavigationTCPIPServiceThread() {
		Notification notification = null;
		// Like the Bluetooth case, an existing IP thread is reused while it runs, and start() is
		// called again on one that is not connected; an ended one is replaced by a new one.
		if (navigationServiceThread != null && navigationServiceThread instanceof NavigationIPServiceThread
				&& navigationServiceThread.isAlive()) {
			NavigationIPServiceThread navigationIPServiceThread = (NavigationIPServiceThread) navigationServiceThread;
			if (navigationServiceThread.isConected()) {
				// CONECTADO, MOSTRAMOS ESTADO
				notification = showStatusBarNotification(NOTIFICATION_CONNECT,
						getResources().getString(R.string.sailtracker_4g_wifi),
						navigationIPServiceThread.getURL() + ":" + navigationIPServiceThread.getPuerto(), false,
						getResources().getString(R.string.nmea_con_exis_) + " " + navigationIPServiceThread.getURL() + ":" + navigationIPServiceThread.getPuerto());
			} else { // DESCONECTADO MAS NO INICIALIZADO, MOSTRAMOS ESTADO E
						// INICIAMOS
				notification = showStatusBarNotification(NOTIFICATION_CONNECT,
						getResources().getString(R.string.sailtracker_4g_wifi),
						navigationIPServiceThread.getURL() + ":" + navigationIPServiceThread.getPuerto(), false,
						getResources().getString(R.string.nmea_recon_) + " " + navigationIPServiceThread.getURL() + ":" + navigationIPServiceThread.getPuerto());
				navigationServiceThread.start();
			}
		} else { // DESCONECTADO E INICIALIZADO

			// A new IP thread reads URL_NMEA, PUERTO_NMEA and UDP_BROADCAST from preferences, with
			// the URL and port defaulting to string resources; the port stays a string here.
			boolean UDP_BROADCAST = settings.getBoolean("UDP_BROADCAST", false);
			String url = settings.getString("URL_NMEA", (String) getResources().getText(R.string.URL_NMEA));
			String puerto = settings.getString("PUERTO_NMEA", (String) getResources().getText(R.string.PUERTO_NMEA));
			NavigationIPServiceThread navigationIPServiceThread = new NavigationIPServiceThread(NavigationService.this, url,
					puerto, UDP_BROADCAST);
			navigationIPServiceThread.setName("NavigationIPServiceThread");
			navigationIPServiceThread.setContextClassLoader(getClass().getClassLoader());
			navigationIPServiceThread.start();
			notification = showStatusBarNotification(NOTIFICATION_CONNECT,
					getResources().getString(R.string.sailtracker_4g_wifi), navigationIPServiceThread.getURL() + ":" + navigationIPServiceThread.getPuerto(),
					false, getResources().getString(R.string.conectando_) + " " + navigationIPServiceThread.getURL() + ":"
							+ navigationIPServiceThread.getPuerto());
			navigationServiceThread = navigationIPServiceThread;
		}
		// Unlike the Bluetooth path, the foreground call runs on every path, including reuse of an
		// existing thread.
		startForeground(NOTIFICATION_CONNECT, notification);
	}

	/**
	 * Same body as stopNavigationBluetoothServiceThread; either one stops the current external
	 * thread.
	 */
	private void stopNavigationTCPIPServiceThread() {
		if (navigationServiceThread != null) {
			navigationServiceThread.stopThread();
		}
		navigationServiceThread = null;
		stopForeground(true);
	}

	@Override
	public void onDestroy() {

		// Releases the alarm player and closes both databases; the source threads are stopped by
		// stopService, not here.
		try {
			if (mediaPlayer != null) {
				if (mediaPlayer.isPlaying())
					mediaPlayer.stop();
				mediaPlayer.release();
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		estelaBD.close();
		aisBD.close();
	}

	/**
	 * Builds, and when status is true posts, the notification for the kind given by msg. The built
	 * notification is returned either way, which is how the start methods get a foreground
	 * notification without posting it separately. It is posted under the NotificacionID set by the
	 * matching case, so the pause and stop notices replace the recording notice and GPS errors
	 * replace the GPS notice.
	 */
	Notification showStatusBarNotification(int msg, CharSequence contextTitle,
			CharSequence contextText, boolean status, CharSequence extendedText) {
		Notification notification = null;
		final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		// Tapping a notification built with this intent opens NavigationActivityDrawer.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, NavigationActivityDrawer.class), 0);
		Intent i;
		PendingIntent disconnectIntent;
		switch (msg) {
		case NOTIFICATION_CONNECT:
			// A new connection notice removes any disconnect notice first.
			mNM.cancel(NOTIFICATION_DISCONNECT);
			NotificacionID = NOTIFICATION_CONNECT;
			builder.setSmallIcon(R.drawable.disconnected).setLargeIcon(bitmapPlay)
					.setContentTitle(contextTitle).setContentText(contextText)
					.setTicker(contextTitle);
			// The disconnect button opens the activity with the ACTION_DISCONNECT extra rather
			// than sending an intent to the service; request code iACTION_DISCONNECT with
			// FLAG_UPDATE_CURRENT keeps one such PendingIntent, refreshed on each call.
			i = new Intent(this, NavigationActivityDrawer.class);
			i.putExtra(ACTION_DISCONNECT, iACTION_DISCONNECT);
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			disconnectIntent = PendingIntent.getActivity(this,
					NavigationService.iACTION_DISCONNECT, i, PendingIntent.FLAG_UPDATE_CURRENT);
			// Below Jelly Bean the compat builder is styled here and notification stays null, so
			// the code after the switch builds it; from Jelly Bean the platform builder builds it
			// here, with a chronometer and big text.
			if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				builder.setStyle(new NotificationCompat.BigTextStyle().setSummaryText(contextText)
						.bigText(extendedText).setSummaryText(contextText))
						.setLargeIcon(bitmapPlay).setContentTitle(contextTitle)
						.setContentText(contextText).setTicker(contextTitle)
						.setPriority(NotificationCompat.PRIORITY_HIGH).setTicker(contextTitle)
						.setPriority(NotificationCompat.PRIORITY_HIGH)
						.addAction(R.drawable.connected, getString(R.string.desconectar_),
								disconnectIntent);
			} else {
				Notification.Builder builder2 = new Notification.Builder(this)
						.setContentTitle(contextTitle).setContentText(contextText)
						.setSmallIcon(R.drawable.disconnected).setLargeIcon(bitmapPlay)
						.setTicker(contextTitle).setPriority(Notification.PRIORITY_HIGH).setUsesChronometer(true)
						.setContentIntent(contentIntent)
						.addAction(R.drawable.connected, getString(R.string.desconectar_), disconnectIntent);
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					builder2.setShowWhen(true);
				}
				Notification.BigTextStyle drBigTextStyle = new Notification.BigTextStyle(builder2).bigText(extendedText)
						.setBigContentTitle(contextTitle)
						.setSummaryText(contextText);
				notification = drBigTextStyle.build();
			}
			break;
		case NOTIFICATION_RECORD:
			// Recording start clears both recording notices before the new one is posted under the
			// same ID.
			NotificacionID = NOTIFICATION_RECORD;
			mNM.cancel(NOTIFICATION_RECORD);
			mNM.cancel(NOTIFICATION_RECORD_STOP);
			builder.setSmallIcon(R.drawable.ic_action_recordon).setLargeIcon(bitmapPlay)
					.setContentTitle(contextTitle);
			if (contextText != null)
				builder.setContentText(contextText);
			break;
		case NOTIFICATION_RECORD_STOP:
			mNM.cancel(NOTIFICATION_RECORD);
			NotificacionID = NOTIFICATION_RECORD;
			builder.setSmallIcon(R.drawable.ic_action_stop).setLargeIcon(bitmapPlay)
					.setContentTitle(contextTitle);
			if (contextText != null)
				builder.setContentText(contextText);
			break;
		// From Jelly Bean, disconnect notices are posted with maximum priority.
		case NOTIFICATION_DISCONNECT:
			NotificacionID = NOTIFICATION_DISCONNECT;
			mNM.cancel(NOTIFICATION_RECORD_STOP);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				builder.setStyle(new NotificationCompat.BigTextStyle().setSummaryText(contextText)
						.bigText(extendedText).setSummaryText(contextText))
						.setLargeIcon(bitmapPlay).setSmallIcon(R.drawable.disconnected)
						.setContentTitle(contextTitle).setContentText(contextText)
						.setTicker(contextTitle).setLights(0xFF0000, 300, 300);
			} else {
				Notification.Builder builder2 = new Notification.Builder(this)
						.setContentTitle(contextTitle).setContentText(contextText)
						.setSmallIcon(R.drawable.disconnected).setLargeIcon(bitmapPlay)
						.setTicker(contextTitle).setLights(0xFF0000, 300, 300).setPriority(Notification.PRIORITY_MAX)
						.setContentIntent(contentIntent);
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					builder2.setShowWhen(true);
				}
				Notification.BigTextStyle drBigTextStyle = new Notification.BigTextStyle(builder2).bigText(extendedText)
						.setBigContentTitle(contextTitle)
						.setSummaryText(contextText);
				notification = drBigTextStyle.build();
			}
			break;
		case NOTIFICATION_PAUSE:
			NotificacionID = NOTIFICATION_RECORD;
			builder.setSmallIcon(R.drawable.ic_action_pause).setLargeIcon(bitmapPlay)
					.setContentTitle(contextTitle);
			if (contextText != null)
				builder.setContentText(contextText);
			break;
		case NOTIFICATION_ALARMA_PROFUNDIDAD:
			NotificacionID = NOTIFICATION_ALARMA_PROFUNDIDAD;
			builder.setSmallIcon(R.drawable.ic_action_warning).setLargeIcon(bitmapWarning)
					.setContentTitle(contextTitle).setTicker(contextTitle)
					.setLights(0xFF0000, 300, 300);
			if (contextText != null) {
				builder.setContentText(contextText);
			}

			// The mute button sends ACTION_DISMISS_ALARM_PROFUNDIDAD back to this service, where
			// onStartCommand calls mute(); the button is left off while the alarm is already
			// muted.
			i = new Intent(this, NavigationService.class);
			i.setAction(ACTION_DISMISS_ALARM_PROFUNDIDAD);
			i.putExtra(ACTION_DISMISS_ALARM_PROFUNDIDAD, iACTION_DISMISS_ALARM_PROFUNDIDAD);
			disconnectIntent = PendingIntent.getService(this, iACTION_DISMISS_ALARM_PROFUNDIDAD, i,
					PendingIntent.FLAG_UPDATE_CURRENT);
			if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				builder.setStyle(new NotificationCompat.BigTextStyle().setSummaryText(contextText)
						.bigText(extendedText).setSummaryText(contextText))
						.setLargeIcon(bitmapWarning).setSmallIcon(R.drawable.ic_action_warning)
						.setContentTitle(contextTitle).setContentText(contextText)
						.setTicker(contextTitle).setLights(0xFF0000, 300, 300);
				if (!isMute())
					builder.addAction(R.drawable.ic_action_volume_muted,
							getString(R.string.sonido_on_off), disconnectIntent);
			} else {
				Notification.Builder builder2 = new Notification.Builder(this)
						.setContentTitle(contextTitle).setContentText(contextText)
						.setSmallIcon(R.drawable.ic_action_warning).setLargeIcon(bitmapWarning)
						.setTicker(contextTitle).setLights(0xFF0000, 300, 300).setPriority(Notification.PRIORITY_MAX)
						.setContentIntent(contentIntent);
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					builder2.setShowWhen(true);
				}
				if (!isMute())
					builder2.addAction(R.drawable.ic_action_volume_muted,
							getString(R.string.sonido_on_off), disconnectIntent);
				Notification.BigTextStyle drBigTextStyle = new Notification.BigTextStyle(builder2).setBigContentTitle(contextTitle)
						.setSummaryText(contextText)
						.bigText(extendedText);
				notification = drBigTextStyle.build();
			}
			break;
		case NOTIFICATION_ALARMA_PROFUNDIDAD_CANCEL:
			// The cancel kinds only remove the alarm notice and leave NotificacionID unchanged.
			mNM.cancel(NOTIFICATION_ALARMA_PROFUNDIDAD);
			break;
		case NOTIFICATION_ALARMA_FONDEO:
			NotificacionID = NOTIFICATION_ALARMA_FONDEO;
			builder.setSmallIcon(R.drawable.ic_action_warning).setLargeIcon(bitmapWarning)
					.setContentTitle(contextTitle).setTicker(contextTitle)
					.setLights(0xFF0000, 300, 300);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				builder.setPriority(NotificationCompat.PRIORITY_MAX);
			}
			if (contextText != null) {
				builder.setContentText(contextText);

			}
			// The anchor alarm's mute button carries the same action string as the depth one, so
			// onStartCommand routes both to mute(); its own request code keeps the two
			// PendingIntents apart.
			i = new Intent(this, NavigationService.class);
			i.setAction(ACTION_DISMISS_ALARM_PROFUNDIDAD);
			i.putExtra(ACTION_DISMISS_ALARM_PROFUNDIDAD, iACTION_DISMISS_ALARM_FONDEO);
			disconnectIntent = PendingIntent.getService(this, iACTION_DISMISS_ALARM_FONDEO, i,
					PendingIntent.FLAG_UPDATE_CURRENT);
			if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				builder.setStyle(new NotificationCompat.BigTextStyle().setSummaryText(contextText)
						.bigText(extendedText).setSummaryText(contextText))
						.setLargeIcon(bitmapWarning).setSmallIcon(R.drawable.ic_action_warning)
						.setContentTitle(contextTitle).setContentText(contextText)
						.setTicker(contextTitle).setLights(0xFF0000, 300, 300);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					builder.setPriority(Notification.PRIORITY_MAX);
				}
				if (!isMute())
					builder.addAction(R.drawable.ic_action_volume_muted,
							getString(R.string.sonido_on_off), disconnectIntent);
			} else {
				Notification.Builder builder2 = new Notification.Builder(this)
						.setContentTitle(contextTitle).setContentText(contextText)
						.setSmallIcon(R.drawable.ic_action_warning).setLargeIcon(bitmapWarning)
						.setTicker(contextTitle).setLights(0xFF0000, 300, 300).setPriority(Notification.PRIORITY_MAX)
						.setContentIntent(contentIntent);
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					builder2.setShowWhen(true);
				}
				if (!isMute())
					builder2.addAction(R.drawable.ic_action_volume_muted,
							getString(R.string.sonido_on_off), disconnectIntent);
				Notification.BigTextStyle drBigTextStyle = new Notification.BigTextStyle(builder2).setBigContentTitle(contextTitle)
						.setSummaryText(contextText)
						.bigText(extendedText);
				notification = drBigTextStyle.build();
			}

			break;
		case NOTIFICATION_ALARMA_FONDEO_CANCEL:
			mNM.cancel(NOTIFICATION_ALARMA_FONDEO);
			break;
		case NOTIFICATION_ERROR:
			NotificacionID = NOTIFICATION_ERROR;
			// Error notices dismiss themselves when tapped.
			builder.setSmallIcon(R.drawable.ic_action_error).setLargeIcon(bitmapPlay)
					.setAutoCancel(true).setContentTitle(contextTitle);
			if (contextText != null)
				builder.setContentText(contextText);
			builder.setStyle(new NotificationCompat.BigTextStyle().bigText(extendedText)
					.setBigContentTitle(contextTitle).setSummaryText(contextText));
			break;
		case NOTIFICATION_GPS:
			NotificacionID = NOTIFICATION_GPS;
			builder.setSmallIcon(R.drawable.ic_action_location_found).setLargeIcon(bitmapPlay)
					.setAutoCancel(true).setContentTitle(contextTitle);
			if (contextText != null)
				builder.setContentText(contextText);
			break;
		case NOTIFICATION_GPS_ERROR:
			NotificacionID = NOTIFICATION_GPS;
			builder.setSmallIcon(R.drawable.ic_action_error).setLargeIcon(bitmapPlay)
					.setAutoCancel(true).setContentTitle(contextTitle);
			if (contextText != null)
				builder.setContentText(contextText);
			break;
		default:
			builder.setSmallIcon(R.drawable.ic_action_play).setContentTitle(contextTitle);
			if (contextText != null)
				builder.setContentText(contextText);
			break;
		}
		boolean vibrar = settings.getBoolean("Vibrar", false);
		boolean sonido = settings.getBoolean("Sonido", true);
		// The compat builder is finished here for each case that did not build a platform
		// notification, and it gets the activity tap intent.
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || notification == null) {
			builder.setContentIntent(contentIntent);
			notification = builder.build();
		}

		// Vibration follows the Vibrar preference except for a muted depth or anchor alarm; the
		// default sound follows Sonido but never applies to those two alarm kinds.
		if (vibrar && !(msg == NOTIFICATION_ALARMA_PROFUNDIDAD && isMute())
				&& !(msg == NOTIFICATION_ALARMA_FONDEO && isMute()))
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		if (sonido && !(msg == NOTIFICATION_ALARMA_PROFUNDIDAD || msg == NOTIFICATION_ALARMA_FONDEO))
			notification.defaults |= Notification.DEFAULT_SOUND;

		// With status false the notification is only built and returned, for callers such as
		// startForeground.
		if (status) {
			notificationManager.notify(NotificacionID, notification);
		}

		return notification;
	}

	/**
	 * Modes with an external thread report that thread's connection and ignore the internal GPS.
	 * Mode 2 counts as connected while gpsService is set, once the provider last reported
	 * AVAILABLE or any position has been received.
	 */
	public boolean isConected() {
		boolean result = false;
		switch (GPS_MODE) {
		case 0:// TCPIP
		case 1:// BLUETOOTH
		case 3:// TCPIP+IGPS
		case 4:// BLUETOOTH+IGPS
			if (navigationServiceThread != null) {
				result = navigationServiceThread.isConected();
			}
			break;
		case 2:// IGPS
			if (gpsService) {
				if (lastStatus == LocationProvider.AVAILABLE || Posicion != null) {
					result = true;
				}
			}
			break;
		default:
			break;
		}
		return result;

	}

	/**
	 * Mode 2 is active whenever the internal GPS started without a permission error; the external
	 * modes also need the thread to be alive.
	 */
	public boolean isActive() {
		boolean result = false;
		switch (GPS_MODE) {
		case 0:// TCPIP
		case 1:// BLUETOOTH
		case 3:// TCPIP+IGPS
		case 4:// BLUETOOTH+IGPS
			if (navigationServiceThread != null && navigationServiceThread.isAlive()) {
				result = navigationServiceThread.isActivo();
			}
			break;
		case 2:// IGPS
			result = gpsService;
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Toggles the alarm sound. External modes toggle the thread's own mute. Mode 2 flips its own
	 * flag and sets the player volume to 0 or 1, so the alarm keeps looping but is silent.
	 */
	public void mute() {
		switch (GPS_MODE) {
		case 0:// TCPIP
		case 1:// BLUETOOTH
		case 3:// TCPIP+IGPS
		case 4:// BLUETOOTH+IGPS
			if (navigationServiceThread != null)
				navigationServiceThread.togglemute();
			// In modes 3 and 4 the anchor alarm of the internal GPS sounds on this service's player.
			if (GPS_MODE > 2) {
				// The volume is read back after the thread has toggled, so the player matches the
				// thread's new state.
				float volumen = isMute() ? 0.0f : 1.0f;
				mediaPlayer.setVolume(volumen, volumen);
			}
			break;
		case 2:// IGPS
			if (mute) {
				mute = false;
				mediaPlayer.setVolume(1.0f, 1.0f);

			} else {
				mute = true;
				mediaPlayer.setVolume(0.0f, 0.0f);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Modes 0 and 1 take the thread's position; modes 2 to 4 take the internal fused position even
	 * when an external thread also sends one; any other mode returns null.
	 */
	public Position getPosicion() {
		Position result = null;
		switch (GPS_MODE) {
		case 0:// TCPIP
		case 1:// BLUETOOTH
			if (navigationServiceThread != null)
				result = navigationServiceThread.getPosicion();
			break;
		case 2:// IGPS
		case 3:// TCPIP+IGPS
		case 4:// BLUETOOTH+IGPS
			result = Posicion;
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * The same buffer is cleared at each recording start and filled by both recording paths in
	 * this class.
	 */
	public ArrayTubular<telleria.util.SailData> getRuta() {
		return Ruta;
	}

	/**
	 * BLUETOOTH || IP
	 */
	public ConcurrentHashMap<Long, AISTarget> getAIS_Targets() {
		// Mode 2 has no AIS source and returns null, as does any mode without a thread.
		ConcurrentHashMap<Long, AISTarget> result = null;
		switch (GPS_MODE) {
		case 0:// TCPIP
		case 1:// BLUETOOTH
		case 3:// TCPIP+IGPS
		case 4:// BLUETOOTH+IGPS
			if (navigationServiceThread != null)
				result = navigationServiceThread.getAIS_Targets();
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Prefers the external thread's table whenever a thread exists, including in modes 3 and 4;
	 * polariGPS is used only without one.
	 */
	public double[][] getPolar() {
		return navigationServiceThread != null ? navigationServiceThread.getPolar() : polariGPS;
	}

	/**
	 * This getter and the single-line ones after it read from the external thread, and return a
	 * fixed fallback (-1, 0, null or '?') without one, whatever the mode.
	 */
	public long getTimeProfundidad() {
		return navigationServiceThread != null ? navigationServiceThread.getTimeProfundidad() : -1;
	}

	public double getProfundidad() {
		return navigationServiceThread != null ? navigationServiceThread.getProfundidad() : -1;
	}

	public ArrayTubular<DataProf> getArrayProfundidad() {
		return navigationServiceThread != null ? navigationServiceThread.getArrayProfundidad()
				: null;
	}

	/**
	 * Same source split as getPosicion; returns 0 when no source applies.
	 */
	public double getCOG() {
		double result = 0;
		switch (GPS_MODE) {
		case 0:// TCPIP
		case 1:// BLUETOOTH
			if (navigationServiceThread != null)
				result = navigationServiceThread.getCOG();
			break;
		case 2:// IGPS
		case 3:// TCPIP+IGPS
		case 4:// BLUETOOTH+IGPS
			result = COG;
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Same source split as getPosicion; returns 0 when no source applies.
	 */
	public double getSOG() {
		double result = 0;
		switch (GPS_MODE) {
		case 0:// TCPIP
		case 1:// BLUETOOTH
			if (navigationServiceThread != null)
				result = navigationServiceThread.getSOG();
			break;
		case 2:// IGPS
		case 3:// TCPIP+IGPS
		case 4:// BLUETOOTH+IGPS
			result = SOG;
			break;
		default:
			break;
		}
		return result;
	}

	public Date getDate() {
		return navigationServiceThread != null ? navigationServiceThread.getDate() : null;
	}

	/**
	 * Same source split as getPosicion; returns null when no source applies.
	 */
	public Time getTime() {
		Time result = null;
		switch (GPS_MODE) {
		case 0:// TCPIP
		case 1:// BLUETOOTH
			if (navigationServiceThread != null)
				result = navigationServiceThread.getTime();
			break;
		case 2:// IGPS
		case 3:// TCPIP+IGPS
		case 4:// BLUETOOTH+IGPS
			result = Time;
			break;
		default:
			break;
		}
		return result;
	}

	public double getXTE() {
		return navigationServiceThread != null ? navigationServiceThread.getXTE() : 0;
	}

	public Waypoint getWaypoint() {
		return navigationServiceThread != null ? navigationServiceThread.getWaypoint()
				: null;
	}

	public double getDestinoAWaypoint() {
		return navigationServiceThread != null ? navigationServiceThread
				.getDestinoAWaypoint() : 0;
	}

	public double getVelocidadADestino() {
		return navigationServiceThread != null ? navigationServiceThread.getVelocidadADestino()
				: 0;
	}

	public double getRumboaAWaypoint() {
		return navigationServiceThread != null ? navigationServiceThread.getRumboaAWaypoint()
				: 0;
	}

	public double getDistanciaAWaypoint() {
		return navigationServiceThread != null ? navigationServiceThread
				.getDistanciaAWaypoint() : 0;
	}

	public DataStatus getEstadoLLegada() {
		return navigationServiceThread != null ? navigationServiceThread.getEstadoLLegada()
				: null;
	}

	public double getAVR360() {
		return navigationServiceThread != null ? navigationServiceThread.getAVR360() : 0;
	}

	/**
	 * Uses the thread's calculated angle, except when it is 0 while a manual wind angle and speed
	 * are both set. In that case, and always when there is no thread, the angle is computed from
	 * the manual wind by calcularAVR.
	 */
	public double getAVRCALCULADO180() {
		double ret;
		if (navigationServiceThread != null) {
			ret = navigationServiceThread.getAVRCALCULADO180();
			if (ret == 0 && ManualAVA180 != 0 && ManualVVA != 0) {
				// Copies the thread's SOG into this service's SOG field before computing; in modes
				// 2 to 4 getSOG returns that value until the next internal fix overwrites it.
				SOG = navigationServiceThread.getSOG();
				ret = calcularAVR();
			}
		} else
			ret = calcularAVR();
		return ret;
	}

	public double getVVR() {
		return navigationServiceThread != null ? navigationServiceThread.getVVR() : -1;
	}

	/**
	 * Cache keys for calcularAVR. They start at 0 like the manual inputs, so a first call with all
	 * inputs at 0 returns LAST_AVRCALCULADO180 (0) without computing.
	 */
	private double LAST_AVA;
	/**
	 * Cache keys for calcularVVR, used together with LAST_AVA_VVR.
	 */
	private double LAST_VVA;
	private double LAST_SOG;
	// The inputs that the cached angle was computed from; calcularVVR keeps its own.
	private double LAST_VVA_AVR;
	private double LAST_SOG_AVR;
	private double LAST_AVA_VVR;

	/**
	 * Apparent wind angle from manual wind and SOG, cached on the three inputs.
	 */
	private double calcularAVR() {
		double ret;
		if (LAST_AVA == ManualAVA180 && LAST_VVA_AVR == ManualVVA && LAST_SOG_AVR == SOG) {
			return LAST_AVRCALCULADO180;
		}
		// Resolves the manual wind against boat speed: x is its across component, y its along
		// component minus SOG, and the result is 90 minus atan(y/x). Example: wind 10 at 90 with
		// SOG 0 gives 90; with SOG 10, y is -10 and the result is 135.
		double vw = ManualVVA;
		double a = ManualAVA180;
		if (a > 180)
			a = 360 - a;
		a = a < -180 ? -180 : a;
		ret = Math.abs(a);
		double angulo = 90 - ret;
		double x = vw * Math.cos(Math.toRadians(angulo));
		double y = vw * Math.sin(Math.toRadians(angulo)) - SOG;
		double aa = Math.toDegrees(Math.atan(y / x));
		aa = 90 - aa;
		// When ManualVVA and SOG are both 0, y/x is 0/0 and the result stays |a|; with wind 0 and
		// SOG above 0, y/x is minus infinity and the result is 180.
		if (!Double.isNaN(aa))
			ret = aa;
		LAST_AVA = ManualAVA180;
		LAST_VVA_AVR = ManualVVA;
		LAST_SOG_AVR = SOG;
		// The magnitude takes the sign of the manual angle, so a negative manual angle gives a
		// negative result. Example: -90 with SOG 10 returns -135.
		ret = ManualAVA180 < 0 ? -ret : ret;
		return LAST_AVRCALCULADO180 = ret;
	}

	/**
	 * Speed of the manual wind resolved against SOG, cached on the three inputs like calcularAVR.
	 * Example: wind 10 at 90 with SOG 10 gives sqrt(100 + 100) = 14.14; wind 10 at angle 0 gives x
	 * near 0 and a result of |10 - SOG|.
	 */
	private double calcularVVR() {
		double ret;
		if (LAST_VVA == ManualVVA && LAST_AVA_VVR == ManualAVA180 && LAST_SOG == SOG) {
			return LAST_VVRCALCULADO;
		}
		double vw = ManualVVA;
		double a = ManualAVA180;
		if (a > 180)
			a = 360 - a;
		ret = Math.abs(a);
		ret = 90 - ret;
		double x = vw * Math.cos(Math.toRadians(ret));
		double y = vw * Math.sin(Math.toRadians(ret)) - SOG;
		ret = Math.sqrt(x * x + y * y);
		if (Double.isNaN(ret))
			ret = vw;
		LAST_VVRCALCULADO = ret;
		LAST_SOG = SOG;
		LAST_VVA = ManualVVA;
		LAST_AVA_VVR = ManualAVA180;
		return ret;
	}

	/**
	 * Same fallback rule as getAVRCALCULADO180, including the write of the thread's SOG into the
	 * SOG field.
	 */
	public double getVVRCALCULADO() {
		double ret;
		if (navigationServiceThread != null) {
			ret = navigationServiceThread.getVVRCALCULADO();
			if (ret == 0 && ManualAVA180 != 0 && ManualVVA != 0) {
				SOG = navigationServiceThread.getSOG();
				ret = calcularVVR();
			}
		} else
			ret = calcularVVR();
		return ret;
	}

	/**
	 * Uses the thread's angle unless the thread reports -1; the fallback is ManualAVA180, which
	 * lies in [-180, 180] rather than 0 to 360.
	 */
	public double getAVA360() {
		double ret;
		if (navigationServiceThread != null) {
			ret = navigationServiceThread.getAVA360();
			if (ret == -1)
				ret = ManualAVA180;
		} else
			ret = ManualAVA180;
		return ret;
	}

	/**
	 * Uses the thread's value unless it reports -1, otherwise the manual wind speed.
	 */
	public double getVVA() {
		double ret;
		if (navigationServiceThread != null) {
			ret = navigationServiceThread.getVVA();
			if (ret == -1)
				ret = ManualVVA;
		} else
			ret = ManualVVA;
		return ret;
	}

	public double getHDM() {
		return navigationServiceThread != null ? navigationServiceThread.getHDM() : -1;
	}

	/**
	 * Mode 2 has no NMEA source and returns -1.
	 */
	public long getLastNMEADataTime() {
		long result = -1;
		switch (GPS_MODE) {
		case 0:// TCPIP
		case 1:// BLUETOOTH
		case 3:// TCPIP+IGPS
		case 4:// BLUETOOTH+IGPS
			if (navigationServiceThread != null)
				result = navigationServiceThread.getLastNMEADataTime();
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * In modes 2 to 4 this returns the internal COG.
	 */
	public double getHDT() {
		double result = -1;
		switch (GPS_MODE) {
		case 0:// TCPIP
		case 1:// BLUETOOTH
			if (navigationServiceThread != null)
				result = navigationServiceThread.getHDT();
			break;
		case 2:// IGPS
		case 3:// TCPIP+IGPS
		case 4:// BLUETOOTH+IGPS
			result = COG;
			break;
		default:
			break;
		}
		return result;
	}

	public double getTemperatura() {
		return navigationServiceThread != null ? navigationServiceThread.getTemperatura() : 0;
	}

	public double getAnguloRelativoViento180() {
		return navigationServiceThread != null ? navigationServiceThread.getAVARelativo180() : 0;
	}

	public char getAmuraRelativoViento() {
		return navigationServiceThread != null ? navigationServiceThread.getAVAAmuraRelativo()
				: '?';
	}

	/**
	 * Clears the in-memory route, then starts recording. External modes delegate to the thread.
	 * Internal modes write a four-line text header (version, boat name and sail number, comment,
	 * date) to a file named after the wall-clock time, and start the one-second sampling loop.
	 */
	public String iniciarGrabacion(double timeRegataConfirmada) {
		String nombreFichero = null;

		// BORRAMOS RUTA PREVIA SI LA HUBIERA
		Ruta.clear();
		switch (GPS_MODE) {
		case 0:// TCPIP
		case 1:// BLUETOOTH
			// External modes let the thread open its own file; the recording notice appears only
			// if the thread returns a name.
			if (navigationServiceThread != null) {
				mNM.cancel(NOTIFICATION_RECORD);
				nombreFichero = navigationServiceThread.iniciarGrabacion(timeRegataConfirmada);
				if (nombreFichero != null)
					showStatusBarNotification(NOTIFICATION_RECORD,
							"Sailtracker " + getResources().getText(R.string.grabando),
							nombreFichero, true, null);
			}
			break;
		case 2:// IGPS
		case 3:// TCPIP+IGPS
		case 4:// BLUETOOTH+IGPS
			// Needs a running internal GPS and ready external storage; otherwise null is returned
			// and nothing is recorded.
			if (gpsService && Sailtracker.isExternalStorageReady(this)) {
				mNM.cancel(NOTIFICATION_RECORD);
				long systemTime = System.currentTimeMillis();
				String boatName = settings.getString("NombreBarco",
						(String) getResources().getText(R.string.Nombrebarco));
				String sailNumber = settings.getString("NVela",
						(String) getResources().getText(R.string.NVela));
				String comment = settings
						.getString("Comentario",
								(String) getResources().getText(
										R.string.travesia_regata_de_prueba));

				// The name is "sailtracker" plus wall-clock milliseconds and is saved to the
				// NombreFichero preference; the .ruta and .polar files use this same name with a
				// suffix.
				NombreFichero = "sailtracker" + systemTime;
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("NombreFichero", NombreFichero);
				editor.commit();
				File l_file = Sailtracker.getDataFile(this, NombreFichero);
				try {
					// This stream on the same file is never used and is closed with the writer; the
					// header text goes through the FileWriter.
					FileOutputStream outForRegistro = new FileOutputStream(l_file);
					BufferedWriter outRegistro = new BufferedWriter(new FileWriter(l_file));
					String ownShipIDBW = boatName + " " + sailNumber + newline;
					outRegistro.write("V1.0" + newline);
					outRegistro.write(ownShipIDBW);
					outRegistro.write(comment + newline);
					outRegistro.write(DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
							DateFormat.MEDIUM).format(new java.util.Date())
							+ newline);
					outRegistro.flush();
					outRegistro.close();
					outForRegistro.close();
					// Recording is marked on only after the header has been written, so an
					// IOException while writing it leaves isGRABANDO false and returns null.
					isGRABANDO = true;
					nombreFichero = NombreFichero;
					if (nombreFichero != null)
						showStatusBarNotification(NOTIFICATION_RECORD, "Sailtracker "
								+ getResources().getText(R.string.grabando), nombreFichero, true, null);
					// A start time above -1 first copies the stored track rows from that time into
					// the route buffer and the .ruta file.
					if (timeRegataConfirmada > -1) {
						// REGISTRO ANTES D EPULSAR EL INICIO
						if (outRuta == null) {
							l_file = Sailtracker.getDataFile(this, NombreFichero + ".ruta");
							// A new file gets a normal stream header; an existing one is appended
							// to without a second header, so the file reads back as one object
							// stream.
							if (!l_file.exists()) {
								FileOutputStream outForRegistroRuta = new FileOutputStream(l_file);
								outRuta = new ObjectOutputStream(outForRegistroRuta);
							} else {
								FileOutputStream outForRegistroRuta = new FileOutputStream(
										l_file.getAbsolutePath(), true);
								outRuta = new AppendableObjectOutputStream(outForRegistroRuta);
							}
						}
						if (outRuta != null)
							grabaEstelaARuta(outRuta, timeRegataConfirmada);
					}
					// Zero makes the first loop tick, 1.3 s from now, take a sample at once.
					timeUltimaPosicion = 0;
					mHandler.postDelayed(mGrabaDatosGPS, 1300L);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			break;

		default:
			break;
		}
		return nombreFichero;
	}

	/**
	 * False when either position is null; otherwise the result of sonCasiIguales.
	 */
	private boolean posicionesIguales(Position posA, Position posB) {
		boolean b = false;
		if (posB != null && posA != null) {
			b = posA.sonCasiIguales(posB);
		}
		return b;
	}

	/**
	 * Replays stored track rows into the route buffer and the given stream. Each row map is read
	 * by column name with Double values; signed latitude and longitude become magnitude plus
	 * hemisphere as in newPosicion, and the row time becomes the SailData date. A write failure
	 * posts an error notice and the loop goes on with the next row.
	 */
	public void grabaEstelaARuta(ObjectOutputStream outRuta, double timeRegataConfirmada) {
		Position fix = null;
		telleria.util.SailData sailData = null;
		ArrayList<TreeMap> rowsFromTime = estelaBD.getRowsFromTime(timeRegataConfirmada);
		for (int i = 0; i < rowsFromTime.size(); i++) {

			TreeMap treeMap = rowsFromTime.get(i);
			// These locals hide the fields Time, SOG and COG, so the live values are not changed.
			double Time = (Double) treeMap.get("Time");
			// Rows are filtered by time again here, so only rows at or after the start time are
			// used.
			if (Time >= timeRegataConfirmada) {
				java.util.Date d = new java.util.Date();
				d.setTime((long) Time);
				double SOG = (Double) treeMap.get("SOG");
				double COG = (Double) treeMap.get("COG");
				double PROF = (Double) treeMap.get("PROF");
				double TEMP = (Double) treeMap.get("TEMP");
				double AVR = (Double) treeMap.get("AVR");
				double VVR = (Double) treeMap.get("VVR");
				double Lat = (Double) treeMap.get("Lat");
				double Long = (Double) treeMap.get("Long");
				CompassPoint cardinalLat = Lat < 0 ? CompassPoint.SOUTH : CompassPoint.NORTH;
				CompassPoint cardinalLong = Long < 0 ? CompassPoint.WEST : CompassPoint.EAST;
				fix = new Position(Math.abs(Lat), cardinalLat, Math.abs(Long), cardinalLong);

				sailData = new telleria.util.SailData(SOG, COG, AVR, VVR, TEMP, PROF, fix);
				sailData.setDate(d);
				if (sailData != null) {
					getRuta().add(sailData);
				}
				if (outRuta != null)
					try {
						outRuta.writeObject(sailData);
						outRuta.flush();
					} catch (IOException e) {
						showStatusBarNotification(NOTIFICATION_ERROR,
								"ERROR Sailtracker",
								getResources().getText(R.string.Error_Grabacion), true,
								e.getLocalizedMessage());
						e.printStackTrace();
					}
			}
		}
	}

	/**
	 * Takes one route sample for the internal modes; called from mGrabaDatosGPS. It runs only
	 * while recording, not paused, and with both a time and a position. It opens the .ruta stream
	 * on demand as iniciarGrabacion does, writes one SailData and adds it to Ruta. Without an
	 * external thread, depth is -1, temperature and the angle are 0, and the wind speed comes from
	 * calcularVVR.
	 */
	private void grabaRutaGPSInterno() {
		telleria.util.SailData sailData = null;
		Position fix = getPosicion();
		if (gpsService) {
			if (isGRABANDO && !isPAUSA_GRABACION && Time != null && fix != null) {
				try {
					// With storage not ready no sample is taken, but lastPosicion still advances.
					if (Sailtracker.isExternalStorageReady(this)) {
						if (outRuta == null) {
							File file = Sailtracker.getDataFile(this, NombreFichero
									+ ".ruta");
							if (!file.exists()) {
								FileOutputStream outForRegistroRuta = new FileOutputStream(
										file);
								outRuta = new ObjectOutputStream(outForRegistroRuta);
							} else {
								FileOutputStream outForRegistroRuta = new FileOutputStream(
										file.getAbsolutePath(), true);
								outRuta = new AppendableObjectOutputStream(
										outForRegistroRuta);
							}
						}
						sailData = new telleria.util.SailData(SOG, COG, getAVR360(), getVVRCALCULADO(),
								getTemperatura(), getProfundidad(), getPosicion());
						if (outRuta != null) {
							outRuta.writeObject(sailData);
							outRuta.flush();
						}
						Ruta.add(sailData);
					}
					lastPosicion = fix;
				} catch (IOException e) {
					showStatusBarNotification(NOTIFICATION_ERROR, "ERROR Sailtracker",
							getResources().getText(R.string.Error_Grabacion), true,
							e.getLocalizedMessage());
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Serializes the whole table returned by getPolar to NombreFichero.polar, replacing any
	 * earlier file, and closes both streams in finally. In modes 3 and 4 with a thread this is the
	 * thread's table, not polariGPS.
	 */
	protected void grabarPolariGPS() {
		double[][] polar = getPolar();
		if (polar != null) {

			FileOutputStream outForRegistroRuta = null;
			ObjectOutputStream outRuta = null;
			try {
				File file = Sailtracker.getDataFile(this, NombreFichero + ".polar");
				outForRegistroRuta = new FileOutputStream(file);
				outRuta = new ObjectOutputStream(outForRegistroRuta);
				if (outRuta != null) {
					outRuta.writeObject(polar);
					outRuta.flush();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (outRuta != null) {
						outRuta.close();
					}
					if (outForRegistroRuta != null) {
						outForRegistroRuta.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public boolean pararGrabacion() {
		boolean result = true;
		// External modes return the thread's answer and clear the recording notice only on
		// success; with no thread the result stays true. Any other mode returns false.
		switch (GPS_MODE) {
		case 0:// TCPIP
		case 1:// BLUETOOTH
			if (navigationServiceThread != null) {
				result = navigationServiceThread.pararGrabacion();
				if (result) {
					mNM.cancel(NOTIFICATION_RECORD);
				}
			}
			break;
		case 2:// IGPS
		case 3:// TCPIP+IGPS
		case 4:// BLUETOOTH+IGPS
			showStatusBarNotification(NOTIFICATION_RECORD_STOP, "Sailtracker "
					+ getResources().getText(R.string.grabacion_stop_), null, true, null);
			mHandler.removeCallbacks(mGrabaDatosGPS);
			// Stopping in internal modes always returns true, saves the polar and closes the .ruta
			// stream, so the next recording opens its own.
			grabarPolariGPS();
			if (outRuta != null) {
				try {
					outRuta.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				outRuta = null;
			}
			isPAUSA_GRABACION = false;
			isGRABANDO = false;
			break;
		default:
			result = false;
			break;
		}
		return result;
	}

	/**
	 * Internal modes set the pause flag, which makes grabaRutaGPSInterno skip samples while the
	 * loop keeps running, but they still return false.
	 */
	public boolean pausarGrabacion() {
		boolean result = false;
		switch (GPS_MODE) {
		case 0:// TCPIP
		case 1:// BLUETOOTH
			if (navigationServiceThread != null) {
				result = navigationServiceThread.pausaGrabacion();
			}
			break;
		case 2:// IGPS
		case 3:// TCPIP+IGPS
		case 4:// BLUETOOTH+IGPS
			if (gpsService) {
				isPAUSA_GRABACION = true;
				showStatusBarNotification(NOTIFICATION_PAUSE, "Sailtracker "
						+ getResources().getText(R.string.grabacion_pause_), null, true, null);
			}
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Clears the pause flag so the next loop tick may sample; like pausarGrabacion, it returns
	 * false in the internal modes.
	 */
	public boolean continuarGrabacion() {
		boolean result = false;
		switch (GPS_MODE) {
		case 0:// TCPIP
		case 1:// BLUETOOTH
			if (navigationServiceThread != null) {
				result = navigationServiceThread.continuarGrabacion();
			}
			break;
		case 2:// IGPS
		case 3:// TCPIP+IGPS
		case 4:// BLUETOOTH+IGPS
			if (gpsService) {
				isPAUSA_GRABACION = false;
				showStatusBarNotification(NOTIFICATION_RECORD, "Sailtracker "
						+ getResources().getText(R.string.grabando), null, true, null);
			}
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Internal modes report isGRABANDO only while gpsService is set.
	 */
	public boolean isGrabando() {
		boolean result = false;
		switch (GPS_MODE) {
		case 0:// TCPIP
		case 1:// BLUETOOTH
			if (navigationServiceThread != null) {
				result = navigationServiceThread.isGRABANDO();
			}
			break;
		case 2:// IGPS
		case 3:// TCPIP+IGPS
		case 4:// BLUETOOTH+IGPS
			if (gpsService) {
				result = isGRABANDO;
			}
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Modes 3 and 4 report the thread's mute state, matching what mute() toggles in those modes.
	 */
	public boolean isMute() {
		boolean result = false;
		switch (GPS_MODE) {
		case 0:// TCPIP
		case 1:// BLUETOOTH
		case 3:// TCPIP+IGPS
		case 4:// BLUETOOTH+IGPS
			if (navigationServiceThread != null) {
				result = navigationServiceThread.isMute();
			}
			break;
		case 2:// IGPS
			result = mute;
			break;
		default:
			break;
		}
		return result;
	}

	protected boolean isGPSInternal() {
		boolean result = false;
		switch (GPS_MODE) {
		case 2:// IGPS
		case 3:// TCPIP+IGPS
		case 4:// BLUETOOTH+IGPS
			result = true;
			break;
		default:
			break;
		}
		return result;
	}

	public boolean isPausaGrabacion() {
		boolean result = false;
		switch (GPS_MODE) {
		case 0:// TCPIP
		case 1:// BLUETOOTH
			if (navigationServiceThread != null) {
				result = navigationServiceThread.isPAUSA_GRABACION();
			}
			break;
		case 2:// IGPS
		case 3:// TCPIP+IGPS
		case 4:// BLUETOOTH+IGPS
			if (gpsService) {
				result = isPAUSA_GRABACION;
			}
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Registered with LocationManager for the GPS provider. It posts provider changes as
	 * notifications and stores the last status for isConected.
	 */
	public class GPSLocationListener implements android.location.LocationListener {
		@Override
		public void onLocationChanged(Location location) {
		}

		/**
		 * Listener for status of the location provider.
		 */
		@Override
		public void onProviderDisabled(String provider) {
			showStatusBarNotification(NOTIFICATION_GPS, "Sailtracker", "Disabled: " + provider,
					true, null);
		}

		@Override
		public void onProviderEnabled(String provider) {
			showStatusBarNotification(NOTIFICATION_GPS, "Sailtracker", "Enabled: " + provider,
					true, null);
		}

		/**
		 * Listener for status of the location provider.
		 */
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			// Out-of-service and temporarily-unavailable statuses post under
			// NOTIFICATION_GPS_ERROR, which reuses the NOTIFICATION_GPS slot; AVAILABLE posts
			// nothing but is still stored.
			switch (status) {
			case LocationProvider.OUT_OF_SERVICE:
				String outOfService = getResources().getString(R.string.gps_out);
				// Display the information
				showStatusBarNotification(NOTIFICATION_GPS_ERROR, "Sailtracker", outOfService, true,
						null);
				break;
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				String temporarilyUnavailable = getResources().getString(
						R.string.gps_out_temporarily);
				// Display the information
				showStatusBarNotification(NOTIFICATION_GPS_ERROR, "Sailtracker",
						temporarilyUnavailable, true, null);
				break;
			default:
				break;
			}
			lastStatus = status;
		}
	}

	// Appends objects to an existing stream file without writing a new header
	private static class AppendableObjectOutputStream extends ObjectOutputStream {
		public AppendableObjectOutputStream(OutputStream out) throws IOException {
			super(out);
		}

		/**
		 * Used in this class only when the .ruta file already exists; a new file takes its header
		 * from a plain ObjectOutputStream.
		 */
		@Override
		protected void writeStreamHeader() throws IOException {
		}
	}

	/**
	 * Milliseconds by which a fix must be newer than the current best to be accepted on age alone
	 * in isBetterLocation.
	 */
	private static final int LOCATION_WAIT = 10000;
	/**
	 * Fused update interval and LocationManager minimum time, in milliseconds; minDistanceMeters
	 * is the matching minimum move.
	 */
	private static long minTimeMillis = 2000;
	private static final int minTimeMillis_inicial = 2000;

	private static long minDistanceMeters = 5;
	private static float minAccuracyMeters = 35;
	private static boolean showingDebugToast = false;
	private int GPS_MODE;

	// FONDEO
	private Handler mHandlerFondeoiGPS;
	private SharedPreferences settings;
	private ArrayTubular Ruta;
	/**
	 * elapsedRealtime of the last stored track row; 0 means none yet.
	 */
	private long timeUltimaPosicionEstela;

	/**
	 * Internal GPS position in Position form; null until the first accepted or last-known fix.
	 */
	private Position Posicion;
	private double COG;
	private double SOG;
	private Time Time;

	private Position lastPosicion;
	/**
	 * Anchor point for alarmaFondeo; null means the next tick with a fix sets it.
	 */
	private Position posicionFondeo;
	NotificationManager mNM;

	/**
	 * True between a successful startNavigationGPSInternalService and
	 * stopNavigationGPSInternalService.
	 */
	private boolean gpsService;
	private GpsStatus gpsstatus;
	private boolean isGRABANDO;
	private boolean isPAUSA_GRABACION;

	// Define a listener that responds to location updates
	private LocationManager lm;
	/**
	 * Open .ruta object stream of the current internal recording, or null; pararGrabacion and
	 * stopNavigationGPSInternalService close and clear it.
	 */
	private ObjectOutputStream outRuta;
	private GPSLocationListener locationListener;

	private GoogleApiClient mGoogleApiClient;
	private LocationRequest mLocationRequest;
	/**
	 * Best fix accepted so far, compared against each new one in isBetterLocation.
	 */
	private Location lastLocation;
	private String NombreFichero;

	/**
	 * Last LocationProvider status from GPSLocationListener; 0 until the first status report.
	 */
	private int lastStatus = 0;
	private Handler mHandler = null;

	/**
	 * Static, so the count is shared by every instance of this service class.
	 */
	private static int iNumClientes = 0;
	// ALARMA PROFUNDIDAD
	private MediaPlayer mediaPlayer;
	/**
	 * Mute flag used only in mode 2; the other modes use the thread's flag.
	 */
	private boolean mute;

	private boolean POLAR_SOG=true;
	/**
	 * Best speed per polar cell from internal fixes, 13 rows by 37 columns, filled by
	 * calcularPolariGPS.
	 */
	private double polariGPS[][] = new double[13][37];
	private NavigationServiceThread navigationServiceThread;
	private IAISServiceThread iAISThread;

	/**
	 * ID under which showStatusBarNotification last posted or built a notification.
	 */
	private int NotificacionID = NOTIFICATION_CONNECT;

	/**
	 * Action strings and request codes for the notification buttons; onStartCommand compares the
	 * action strings.
	 */
	public static final String ACTION_DISCONNECT = "ACTION_DISCONNECT";
	public static final int iACTION_DISCONNECT = 1052688;
	public static final String ACTION_DISMISS_ALARM_PROFUNDIDAD = "ACTION_DISMISS_ALARM_PROFUNDIDAD";
	public static final int iACTION_DISMISS_ALARM_PROFUNDIDAD = 1052689;
	public static final String ACTION_DISMISS_ALARM_FONDEO = "ACTION_DISMISS_ALARM_PROFUNDIDAD";
	public static final int iACTION_DISMISS_ALARM_FONDEO = 1052690;

	public static final int NOTIFICATION_CONNECT = 1184274;
	public static final int NOTIFICATION_DISCONNECT = 1184275;
	public static final int NOTIFICATION_ERROR = 1184276;
	public static final int NOTIFICATION_RECORD = 1184277;
	public static final int NOTIFICATION_RECORD_STOP = 1184278;
	public static final int NOTIFICATION_GPS = 1184280;
	public static final int NOTIFICATION_PAUSE = 1184281;
	public static final int NOTIFICATION_ALARMA_PROFUNDIDAD = 1184288;
	public static final int NOTIFICATION_ALARMA_PROFUNDIDAD_CANCEL = 1184289;
	public static final int NOTIFICATION_ALARMA_FONDEO = 1184290;
	public static final int NOTIFICATION_ALARMA_FONDEO_CANCEL = 1184291;
	public static final int NOTIFICATION_GPS_ERROR = 1184292;

	private final NavigationServiceBinder servicebinder = new NavigationServiceBinder(this);
	DatagramSocket udpSocket;

	double LAST_AVRCALCULADO180 = 0;
	double LAST_VVRCALCULADO = 0;
	private Bitmap bitmapPlay = null;
	private Bitmap bitmapWarning = null;

	/**
	 * Manually entered wind speed and angle, set through setManualVVA and setManualAVA180 and used
	 * when the thread gives no calculated value.
	 */
	private double ManualVVA=0;
	private double ManualAVA180=0;
	// Time of the last route sample in the internal modes; 0 makes the next tick take one at once.
	private long timeUltimaPosicion;
	/**
	 * Route sampling loop for internal-mode recording, first posted by iniciarGrabacion and
	 * removed by pararGrabacion. Each tick takes a sample when the GrabaRuta interval (seconds,
	 * default 600) has passed or the course changed by more than 45 degrees since the previous
	 * tick, then reposts itself for one second later.
	 */
	private Runnable mGrabaDatosGPS = new Runnable() {
		
		// COG seen on the previous tick, starting at 0, so the turn test compares consecutive
		// seconds, not the course at the last sample.
		private double ultimoCOG;

		@Override
		public void run() {
			int GrabaRuta = Integer.parseInt(settings.getString("GrabaRuta",
					"600"));
			long Now = SystemClock.elapsedRealtime();
			// Example: with GrabaRuta 600 a sample is due after more than 600000 ms. A turn from
			// 350 to 30 between ticks gives an angle of 40 and no sample; a turn from 0 to 90
			// gives 90 and a sample.
			if (timeUltimaPosicion == 0 || (Now - timeUltimaPosicion) > (GrabaRuta*1000)||getAnguloCOG(COG, ultimoCOG)>45) {
				grabaRutaGPSInterno();
				timeUltimaPosicion=Now;
			}
			//GRABAMOS EL ULTIMO COG
			ultimoCOG=COG;
			mHandler.postDelayed(mGrabaDatosGPS, 1000);
		}

	};

	/**
	 * Handler entry for the anchor loop; alarmaFondeo reposts this same instance, so
	 * removeCallbacks(mFondeo) stops the loop.
	 */
	private Runnable mFondeo = new Runnable() {
		@Override
		public void run() {
			alarmaFondeo();
		}
	};

}
