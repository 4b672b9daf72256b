/*
 * Lets the user create or edit a line with two ends, A and B, by typing degrees and minutes or by
 * tapping and dragging markers on an embedded map, and saves it through LineBD. onCreateDialog
 * builds the form and fills it from editedLine. onStart asks for the map asynchronously and starts
 * a one-second poll that moves a rotated boat marker using the host activity's realtime data
 * service. onMapReady draws the stored waypoints and lines and, when a line is being edited,
 * frames it on screen. Map taps and marker drags write coordinates into the A or B fields, and the
 * OK button parses those fields back into signed decimal degrees. map stays null until onMapReady,
 * so every callback that touches it either checks it or only runs after the map exists.
 */
package telleria.sailtracker;

import static java.lang.Math.abs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

import net.sf.marineapi.nmea.util.Position;

/**
 * The framework re-creates fragments through the no-argument constructor, so editedLine is kept
 * in the saved state and taken back in onCreate; a re-created dialog still edits its line.
 */
@SuppressLint("ValidFragment")
public class AddLineDialogFragment extends DialogFragment implements
		GoogleMap.OnMapClickListener, GoogleMap.OnMarkerDragListener, GoogleMap.OnMapLongClickListener, GoogleMap.OnCameraIdleListener, GoogleMap.OnMyLocationButtonClickListener, OnMapReadyCallback {

	/**
	 * Posts pollRunnable on the thread that built it in onCreate; onStart and onStop use it to
	 * start and stop the polling loop.
	 */
	private Handler handler;
	
	private View dialogView;
	private EditText nameField;
	private EditText latDegreesA, latMinutesA, lonDegreesA, lonMinutesA;
	private EditText latDegreesB, latMinutesB, lonDegreesB, lonMinutesB;
	private RadioButton radioSatellite, radioNormal;
	private RadioButton radioLineA, radioLineB;
	private RadioGroup lineRadioGroup;
	
	private LineBD bdLine;
	
	private SharedPreferences prefs;
	
	/**
	 * Rows from WaypointBD, each a TreeMap read by the keys "Name", "Lat" and "Long".
	 */
	private ArrayList<TreeMap> waypointRows;
	/**
	 * Rows from LineBD, each a TreeMap read by the keys "Name", "LatA", "LongA", "LatB" and
	 * "LongB".
	 */
	private ArrayList<TreeMap> lineRows;
	/**
	 * Markers for the ends of the line under edit. onMapReady resets them to null after
	 * map.clear(). addLineMarkers sets them when a stored end equals pointA or pointB, and
	 * onMapClick sets them on the first tap for each end.
	 */
	private Marker markerA, markerB;
	/**
	 * White segment between markerA and markerB, kept so that each redraw removes the previous one
	 * first.
	 */
	private Polyline routePolyline;
	
	/**
	 * Stored ends of editedLine. addLineMarkers uses them to tell which stored markers belong to
	 * the line being edited.
	 */
	private LatLng pointA, pointB;
	/**
	 * Chooses which end a map tap fills. The radio group changes it, and it starts on A.
	 */
	private boolean lineASelected=true;
	
	/**
	 * Row being edited, read by the keys Id, Name, LatA, LongA, LatB and LongB, or null when a new
	 * line is being created.
	 */
	private TreeMap editedLine;

	/**
	 * Edit mode: the row's values pre-fill the form and its Id picks the row to update on OK.
	 */
	public AddLineDialogFragment(TreeMap myEditedLine){
		editedLine = myEditedLine;
	}
	
	/**
	 * Used when the framework re-creates the fragment; editedLine then comes back from the saved
	 * state in onCreate.
	 */
	public AddLineDialogFragment(){
		
	}
	
	/**
	 * Reposts itself every 1000 ms whether or not it updated anything, so it runs until onStop
	 * removes it. updateFromGps runs only while the service reports a connection.
	 */
	private Runnable pollRunnable = new Runnable() {
	    public void run() {
	       
	    	if (activity!= null && activity.getRealdataService()!=null){
	        	
	        	if(activity.getRealdataService().isConected()){
	        		updateFromGps();
	        	}
	        	
	        }
	        // The repost sits outside the checks, so polling continues while the fragment is
	        // detached or the service is disconnected.
	        handler.postDelayed(pollRunnable, 1000);
	    }
	};

	/**
	 * Embedded map view. It must receive the fragment's lifecycle calls, which the overrides below
	 * forward.
	 */
	private MapView mapView;
	/**
	 * Null until onMapReady delivers it.
	 */
	private GoogleMap map;
	/**
	 * Last known own position, from the service or from the map's location layer.
	 */
	private LatLng myLatLng;
	/**
	 * Created from the first position and extended with every later one.
	 */
	private LatLngBounds.Builder boundsBuilder;
	/**
	 * Host activity, set in onAttach and cleared in onDetach; the poll loop checks it for null.
	 */
	private NavigationActivityDrawer activity;
	private Position gpsPosition;
	/**
	 * Degrees used to rotate the boat icon, computed by setOrientation.
	 */
	private float orientation;
	/**
	 * Unrotated boat image loaded in onCreate; every position update makes a rotated copy of it.
	 */
	private Bitmap boatBitmap = null;
	/**
	 * Own-position marker, replaced on every update in GPS modes 0 and 1.
	 */
	private Marker myMarker;
	/**
	 * Boat name and sail number from preferences, read in onResume and shown as the marker title
	 * "prefix/suffix".
	 */
	private String titlePrefix;
	private String titleSuffix;
	
	@Override
	public void onStop(){
		super.onStop();
		// Stops the self-reposting loop; onStart posts it again.
		handler.removeCallbacks(pollRunnable);
	}
	
	
	/**
	 * Sobre la orientacion global de la camara (map), ajusta la orientacion a mostrar en el icono de my Position 
	 * @param heading
	 */
	public void setOrientation(float heading){
		// orientacion entre [0..360]-range
		float mapOrientation = map.getCameraPosition().bearing;
		// Adds the heading to the map's reverse bearing. For example, camera bearing 30 and
		// heading 90 give (330 + 90) % 360 = 60. Callers must ensure map is non-null, which
		// updateFromGps checks before calling.
		orientation = ((360.0f -  mapOrientation) + heading) % 360 ; 
	}
	
	/**
	 * Refreshes the own position, but only once the map exists and the activity and its service
	 * are present.
	 */
	private void updateFromGps(){
		if (map != null && activity!=null && activity.getRealdataService()!=null){
			gpsPosition =  activity.getRealdataService().getPosicion();
			
			if (gpsPosition!=null){

				// Modes 0 and 1 take the service's position and draw the boat marker. Every other
				// mode reads the map's own location layer and only records the position.
				switch (activity.getRealdataService().getGPS_MODE()){
				// GPS modes 0 and 1 take the position from the service
				case 0:
				case 1:
										
					myLatLng =  new LatLng(gpsPosition.toLatitudGoogle(), gpsPosition.toLongitudGoogle());
					
					if (boundsBuilder == null){
						boundsBuilder =  LatLngBounds.builder().include(myLatLng);
					}else{
						boundsBuilder.include(myLatLng);
					}
					
					// Computes orientation before the bitmap is rotated, because the rotation
					// below uses it.
					setOrientation((float)activity.getRealdataService().getHDT());
					
					Matrix matrix = new Matrix();
			        matrix.postRotate(orientation);
			        // Builds a new bitmap rotated by orientation with filtering, leaving
			        // boatBitmap unchanged for the next tick.
			        Bitmap rotatedBitmap = Bitmap.createBitmap(boatBitmap, 0, 0, boatBitmap.getWidth(), 
			        		boatBitmap.getHeight(), matrix, true);
			           
					if (myMarker == null){
				
						MarkerOptions markerOptions = new MarkerOptions().position(myLatLng)
								.title(titlePrefix+"/"+titleSuffix)
								.icon(BitmapDescriptorFactory.fromBitmap(rotatedBitmap))
				              .anchor(0.5f, 0.5f);
						
					     myMarker  = map.addMarker(markerOptions);
					     

					}else{


						// The icon changes on every tick, so the old marker is removed and a new
						// one is added in its place.
						MarkerOptions markerOptions = new MarkerOptions().position(myLatLng)
								.title(titlePrefix+"/"+titleSuffix)
								.icon(BitmapDescriptorFactory.fromBitmap(rotatedBitmap))
				              .anchor(0.5f, 0.5f);
						
						myMarker.remove();
			            myMarker  = map.addMarker(markerOptions);
					}
			           
					
					break;
					
				default:
					
					// If getMyLocation throws IllegalStateException, the location button is
					// disabled and the position stays unchanged for this tick.
					Location aux = null;
					try{
					 aux =  map.getMyLocation();
					}catch(IllegalStateException e){
						map.getUiSettings().setMyLocationButtonEnabled(false);
						e.printStackTrace();
					}
					
					if (aux != null){
						myLatLng =  new LatLng(aux.getLatitude(), aux.getLongitude());
						if (boundsBuilder == null){
							boundsBuilder =  LatLngBounds.builder().include(myLatLng);
						}else{
							boundsBuilder.include(myLatLng);
						}
					}
					break;
				}
			}
		}
	}

	/**
	 * Draws every stored waypoint as a marker, reloading all rows on each call. A row with a
	 * missing value fails when it is unboxed and is skipped, and the remaining rows are still
	 * drawn.
	 */
	private void addWaypointMarkers (){	
		
		String name; 
		double latDegrees,  lonDegrees;

		// bd is opened in onCreate, so this must run after it, as it does from onMapReady.
		waypointRows = bd.getAllRowsAsArrays();
		
		Iterator<TreeMap> iter = waypointRows.iterator();// obtain list of waypoints
		
		while (iter.hasNext() ){

			try{
				TreeMap clave =  iter.next();
				// get waypoints & add marker
				name = (String) clave.get("Name");
				latDegrees =  (Double) clave.get("Lat");
				lonDegrees =  (Double) clave.get("Long");

				MarkerOptions mk = new MarkerOptions()
				.position(new LatLng(latDegrees,lonDegrees))
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.poswaypoint))
				.snippet(String.format("Lat=%01.4f Long=%01.4f", latDegrees,lonDegrees))
				.title(name);
				map.addMarker(mk);

			}catch(NullPointerException e){
				e.printStackTrace();
				
			}catch(NumberFormatException e){
				e.printStackTrace();
				
			}
		}
	}
	
	/**
	 * Draws every stored line with a green A marker and a red B marker. A grey segment is added
	 * only for lines other than the one being edited.
	 */
	private void addLineMarkers (){	
		
		String name; 
		double latDegreesA,  lonDegreesA, latDegreesB,  lonDegreesB;

		lineRows = bdLine.getAllRowsAsArrays();
		
		Iterator<TreeMap> iter = lineRows.iterator();// obtain list of lines
		
		while (iter.hasNext() ){
			
			try{
				// Each iteration is wrapped on its own, so one broken row does not stop the rest.
				TreeMap clave =  iter.next();
				// get lines & add marker
				name = (String) clave.get("Name");
				latDegreesA =  (Double) clave.get("LatA");
				lonDegreesA =  (Double) clave.get("LongA");
				latDegreesB =  (Double) clave.get("LatB");
				lonDegreesB =  (Double) clave.get("LongB");

				LatLng aux_pointA = new LatLng(latDegreesA, lonDegreesA);
				LatLng aux_pointB = new LatLng(latDegreesB, lonDegreesB);
				
				MarkerOptions mkA = new MarkerOptions()
				.position(new LatLng(latDegreesA,lonDegreesA))
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.posverde))
				.snippet(String.format("Lat=%02.4f Long=%03.4f", latDegreesA,lonDegreesA))
				.title(name+"-A");
				
				Marker mA=null;
				// An end equal to pointA belongs to the edited line, so it becomes markerA and
				// later taps move it instead of adding a second marker. For a new line pointA is
				// null and the comparison is false.
				if (aux_pointA.equals(pointA)){
					markerA = map.addMarker(mkA);
				}
				else{
				    mA = map.addMarker(mkA);
				}
				
				MarkerOptions mkB = new MarkerOptions()
				.position(new LatLng(latDegreesB,lonDegreesB))
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.posrojo))
				.snippet(String.format("Lat=%02.4f Long=%03.4f", latDegreesB,lonDegreesB))
				.title(name+"-B");
				
				Marker mB=null;
				// Same rule for end B and markerB.
				if (aux_pointB.equals(pointB)){
					markerB = map.addMarker(mkB);
				}else{
				    mB	= map.addMarker(mkB);
				}
				// Both markers are local only when neither end matched the edited line. The edited
				// line's segment is drawn in white by onMapReady instead.
				if (mA!=null && mB!=null){
					LatLng aux_pAA = new LatLng(latDegreesA,lonDegreesA);
					LatLng aux_pBB = new LatLng(latDegreesB,lonDegreesB);
					PolylineOptions auxPr =
			                 new PolylineOptions().add(aux_pAA).add(aux_pBB).color(Color.LTGRAY).width(2);
					map.addPolyline(auxPr);
				}
				
			}catch(NullPointerException e){
				e.printStackTrace();
				
			}catch(NumberFormatException e){
				e.printStackTrace();
				
			}
		}
	}
	
	private WaypointBD bd;
	/**
	 * Counter kept under "LINE_AUTOINC". It names new lines "Line<n>" and is increased after every
	 * successful OK, for edits as well as new lines.
	 */
	private int lineAutoIncrement;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Pick a style based on the sdk version
		setStyle(DialogFragment.STYLE_NO_FRAME, Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 
	            android.R.style.Theme_Material_Dialog : android.R.style.Theme_Holo_Dialog);

		// onAttach runs before onCreate, so activity is already set here.
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);

		// Restores the edited row after re-creation; it was saved by onSaveInstanceState.
		if (savedInstanceState != null){
			editedLine = (TreeMap) savedInstanceState.getSerializable("editedLine");
		}

		// Both database helpers are opened here and closed in onDestroy.
		bd = new WaypointBD (getActivity());
		bdLine = new LineBD (getActivity());
		
		handler = new Handler();
		
		// Source image for the rotated boat marker in updateFromGps.
		boatBitmap =  ((BitmapDrawable) getResources().getDrawable(R.drawable.myposition)).getBitmap();
		
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_insert_line, null);
		
		// The checked radio button decides whether map taps fill end A or end B.
		lineRadioGroup = (RadioGroup) dialogView.findViewById(R.id.radioGroup1);
		radioLineA = (RadioButton) dialogView.findViewById(R.id.radioButtonLineA);
		radioLineB = (RadioButton) dialogView.findViewById(R.id.radioButtonLineB);
		
		lineRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
	         public void onCheckedChanged(RadioGroup group, int checkedId) {
	           // find which radio button is selected
	        	 switch(checkedId) {
	        	 case R.id.radioButtonLineA:
	        		 lineASelected=true;
	        		 break;
	        	 case R.id.radioButtonLineB:
	        		 lineASelected=false;
	        		 break;
	        		 
	        	 }
	         }
		 });
		
		nameField = (EditText) dialogView.findViewById(R.id.EditTextViewAddWaypointName);
		
		// Editores de grados: posiciones A
		latDegreesA = (EditText) dialogView
				.findViewById(R.id.EditTextAddWaypointLatitudGradosA);
		latMinutesA = (EditText) dialogView
				.findViewById(R.id.EditTextAddWaypointLatitudMinutosA);
		lonDegreesA = (EditText) dialogView
				.findViewById(R.id.EditTextAddWaypointLongitudGradosA);
		lonMinutesA = (EditText) dialogView
				.findViewById(R.id.EditTextAddWaypointLongitudMinutosA);
		
		// Editores de grados: posiciones B
		latDegreesB = (EditText) dialogView
				.findViewById(R.id.EditTextAddWaypointLatitudGradosB);
		latMinutesB = (EditText) dialogView
				.findViewById(R.id.EditTextAddWaypointLatitudMinutosB);
		lonDegreesB = (EditText) dialogView
				.findViewById(R.id.EditTextAddWaypointLongitudGradosB);
		lonMinutesB = (EditText) dialogView
				.findViewById(R.id.EditTextAddWaypointLongitudMinutosB);
		

		// Click listener's de los radio button del mapa
		radioSatellite = (RadioButton) dialogView.findViewById(R.id.radioButtonSatelite);
		// The Normal option starts checked, matching the terrain type that onMapReady sets first.
		radioNormal = (RadioButton) dialogView.findViewById(R.id.radioButtonNormal);
		
		radioSatellite.setChecked(false);
		radioNormal.setChecked(true);
		
		radioSatellite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				radioSatellite.setChecked(true);
				radioNormal.setChecked(false);
				// Before onMapReady the map is null, so a click only changes the checked state.
				if (mapView!= null && map!= null){
					map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				}
			
			}
		});
		radioNormal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				radioNormal.setChecked(true);
				radioSatellite.setChecked(false);
				if (mapView!= null && map!= null){
					// The Normal option uses the terrain map type, not the plain one.
					map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
				}
			
			}
		});
		
		// With LINE_AUTOINC = 3 the default name is "Line3". When editing, the stored name
		// replaces it just below.
		lineAutoIncrement =   prefs.getInt("LINE_AUTOINC", 0);
		String defaultLineName = "Line"+lineAutoIncrement;
		nameField.setText(defaultLineName);
				
		// Splits each stored decimal coordinate into whole degrees and minutes for the form. For
		// example, -36.5 becomes degrees -36 and minutes abs(-0.5 * 60) = 30.000.
		if (editedLine!= null){
			
		   // Rellena los campos con la linea seleccionada para su edicion
		   nameField.setText((CharSequence)editedLine.get("Name"));
		   
		   /////////////
		   // Point A //
		   /////////////
		   
		   double latA = (Double)editedLine.get("LatA");
		   double lonA = (Double)editedLine.get("LongA");
		   
		   // degree 
		   int latA_z = (int) latA;
		   // minutes
		   double latA_min = abs((latA - latA_z) * 60);
		   
		   // degree 
		   int lonA_z = (int) lonA;
		   // minutes
		   double lonA_min = abs((lonA - lonA_z) * 60);
		   
		   // Caso especial, -1 < x < 0: la parte entera no conserva el signo
		   if (latA <= -1e-07 && latA > -1){
			   latDegreesA.setText("-"+latA_z);
		   }else{
			   latDegreesA.setText(""+latA_z);
		   }
		   
		   if (lonA <= -1e-07 && lonA > -1){
			   lonDegreesA.setText("-"+lonA_z);
		   }else{
			   lonDegreesA.setText(""+lonA_z);
		   }
		   
		   // String.format uses the default locale, so minutes may contain a comma. The OK handler
		   // swaps ',' for '.' before parsing.
		   latMinutesA.setText(String.format("%01.3f", latA_min));
		   lonMinutesA.setText(String.format("%01.3f", lonA_min));
		   
		   /////////////
		   // Point B //
		   /////////////
		   
		   double latB = (Double)editedLine.get("LatB");
		   double lonB = (Double)editedLine.get("LongB");
		   
		   // degree 
		   int latB_z = (int) latB;
		   // minutes
		   double latB_min = abs((latB - latB_z) * 60);
		   
		   // degree 
		   int lonB_z = (int) lonB;
		   // minutes
		   double lonB_min = abs((lonB - lonB_z) * 60);
		   
		   if (latB <= -1e-07 && latB > -1){
			   latDegreesB.setText("-"+latB_z);
		   }else{
			   latDegreesB.setText(""+latB_z);
		   }
		   
		   if (lonB <= -1e-07 && lonB > -1){
			   lonDegreesB.setText("-"+lonB_z);
		   }else{
			   lonDegreesB.setText(""+lonB_z);
		   }
		   
		   latMinutesB.setText(String.format("%01.3f", latB_min));
		   lonMinutesB.setText(String.format("%01.3f", lonB_min));
		   
		   // Lets addLineMarkers in onMapReady recognise this line's stored ends.
		   pointA = new LatLng(latA, lonA);
		   pointB = new LatLng(latB, lonB);
		   
		}
		
		
		// Look for the views & init the map
		mapView = (MapView) dialogView.findViewById(R.id.map);
		// Receives the saved state so the map view can restore its own state.
		mapView.onCreate(savedInstanceState);
		
		int theme = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)?  android.R.style.Theme_Material_Dialog_NoActionBar : android.R.style.Theme_Holo_Dialog_NoActionBar;
		
		return new AlertDialog.Builder(getActivity(), theme)
		.setIcon(R.drawable.ic_action_place)
		.setView(dialogView)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				
				// The dialog is dismissed first; the EditText fields are still held, so their text
				// can still be read below.
				dismiss();

				String name = nameField.getText().toString(); 

				try{
					double aux, aux_min;
					
					////////////
					// Point A
					////////////
					
					// npi, p.Ej "19"
					String _L = latDegreesA.getText().toString();
					
					// valor: "32.55"
					String l = latMinutesA.getText().toString();
					
				    // pi, p.Ej "0"
					String _Lo = lonDegreesA.getText().toString();

					// valor, p.Ej "12.4"
					String lo = lonMinutesA.getText().toString();

					// Captura los grados Latitud
					aux=0.0;
					// Text from toString is never null. An empty or invalid entry fails parsing,
					// prints the error and leaves the value at 0.0.
					if (_L != null){   
						try{
							aux = Double.parseDouble(_L.replace(',','.')); // string -> double)
						}catch (NumberFormatException nfe){
							nfe.printStackTrace();
						}
					}
					
					// Captura los minutos Latitud
					aux_min=0.0;
					if (l != null){   
						try{
							aux_min = Double.parseDouble(l.replace(',','.')); // valor de los minutos 
						}catch (NumberFormatException nfe){
							nfe.printStackTrace();
						}
					}

					// Builds the magnitude from absolute values; the sign is applied afterwards
					// from the degree text. For example, "-36" and "30" give 36.5, which is
					// negated to -36.5.
					double latA = abs(aux) + abs(aux_min/60); // 0-90 formato decimal
					
					// Captura los grados Longitud
					aux=0.0;
					if (_Lo != null){   
						try{
							aux = Double.parseDouble(_Lo.replace(',','.')); // string -> double
						}catch (NumberFormatException nfe){
							nfe.printStackTrace();
						}
					}

					// Captura los minutos Longitud
					aux_min=0.0;
					if (lo != null){   
						try{
							aux_min = Double.parseDouble(lo.replace(',','.')); // valor de los minutos 
						}catch (NumberFormatException nfe){
							nfe.printStackTrace();
						}
					}
					
					
					// A minus sign typed in the minutes field is dropped by abs; only the degree
					// field carries the sign.
					double longA = abs(aux)+ abs(aux_min/60);
					
					// Si esta en hemisferio sur/inferior la parte entera es negativa
					if (_L.startsWith("-")){
						latA=-latA;
					}

					// Si esta en hemisferio oeste/occidental la parte entera es negativa
					if (_Lo.startsWith("-")){
						longA=-longA;
					}
					
					
					////////////
					// Point B
					////////////
					
					// Degrees - npB, p.Ej "19"
					_L = latDegreesB.getText().toString();
					
					// minutes - valor: "32.55"
					l = latMinutesB.getText().toString();
					
				    // degrees
					_Lo = lonDegreesB.getText().toString();

					// minutes
					lo = lonMinutesB.getText().toString();

					// Captura los grados Latitud 
					aux=0.0;
					if (_L != null){   
						try{
							aux = Double.parseDouble(_L.replace(',','.')); // string -> double
						}catch (NumberFormatException nfe){
							nfe.printStackTrace();
						}
					}
					
					// Captura los minutos Latitud
					aux_min=0.0;
					if (l != null){   
						try{
							aux_min = Double.parseDouble(l.replace(',','.')); // valor de los minutos 
						}catch (NumberFormatException nfe){
							nfe.printStackTrace();
						}
					}

					double latB = abs(aux) + abs(aux_min/60); // 0-90 formato decimal
					
					aux=0.0;
					if (_Lo != null){   
						try{
							aux = Double.parseDouble(_Lo.replace(',','.')); // string -> double
						}catch (NumberFormatException nfe){
							nfe.printStackTrace();
						}
					}

					// Captura los minutos Longitud
					aux_min=0.0;
					if (lo != null){   
						try{
							aux_min = Double.parseDouble(lo.replace(',','.')); // valor de los minutos 
						}catch (NumberFormatException nfe){
							nfe.printStackTrace();
						}
					}
					
					
					double longB = abs(aux)+ abs(aux_min/60);
					
					// Si esta en hemisferio inferior la parte entera es negativa
					if (_L.startsWith("-")){
						latB=-latB;
					}

					// Si esta en hemisferio occidental la parte entera es negativa
					if (_Lo.startsWith("-")){
						longB=-longB;
					}

					// Updates the row with the stored Id when editing; otherwise adds a new row.
					// Both calls pass 0 as the last argument.
					if (editedLine!=null){
                    	
                    	// actualizar linea
                        long rowId =  (Long) editedLine.get("Id");
                        bdLine.updateRow(rowId, name, 
                        		latA, // Pto A
                        		longA,
                        		latB,  // Pto B
                        		longB,
                        		0);
                        
                    }else{
                    	
                    	// nueva linea
                    	bdLine.addRow (nameField.getText().toString(), 
                    			latA,
                    			longA, 
                    			latB, 
                    			longB, 
                    			0); 
                       
                    }

                    //Increment lineAutoIncrement counter +1
					SharedPreferences.Editor editor = prefs.edit();
					// The counter grows even when an existing line was only edited.
					lineAutoIncrement++;
                    editor.putInt("LINE_AUTOINC", lineAutoIncrement);
                    editor.commit();

                    // Aqui se ha producido el cambio de estado
                    activity.checkEstadoWaypontLine(); 
                    
					
				}catch (NullPointerException e){
					e.printStackTrace();
				}catch(NumberFormatException  e){
					e.printStackTrace();
				}
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dismiss();
			}
		}).create();
	}

	/**
	 * The host must be a NavigationActivityDrawer; otherwise this cast throws ClassCastException.
	 */
	@Override
	public void onAttach (Activity activity) {
		super.onAttach(activity);
		this.activity = (NavigationActivityDrawer) activity;
	}
	
	@Override
	public void onDetach(){
		super.onDetach();
		// Cleared so the poll loop stops calling the service after detach.
		activity=null;
	}

	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
		// Read on every resume, so a changed boat name appears on the next marker rebuild.
		titlePrefix = prefs.getString("NombreBarco", (String) getResources().getText(R.string.Nombrebarco));
		titleSuffix = prefs.getString("NVela", (String) getResources().getText(R.string.NVela));
	}
	
	@Override
	public void onStart(){
		super.onStart();
	    // Requests the map on each start; onMapReady then rebuilds all markers.
	    mapView.getMapAsync(this);
	    
	    // lanza el gestor que actualizara la GUI de la posicion GPS
	    handler.postDelayed(pollRunnable, 1);
	}
	
	@Override
	public void onPause() {
		// The map view is paused before the fragment itself pauses.
		mapView.onPause();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		mapView.onDestroy();
		// Closes the helpers opened in onCreate.
		bd.close();
		bdLine.close();
	    super.onDestroy();
	}
	
	@Override
	public void onLowMemory() {
	    super.onLowMemory();
	    mapView.onLowMemory();
	}
	
	@Override
	public void onSaveInstanceState(Bundle bundle){
		super.onSaveInstanceState(bundle);
		// Keeps the map's own state and the edited row for re-creation.
		mapView.onSaveInstanceState(bundle);
		bundle.putSerializable("editedLine", editedLine);
	}
	
	@Override
	public void onMapLongClick(LatLng point) {
	}
	
	/**
	 * Converts the tapped point to degrees and minutes in the selected end's fields, then creates
	 * or moves that end's marker and redraws the segment. For -36.5 the cast gives -36.0 and the
	 * minutes are 30.000.
	 */
	@Override
	public void onMapClick(LatLng point) {
 
		double lat = (int) point.latitude;
		// For -0.25 the cast gives 0.0. Negating gives -0.0, which String.format prints as "-0",
		// so the sign survives for the OK handler. The minutes are abs(-0.25 * 60) = 15.000.
		if (point.latitude <=-1e-07 && point.latitude >-1){ 
			// Caso especial, latitud negativa podría ser -0.---
			lat= -lat;
		}
		double lat_min = abs((point.latitude - lat) * 60);
		
		double lon = (int) point.longitude;
		if (point.longitude <=-1e-07 && point.longitude >-1){// Caso especial, longitud negativa -1 < x < 0
			lon= -lon;
		}
		double lon_min = abs((point.longitude - lon) * 60);
		
		if (lineASelected){
			latDegreesA.setText(String.format("%01.0f", lat));
			latMinutesA.setText(String.format("%01.3f", lat_min));
			
			lonDegreesA.setText(String.format("%01.0f", lon));
			lonMinutesA.setText(String.format("%01.3f", lon_min));
		}else{
			latDegreesB.setText(String.format("%01.0f", lat));
			latMinutesB.setText(String.format("%01.3f", lat_min));
			
			lonDegreesB.setText(String.format("%01.0f", lon));
			lonMinutesB.setText(String.format("%01.3f", lon_min));
		}
		
		// Un click provoca el scroll automatico del mapa, lo cual no debe ser asi. 
		mapView.setFocusable(true);
		mapView.requestFocus();
		
		String name = nameField.getText().toString();
		// toString never returns null, so the fallback name is not used in practice. An empty
		// field still produces titles such as "-LineA".
		if (name == null){
			name = "MarkerWaypoint";
		}
		
		// If not exit marker, create it & add 'A' 'B' name esquema
		if (lineASelected){ // LINE A
			// The first tap creates a draggable marker; later taps only move it.
			if (markerA==null){
				markerA =  map.addMarker(new MarkerOptions()
				         .position(point)
				         .title(name+"-LineA")
				         .draggable(true)
				         .visible(true)
				         .icon(BitmapDescriptorFactory.fromResource(R.drawable.posverde)));
			}else{
				markerA.setPosition(point);
			}
		}else{ // LINE B
			if (markerB==null){
				markerB =  map.addMarker(new MarkerOptions()
				         .position(point)
				         .title(name+"-LineB")
				         .draggable(true)
				         .visible(true)
				         .icon(BitmapDescriptorFactory.fromResource(R.drawable.posrojo)));
			}else{
				markerB.setPosition(point);
			}
		}

		// Ambos marcadores activos
		if (markerA!=null && markerB!=null){
			PolylineOptions routeLine =
	                 new PolylineOptions().add(markerA.getPosition()).add(markerB.getPosition()).color(Color.WHITE).width(2);
			// Liberar recursos primero
			if (routePolyline != null){
				routePolyline.remove();
			}
			routePolyline = map.addPolyline(routeLine);
		}

	}

	/**
	 * Updates the fields live while a marker is dragged. Any marker other than markerA fills the B
	 * fields. The segment is redrawn only in onMarkerDragEnd.
	 */
	@Override
	public void onMarkerDrag(Marker marker) {
		
	
		if (marker!=null){
			
			LatLng point = marker.getPosition(); // give you the lat, lon of the dropped item
			
			double lat = (int) point.latitude;
			if (point.latitude <=-1e-07 && point.latitude >-1){ 
				// Caso especial, latitud negativa podría ser -0.---
				lat= -lat;
			}

			double lat_min = abs((point.latitude - lat) * 60);
			
			double lon = (int) point.longitude;
			if (point.longitude <=-1e-07 && point.longitude >-1){ // Caso especial, longitud negativa -1 < x < 0
				lon= -lon;
			}
			
			double lon_min = abs((point.longitude - lon) * 60);
			
			
			// The dragged marker decides which end's fields it fills, whatever end the radio
			// group has selected for taps.
			if (marker.equals(markerA)){
				latDegreesA.setText(String.format("%01.0f", lat));
				latMinutesA.setText(String.format("%01.3f", lat_min));
				
				lonDegreesA.setText(String.format("%01.0f", lon));
				lonMinutesA.setText(String.format("%01.3f", lon_min));
			}else{
				latDegreesB.setText(String.format("%01.0f", lat));
				latMinutesB.setText(String.format("%01.3f", lat_min));
				
				lonDegreesB.setText(String.format("%01.0f", lon));
				lonMinutesB.setText(String.format("%01.3f", lon_min));
			}
			
		}
	}
	
	/**
	 * Writes the dropped position into the fields and redraws the white segment between the two
	 * end markers.
	 */
	@Override
	public void onMarkerDragEnd(Marker marker) {
		
		if (marker!=null){
			
			LatLng point = marker.getPosition(); // give you the lat, lon of the dropped item
			
			double lat = (int) point.latitude;
			if (point.latitude <=-1e-07 && point.latitude >-1){ 
				// Caso especial, latitud negativa podría ser -0.---
				lat= -lat;
			}

			double lat_min = abs((point.latitude - lat) * 60);
			
			
			double lon = (int) point.longitude;
			if (point.longitude <=-1e-07 && point.longitude >-1){ // Caso especial, longitud negativa -1 < x < 0
				lon= -lon;
			}
			
			double lon_min = abs((point.longitude - lon) * 60);
			
			if (marker.equals(markerA)){
				latDegreesA.setText(String.format("%01.0f", lat));
				latMinutesA.setText(String.format("%01.3f", lat_min));
				
				lonDegreesA.setText(String.format("%01.0f", lon));
				lonMinutesA.setText(String.format("%01.3f", lon_min));
			}else{
				latDegreesB.setText(String.format("%01.0f", lat));
				latMinutesB.setText(String.format("%01.3f", lat_min));
				
				lonDegreesB.setText(String.format("%01.0f", lon));
				lonMinutesB.setText(String.format("%01.3f", lon_min));
			}
			
			
			// Ambos marcadores activos
			if (markerA!=null && markerB!=null){
				PolylineOptions routeLine =
		                 new PolylineOptions().add(markerA.getPosition()).add(markerB.getPosition()).color(Color.WHITE).width(2);
				// Liberar recursos primero
				if (routePolyline != null){
					routePolyline.remove();
				}
				
				routePolyline = map.addPolyline(routeLine);
			}

			
			
		}
		
	}
	/**
	 * Fills the fields as soon as a drag begins, using the same conversion as onMapClick.
	 */
	@Override
	public void onMarkerDragStart(Marker marker) {

		if (marker!=null){
			
			LatLng point = marker.getPosition(); // give you the lat, lon of the dropped item
			
			double lat = (int) point.latitude;
			if (point.latitude <=-1e-07 && point.latitude >-1){
				// Caso especial, latitud negativa podría ser -0.---
				lat= -lat;
			}
			double lat_min = abs((point.latitude - lat) * 60);
			
			
			double lon = (int) point.longitude;
			if (point.longitude <=-1e-07 && point.longitude >-1){ // Caso especial, longitud negativa -1 < x < 0
				lon= -lon;
			}
			double lon_min = abs((point.longitude - lon) * 60);
			
			if (marker.equals(markerA)){
				latDegreesA.setText(String.format("%01.0f", lat));
				latMinutesA.setText(String.format("%01.3f", lat_min));
				
				lonDegreesA.setText(String.format("%01.0f", lon));
				lonMinutesA.setText(String.format("%01.3f", lon_min));
			}else{
				latDegreesB.setText(String.format("%01.0f", lat));
				latMinutesB.setText(String.format("%01.3f", lat_min));
				
				lonDegreesB.setText(String.format("%01.0f", lon));
				lonMinutesB.setText(String.format("%01.3f", lon_min));
			}
			

		}
	}
	
	@Override
	public void onCameraIdle() {
	}

	/**
	 * Returns true only when this method moved the camera itself. Returning false lets the map run
	 * its default my-location behaviour.
	 */
	@Override
	public boolean onMyLocationButtonClick() {
		boolean avisarEvento=false;
		
		if (map != null && activity.getRealdataService()!=null){
			
			// In modes 2 to 4 the map's own location is applied to the selected end as if tapped,
			// and the method returns false.
			switch (activity.getRealdataService().getGPS_MODE()){
			
			case 2: 
			case 3:
			case 4:
				Location aux=null; 
				aux =  map.getMyLocation();
				
				if (aux!=null ){
		            
		        	LatLng displayLocation =  new LatLng(aux.getLatitude(), aux.getLongitude());
		        	onMapClick(displayLocation);
	
					
				}
				
				break;
				
			default: 

				// The other modes use the service position while it is connected, otherwise the
				// map's location. Either one fills the selected end, and the camera is then
				// animated to it.
				LatLng displayLocation;

				// gestion myLocation
				// se verifica que existan datos validos
				if (activity.getRealdataService().isConected()){
					Position posicion =  activity.getRealdataService().getPosicion();

					if (posicion != null){

						// Caso TODO OK
						displayLocation =  new LatLng(posicion.toLatitudGoogle(), 
								posicion.toLongitudGoogle());
						onMapClick(displayLocation);

					}else{
						// With no usable position the camera stays put and the method returns
						// false.
						displayLocation=null;
					}
				}else{
					// myLocation por defecto
					Location aux1 =  map.getMyLocation();
					if (aux1!=null ){

						displayLocation =  new LatLng(aux1.getLatitude(), aux1.getLongitude());
						onMapClick(displayLocation);

					}else{
						displayLocation=null;
					}
				}
			
			    // Zoom show
			    if (displayLocation != null){
					// Zoom view

					CameraPosition cameraPosition = new CameraPosition.Builder()
					.target(displayLocation)      // Sets the center of the map to displayLocation
					.zoom(15.5f)          // Sets the zoom ( 15.5 )
					.bearing(0)      			 // Sets the orientation of the camera to north
					.build(); 					 // Creates a CameraPosition from the builder
					// North-up view at zoom 15.5; setting avisarEvento to true stops the map from
					// running its default behaviour.
					map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), null);
					avisarEvento=true;
				}
				break;
			}
		}
		return avisarEvento;
	}

	/**
	 * Stores the map, registers the listeners, checks location permission, then rebuilds every
	 * marker and frames the line being edited.
	 */
	@Override
	public void onMapReady(GoogleMap googleMap) {
		  
		
		map =  googleMap;

		map.setOnMapClickListener(this);
		map.setOnMapLongClickListener(this);
		map.setOnCameraIdleListener(this);
		map.setOnMarkerDragListener(this); 
		
		// Checked only on Android M and later. If neither the fine nor the coarse location
		// permission is granted, an error dialog is shown and the host activity is finished.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			Sailtracker.ErrorDialog(getActivity(), "ERROR", "The user (You) don't provide location access. Exiting...");
			getActivity().finish();
		} else {
		
			map.setMyLocationEnabled(true); // modo nativo
		  
			map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
			map.getUiSettings().setMapToolbarEnabled(false);
			
			// Listener boton My Location
			map.setOnMyLocationButtonClickListener(this);

			
			// onStart requests the map on every start, so clear() wipes the previous markers.
			// markerA and markerB are reset because their markers are gone.
			map.clear();
			markerA =null;
			markerB =null;
			
			addWaypointMarkers();
			// Relies on pointA and pointB already set by onCreateDialog; they are assigned again
			// below.
			addLineMarkers();
			
			if (editedLine!=null	){
				try {
					String name = (String) editedLine.get("Name");
					
					double lat_a = (Double) editedLine.get("LatA");
					
					double lon_a = (Double) editedLine.get("LongA");

					double lat_b = (Double) editedLine.get("LatB");
					
					double lon_b = (Double) editedLine.get("LongB");
					
					pointA = new LatLng(lat_a, lon_a);
					pointB = new LatLng(lat_b, lon_b);
					
					if (pointA!=null && pointB!=null){
						
						LatLng aux_pA = new LatLng(lat_a, lon_a);
						LatLng aux_pB = new LatLng(lat_b, lon_b);
						PolylineOptions routeLine =
				                 new PolylineOptions().add(aux_pA).add(aux_pB).color(Color.WHITE).width(2);
					
						// The edited line is drawn in white, while other lines are drawn in grey
						// by addLineMarkers.
						map.addPolyline(routeLine);
						
						CameraPosition cameraPosition = new CameraPosition.Builder()
						.target(pointA)      // Sets the center of the map to displayLocation
						.zoom(15.5f)          // Sets the zoom ( 15.5 )
						.bearing(0)      			 // Sets the orientation of the camera to north
						.build(); 					 // Creates a CameraPosition from the builder
						
						LatLng NEBound;
						// Bounds come from the per-axis max and min of the two ends. For example,
						// A (43.30, -2.00) and B (43.32, -1.98) give SW (43.30, -2.00) and NE
						// (43.32, -1.98).
						NEBound= new LatLng(Math.max(pointA.latitude,pointB.latitude), Math.max(pointA.longitude, pointB.longitude));
						LatLng SWBound;
						SWBound= new LatLng(Math.min(pointA.latitude,pointB.latitude), Math.min(pointA.longitude, pointB.longitude));
			
						try{
							// newLatLngBounds without a size throws IllegalStateException before
							// the map has been laid out; the fallback passes an explicit 400 x 400
							// size. Both use 10 px padding.
							map.animateCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(SWBound, NEBound), 10));
						}catch(IllegalStateException e){
							// no se ha llamado method draw a previously
							map.animateCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(SWBound, NEBound), 400, 400, 10));
						}
					}

				} catch (NullPointerException e) {
					e.printStackTrace();
				} catch (ClassCastException e){
					e.printStackTrace();
				}
					
			}
		}
		
	}
	
}
