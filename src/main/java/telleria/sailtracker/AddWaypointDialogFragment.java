/*
 * Shows a dialog where the user types or picks a waypoint's name and latitude/longitude in degrees
 * and decimal minutes, and saves it through WaypointBD as a new row or as an update of the row
 * passed to the constructor. A MapView in the dialog draws the stored waypoints and A/B lines once
 * onMapReady runs. Clicking the map, or dragging the green marker that the click creates, rewrites
 * the four coordinate fields. A Handler runs gpsPoller every second, from onStart until onStop, to
 * redraw a rotated boat icon at the position reported by the activity's data service. The activity
 * reference set in onAttach is needed by onCreate, the poller and the OK handler, and is cleared
 * again in onDetach.
 */
package telleria.sailtracker;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;
import android.widget.RadioButton;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.GoogleMap.OnMapLongClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerDragListener;
import com.google.android.gms.maps.GoogleMap.OnMyLocationButtonClickListener;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.TreeMap;

import net.sf.marineapi.nmea.util.Position;

@SuppressLint("ValidFragment")
public class AddWaypointDialogFragment extends DialogFragment implements OnMapClickListener, OnMapLongClickListener,
		OnMarkerDragListener, OnMyLocationButtonClickListener, OnMapReadyCallback {

	/**
	 * Database of A/B lines; each row is read as a TreeMap with Name, LatA, LongA, LatB and LongB.
	 */
	private LineBD lineDb;

	private SharedPreferences preferences;

	/**
	 * startMarker and endMarker receive line endpoints equal to startPoint or endPoint;
	 * clickMarker is the single draggable marker placed by map clicks.
	 */
	private Marker startMarker, endMarker, boatMarker, clickMarker;
	private LatLng startPoint, endPoint, startLatLng;

	/**
	 * Created lazily on the first boat fix and extended with each later fix.
	 */
	private LatLngBounds.Builder boundsBuilder;

	private WaypointBD waypointDb;
	private ArrayList<TreeMap> waypoints, lines;
	/**
	 * Row being edited, with Id, Name, Lat and Long keys; null means OK adds a new row.
	 */
	private TreeMap editedWaypoint;
	/**
	 * Null until onMapReady runs, so callbacks reaching the map before then must check it or catch
	 * the resulting exception.
	 */
	private GoogleMap map;
	private MapView mapView;
	private View dialogView;
	private EditText nameEdit, latDegEdit, latMinEdit, lonDegEdit, lonMinEdit;
	private RadioButton satelliteRadio, normalRadio;

	private Position boatPosition;

	private NavigationActivityDrawer navigationActivity;

	private String boatName, sailNumber;

	/**
	 * Rotation in degrees applied to boatIcon, set by setOrientation.
	 */
	private float bearing;


	/**
	 * Number appended to the default name "Waypoint", kept in preferences under WAYPOINT_AUTOINC.
	 */
	private int waypointCounter = 0;

	private Handler handler;
	// Refreshes the boat marker every second while the data service is connected
	private Runnable gpsPoller = new Runnable() {

		@Override
		public void run() {
			// onDetach sets navigationActivity to null, so the poller checks it before each use of
			// the service.
			if (navigationActivity != null && navigationActivity.getRealdataService() != null
					&& navigationActivity.getRealdataService().isConected())
				updateBoatMarker();
			// Reposts itself whether or not a fix was drawn; only onStop breaks the loop.
			handler.postDelayed(gpsPoller, 1000);
		}
	};

	/**
	 * Loaded in onCreate and copied rotated on each boat marker refresh.
	 */
	private Bitmap boatIcon = null;


	@Override
	public void onStop() {
		super.onStop();
		// Pairs with the post in onStart, so the poller runs only while the fragment is started.
		handler.removeCallbacks(gpsPoller);
	}

	public AddWaypointDialogFragment() {

	}

	/**
	 * Lets the dialog open on an existing row; OK then calls updateRow with the row's Id.
	 */
	public AddWaypointDialogFragment(TreeMap waypoint) {
		editedWaypoint = waypoint;
	}

	/**
	 * Subtracts the camera bearing so the icon points along the heading on a rotated map, e.g.
	 * camera 30 and heading 90 give (360 - 30 + 90) % 360 = 60.
	 */
	public void setOrientation(float orientation) {
		bearing = (360.f - map.getCameraPosition().bearing + orientation) % 360;
	}

	/**
	 * Called by gpsPoller; does nothing until both the map and the data service exist.
	 */
	private void updateBoatMarker() {
		if (map != null && navigationActivity != null && navigationActivity.getRealdataService() != null) {
			boatPosition = navigationActivity.getRealdataService().getPosicion();

			if (boatPosition != null) {
				// Flecha de la posición actual en función del modo seleccionado.
				switch (navigationActivity.getRealdataService().getGPS_MODE()) {
				// In GPS modes 0 and 1 the position comes from the service and the boat icon is
				// drawn; other modes only record the map's own location.
				case 0:
				case 1:
					LatLng posicion = new LatLng(boatPosition.toLatitudGoogle(), boatPosition.toLongitudGoogle());
					startLatLng = posicion;

					if (boundsBuilder == null) {
						boundsBuilder = new LatLngBounds.Builder();
						boundsBuilder.include(startLatLng);

					} else {
						boundsBuilder.include(startLatLng);
					}

					// Changing the orientation of the boat

					setOrientation((float) navigationActivity.getRealdataService().getHDT());
					Matrix matrix = new Matrix();
					matrix.postRotate(bearing);
					// Builds a new rotated copy each tick, so boatIcon itself never changes.
					Bitmap rotatedBoatIcon = Bitmap.createBitmap(boatIcon, 0, 0, boatIcon.getWidth(),
							boatIcon.getHeight(), matrix, true);

					if (boatMarker == null) {
						MarkerOptions mko = new MarkerOptions().position(posicion)
								.title(boatName + "/" + sailNumber)
								.icon(BitmapDescriptorFactory.fromBitmap(rotatedBoatIcon)).anchor(0.5f, 0.5f);

						boatMarker = map.addMarker(mko);
					} else {
						MarkerOptions mko = new MarkerOptions().position(posicion)
								.title(boatName + "/" + sailNumber)
								.icon(BitmapDescriptorFactory.fromBitmap(rotatedBoatIcon)).anchor(0.5f, 0.5f);

						// The marker is removed and added again rather than moved, because its
						// icon changes with every new bearing.
						boatMarker.remove();
						boatMarker = map.addMarker(mko);

					}
					break;

				default:
					Location myLoc;
					try {
						// An IllegalStateException here turns off the my-location button and
						// leaves myLoc null, so the bounds are left unchanged.
						myLoc = map.getMyLocation();
					} catch (IllegalStateException e) {
						map.getUiSettings().setMyLocationButtonEnabled(false);
						e.printStackTrace();
						myLoc = null;
					}

					if (myLoc != null) {
						startLatLng = new LatLng(myLoc.getLatitude(), myLoc.getLongitude());
						if (boundsBuilder == null) {
							boundsBuilder = new LatLngBounds.Builder();
							boundsBuilder.include(startLatLng);

						} else {
							boundsBuilder.include(startLatLng);
						}
					}
					break;
				}
			}
		}
	}

	/**
	 * Draws a green marker for each line's A end and a red one for its B end, joined by a grey
	 * polyline.
	 */
	private void addLineMarkers() {
		lines = lineDb.getAllRowsAsArrays();
		for (TreeMap line : lines) {
			try {
				// All five fields are read before any marker is added, so a row with a missing
				// value unboxes null, throws, and adds nothing.
				String nombre = (String) line.get("Name");
				double latA = (Double) line.get("LatA");
				double longA = (Double) line.get("LongA");
				double latB = (Double) line.get("LatB");
				double longB = (Double) line.get("LongB");

				LatLng puntoA = new LatLng(latA, longA);
				LatLng puntoB = new LatLng(latB, longB);

				/*
				 * Marcamos el punto A
				 */
				MarkerOptions mko = new MarkerOptions().position(new LatLng(latA, longA))
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.posverde))
						.snippet(String.format("Lat=%02.4f Long=%03.4f", latA, longA)).title(nombre + "-A");
				Marker mArriba = null;
				// An endpoint equal to startPoint or endPoint is kept in startMarker or endMarker;
				// that line's polyline is then skipped because its local marker stays null.
				if (puntoA.equals(startPoint)) {
					startMarker = map.addMarker(mko);
				} else {
					mArriba = map.addMarker(mko);
				}

				/*
				 * Marcamos el punto B
				 */
				mko = new MarkerOptions().position(new LatLng(latB, longB))
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.posrojo))
						.snippet(String.format("Lat=%02.4f Long=%03.4f", latB, longB)).title(nombre + "-B");
				Marker mAbajo = null;
				if (puntoB.equals(endPoint)) {
					endMarker = map.addMarker(mko);
				} else {
					mAbajo = map.addMarker(mko);
				}

				/*
				 * Trazamos linea entre A y B
				 */
				if (mArriba != null && mAbajo != null) {
					// The polyline is drawn only when both ends got ordinary markers.
					LatLng Arriba = new LatLng(latA, longA);
					LatLng Abajo = new LatLng(latB, longB);
					PolylineOptions polylineOptions = new PolylineOptions().add(Arriba).add(Abajo).color(0xFFCCCCCC)
							.width(2);

					map.addPolyline(polylineOptions);
				}

			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Adds one non-draggable marker per stored waypoint, titled with its name and with its
	 * coordinates in the snippet.
	 */
	private void addWaypointMarkers() {
		waypoints = waypointDb.getAllRowsAsArrays();
		for (TreeMap waypoint : waypoints) {
			// A row missing Lat or Long throws on unboxing and is skipped without a marker.
			try {
				String name = (String) waypoint.get("Name");
				double lat = (Double) waypoint.get("Lat");
				double lon = (Double) waypoint.get("Long");

				MarkerOptions mko = new MarkerOptions().position(new LatLng(lat, lon))
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.poswaypoint))
						.snippet(String.format("Lat=%02.4f Long=%03.4f", lat, lon)).title(name);
				// colocamos el marcador
				map.addMarker(mko);

			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int style = DialogFragment.STYLE_NO_FRAME;
		// Material dialog theme on Lollipop and later, Holo before.
		int theme = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP ? android.R.style.Theme_Material_Dialog
				: android.R.style.Theme_Holo_Dialog;
		this.setStyle(style, theme);

		// A re-created fragment comes through the empty constructor, so the edited row is taken
		// back from the saved state and OK still updates it.
		if (savedInstanceState != null)
			editedWaypoint = (TreeMap) savedInstanceState.getSerializable("editedWaypoint");

		// Relies on onAttach having set navigationActivity, which happens before onCreate.
		preferences = PreferenceManager.getDefaultSharedPreferences(navigationActivity);

		waypointDb = new WaypointBD(getActivity());
		lineDb = new LineBD(getActivity());

		handler = new Handler();
		// Decoded once here so each poller tick only has to rotate it.
		boatIcon = ((BitmapDrawable) this.getResources().getDrawable(R.drawable.myposition)).getBitmap();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_insert_waypoint, null);

		nameEdit = (EditText) dialogView.findViewById(R.id.EditTextViewAddWaypointName);
		latDegEdit = (EditText) dialogView.findViewById(R.id.EditTextAddWaypointLatitudGrados);
		latMinEdit = (EditText) dialogView.findViewById(R.id.EditTextAddWaypointLatitudMinutos);
		lonDegEdit = (EditText) dialogView.findViewById(R.id.EditTextAddWaypointLongitudGrados);
		lonMinEdit = (EditText) dialogView.findViewById(R.id.EditTextAddWaypointLongitudMinutos);
		satelliteRadio = (RadioButton) dialogView.findViewById(R.id.radioButtonSatelite);
		normalRadio = (RadioButton) dialogView.findViewById(R.id.radioButtonNormal);
		// Starts in the non-satellite state, matching the terrain type set in onMapReady.
		satelliteRadio.setChecked(false);
		normalRadio.setChecked(true);

		// Each radio button clears the other by hand and changes the map type only after the map
		// is ready.
		satelliteRadio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				satelliteRadio.setChecked(true);
				normalRadio.setChecked(false);
				if (mapView != null && map != null)
					map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			}
		});

		normalRadio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				normalRadio.setChecked(true);
				satelliteRadio.setChecked(false);
				if (mapView != null && map != null)
					map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
			}
		});

		// Proposes "Waypoint" plus the stored counter, e.g. "Waypoint7"; an edited row's name then
		// replaces it.
		waypointCounter = preferences.getInt("WAYPOINT_AUTOINC", 0);
		String userName = "Waypoint" + waypointCounter;
		nameEdit.setText(userName);
		if (editedWaypoint != null) {
			nameEdit.setText((CharSequence) editedWaypoint.get("Name"));
			double lat = (Double) editedWaypoint.get("Lat");
			double lon = (Double) editedWaypoint.get("Long");
			// Splits decimal degrees into whole degrees and minutes: 43.5 gives 43 and 30.000, and
			// -43.25 gives -43 and 15.000.
			double latd = (int) lat;
			// Between 0 and -1 the cast gives 0, which carries no sign; the explicit "-" written
			// below keeps it, so -0.5 is shown as "-0" and 30.000.
			if (lat <= -0.0000001 && lat > -1)
				latd = -latd;

			double latm = Math.abs((lat - latd) * 60);
			double lond = (int) lon;
			if (lon <= -0.0000001 && lon > -1)
				lond = -lond;

			double lonm = Math.abs((lon - lond) * 60);

			if (lat <= -0.0000001 && lat > -1)
				latDegEdit.setText(String.format("-%01.0f", Math.abs(latd)));
			else
				latDegEdit.setText(String.format("%01.0f", latd));

			if (lon <= -0.0000001 && lon > -1)
				lonDegEdit.setText(String.format("-%01.0f", Math.abs(lond)));
			else
				lonDegEdit.setText(String.format("%01.0f", lond));

			latMinEdit.setText(String.format("%01.3f", latm));
			lonMinEdit.setText(String.format("%01.3f", lonm));
		}

		// The MapView is handed the dialog's saved state so it can restore its own state.
		mapView = (MapView) dialogView.findViewById(R.id.map);
		mapView.onCreate(savedInstanceState);

		int theme = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP ? android.R.style.Theme_Material_Dialog_NoActionBar
				: android.R.style.Theme_Holo_Dialog_NoActionBar;

		return new AlertDialog.Builder(getActivity(), theme).setIcon(R.drawable.ic_action_place).setView(dialogView)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Dismissing first does not clear the fields, which are read after it.
						dismiss();
						String degBufferLat = latDegEdit.getText().toString();
						String minBufferLat = latMinEdit.getText().toString();
						String degBufferLon = lonDegEdit.getText().toString();
						String minBufferLon = lonMinEdit.getText().toString();
						try {
							double degLat, minLat, degLon, minLon, latitud, longitud;

							// An empty or unparsable field is left at 0 and the save goes on.
							degLat = 0f;
							if (degBufferLat != null)
								try {
									// A comma is turned into a point so input such as "12,5"
									// parses as 12.5.
									degLat = Double.parseDouble(degBufferLat.replace(',', '.'));
								} catch (NumberFormatException e) {
									e.printStackTrace();
								}

							minLat = 0f;
							if (minBufferLat != null)
								try {
									minLat = Double.parseDouble(minBufferLat.replace(',', '.'));
								} catch (NumberFormatException e) {
									e.printStackTrace();
								}

							degLon = 0f;
							if (degBufferLon != null)
								try {
									degLon = Double.parseDouble(degBufferLon.replace(',', '.'));
								} catch (NumberFormatException e) {
									e.printStackTrace();
								}
							minLon = 0f;
							if (minBufferLon != null)
								try {
									minLon = Double.parseDouble(minBufferLon.replace(',', '.'));
								} catch (NumberFormatException e) {
									e.printStackTrace();
								}

							// Magnitudes are summed and the sign comes only from a leading "-" on
							// the degree text, so "-0" with 30 minutes gives -0.5, and any minus
							// on the minutes is ignored.
							latitud = Math.abs(degLat) + Math.abs(minLat / 60.0);
							longitud = Math.abs(degLon) + Math.abs(minLon / 60.0);
							if (degBufferLat.startsWith("-"))
								latitud *= -1.0;
							if (degBufferLon.startsWith("-"))
								longitud *= -1.0;

							if (editedWaypoint != null) {
								Long id = (Long) editedWaypoint.get("Id");
								waypointDb.updateRow(id, nameEdit.getText().toString(), latitud, longitud, 0);
							} else {
								waypointDb.addRow(nameEdit.getText().toString(), latitud, longitud, 0);
							}

							SharedPreferences.Editor editor = preferences.edit();
							// The counter goes up after every save, editing included, so the next
							// default name moves on.
							waypointCounter++;
							editor.putInt("WAYPOINT_AUTOINC", waypointCounter);
							editor.commit();
							// Lets the activity react to the changed waypoint table.
							navigationActivity.checkEstadoWaypontLine();
						} catch (NullPointerException e) {
							e.printStackTrace();
						}
					}

				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						dismiss();

					}

				}).create();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		/** Getting the reference to the Navigation activity */
		navigationActivity = (NavigationActivityDrawer) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Clears the reference so the poller stops using the service once detached.
		navigationActivity = null;
	}

	@Override
	public void onResume() {
		// map may still be null here; boatName and sailNumber are read before the map call so they
		// are set even when it throws.
		try {
			super.onResume();
			mapView.onResume();

			boatName = preferences.getString("NombreBarco", (String) getResources().getText(R.string.Nombrebarco));
			sailNumber = preferences.getString("NVela", (String) getResources().getText(R.string.NVela));
			map.getUiSettings().setMapToolbarEnabled(false);

		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Dialog dialog = getDialog();
		if (dialog != null) {
			// Sizes the dialog window with the activity window's width and height attributes.
			LayoutParams lp = navigationActivity.getWindow().getAttributes();
			dialog.getWindow().setLayout(lp.width, lp.height);
		}

		// Got the map
		if (mapView != null)
			mapView = (MapView) dialogView.findViewById(R.id.map);
		// Asks for the map each start; onMapReady redraws everything when it arrives.
		mapView.getMapAsync(this);
		// Starts the poller almost at once; it then repeats every 1000 ms.
		handler.postDelayed(gpsPoller, 1);
	}

	@Override
	public void onPause() {
		mapView.onPause();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Closes both databases here, after which no marker reload or save can use them.
		mapView.onDestroy();
		waypointDb.close();
		lineDb.close();
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.onLowMemory();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
		// Keeps the edited row across re-creation; onCreate reads it back under the same key.
		outState.putSerializable("editedWaypoint", editedWaypoint);
	}

	@Override
	public void onMapLongClick(LatLng point) {

	}

	/**
	 * Fills the coordinate fields from the clicked point with the same degree/minute split as the
	 * edit path, and moves or creates the draggable green marker.
	 */
	@Override
	public void onMapClick(LatLng point) {

		double lati = (int) point.latitude;
		if (point.latitude <= -0.0000001 && point.latitude > -1)
			lati = -lati;
		double latd = Math.abs((point.latitude - lati) * 60);
		double longi = (int) point.longitude;
		if (point.longitude <= -0.0000001 && point.longitude > -1)
			longi = -longi;
		double longd = Math.abs((point.longitude - longi) * 60);

		latDegEdit.setText(String.format("%01.0f", lati));
		latMinEdit.setText(String.format("%01.3f", latd));
		lonDegEdit.setText(String.format("%01.0f", longi));
		lonMinEdit.setText(String.format("%01.3f", longd));

		// para que cierre el teclado
		mapView.setFocusable(true);
		// Taking focus onto the map moves it away from the text fields, closing the keyboard.
		mapView.requestFocus();

		String title = nameEdit.getText().toString();
		if (title == null)
			title = "MarkerWaypoint";

		// One marker is reused for all clicks; onMapReady sets it back to null after clearing the
		// map.
		if (clickMarker == null) {
			clickMarker = map.addMarker(new MarkerOptions()
					.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)).position(point)
					.title(title).draggable(true).visible(true));
		} else {
			// Only the position changes; the title stays whatever the name field held at the first
			// click.
			clickMarker.setPosition(point);
		}

	}

	/**
	 * Updates the fields continuously while the draggable marker moves, so they match where it is
	 * dropped.
	 */
	@Override
	public void onMarkerDrag(Marker marker) {
		if (marker != null) {
			LatLng point = marker.getPosition();
			double lati = (int) point.latitude;
			if (point.latitude <= -0.0000001 && point.latitude > -1)
				lati = -lati;
			double latd = Math.abs((point.latitude - lati) * 60);
			double longi = (int) point.longitude;
			if (point.longitude <= -0.0000001 && point.longitude > -1)
				longi = -longi;
			double longd = Math.abs((point.longitude - longi) * 60);
			latDegEdit.setText(String.format("%01.0f", lati));
			latMinEdit.setText(String.format("%01.3f", latd));
			lonDegEdit.setText(String.format("%01.0f", longi));
			lonMinEdit.setText(String.format("%01.3f", longd));
		}
	}

	@Override
	public void onMarkerDragEnd(Marker marker) {
		if (marker != null) {
			LatLng point = marker.getPosition();
			double lati = (int) point.latitude;
			if (point.latitude <= -0.0000001 && point.latitude > -1)
				lati = -lati;
			double latd = Math.abs((point.latitude - lati) * 60);
			double longi = (int) point.longitude;
			if (point.longitude <= -0.0000001 && point.longitude > -1)
				longi = -longi;
			double longd = Math.abs((point.longitude - longi) * 60);
			latDegEdit.setText(String.format("%01.0f", lati));
			latMinEdit.setText(String.format("%01.3f", latd));
			lonDegEdit.setText(String.format("%01.0f", longi));
			lonMinEdit.setText(String.format("%01.3f", longd));

		}
	}

	@Override
	public void onMarkerDragStart(Marker marker) {
		if (marker != null) {
			LatLng point = marker.getPosition();
			double lati = (int) point.latitude;
			if (point.latitude <= -0.0000001 && point.latitude > -1)
				lati = -lati;
			double latd = Math.abs((point.latitude - lati) * 60);
			double longi = (int) point.longitude;
			if (point.longitude <= -0.0000001 && point.longitude > -1)
				longi = -longi;
			double longd = Math.abs((point.longitude - longi) * 60);
			latDegEdit.setText(String.format("%01.0f", lati));
			latMinEdit.setText(String.format("%01.3f", latd));
			lonDegEdit.setText(String.format("%01.0f", longi));
			lonMinEdit.setText(String.format("%01.3f", longd));
		}
	}

	/**
	 * Puts the marker at the current position; returning true consumes the click, false leaves it
	 * to the map's default handling.
	 */
	@Override
	public boolean onMyLocationButtonClick() {

		LatLng position = null;

		if (map != null && navigationActivity.getRealdataService() != null) {
			switch (navigationActivity.getRealdataService().getGPS_MODE()) {

			// In modes 2 to 4 position stays null, so the method returns false even after the
			// marker is moved.
			case 2:
			case 3:
			case 4:
				// Only moves the marker; the camera is not recentred in these modes
				Location loc = map.getMyLocation();
				if (loc != null) {
					onMapClick(new LatLng(loc.getLatitude(), loc.getLongitude()));
				}
				break;
			default:

				// Other modes use the service's fix when it is connected and fall back to the
				// map's own location otherwise.
				if (navigationActivity.getRealdataService().isConected() == true) {
					Position myPosition = navigationActivity.getRealdataService().getPosicion();
					if (myPosition != null) {
						position = new LatLng(myPosition.toLatitudGoogle(), myPosition.toLongitudGoogle());
						onMapClick(position);
					}
				} else {
					Location location = map.getMyLocation();
					if (location != null) {
						position = new LatLng(location.getLatitude(), location.getLongitude());
						onMapClick(position);
					}
				}
				break;
			}

			// Centres on the new position at zoom 15.5 with north up.
			if (position != null) {
				CameraPosition cameraPosition = new CameraPosition.Builder().target(position).zoom(15.5f) // Sets the zoom
						.bearing(0) // Sets the orientation of the camera to north
						.build();
				map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), null);

				return true;
			}
		}
		return false;
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {

		map = googleMap;
		try {
			this.map.setOnMapClickListener(this);
			this.map.setOnMapLongClickListener(this);
			this.map.setOnMarkerDragListener(this);

			// On API 23 and later the dialog closes the activity only when both fine and coarse
			// location are denied.
			if ((Build.VERSION.SDK_INT >= 23) && (ActivityCompat.checkSelfPermission(getContext(),
					Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
					&& (ActivityCompat.checkSelfPermission(this.getContext(),
							Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {

				Sailtracker.ErrorDialog(getActivity(), "ERROR",
						"The user (You) don't provide location access. Exiting...");
				this.getActivity().finish();
				return;

			} else {
				this.map.setMyLocationEnabled(true);
				this.map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
				this.map.setOnMyLocationButtonClickListener(this);
				this.map.getUiSettings().setMapToolbarEnabled(false);
			}

		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		// Clears whatever an earlier onMapReady drew before the markers are added again.
		this.map.clear();

		// The cleared map no longer holds the old click marker, so the next click must create a
		// new one.
		this.clickMarker = null;

		addWaypointMarkers();
		addLineMarkers();

		/** Centro la posicion para que se muestre el waypoint editado */
		if (editedWaypoint != null) {
			// Centres on the edited row at zoom 15.5; a missing or wrongly typed field is caught
			// and the camera stays put.
			try {
				String name = (String) editedWaypoint.get("Name");
				double latitude = (Double) editedWaypoint.get("Lat");
				double longitude = (Double) editedWaypoint.get("Long");
				LatLng newLocation = new LatLng(latitude, longitude);
				CameraPosition cameraPosition = new CameraPosition.Builder().target(newLocation).zoom(15.5f) // Sets the zoom
						.bearing(0) // Sets the orientation of the camera to north
						.build();
				map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), null);
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (ClassCastException e) {
				e.printStackTrace();
			}
		}

	}
}
