/*
 * Hosts the main screen and links its tabs, the sessions drawer and NavigationService: onCreate
 * starts and binds the service, and every call that reaches the service first checks
 * realdataService, which is null until onServiceConnected and again after onDestroy. The tabs poll
 * this activity each second for the service, the countdown text and the active local target, and
 * checkEstadoMenu rebuilds the options menu only when the service's state changes. A local
 * waypoint or line, taken from the waypoint and line tables, becomes the navigation target and is
 * mirrored in preferences. The drawer's sessions list calls back here to open, delete, join or
 * plot session files in the data folder.
 */
package telleria.sailtracker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.backup.BackupManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.maps.model.CameraPosition;

import net.sf.marineapi.nmea.util.Waypoint;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.TreeMap;

/**
 * Main screen: the seven tabs in a pager, the sessions list in the drawer, the options menu, and
 * the link to NavigationService, which it starts and binds.
 */
public class NavigationActivityDrawer extends Activity implements SesionListFragment.SessionCallbacks {

	int iTag = 0;

	/**
	 * Set by the binding callback and cleared on disconnect or destroy, so every caller must allow
	 * null.
	 */
	private NavigationService realdataService = null;
	private SharedPreferences prefs;
	private DrawerLayout drawerLayout;
	private NavigationViewPager viewPager;
	NavigationPagerAdapter pagerAdapter;
	/**
	 * Pager position of the shown tab, set through setFragmentVisible; tabs compare it with their
	 * own number (NavigationFragment uses 1) and refresh only while visible.
	 */
	private int fragmentVisible = 0;
	private CameraPosition cameraPosition = null;
	private ProgressDialog dialogIndeterminate = null;

	/**
	 * While a local target is active, exactly one of bWaypointLocal and bWaypointLocalLine is
	 * true, the matching waypointActivo or lineWaypointActivo is set, and idWaypointLocal holds
	 * its table row id; cancelLocalWaypoint clears all of them together.
	 */
	private boolean bWaypointLocal = false;
	private boolean bWaypointLocalLine = false;
	private long idWaypointLocal = -1;
	private Waypoint waypointActivo = null;
	private LineWaypoint lineWaypointActivo = null;

	/**
	 * crono is null when no countdown runs; cronoTick is the mm:ss text the tabs show, the end
	 * text once the countdown reaches zero, and null after cancelCrono.
	 */
	private CountDownTimer crono = null;
	private String cronoTick = null;

	// Service state last shown in the menu: connected, recording, paused, muted
	private String estadoMenu = "";

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast holds because the service returns its own NavigationServiceBinder, which
			// hands back the running service object.
			realdataService = ((NavigationServiceBinder) service).getService();
			// An activity launched with the disconnect extra stops the service as soon as it can
			// reach it; onNewIntent covers an activity that already exists.
			if (getIntent() != null && getIntent().hasExtra(NavigationService.ACTION_DISCONNECT)) {
				desconectar();
			}
			// Menu items depend on service state, which could not be read before binding.
			invalidarMenus();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			realdataService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		setContentView(R.layout.activity_main_drawer);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// The menu is rebuilt when the drawer opens or closes, because onCreateOptionsMenu
		// inflates the main menu only while the drawer is closed.
		drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
			@Override
			public void onDrawerOpened(View drawerView) {
				invalidateOptionsMenu();
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				invalidateOptionsMenu();
			}
		});
		viewPager = (NavigationViewPager) findViewById(R.id.pager);
		pagerAdapter = new NavigationPagerAdapter(this, getFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		// All seven tabs stay alive: each refreshes only while shown, and the map's wind dial writes
		// into the Wind tab's texts.
		viewPager.setOffscreenPageLimit(6);

		// The sessions list in the drawer loads in the background and dismisses this when done
		dialogIndeterminate = ProgressDialog.show(this, null, getString(R.string.main_cargando_sesiones), true, true);

		// Starting the service keeps it running after this activity unbinds; when the intent asks
		// to disconnect, the service is only bound, so it can be reached and stopped in
		// onServiceConnected.
		Intent intent = new Intent(this, NavigationService.class);
		if (!getIntent().hasExtra(NavigationService.ACTION_DISCONNECT)) {
			startService(intent);
		}
		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stored so that onServiceConnected, if binding completes later, reads the newest intent's
		// extra.
		setIntent(intent);
		if (intent.hasExtra(NavigationService.ACTION_DISCONNECT)) {
			desconectar();
		}
	}

	@Override
	protected void onDestroy() {
		// Cancelled first so that onFinish cannot write preferences or play the alarm after this
		// activity is gone.
		cancelCrono();
		// A service that was only bound can stop once unbound; a started one keeps running.
		unbindService(serviceConnection);
		realdataService = null;
		super.onDestroy();
	}

	public NavigationService getRealdataService() {
		return realdataService;
	}

	public EstelaBD getEstelaBD() {
		if (realdataService == null) return null;
		return realdataService.getEstelaBD();
	}

	public String iniciarGrabacion(double timeFrom) {
		if (realdataService == null) return null;
		return realdataService.iniciarGrabacion(timeFrom);
	}

	private void conectar() {
		// The binding made in onCreate stays in place, so only a start command is sent here.
		startService(new Intent(this, NavigationService.class));
		invalidarMenus();
	}

	private void desconectar() {
		if (realdataService != null) {
			realdataService.pararGrabacion();
			realdataService.stopService();
		}
		invalidarMenus();
	}

	public int getFragmentVisible() {
		return fragmentVisible;
	}

	public void setFragmentVisible(int position) {
		fragmentVisible = position;
	}

	/** The licence: a Features timestamp of the last three days, as SesionDetailActivity reads it. */
	public boolean isPRO() {
		// Example: a timestamp stored two days ago gives a difference of 172800000 ms, under
		// 259200000 (3 × 24 × 3600 × 1000), so true; 0 means the key was never set and gives
		// false.
		long millis = prefs.getLong("Features", 0);
		return millis != 0 && System.currentTimeMillis() - millis <= 259200000;
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	public void setCameraPosition(CameraPosition position) {
		cameraPosition = position;
	}

	// ---- Manual wind

	public void showDialogManualAVA() {
		ManualAVAFragment.newInstance().show(getFragmentManager(), "ManualAVA");
	}

	public void showDialogManualVVA() {
		ManualVVAFragment.newInstance().show(getFragmentManager(), "ManualVVA");
	}

	/**
	 * The text is trimmed so spaces around a typed number still parse; a valid value is dropped
	 * when no service is bound.
	 */
	public void setManualAVA(String texto) {
		try {
			double angulo = Double.parseDouble(texto.trim());
			if (realdataService != null) realdataService.setManualAVA180(angulo);
		} catch (NumberFormatException e) {
			// an empty or bad entry changes nothing
		}
	}

	public void setManualVVA(String texto) {
		try {
			double velocidad = Double.parseDouble(texto.trim());
			if (realdataService != null) realdataService.setManualVVA(velocidad);
		} catch (NumberFormatException e) {
			// an empty or bad entry changes nothing
		}
	}

	// ---- Local waypoint and line

	public boolean isbWaypointLocal() {
		return bWaypointLocal;
	}

	public boolean isbWaypointLocalLine() {
		return bWaypointLocalLine;
	}

	public Waypoint getWaypointActivo() {
		return waypointActivo;
	}

	public LineWaypoint getLineWaypointActivo() {
		return lineWaypointActivo;
	}

	/**
	 * The row must carry Name, Lat and Long (signed decimal degrees) and Id; a missing key throws
	 * a NullPointerException on unboxing. The coordinates go to preferences as strings, and commit
	 * writes them at once.
	 */
	public void setLocalWaypoint(TreeMap row) {
		String name = (String) row.get("Name");
		double lat = (Double) row.get("Lat");
		double lon = (Double) row.get("Long");
		waypointActivo = Sailtracker.newWaypoint(name, lat, lon);
		lineWaypointActivo = null;
		idWaypointLocal = (Long) row.get("Id");
		bWaypointLocal = true;
		bWaypointLocalLine = false;
		prefs.edit().putBoolean("waypointLocal", true).putString("WaypointName", name)
				.putString("WaypointLat", String.valueOf(lat)).putString("WaypointLong", String.valueOf(lon)).commit();
		invalidarMenus();
	}

	/**
	 * Only the waypointLocal flag goes to preferences here; the line's two points are kept in
	 * memory.
	 */
	public void setLocalLine(TreeMap row) {
		lineWaypointActivo = new LineWaypoint((String) row.get("Name"), (Double) row.get("LatA"), (Double) row.get("LongA"),
				(Double) row.get("LatB"), (Double) row.get("LongB"));
		waypointActivo = null;
		idWaypointLocal = (Long) row.get("Id");
		bWaypointLocalLine = true;
		bWaypointLocal = false;
		prefs.edit().putBoolean("waypointLocal", true).commit();
		invalidarMenus();
	}

	/** Clears the local waypoint or line; the NMEA waypoint is the target again. */
	public void cancelLocalWaypoint(View view) {
		bWaypointLocal = false;
		bWaypointLocalLine = false;
		waypointActivo = null;
		lineWaypointActivo = null;
		idWaypointLocal = -1;
		prefs.edit().putBoolean("waypointLocal", false).remove("WaypointName").remove("WaypointLat").remove("WaypointLong").commit();
		invalidarMenus();
	}

	/** After the waypoints or lines changed: the active one follows its edited row, or ends if deleted. */
	public void checkEstadoWaypontLine() {
		// Reads the whole table of the active kind and looks for the stored row id: reapplying the
		// row it finds picks up an edited name or coordinates, and a row that is gone ends the
		// target.
		if (bWaypointLocal || bWaypointLocalLine) {
			TreeMap activa = null;
			ArrayList<TreeMap> rows;
			if (bWaypointLocal) {
				WaypointBD bd = new WaypointBD(this);
				rows = bd.getAllRowsAsArrays();
				bd.close();
			} else {
				LineBD bd = new LineBD(this);
				rows = bd.getAllRowsAsArrays();
				bd.close();
			}
			for (TreeMap row : rows) {
				// Unboxing the Long compares ids by value rather than by object identity.
				if (((Long) row.get("Id")) == idWaypointLocal) activa = row;
			}
			if (activa == null) cancelLocalWaypoint(null);
			else if (bWaypointLocal) setLocalWaypoint(activa);
			else setLocalLine(activa);
		}
		invalidarMenus();
	}

	public void showAddWaypoint(TreeMap row) {
		AddWaypointDialogFragment dialog = (row == null) ? new AddWaypointDialogFragment() : new AddWaypointDialogFragment(row);
		dialog.show(getFragmentManager(), "AddWaypoint");
	}

	public void showAddLine(TreeMap row) {
		AddLineDialogFragment dialog = (row == null) ? new AddLineDialogFragment() : new AddLineDialogFragment(row);
		dialog.show(getFragmentManager(), "AddLine");
	}

	// ---- Countdown

	/** Starts the countdown from min:sec, replacing any running one; at zero the end text goes to textoSalida_. */
	public void iniciarCrono(int min, int sec) {
		// Cancelling first means two timers never both write cronoTick.
		cancelCrono();
		// Example: 5 min 30 s gives (300 + 30) × 1000 = 330000 ms; the long literals keep large
		// minute values from int overflow.
		long total = (min * 60L + sec) * 1000L;
		// Set before the timer starts, so the tabs show the full time until the first tick.
		cronoTick = String.format("%02d:%02d", min, sec);
		crono = new CountDownTimer(total, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				// Rounds up to whole seconds: 329400 ms left gives (329400 + 999) / 1000 = 330 s,
				// shown as 05:30, so the display does not drop a second early.
				long s = (millisUntilFinished + 999) / 1000;
				cronoTick = String.format("%02d:%02d", s / 60, s % 60);
			}

			@Override
			public void onFinish() {
				// crono becomes null but cronoTick keeps the end text, so a finished countdown (no
				// timer, text) differs from a cancelled one (both null).
				cronoTick = getString(R.string.main_salida);
				crono = null;
				prefs.edit().putString("textoSalida_", cronoTick).commit();
				playSoundCrono();
				vibrarCrono(1000);
			}
		};
		crono.start();
	}

	public void cancelCrono() {
		if (crono != null) crono.cancel();
		crono = null;
		cronoTick = null;
	}

	public CountDownTimer getCrono() {
		return crono;
	}

	public String getCronoTick() {
		return cronoTick;
	}

	public void vibrarCrono(int ms) {
		Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null) vibrator.vibrate(ms);
	}

	public void playSoundCrono() {
		// MediaPlayer.create returns null when the sound cannot be prepared; each player releases
		// itself on completion, so repeated alarms do not hold players.
		MediaPlayer player = MediaPlayer.create(this, R.raw.beep7long);
		if (player == null) return;
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		player.start();
	}

	// ---- Sessions (drawer)

	@Override
	public void onItemSelected(String fichero, String titulo, String fecha) {
		// The three values are wrapped in a Bundle stored under the EXTRA_INTENT key rather than
		// passed as separate extras, so the detail screen must unpack that Bundle.
		Bundle b = new Bundle();
		b.putString(SesionDetailActivity.FICHERO, fichero);
		b.putString(SesionDetailActivity.TITULO, titulo);
		b.putString(SesionDetailActivity.FECHA, fecha);
		Intent intent = new Intent(this, SesionDetailActivity.class);
		intent.putExtra(Intent.EXTRA_INTENT, b);
		startActivity(intent);
	}

	@Override
	public void Delete(ArrayList<String> ficheros, ArrayList<String> titulos) {
		// A session is a header file plus optional .ruta and .polar companions; all three are
		// deleted, and a missing one only makes delete return false.
		if (ficheros == null) return;
		for (String f : ficheros) {
			Sailtracker.getDataFile(this, f).delete();
			Sailtracker.getDataFile(this, f + ".ruta").delete();
			Sailtracker.getDataFile(this, f + ".polar").delete();
		}
		// Tells the backup service that app data changed, so the next backup includes it.
		new BackupManager(this).dataChanged();
	}

	/**
	 * Joins the sessions into a new one: a header, every route sample in time order and the polar
	 * tables merged cell by cell, keeping the highest speed.
	 */
	@Override
	public void Unir(ArrayList<String> ficheros, ArrayList<String> titulos) {
		if (ficheros == null || ficheros.isEmpty()) return;
		// The new session is named from the current time in milliseconds.
		String nombre = "sailtracker" + System.currentTimeMillis();
		String comentario = "";
		final ArrayList<Object> puntos = new ArrayList<Object>();
		final ArrayList<Date> fechas = new ArrayList<Date>();
		double[][] polar = null;
		try {
			for (String f : ficheros) {
				// The comment is the second header line of the first session that has a non-empty
				// one.
				if (comentario.isEmpty()) {
					BufferedReader br = new BufferedReader(new FileReader(Sailtracker.getDataFile(this, f)));
					br.readLine();
					String c = br.readLine();
					br.close();
					if (c != null) comentario = c;
				}
				File ruta = Sailtracker.getDataFile(this, f + ".ruta");
				if (ruta.exists()) {
					// A route is a stream of serialized objects with no count, so reading stops at
					// EOFException; each point's date is stored at the same index in fechas for
					// the sort below.
					ObjectInputStream in = new ObjectInputStream(new FileInputStream(ruta));
					try {
						while (true) {
							Object o = in.readObject();
							puntos.add(o);
							fechas.add(fechaDe(o));
						}
					} catch (EOFException e) {
						// end of the route
					} finally {
						in.close();
					}
				}
				File fPolar = Sailtracker.getDataFile(this, f + ".polar");
				if (fPolar.exists()) {
					ObjectInputStream in = new ObjectInputStream(new FileInputStream(fPolar));
					double[][] p = (double[][]) in.readObject();
					in.close();
					// Rows of 33 columns are shifted by four to fit the 37 angle columns, so a
					// cell in column 0 lands in column 4 (the 20° band of angleSteps); other
					// widths copy from column 0, and the bounds checks drop cells that do not fit.
					int desplazamiento = (p[0].length == 33) ? 4 : 0;
					// Allocated at the first polar found, sized by the speed and angle axes; it
					// starts at zero, so Math.max keeps the highest value seen for each cell.
					if (polar == null) polar = new double[Sailtracker.speedSteps.length][Sailtracker.angleSteps.length];
					for (int i = 0; i < p.length && i < polar.length; i++) {
						for (int j = 0; j < p[i].length && j + desplazamiento < polar[i].length; j++) {
							polar[i][j + desplazamiento] = Math.max(polar[i][j + desplazamiento], p[i][j]);
						}
					}
				}
			}

			// The header is four lines: the version tag, the comment, the titles joined with " +
			// ", and the join time in the device's medium date-time format.
			BufferedWriter bw = new BufferedWriter(new FileWriter(Sailtracker.getDataFile(this, nombre)));
			bw.write("V1.0" + "\n");
			bw.write(comentario + "\n");
			bw.write(android.text.TextUtils.join(" + ", titulos) + "\n");
			bw.write(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(new Date()) + "\n");
			bw.close();

			// Indexes are sorted instead of the points, because the points can be of several
			// SailData classes and only fechaDe knows their dates.
			if (!puntos.isEmpty()) {
				ArrayList<Integer> orden = new ArrayList<Integer>();
				for (int i = 0; i < puntos.size(); i++) orden.add(i);
				Collections.sort(orden, new Comparator<Integer>() {
					@Override
					public int compare(Integer a, Integer b) {
						Date da = fechas.get(a), db = fechas.get(b);
						// Undated points sort after dated ones: a null a against a dated b gives 1
						// − 0 = 1, and two nulls give 0. Collections.sort is stable, so ties keep
						// the order of the files.
						if (da == null || db == null) return (da == null ? 1 : 0) - (db == null ? 1 : 0);
						return da.compareTo(db);
					}
				});
				// Written only when some route was read, so joining sessions without routes yields
				// just the header and, if any, the polar.
				ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(Sailtracker.getDataFile(this, nombre + ".ruta")));
				for (Integer i : orden) out.writeObject(puntos.get(i));
				out.close();
			}
			if (polar != null) {
				ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(Sailtracker.getDataFile(this, nombre + ".polar")));
				out.writeObject(polar);
				out.close();
			}
			new BackupManager(this).dataChanged();
		} catch (IOException e) {
			Toast.makeText(this, "ERROR " + e, Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			Toast.makeText(this, "ERROR " + e, Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}

	/**
	 * Route points may be any of three SailData classes from different packages; anything else
	 * gets a null date, which the sort places last.
	 */
	private static Date fechaDe(Object o) {
		if (o instanceof telleria.util.SailData) return ((telleria.util.SailData) o).getDate();
		if (o instanceof SailData) return ((SailData) o).getDate();
		if (o instanceof telleria.sailtrackerpro.SailData) return ((telleria.sailtrackerpro.SailData) o).getDate();
		return null;
	}

	@Override
	public boolean isShowDrawer() {
		return drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START);
	}

	@Override
	public void showDialogPolar(ArrayList<String> ficheros, ArrayList<String> titulos) {
		PolarCombinadaDialogFragment.newInstance(ficheros, titulos).show(getFragmentManager(), "PolarCombinada");
	}

	@Override
	public void dismissDialogIndeterminate() {
		// Further calls do nothing once the dialog is dismissed and the field is null.
		if (dialogIndeterminate != null && dialogIndeterminate.isShowing()) dialogIndeterminate.dismiss();
		dialogIndeterminate = null;
	}

	// ---- Options menu

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// While the drawer is open the sessions list puts its own menu
		if (!isShowDrawer()) {
			getMenuInflater().inflate(R.menu.menu_main, menu);
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// With no service every flag is false, so Connect is the only state item shown.
		NavigationService s = realdataService;
		boolean activo = s != null && s.isActive();
		boolean grabando = s != null && s.isGrabando();
		boolean pausa = s != null && s.isPausaGrabacion();
		// Example: connected and recording but not paused shows Disconnect, Pause, Stop and Mute,
		// and hides Connect, Record and Continue.
		mostrar(menu, R.id.main_conectar, !activo);
		mostrar(menu, R.id.main_desconectar, activo);
		mostrar(menu, R.id.main_grabar, activo && !grabando);
		mostrar(menu, R.id.main_pausar, grabando && !pausa);
		mostrar(menu, R.id.main_continuar, grabando && pausa);
		mostrar(menu, R.id.main_parar, grabando);
		mostrar(menu, R.id.main_silenciar, activo);
		MenuItem mute = menu.findItem(R.id.main_silenciar);
		if (mute != null) mute.setChecked(s != null && s.isMute());
		return super.onPrepareOptionsMenu(menu);
	}

	private static void mostrar(Menu menu, int id, boolean visible) {
		MenuItem item = menu.findItem(id);
		if (item != null) item.setVisible(visible);
	}

	/** Called each second by the tabs: rebuilds the menu only when the service's state changed. */
	public void checkEstadoMenu() {
		NavigationService s = realdataService;
		// Example: connected, recording, not paused, not muted gives "truetruefalsefalse"; with no
		// service the string is empty.
		String estado = (s == null) ? "" : "" + s.isActive() + s.isGrabando() + s.isPausaGrabacion() + s.isMute();
		if (!estado.equals(estadoMenu)) {
			estadoMenu = estado;
			invalidateOptionsMenu();
		}
	}

	/**
	 * Rebuilds now and clears the stored state, so the next checkEstadoMenu also rebuilds whenever
	 * a service is bound.
	 */
	public void invalidarMenus() {
		estadoMenu = "";
		invalidateOptionsMenu();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		NavigationService s = realdataService;
		int id = item.getItemId();
		if (id == R.id.main_conectar) {
			conectar();
		} else if (id == R.id.main_desconectar) {
			desconectar();
		} else if (id == R.id.main_grabar) {
			// Recording is not started here; the dialog is shown instead.
			IniciarGrabacionFragment.newInstance().show(getFragmentManager(), "IniciarGrabacion");
		} else if (id == R.id.main_pausar) {
			if (s != null) s.pausarGrabacion();
		} else if (id == R.id.main_continuar) {
			if (s != null) s.continuarGrabacion();
		} else if (id == R.id.main_parar) {
			if (s != null) s.pararGrabacion();
		} else if (id == R.id.main_silenciar) {
			if (s != null) s.mute();
		} else if (id == R.id.main_waypoints) {
			WaypointDialogFragment.newInstance().show(getFragmentManager(), "Waypoints");
		} else if (id == R.id.main_ais) {
			AISFragment.newInstance(null, null).show(getFragmentManager(), "AIS");
		} else if (id == R.id.main_mapa_normal) {
			tipoMapa(1);
		} else if (id == R.id.main_mapa_satelite) {
			tipoMapa(2);
		} else if (id == R.id.main_mapa_relieve) {
			tipoMapa(3);
		} else if (id == R.id.main_borrar_estela) {
			// The trail drawn on the map and the one stored by the service are cleared separately;
			// the stored one only when the service is bound.
			if (pagerAdapter.sailMapFragment != null) pagerAdapter.sailMapFragment.clearEstela();
			EstelaBD estelaBD = getEstelaBD();
			if (estelaBD != null) estelaBD.deleteOldEntries((int) estelaBD.count());
		} else if (id == R.id.main_leyenda_polar) {
			if (pagerAdapter.polarFragment != null) pagerAdapter.polarFragment.toggleLegend();
		} else if (id == R.id.main_barometro) {
			startActivity(new Intent(this, PresionActivity.class));
		} else if (id == R.id.main_ajustes) {
			startActivity(new Intent(this, SettingsActivity.class));
		} else {
			return super.onOptionsItemSelected(item);
		}
		// Every item handled above ends with a forced menu rebuild, since several of them change
		// the service state.
		invalidarMenus();
		return true;
	}

	private void tipoMapa(int tipo) {
		// The choice is saved first, so it persists even when the map fragment does not exist yet.
		prefs.edit().putInt("iTipoMapa", tipo).commit();
		SailMapFragment mapa = pagerAdapter.sailMapFragment;
		if (mapa == null) return;
		// Any value other than 1 or 2 selects the terrain map.
		if (tipo == 1) mapa.setMapaNormal();
		else if (tipo == 2) mapa.setMapaSatelite();
		else mapa.setMapaRelieve();
	}
}
