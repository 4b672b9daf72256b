/*
 * Shows one saved sailing session on a Google map inside SesionDetailActivity. When the map is
 * ready, a background task reads the serialized samples from the session's ".ruta" file. It then
 * posts two runnables to the UI thread: first a copy of the samples into sailDataByTime, then the
 * drawing of the route. onPostExecute is posted after both, and it zooms to the collected bounds,
 * adds the stored waypoints and tells the activity the data is loaded. sailDataByTime is shared
 * with the info window adapter, and the options menu switches map type, re-zooms, toggles the
 * route drawing and locks pager swiping.
 */
package telleria.sailtracker;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.TreeMap;

public class SailMapFicheroFragment extends SupportMapFragment implements
		OnMapReadyCallback {

	private SesionDetailActivity activity;
    private GoogleMap map;
	private boolean autoCenter = true;
	/**
	 * Samples keyed by their timestamp in milliseconds, kept in file order. The same instance is
	 * handed to infoWindowAdapter, so it is refilled in place rather than replaced.
	 */
	private LinkedHashMap<Long, telleria.util.SailData> sailDataByTime = new LinkedHashMap<Long, telleria.util.SailData>();
	/**
	 * Stays null until the first point is drawn. map.clear does not reset it, so points from every
	 * redraw are added again and the bounds only grow.
	 */
	private LatLngBounds.Builder boundsBuilder = null;
	/**
	 * True while the route menu item shows the drawing with a marker on every sample.
	 */
	private boolean routeShown = false;
	private WaypointBD waypointDb;
	private LineBD lineDb;
	private ArrayList<TreeMap> waypointRows;
	private InfoWindowAdapterMarkerRuta infoWindowAdapter = null;
	/**
	 * Set when the fragment is recreated from a state that holds the "Save" flag written by
	 * onSaveInstanceState.
	 */
	private boolean hasSavedState;

	public SailMapFicheroFragment() {
		super();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast is needed because getFichero, onDataLoaded and viewPager belong to
		// SesionDetailActivity; attaching to any other activity throws ClassCastException.
		this.activity = (SesionDetailActivity) activity;
	}	
	
	@Override
	public void onDetach() {
		super.onDetach();
		activity = null;
	}		
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		waypointDb = new WaypointBD(getActivity());
		lineDb = new LineBD(getActivity());
		if(savedInstanceState != null){
			hasSavedState = savedInstanceState.getBoolean("Save");			
		}
		// activity is already set here because onAttach runs before onCreate. The adapter receives
		// the sample map while it is still empty; the map is filled later.
		infoWindowAdapter = new InfoWindowAdapterMarkerRuta(activity, sailDataByTime);
	}

	
	@Override
	public void onDestroy() {
		waypointDb.close();
		lineDb.close();
		super.onDestroy();
	}



	/**
	 * Pads the bounds by 20 pixels. A non-null builder holds at least one point, so build() has
	 * something to enclose. newLatLngBounds can throw IllegalStateException while the map view has
	 * not been laid out yet, and in that case the zoom is skipped.
	 */
	private void zoomToRoute() {
		if(map != null){
			if(boundsBuilder != null){					
				try{
					map.animateCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 20));
				}catch(IllegalStateException e){
				}
			}
		}
	}	

	/**
	 * Runs on the task's background thread. Objects are read until the first IOException, which at
	 * the end of the stream is the normal exit, or until a ClassNotFoundException; samples read
	 * before that point are kept. A repeated timestamp replaces the earlier value but keeps its
	 * earlier position in the LinkedHashMap. For example, times 1000, 2000, 1000 give the order
	 * 1000, 2000, with the second 1000 sample as the value.
	 */
	protected void getRutaFromFile() {
		// The samples are read into a map of this thread's own; sailDataByTime is only changed on
		// the UI thread, where the drawing and the info windows read it.
		final LinkedHashMap<Long, telleria.util.SailData> leidos = new LinkedHashMap<Long, telleria.util.SailData>();
		FileInputStream fis = null;
		try {
			telleria.util.SailData cur = null;
			// The file name is the activity's fichero followed by the ".ruta" suffix.
			File file = Sailtracker.getDataFile(activity, activity.getFichero() + ".ruta");
		    ObjectInputStream in = null;   
	    		fis = new FileInputStream(file);
	    		in = new ObjectInputStream(fis);
				boolean eof = false;
				if(in != null){
					while(!eof){
						try {
							Object object = in.readObject();
							// Files written by older versions may hold SailData from other packages
							try{
								cur = (telleria.util.SailData) object;
							}catch(ClassCastException e){
								// The same fields are copied from each accepted SailData type into
								// telleria.util.SailData; an object of any other type is logged and
								// skipped.
								try{
									SailData tmp = (SailData) object;
									cur = new telleria.util.SailData(tmp.getSOG(), tmp.getCOG(),tmp.getAVR(), tmp.getVVR(),tmp.getTemperatura(), tmp.getProfundidad(), tmp.getLatitud(), tmp.getLongitud()); 
									cur.setDate(tmp.getDate());
								}catch(ClassCastException e1){
									try{
										telleria.sailtrackerpro.SailData tmp = (telleria.sailtrackerpro.SailData) object;
										cur = new telleria.util.SailData(tmp.getSOG(), tmp.getCOG(),tmp.getAVR(), tmp.getVVR(),tmp.getTemperatura(), tmp.getProfundidad(), tmp.getLatitud(), tmp.getLongitud());
										cur.setDate(tmp.getDate());
									}catch(ClassCastException e2){
										Log.e("SailMapFicheroFragment", "NO se ha podido convertir a una clase SailData");
										cur = null;
									}
								}
							}
							if(cur != null){
								leidos.put(cur.getDate().getTime(), cur);
							}
						} catch (IOException e) {
							e.printStackTrace();
							eof = true;
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
							eof = true;
						}					
					}
				    in.close();		    
			    	if (fis != null) {
			    		fis.close();
			    	}
				}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// An empty file or a corrupt header fails before the closes above.
			try { if (fis != null) fis.close(); } catch (IOException e) { e.printStackTrace(); }
		}
		// mostrarRutaSimple posts its drawing after this runnable, so the drawing already sees the
		// new samples.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(sailDataByTime == null){
					sailDataByTime = new LinkedHashMap<Long, telleria.util.SailData>();
				}else{
					// Clearing instead of assigning a new map keeps the instance that
					// infoWindowAdapter holds.
					sailDataByTime.clear();
				}
				sailDataByTime.putAll(leidos);
			}
		});
	}

	protected void mostrarRutaCompleta() {
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {				
				Iterator<telleria.util.SailData> it = sailDataByTime.values().iterator();
				if(sailDataByTime.size() >= 2){
					telleria.util.SailData prev = it.next();
					LatLng prevLatLng = new LatLng(prev.getLatitud(), prev.getLongitud());
					if(boundsBuilder == null){
						boundsBuilder = LatLngBounds.builder().include(prevLatLng);
					}else{
						boundsBuilder.include(prevLatLng);
					}						
					MarkerOptions marker = new MarkerOptions().position(prevLatLng).
							title(prev.getDate().getTime() + "").icon(BitmapDescriptorFactory.fromResource(R.drawable.posverde));
					map.addMarker(marker);				
					PolylineOptions poly = new PolylineOptions().width(2);
					poly.color(Color.BLUE);
					MarkerOptions mo = new MarkerOptions();
					while(it.hasNext()){
						telleria.util.SailData cur = it.next();
						LatLng curLatLng = new LatLng(cur.getLatitud(), cur.getLongitud());
						boundsBuilder.include(curLatLng);
						mo.position(curLatLng).title(cur.getDate().getTime() + "");
						// With samples A, B, C the markers are: A green, B blue, C red.
						if(it.hasNext()){
							mo.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE));
						}else{
							mo.icon(BitmapDescriptorFactory.fromResource(R.drawable.posrojo));
						}
						map.addMarker(mo);
						poly.add(prevLatLng);
						poly.add(curLatLng);
						map.addPolyline(poly);
						
						prevLatLng = curLatLng;															
					}													
				}else if(sailDataByTime.size() == 0){
					
				}else{
					// With exactly one sample, only a single blue default marker is drawn and
					// there is no line.
					telleria.util.SailData prev = it.next();
					LatLng prevLatLng = new LatLng(prev.getLatitud(), prev.getLongitud());
					if(boundsBuilder == null){
						boundsBuilder = LatLngBounds.builder().include(prevLatLng);
					}else{
						boundsBuilder.include(prevLatLng);
					}
					if(prev != null){
						MarkerOptions marker = new MarkerOptions().position(prevLatLng).
								title(prev.getDate().getTime() + "").icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE));
						map.addMarker(marker);		
					}
				}				
			}
		});			
	}	

	/**
	 * Each row is a TreeMap with "Name", "Lat", "Long" and "Id", and the id goes into the snippet.
	 * A row without Lat or Long fails unboxing with NullPointerException and is skipped, while the
	 * other rows are still drawn.
	 */
	private void showWaypoints(){
		waypointRows = waypointDb.getAllRowsAsArrays();
		for (TreeMap<String, Object> item : waypointRows) {
			try{
				String nombre = (String) item.get("Name");
				double lat = (Double) item.get("Lat");
				double lon = (Double) item.get("Long");		
				MarkerOptions marker = new MarkerOptions().position(new LatLng(lat, lon)).
						icon(BitmapDescriptorFactory.fromResource(R.drawable.poswaypoint)).snippet(item.get("Id") + "").title(nombre);
				map.addMarker(marker);
			}catch(NullPointerException e){
				e.printStackTrace();
			}catch(NumberFormatException e){
				e.printStackTrace();
			}
		}		
	}	

	/**
	 * Works like mostrarRutaCompleta but puts markers only on the first sample (green) and the
	 * last (red); the samples in between appear only in the line. Used for the first drawing and
	 * after the route toggle clears the map.
	 */
	protected void mostrarRutaSimple() {
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Iterator<telleria.util.SailData> it = sailDataByTime.values().iterator();
				if(sailDataByTime.size() >= 2){
					telleria.util.SailData prev = it.next();
					LatLng prevLatLng = new LatLng(prev.getLatitud(), prev.getLongitud());
					if(boundsBuilder == null){
						boundsBuilder = LatLngBounds.builder().include(prevLatLng);
					}else{
						boundsBuilder.include(prevLatLng);
					}						
					MarkerOptions marker = new MarkerOptions().position(prevLatLng).
							title(prev.getDate().getTime() + "").icon(BitmapDescriptorFactory.fromResource(R.drawable.posverde));
					map.addMarker(marker);				
					PolylineOptions poly = new PolylineOptions().width(2);
					poly.color(Color.BLUE);
					MarkerOptions mo = new MarkerOptions();
					while(it.hasNext()){
						telleria.util.SailData cur = it.next();
						LatLng curLatLng = new LatLng(cur.getLatitud(), cur.getLongitud());
						boundsBuilder.include(curLatLng);
						mo.position(curLatLng).title(cur.getDate().getTime() + "");
						if(!it.hasNext()){
							mo.icon(BitmapDescriptorFactory.fromResource(R.drawable.posrojo));
							map.addMarker(mo);
						}
						poly.add(prevLatLng);
						poly.add(curLatLng);
						map.addPolyline(poly);
						
						prevLatLng = curLatLng;															
					}													
				}else if(sailDataByTime.size() == 0){
					
				}else{
					telleria.util.SailData prev = it.next();
					LatLng prevLatLng = new LatLng(prev.getLatitud(), prev.getLongitud());
					if(boundsBuilder == null){
						boundsBuilder = LatLngBounds.builder().include(prevLatLng);
					}else{
						boundsBuilder.include(prevLatLng);
					}
					if(prev != null){
						MarkerOptions marker = new MarkerOptions().position(prevLatLng).
								title(prev.getDate().getTime() + "").icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE));
						map.addMarker(marker);		
					}
				}				
			}
		});			
	}	

	@Override
	public void onStart() {
		super.onStart();
		// Each call leads to an onMapReady call, which starts a new load task, so every start
		// reads and draws the route again.
		this.getMapAsync(this);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {		
		super.onResume();
	}
	

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_maps_fichero, menu);	
	}		
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.itemSatelite:
			if (map != null) {
				map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			}
			break;
		case R.id.itemMapaPolitico:
			if (map != null) {
				map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			}
			break;
		case R.id.itemMapaRelieve:
			if (map != null) {
				map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
			}
			break;
		case R.id.itemMiPosicion:
			if (map != null) {
				zoomToRoute();
			}
			break;
		case R.id.itemRuta:
			if(map != null){
				// The first press draws markers for all samples on top of the current drawing. The
				// second press clears the map, which also removes the waypoints, so both the
				// waypoints and the simple route are drawn again.
				if(!routeShown){
					routeShown = true;
					mostrarRutaCompleta();
				}else{
					routeShown = false;
					map.clear();
					showWaypoints();
					mostrarRutaSimple();
				}
			}
			break;
       // Does not need the map: it flips swiping on the activity's pager and shows a toast with
       // the new state.
       case R.id.itemScreenLock:        	
        	activity.viewPager.tooglePagingEnabled();
    		if(activity.viewPager.isEnabledPaging()){
    			Toast.makeText(activity, getResources().getText(R.string.bloquear_desplazamiento_) + " " + getResources().getText(R.string.desbloqueado_), Toast.LENGTH_SHORT).show();
    		}else{
    			Toast.makeText(activity, getResources().getText(R.string.bloquear_desplazamiento_) + " " + getResources().getText(R.string.bloqueado_), Toast.LENGTH_SHORT).show();
    		}
    		break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
    }

	/**
	 * The result is ignored; only the background read and the follow-up on the UI thread matter.
	 */
	private class MapLoadTask extends AsyncTask<String, Void , Object>{

		@Override
		protected Object doInBackground(String... params) {					
			return loadRoute(params);
		}
		
		@Override
		protected void onPostExecute(Object result) {
			try{
				zoomToRoute();
				showWaypoints();
				activity.onDataLoaded();
			}catch(NullPointerException npe){
				npe.printStackTrace();
			}catch(IllegalStateException e){
				e.printStackTrace();
			}
		}
		
		/**
		 * Runs on the background thread: getRutaFromFile blocks while it reads the file, and
		 * mostrarRutaSimple only posts its drawing.
		 */
		protected Object loadRoute(String...params){
			try{
				getRutaFromFile();
				mostrarRutaSimple();
			}catch(NullPointerException npe){
				npe.printStackTrace();
			}catch(IllegalStateException e){
				e.printStackTrace();
			}
			return 0;
		}	

	}

	/**
	 * Stores the map before starting the task, because the drawing runnables use it. With saved
	 * state, onDataLoaded is called at once so the pager does not wait for the task; onPostExecute
	 * calls it again later.
	 */
	@Override
	public void onMapReady(GoogleMap gMap) {		
		this.map = gMap;
		MapLoadTask task = new MapLoadTask();
		task.execute();		
		if(hasSavedState){
			activity.onDataLoaded();
		}	
		map.setInfoWindowAdapter(infoWindowAdapter);
		try{
			map.getUiSettings().setMapToolbarEnabled(false);        
		}catch(NullPointerException e){
			e.printStackTrace();
		}        
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Any saved state marks a restore, which onCreate reads back.
		outState.putBoolean("Save", true);
	}

}
