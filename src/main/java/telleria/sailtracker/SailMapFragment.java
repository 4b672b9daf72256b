/*
 * Shows a sailing boat on a Google map and keeps the map current from live data. A Handler loop
 * polls the activity's data service and the local databases for position, heading, AIS targets,
 * route and estela points, waypoints and A–B lines, and mirrors them as markers and polylines. Map
 * objects are held in fields or in hash maps keyed by coordinate sums or MMSI, so each pass can
 * move or restyle existing objects and drop stale ones. The lifecycle sets the order of work:
 * onCreate builds the databases and maps, onCreateView builds the MapView and toggles, onMapReady
 * configures the map and starts the loop, onPause stops it and onStop removes the overlays. Long
 * clicks, drags and info-window clicks create, rename, edit, delete or select waypoints and lines,
 * then redraw them.
 */
package telleria.sailtracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import telleria.util.SailData;
import net.sf.marineapi.nmea.util.Position;
import net.sf.marineapi.nmea.util.Waypoint;

/**
 * Implements the map listeners itself, so one instance receives camera-idle, long-click,
 * info-window, drag and map-ready events. These handlers and the refresh loop read and write the
 * same fields, and both run on the main thread because the Handler is created in onCreate.
 */
public class SailMapFragment extends Fragment  implements GoogleMap.OnCameraIdleListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMapLongClickListener, GoogleMap.OnMarkerDragListener, OnMapReadyCallback {
    /**
     * Counts map refreshes; advanceRefreshCounter wraps it at 6 and clears cameraMoving when it
     * does.
     */
    private int refreshCounter=0;
    /**
     * True while a camera animation started here is running. animateToBoat, animateToMyLocation
     * and moveCameraTo do nothing while it is set; the animation callbacks or
     * advanceRefreshCounter clear it.
     */
    private boolean cameraMoving=false;
    private boolean followBoat=true;
    private LatLng lastRoutePoint=null;
    /**
     * Stays null until a first position is included, and animateToBoat does nothing until then.
     * updateRoute and updateEstela replace it with a fresh builder whenever they rebuild their
     * polylines.
     */
    private LatLngBounds.Builder boundsBuilder=null;
    private Bitmap boatBitmap=null;
    private ConcurrentHashMap<Long,AISTarget> aisTargets=null;
    /**
     * Regular AIS markers keyed by the target's user id. The same map is passed to the info window
     * adapter in onCreate so the adapter can look up a marker's target.
     */
    private ConcurrentHashMap<Long,MarkerAIS> aisMarkers=null;
    private ConcurrentHashMap<Long,MarkerAIS> mobileAisMarkers=null;
    /**
     * Database waypoint markers keyed by latitude plus longitude, e.g. 43.3 and -2.0 give the key
     * 41.3; two rows whose sums are equal map to one entry.
     */
    private ConcurrentHashMap<Double,MarkerWaypoint> waypointMarkers=null;
    /**
     * Line anchors keyed the same way. Each MarkerLine is stored twice, under the sum for anchor A
     * and under the sum for anchor B.
     */
    private ConcurrentHashMap<Double,MarkerLine> lineMarkers=null;
    private boolean aisEnabled=false;
    private boolean mobileAisEnabled=false;
    private boolean vrCalculated=true;
    private Marker newWaypointMarker;
    private String newWaypointTitle;
    private String defaultWaypointName="New Waypoint";
    /**
     * Generation stamp for waypoint and line markers. A redraw stamps every marker whose row still
     * exists, then removes those with another value. actualizarWaypoint and onResume advance it;
     * actualizarLine uses the current value.
     */
    private int waypointPass;
    /**
     * Ground distance covered by one screen pixel, measured in onCameraIdle and passed to the AIS
     * icon builder; 1000 until the first camera-idle event.
     */
    private float metersPerPixel=1000;
    private ArrayList<TreeMap> waypointRows;
    private ArrayList<TreeMap> lineRows;
    /**
     * Snippet of the last clicked line anchor, which holds the line id plus 10000000. lineLatA to
     * lineLongB hold that line's coordinates for the delete, rename, edit and go-to actions.
     */
    private String  selectedLineId=null;
    private String  selectedLineName=null;
    private double lineLatA;
    private double lineLongA;
    private double lineLatB;
    private double lineLongB;
    /**
     * Snippet of the last clicked database waypoint marker, i.e. its row id. The rename, edit and
     * go-to actions read it back together with waypointName, waypointLat and waypointLong.
     */
    private String  waypointId;
    private String  waypointName;
    private String  waypointLatPref;
    private String  waypointLongPref;
    private String  waypointNamePref;
    private double waypointLat;
    private double waypointLong;
    /**
     * Point counts drawn last. When the current count differs, the whole polyline is rebuilt.
     * onResume zeroes both counts to force one rebuild.
     */
    private int routeSize=0;
    private int estelaSize=0;
    private Polyline routePolyline;
    private Polyline waypointLinePolyline;
    private Polyline estelaPolyline;
    private Polyline estelaLinePolyline;
    /**
     * Two-point red segment from the last route point to the boat, drawn only while the service
     * reports recording.
     */
    private Polyline recordingPolyline;
    private Polyline lineToWaypointA;//green
    private Polyline lineToWaypointB;//red
    private SharedPreferences prefs;
    private boolean waypointLoaded;
    private boolean localWaypointMode;
    private Handler handler;
    /**
     * Marker for the waypoint received from the data service. It is removed when a local waypoint
     * or line is selected instead.
     */
    private Marker nmeaMarker;
    private Marker boatMarker;
    private GoogleMap googleMap;
    private LatLng boatPosition;
    private LatLng lastBoatPosition ;
    private LatLng lastEstelaPoint;
    private LatLng lastCameraTarget=null;
    private LatLng dragPosition=null;
    private Bitmap rotatedBoatIcon;
    private double lastHeading;
    private float headingOffset;
    /**
     * Starts at -1, a value setOrientation does not produce for the headings used here, so the
     * first boat position always builds a rotated icon.
     */
    private float lastHeadingOffset=-1;
    private Waypoint nmeaWaypoint;
    /**
     * Set by onResume; the next refresh that finds a service redraws waypoints, lines, route and
     * estela in one pass.
     */
    private boolean needsRefresh;
    private String boatName;
    private String sailNumber;
    private float mapZoom;
    private float lastBearing,mapBearing;
    ToggleButton windToggle=null;
    ToggleButton vmgWindToggle=null;
    ToggleButton vmgWayToggle=null;
    ToggleButton locationToggle=null;
    ToggleButton aisToggle=null;
    ToggleButton mobileAisToggle=null;
    private MapView mapView;
    private VientoRealView windView;
    private TextView cogTextView;
    private TextView sogTextView;
    private TextView profTextView;
    private String depthLabel;

    /**
     * elapsedRealtime of the last non-null waypoint fetched from the service; refreshData fetches
     * again once more than 2000 ms have passed.
     */
    private long lastNmeaTime=0;
    private LineBD lineDb;
    private WaypointBD waypointDb;
    private NavigationActivityDrawer activity;
    private InfoWindowAdapterAISWaypoint infoWindowAdapter;

    /** periodic refresh task*/
    private int tick=0;
    /**
     * Delay before the next refresh: 400 ms after a full redraw, 2100 ms without a connected
     * service, otherwise the value returned by windView.actualizarVientoReal.
     */
    private int refreshDelay=1000;
    /**
     * Self-rescheduling loop on the main-thread handler: each run posts the next one. It keeps
     * going until onPause removes the pending callback.
     */
    private Runnable refreshTask=new Runnable(){
        @Override
        public void run() {
            if (activity.getFragmentVisible()!=0){
                //when the fragment is not visible, delay next execution
                handler.postDelayed(refreshTask, 2100);
            }
            else{
                refreshData();
                handler.postDelayed(refreshTask, refreshDelay);
            }
        }
    };

    /**
     * Picks one kind of refresh per tick. Example: right after onResume needsRefresh is true, so
     * the first tick with a service redraws everything and sets the delay to 400 ms. Later ticks
     * with a connected service call actualizarMapa, which sets the delay again. With no service or
     * no connection the loop slows to 2100 ms.
     */
    private void refreshData() {
        activity.checkEstadoMenu();
        windView.setPRO( activity.isPRO());
        centerOnBoatIfNeeded();
        long now=SystemClock.elapsedRealtime();
        if (!waypointLoaded||(now-lastNmeaTime)>2000){//nmea waypoint loaded only at the beginning (or after 2 s did not receive a waypoint)
            if(activity.getRealdataService()!=null) nmeaWaypoint=activity.getRealdataService().getWaypoint();
            // Only a non-null waypoint resets the 2 s window. While the service reports none, the
            // fetch repeats on every tick.
            if (nmeaWaypoint!=null){
                lastNmeaTime=SystemClock.elapsedRealtime();
                waypointLoaded=true;
                actualizarWaypoint();   //with database and nmea
            }
        }
        if(activity.getRealdataService()!=null  &&  needsRefresh ){
            needsRefresh=false;//avoid reload data
            actualizarWaypoint();
            actualizarLine();
            updateRoute();
            updateEstela();
            refreshDelay=400;//faster refresh
        }else if(activity.getRealdataService()!=null  &&  activity.getRealdataService().isConected()){
            actualizarMapa(); //normal refresh for position and data
        }else {
            //no service or not connected
            refreshDelay=2100;
        }
    }

    /** follows the boat when the location toggle is checked */
    private void centerOnBoatIfNeeded() {
        // The callers below pass false when the activity holds a saved camera position, so a
        // restored zoom is not reset. The animate methods still zoom while lastCameraTarget is
        // null.
        boolean firstZoom=true;
        if (activity.getFragmentVisible()==0 && locationToggle.isChecked() && googleMap!=null && activity!=null && activity.getRealdataService()!=null){
            // Modes 2 to 4 follow the map's own device location and the other modes follow the
            // service position. This matches actualizarMapa, which takes the boat position from
            // the service only in modes 0 and 1.
            switch (activity.getRealdataService().getGPS_MODE()){
                case 2:
                case 3:
                case 4:
                    animateToMyLocation(activity.getCameraPosition()!=null ? false : firstZoom);
                    break;
                default:
                    animateToBoat(activity.getCameraPosition()!=null ? false : firstZoom);
                    break;
            }
        }
    }

    /**
     * Centres the camera on boatPosition once bounds exist and no animation is running. With
     * firstZoom false and a previous target it only pans and keeps the user's zoom. Otherwise it
     * zooms to level 14 and records lastCameraTarget, so later calls pan. cameraMoving stays true
     * until the animation finishes or is cancelled, which blocks overlapping animations.
     */
    private void animateToBoat(boolean firstZoom) {
        if (googleMap!=null && boundsBuilder!=null && !cameraMoving ) {
            try{
                    if (boatPosition!=null){
                        if(!firstZoom && lastCameraTarget!=null ){
                            //if there is a previus zoom, do not change it
                            cameraMoving=true;
                            googleMap.animateCamera(CameraUpdateFactory.newLatLng(boatPosition),
                                    new GoogleMap.CancelableCallback() {
                                        @Override
                                        public void onFinish() {
                                            cameraMoving = false;

                                        }

                                        @Override
                                        public void onCancel() {
                                            cameraMoving = false;
                                        }
                                    });
                        }
                        else{
                            cameraMoving=true;
                            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(boatPosition, 14),
                                    new GoogleMap.CancelableCallback() {
                                @Override
                                public void onFinish() {
                                    cameraMoving = false;
                                }

                                @Override
                                public void onCancel() {
                                    cameraMoving = false;
                                }
                            });
                            lastCameraTarget=boatPosition;
                        }
                    }
            }
            catch(IllegalStateException e){
                // A camera failure is only logged; the refresh tick goes on.
                Log.e("toMyLocationNMEA",e.getMessage());
            }
        }
    }

    /**
     * Rotation for the boat icon relative to the screen: the camera bearing is subtracted from the
     * true heading. Example: bearing 30 and heading 90 give (360-30+90)%360 = 60, so the icon
     * turns 60 degrees on a map rotated by 30. This needs googleMap to be set.
     */
    public void setOrientation(double heading) {
        headingOffset=(360-googleMap.getCameraPosition().bearing+(float)heading)%360;
    }

    /**
     * Per-tick update while connected. It updates AIS markers, lets the wind view draw and choose
     * the next delay, moves the boat marker, and every fifth call redraws route and estela.
     */
    protected void actualizarMapa()
    {
        advanceRefreshCounter();
        if(activity.getRealdataService()!=null && googleMap!=null){
            if (aisEnabled){
                updateAisTargets();
            }
            if (mobileAisEnabled){
                updateNothing();
            }
            refreshDelay=windView.actualizarVientoReal(activity);
            Position myPosition=activity.getRealdataService().getPosicion(); //GPS or kalman filtered position
            double heading=-1;
            double cog=-1;
            if (myPosition!=null ){
                int gpsMode=activity.getRealdataService().getGPS_MODE();
                // Modes 0 and 1 take the position from the service and draw a rotated boat marker.
                // The other modes remove that marker and read the position from the map's location
                // layer.
                if (gpsMode==0 || gpsMode==1  ){
                    //Update boat position
                    boatPosition = new LatLng(myPosition.toLatitudGoogle(),myPosition.toLongitudGoogle());
                    if (boundsBuilder==null){
                        boundsBuilder=new LatLngBounds.Builder().include(boatPosition);
                    }else{
                        boundsBuilder.include(boatPosition);
                    }
                    heading=-1;
                    cog=activity.getRealdataService().getCOG();
                    // An HDT of -1 means there is no heading, so COG is used instead. If COG is -1
                    // too, the icon is drawn for a heading of -1.
                    heading =activity.getRealdataService().getHDT();
                    if (activity.getRealdataService().getHDT()==-1){
                        heading=cog;
                    }
                    // The position test compares references. boatPosition is a new LatLng on every
                    // pass in this mode, so this branch runs on every tick that has a position.
                    if ( lastHeading!=heading || lastBoatPosition!=boatPosition){
                        setOrientation(heading);
                        lastBoatPosition =boatPosition;
                        // The icon bitmap is only rebuilt when its rotation changes, that is the
                        // heading or the camera bearing, since createBitmap allocates a new bitmap.
                        if (lastHeadingOffset!=headingOffset){
                            Matrix matrix = new Matrix();
                            matrix.postRotate(headingOffset);
                            // Rotating by an angle that is not a right angle gives a larger
                            // bitmap. The 0.5,0.5 anchor keeps its centre on the boat position,
                            // and filtering smooths the rotated edges.
                            rotatedBoatIcon = Bitmap.createBitmap(boatBitmap, 0, 0, boatBitmap.getWidth(), boatBitmap.getHeight(), matrix, true);
                            lastHeading=heading;
                            lastHeadingOffset=headingOffset;
                        }
                        try {
                            if (boatMarker == null) {
                                MarkerOptions options = new MarkerOptions()
                                        .position(boatPosition)
                                        .title(boatName + "/" + sailNumber)
                                        .icon(BitmapDescriptorFactory.fromBitmap(rotatedBoatIcon))
                                        .anchor(0.5f, 0.5f);
                                        //it goes in the center of lat,long
                                if (options != null) {
                                    boatMarker = googleMap.addMarker(options);
                                }
                            } else {
                                // The existing marker is moved and given the new icon, so it is
                                // not removed and added again on every tick.
                                boatMarker.setPosition(boatPosition);
                                boatMarker.setIcon(BitmapDescriptorFactory.fromBitmap(rotatedBoatIcon));

                            }
                        }catch(NullPointerException e){
                            e.printStackTrace();
                        }
                    }

               }
                else{//Use My location for boat, is static image
                    // In these modes the map's own location layer marks the position, so the
                    // rotated marker is removed.
                    if (boatMarker!=null){boatMarker.remove();boatMarker=null;}
                    Location loc=null;
                    // getMyLocation throws IllegalStateException when the my-location layer is not
                    // enabled. The location button is then disabled and the tick continues without
                    // a new position.
                    try{loc=googleMap.getMyLocation();}
                    catch(IllegalStateException e){googleMap.getUiSettings().setMyLocationButtonEnabled(false);e.printStackTrace();}
                    if (loc!=null){
                        boatPosition = new LatLng(loc.getLatitude(), loc.getLongitude());
                        if (boundsBuilder==null){
                            boundsBuilder=new LatLngBounds.Builder().include(boatPosition);
                        }else{
                            boundsBuilder.include(boatPosition);
                        }
                    }
                }
            }
            else{
                // With no position, the next centring zooms to 14 again, because the animate
                // methods treat a null lastCameraTarget as a first zoom.
                lastCameraTarget=null;
            }
            /*Updates limited ratio*/
            tick=tick%5;
            if (tick==0){
                updateRoute();
                updateEstela();
            }
            tick++;
        }
    }

    /**
     * Removes both estela lines from the map and nulls them, so updateEstela draws them from
     * scratch on its next call.
     */
    public void clearEstela(){
        if (estelaLinePolyline!=null){estelaLinePolyline.remove();estelaLinePolyline=null;}
        if (estelaPolyline!=null){estelaPolyline.remove();estelaPolyline=null;}
    }

    /**
     * Removes the markers of both AIS sets from the map and empties the maps. updateAisTargets
     * then finds no entries and creates the markers again on the next tick that has AIS enabled.
     */
    private void clearAisMarkers() {
       for(MarkerAIS m:aisMarkers.values()){
           m.getMarker().remove();
       }
        for(MarkerAIS m:mobileAisMarkers.values()){
            m.getMarker().remove();
        }
        aisMarkers.clear();
        mobileAisMarkers.clear();
    }

    /**
     * Draws the estela stored in the activity's database as a black line, plus a live segment to
     * the boat. The full line is rebuilt only when the row count changes: with 120 rows drawn and
     * 121 stored, all 121 points are drawn again, while with an unchanged count only the last
     * segment is redrawn. Turning off the bESTELA preference (on by default) removes both lines.
     */
    private void updateEstela(){
        if(activity.getRealdataService()!=null){
            if (!prefs.getBoolean("bESTELA", true)){
                if (estelaLinePolyline!=null){estelaLinePolyline.remove();estelaLinePolyline=null;}
                if (estelaPolyline!=null){estelaPolyline.remove();estelaPolyline=null;}
            }
            else {
               try{
                    if (activity.getEstelaBD()!=null ){
                        //estela tabular de la bd
                        ArrayList<TreeMap> estelaRows = activity.getEstelaBD().getAllRowsAsArrays();
                        if(estelaRows.size()>0){
                            if (estelaRows.size()!=estelaSize){
                                //New estela points
                                estelaSize=estelaRows.size();
                                PolylineOptions opts = new PolylineOptions().width(2);
                                opts.color(Color.BLACK);
                                // Bounds start again from the estela points, which drops positions
                                // gathered earlier.
                                boundsBuilder=LatLngBounds.builder();
                                try{
                                    for (TreeMap estelaRow : estelaRows) {
                                        // Rows hold Double values under Time, Lat and Long. A
                                        // missing value throws NullPointerException on unboxing,
                                        // which ends the loop, and the points read so far are
                                        // still drawn.
                                        double time = (Double) estelaRow.get("Time");
                                        double lat = (Double) estelaRow.get("Lat");
                                        double lon = (Double) estelaRow.get("Long");
                                        LatLng pos = new LatLng(lat, lon);
                                        boundsBuilder.include(pos);
                                        opts.add(pos);
                                        lastEstelaPoint = pos;
                                    }
                                }catch(NullPointerException e){e.printStackTrace();}
                                catch(NumberFormatException e){e.printStackTrace();}
                                // The old line is removed only after the new options are built, so
                                // it stays visible while the rows are read.
                                if (estelaPolyline!=null){estelaPolyline.remove();estelaPolyline=null;}
                                if (opts!=null){
                                    try{estelaPolyline= googleMap.addPolyline(opts);}
                                    catch(NullPointerException e){e.printStackTrace();}
                                }
                            }
                            // lastEstelaPoint only tells whether the boat has moved off the stored
                            // estela. The segment itself starts at the last database row.
                            if (boatPosition!=null && lastEstelaPoint!=null && !boatPosition.equals(lastEstelaPoint) ){
                                //refrescar el último tramo desde lastEstelaPoint hasta boatPosition
                                PolylineOptions opts = new PolylineOptions().width(2);
                                opts.color(Color.BLACK);
                                TreeMap estelaRow = estelaRows.get(estelaRows.size() - 1);//get last point
                                double time = (Double) estelaRow.get("Time");
                                double lat = (Double) estelaRow.get("Lat");
                                double lon = (Double) estelaRow.get("Long");
                                LatLng lastSavedPoint = new LatLng(lat, lon);//last point in the bd
                                boundsBuilder.include(lastSavedPoint);
                                opts.add(lastSavedPoint);
                                opts.add(boatPosition);
                                if (estelaLinePolyline!=null){estelaLinePolyline.remove();estelaLinePolyline=null;}
                                if (opts!=null){
                                    try{ estelaLinePolyline = googleMap.addPolyline(opts);}
                                    catch(NullPointerException e){e.printStackTrace();}
                                }
                            }
                        }
                        else{//there are no estela rows
                            if (estelaPolyline!=null){estelaPolyline.remove();estelaPolyline=null;}//remove estela
                            if (estelaLinePolyline!=null){estelaLinePolyline.remove();estelaLinePolyline=null;}
                        }
                    }
                }catch(IllegalStateException e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Draws the service's route as a red polyline, rebuilt when its size changes, plus the
     * recording segment. It then redraws the guide lines from the boat to the active target. Only
     * one guide case applies: a single local waypoint gives a blue line, a local A–B line gives
     * green to A and red to B, and otherwise the service's waypoint gives a blue line.
     */
    private void updateRoute(){
        if (activity.getRealdataService()!=null){
            ArrayTubular<SailData> ru = activity.getRealdataService().getRuta();
            if (ru.size()>0){
                if (ru.size()!=routeSize){
                    //new points
                    routeSize=ru.size();
                    PolylineOptions opts = new PolylineOptions().width(2);
                    opts.color(Color.RED);
                    // Bounds start again here too. When route and estela both rebuild in one tick,
                    // updateEstela runs second, so its points make up the bounds.
                    boundsBuilder=LatLngBounds.builder();
                    try{
                        for (SailData r:ru) {
                            LatLng pos = new LatLng(r.getLatitud(), r.getLongitud());
                            boundsBuilder.include(pos);
                            opts.add(pos);
                            lastRoutePoint = pos;
                        }
                    }catch(ConcurrentModificationException e ) {e.printStackTrace();}
                    if (routePolyline!=null){routePolyline.remove();routePolyline=null;}
                    if (opts!=null){
                        try{routePolyline= googleMap.addPolyline(opts);}
                        catch(NullPointerException e){e.printStackTrace();}
                    }
                }
                // The previous recording segment is removed on every call, so it disappears once
                // recording stops or the boat sits on the last route point.
                if (recordingPolyline!=null){recordingPolyline.remove();}
                if (boatPosition!=null && lastRoutePoint!=null && !boatPosition.equals(lastRoutePoint)&& activity.getRealdataService().isGrabando()){
                    //refrescar el último tramo desde lastRoutePoint hasta boatPosition
                    PolylineOptions opts = new PolylineOptions().width(2);
                    opts.color(Color.RED);
                    boundsBuilder.include(lastRoutePoint);
                    opts.add(lastRoutePoint);
                    opts.add(boatPosition);
                    if (opts!=null){
                        try{recordingPolyline= googleMap.addPolyline(opts);}
                        catch(NullPointerException e){e.printStackTrace();}
                    }
                }
            }
            // All guide lines are removed and drawn again on every call so that they follow the
            // boat.
            if (lineToWaypointA!=null){lineToWaypointA.remove();lineToWaypointA=null;}
            if (lineToWaypointB!=null){lineToWaypointB.remove();lineToWaypointB=null;}
            if (waypointLinePolyline!=null){waypointLinePolyline.remove();waypointLinePolyline=null;}
            if (boatPosition!=null && activity.isbWaypointLocal() && !activity.isbWaypointLocalLine() ){
                Waypoint wp = activity.getWaypointActivo();//gets local waypoint
                if (wp!=null){
                    LatLng pos = new LatLng(wp.toLatitudGoogle(), wp.toLongitudGoogle());
                    // Guide lines are 2 dp wide, converted to pixels, so they look the same across
                    // screen densities.
                    PolylineOptions opts = new PolylineOptions().width(Sailtracker.convertDpToPixel(2,activity));
                    opts.color(Color.BLUE);
                    opts.add(boatPosition);
                    opts.add(pos);
                    waypointLinePolyline= googleMap.addPolyline(opts);
                }

            }
            else if (boatPosition!=null && activity.isbWaypointLocalLine()){
                // draw lines from the boat to the A and B waypoints
                LineWaypoint lwp = activity.getLineWaypointActivo();
                if (lwp!=null) {
                    LatLng posA = new LatLng(lwp.waypointA.toLatitudGoogle(), lwp.waypointA.toLongitudGoogle());
                    LatLng posB = new LatLng(lwp.waypointB.toLatitudGoogle(), lwp.waypointB.toLongitudGoogle());

                    PolylineOptions optsA = new PolylineOptions().width(Sailtracker.convertDpToPixel(2, activity));
                    optsA.color(Color.GREEN);
                    optsA.add(boatPosition);
                    optsA.add(posA);
                    lineToWaypointA = googleMap.addPolyline(optsA);
                    PolylineOptions optsB = new PolylineOptions().width(Sailtracker.convertDpToPixel(2, activity));
                    optsB.color(Color.RED);
                    optsB.add(boatPosition);
                    optsB.add(posB);
                    lineToWaypointB= googleMap.addPolyline(optsB);
                }
            }
            else if (boatPosition!=null){
                // draw a line to the NMEA waypoint
                Waypoint wp = activity.getRealdataService().getWaypoint();
                if (wp!=null) {
                    LatLng pos = new LatLng(wp.toLatitudGoogle(), wp.toLongitudGoogle());
                    PolylineOptions opts = new PolylineOptions().width(Sailtracker.convertDpToPixel(2, activity));
                    opts.color(Color.BLUE);
                    opts.add(boatPosition);
                    opts.add(pos);
                    waypointLinePolyline = googleMap.addPolyline(opts);
                }
            }
        }
    }
    private void updateNothing() {
    }

    /**
     * Clears cameraMoving on every sixth map refresh. If an animation callback does not arrive,
     * boat following is held up for at most six ticks.
     */
    private void advanceRefreshCounter() {
        refreshCounter++;
        if (refreshCounter>=6){
            cameraMoving=false;
            refreshCounter=0;
        }
    }

    /**
     * Syncs line markers with the line table. Each row gets a green anchor A, a red anchor B and a
     * white segment between them; a row already drawn is only set back to white and stamped. The
     * active local line is then coloured yellow, and lines whose rows are gone are removed.
     * Example: anchors at 43.30,-2.00 and 43.31,-2.02 are stored under keys 41.30 and 41.29.
     */
    public void actualizarLine(){
        if( activity!=null ){
            LineWaypoint selectedLine=null;
            if (activity.isbWaypointLocalLine()){
                selectedLine=activity.getLineWaypointActivo();
            }
            lineRows = lineDb.getAllRowsAsArrays();
            for(TreeMap lineRow : lineRows) {//For each line found in the database
                try{
                    Marker anchorMarkerA=null;
                    Marker anchorMarkerB=null;
                    MarkerLine lineMarker=null;

                    String name=(String) lineRow.get("Name");
                    double latA=(Double) lineRow.get("LatA");
                    double longA=(Double) lineRow.get("LongA");
                    double latB=(Double) lineRow.get("LatB");
                    double longB=(Double) lineRow.get("LongB");
                    long id=(Long) lineRow.get("Id");
                    double markerIdA=latA+longA;
                    double markerIdB=latB+longB;

                    // preguntar si ya estan cargadas las anclas A y B
                    if (lineMarkers.containsKey(markerIdA) && lineMarkers.containsKey(markerIdB) ){
                        //update data for the loaded line
                        lineMarker= lineMarkers.get(markerIdA);
                        // A line already drawn is set back to white on each pass; the selection
                        // check below makes the active one yellow again.
                        lineMarker.polyline.setColor(Color.WHITE);//default color
                        lineMarker.pass=waypointPass;
                    }
                    else{
                        // Both anchors carry id+10000000 as their snippet, e.g. id 7 gives
                        // "10000007"; onInfoWindowClick subtracts the offset to find the line row.
                        MarkerOptions optionsA = new MarkerOptions()
                                .position(new LatLng(latA, longA))
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.posverde))
                                .snippet(id + 10000000 + "")
                                .title(name + "-A");
                        anchorMarkerA = googleMap.addMarker(optionsA);
                        MarkerOptions optionsB = new MarkerOptions()
                                .position(new LatLng(latB, longB))
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.posrojo))
                                .snippet(""+(id+10000000))
                                .title(name + "-B");
                        anchorMarkerB = googleMap.addMarker(optionsB);
                        if (anchorMarkerA!=null && anchorMarkerB!=null){
                            //save into MarkerLine
                            lineMarker=new MarkerLine(markerIdA,anchorMarkerA,anchorMarkerB,waypointPass,null,id);
                            lineMarkers.put(markerIdA, lineMarker);//Anchor A´s marker
                            lineMarkers.put(markerIdB, lineMarker);//Anchor B´s marker ,the same MarkerLine instance
                            lineMarker.markerA=anchorMarkerA;
                            lineMarker.markerB=anchorMarkerB;
                            LatLng LatLongA=new LatLng(latA,longA);
                            LatLng LatLongB=new LatLng(latB,longB);
                            PolylineOptions opts = new PolylineOptions().add(LatLongA).add(LatLongB).color(Color.WHITE).width(2);
                            Polyline p = googleMap.addPolyline(opts);
                            if (lineMarker!=null)lineMarker.polyline=p;
                        }
                    }
                    //save selected line state
                    if (selectedLine!=null  && lineMarker!=null
                            && activity.isbWaypointLocalLine()){
                        // A line matches the active one when the latitudes of anchor A and anchor
                        // B are exactly equal to the active line's.
                        if (selectedLine.waypointA.toLatitudGoogle()==lineMarker.markerA.getPosition().latitude
                                && selectedLine.waypointB.toLatitudGoogle()==lineMarker.markerB.getPosition().latitude
                                ){
                            lineMarker.polyline.setColor(Color.YELLOW);//selected color
                            selectedLine.markerA=anchorMarkerA;
                            selectedLine.markerB=anchorMarkerB;
                            if (nmeaMarker!=null){nmeaMarker.remove();nmeaMarker=null;}//line instead of waypoint nmea
                        }
                    }
                }
                catch(NullPointerException e){e.printStackTrace();}
                catch(NumberFormatException e){e.printStackTrace();}
            }
            //when a line has been updated, remove the older markers
            try{
                // Entries without the current waypointPass stamp belong to lines no longer in the
                // table. Their anchors and segment are taken off the map, and the entry is removed
                // under m.key, the anchor-A sum.
                for (MarkerLine m:lineMarkers.values()){
                    if (m.pass!=waypointPass ){
                        lineMarkers.remove(m.key);
                        m.markerA.remove();
                        m.markerB.remove();
                        if (m.polyline!=null)m.polyline.remove();
                    }
                }
            }
            catch(ConcurrentModificationException e ) {e.printStackTrace();}
        }
    }

    /**
     * Syncs database waypoint markers with the waypoint table and shows the current target. It
     * advances waypointPass, stamps or creates a marker for each row, highlights the active local
     * waypoint, and at the end drops markers whose rows are gone. In local-waypoint mode the
     * target comes from the database, in local-line mode no waypoint is highlighted, and otherwise
     * the service's waypoint gets its own marker.
     */
    public void actualizarWaypoint()
    {
        if (activity!=null ){
            Waypoint selectedWaypoint=null;
            if (activity.isbWaypointLocal()  && !activity.isbWaypointLocalLine()){
                selectedWaypoint=activity.getWaypointActivo();//local waypoint
            }
            else if(activity.isbWaypointLocalLine()){
                //do not show "nmea waypoints"
            }
            else{
                if (activity.getRealdataService() != null) {
                    nmeaWaypoint = activity.getRealdataService().getWaypoint();
                }
            }
            waypointRows = waypointDb.getAllRowsAsArrays();
            // A new pass value per call lets the sweep at the end tell markers found in this read
            // from those left over.
            waypointPass++;
            try{
                for(TreeMap waypointRow : waypointRows) {//For each waypoint found in the database
                    MarkerWaypoint waypointMarker=null;
                    String name=(String) waypointRow.get("Name");
                    double lat=(Double) waypointRow.get("Lat");
                    double lon=(Double) waypointRow.get("Long");
                    long id=(Long) waypointRow.get("Id");
                    double markerId=lat+lon;

                    if (waypointMarkers.containsKey(markerId)){
                        //update data for the loaded waypoint
                        waypointMarker=waypointMarkers.get(markerId);
                        // The previous highlight is cleared here; the selection check below sets
                        // it again if the row is still the active waypoint.
                        if (waypointMarker.selected){
                            //default icon
                            waypointMarker.marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.poswaypoint));
                        }
                        waypointMarker.pass=waypointPass;
                    }
                    else{
                        MarkerOptions options = new MarkerOptions()
                                .position(new LatLng(lat,lon))
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.poswaypoint))
                                .snippet(waypointRow.get("Id")+"")
                                .title(name);
                        // This local variable shadows the nmeaMarker field, so a database
                        // waypoint's marker never becomes the service waypoint's marker.
                        Marker nmeaMarker = googleMap.addMarker(options);
                        //save into MarkerWaypoint
                        waypointMarker=new MarkerWaypoint(markerId,nmeaMarker,waypointPass,id);
                        waypointMarkers.put(markerId, waypointMarker);
                    }
                    //save selected waypoint state
                    if (selectedWaypoint!=null && waypointMarker!=null && !activity.isbWaypointLocalLine()
                            && activity.isbWaypointLocal()){

                        // Selection needs exact double equality between the active waypoint and
                        // the row's coordinates.
                        if (selectedWaypoint.toLatitudGoogle()==lat && selectedWaypoint.toLongitudGoogle()==lon){
                            //selected
                            // the info window is not shown?
                            if(!waypointMarker.marker.isInfoWindowShown())
                            {
                                waypointMarker.marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.poswaypointseleccion));
                                waypointMarker.selected=true;
                            }
                            if (nmeaMarker!=null){nmeaMarker.remove();nmeaMarker=null;}//local waypoint instead of nmea
                        }
                    }
                }
                // The service waypoint is shown only when neither local mode is on. Its marker is
                // created once and then only moved.
                if (nmeaWaypoint!=null && !activity.isbWaypointLocalLine() && !activity.isbWaypointLocal()){
                        if (nmeaMarker==null) {
                            // The "NMEA: " prefix in the snippet makes the number parse in
                            // onInfoWindowClick fail, so clicking this marker's window opens no
                            // dialog.
                            MarkerOptions options = new MarkerOptions()
                                    .position(new LatLng(nmeaWaypoint.toLatitudGoogle(), nmeaWaypoint.toLongitudGoogle()))
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.poswaypointseleccion))
                                    .snippet("NMEA: "+nmeaWaypoint)
                                    .title(nmeaWaypoint.getDescription());
                            nmeaMarker = googleMap.addMarker(options);
                        }
                        else{
                            LatLng pos =new LatLng(nmeaWaypoint.toLatitudGoogle(), nmeaWaypoint.toLongitudGoogle());
                            nmeaMarker.setPosition(pos);
                        }
                    }
            }
            catch(NullPointerException e){e.printStackTrace();}
            catch(NumberFormatException e){e.printStackTrace();}
            //when a waypoint has been updated, remove the older markers
            try{
                // Markers not stamped in this pass belong to deleted rows and are taken off the
                // map.
                for (MarkerWaypoint m:waypointMarkers.values()){
                    if (m.pass!=waypointPass ){
                        waypointMarkers.remove(m.key);
                        m.marker.remove();
                    }
                }
            }
            catch(ConcurrentModificationException e ) {e.printStackTrace();}

        }
     }

     /**
      * Sends each AIS target to a marker set by its tipo: -1 and 1 go to the regular markers, 2 to
      * 4 to the mobile markers, and other values are skipped. An IllegalArgumentException for one
      * target is logged and the rest are still processed.
      */
     private void updateAisTargets() {
        if (activity.getRealdataService()!=null){
            aisTargets= activity.getRealdataService().getAIS_Targets();
            if (aisTargets!=null){
                for(AISTarget t:aisTargets.values()){
                    if (t!=null){
                        switch(t.tipo){
                            case -1:
                            case 1:
                                try{
                                    MarkerAIS aisM=findAisMarker(t);
                                    updateAisMarker(aisM,false);
                                }catch(IllegalArgumentException e){e.printStackTrace();}
                                break;
                            case 2:
                            case 3:
                            case 4:
                                try{
                                    MarkerAIS VAISM=findMobileAisMarker(t);
                                    updateMobileAisMarker(VAISM);
                                 }catch(IllegalArgumentException e){e.printStackTrace();}
                                break;

                        }
                     }
                }
             }
        }
    }

    /**
     * A new mobile target gets a marker titled with its MMSI alone and an icon scaled with
     * metersPerPixel; later calls move it and use name plus MMSI as the title.
     */
    private void updateMobileAisMarker(MarkerAIS aisM) {
        try {
            // A target already shown is moved to its last reported position and gets its title
            // refreshed.
            if (mobileAisMarkers.containsKey(aisM.getUserid()) ){//ya incluido
                 aisM.getMarker().setPosition(new LatLng(aisM.aisTarget.getLatitude(), aisM.aisTarget.getLongitude()));
                 aisM.getMarker().setTitle(aisM.aisTarget.getName()+" "+aisM.aisTarget.mmsi);//fix title
             }
            else{
                //new
                MarkerOptions options = new MarkerOptions()
                        .position(new LatLng(aisM.aisTarget.getLatitude(), aisM.aisTarget.getLongitude()))
                        .title(aisM.aisTarget.mmsi + "")
                        .snippet(aisM.aisTarget.mmsi + "")
                        .icon(aisM.getIcon(getActivity(), googleMap, metersPerPixel));
                Marker m = googleMap.addMarker(options);
                aisM.setMarker(m);
                mobileAisMarkers.put(aisM.getUserid(), aisM);
            }

        }
        catch (NumberFormatException nfe){nfe.printStackTrace();}
    }

    /**
     * Adds or updates a regular AIS marker. A new target gets a marker with an icon scaled with
     * metersPerPixel and an anchor from the map, and the ship type it was drawn for is recorded. A
     * marker whose info window is open is left as it is.
     */
    private void updateAisMarker(MarkerAIS aisM, boolean rechecked){//rechecked: rebuild the marker for the current zoom
         try {
                //if details shown do not update data
                if (aisMarkers.containsKey(aisM.getUserid()) ){//ya incluido
                    Marker m=aisM.getMarker();
                    if (!m.isInfoWindowShown()){
                        // rechecked comes from onCameraIdle. Removing and adding the marker again
                        // builds a new icon and anchor for the current zoom and metersPerPixel.
                        if (rechecked){
                            MarkerOptions options = new MarkerOptions()
                                    .position(new LatLng(aisM.aisTarget.getLatitude(), aisM.aisTarget.getLongitude()))
                                    .title(aisM.aisTarget.getName()+" "+aisM.aisTarget.mmsi)
                                    .snippet(aisM.aisTarget.mmsi + "")
                                    .anchor(aisM.getAnchorWidth(googleMap), aisM.getAnchorLenght(googleMap))
                                    .icon(aisM.getIcon(getActivity(), googleMap, metersPerPixel));
                            m.remove();
                            m=googleMap.addMarker(options);
                            aisM.setMarker(m);
                            aisM.tipo_barco_marker=aisM.aisTarget.shipType;
                        }
                        else {
                            m.setPosition(new LatLng(aisM.aisTarget.getLatitude(), aisM.aisTarget.getLongitude()));
                            m.setTitle(aisM.aisTarget.getName()+" "+aisM.aisTarget.mmsi);
                            m.setAnchor(aisM.getAnchorWidth(googleMap), aisM.getAnchorLenght(googleMap));
                        }
                        try{
                            // The icon is replaced when the ship type has changed since the icon
                            // was built.
                            if (aisM.tipo_barco_marker != aisM.aisTarget.shipType)
                                m.setIcon(aisM.getIcon(getActivity(),googleMap,metersPerPixel));// for ships type  changes
                        }catch(IllegalArgumentException e){e.printStackTrace();}

                     }
                    // Stored again even when unchanged; for a target found by findAisMarker this
                    // is the same wrapper under the same key.
                    aisMarkers.put(aisM.getUserid(), aisM);
                }
                else{
                    //new
                    MarkerOptions options = new MarkerOptions()
                           .position(new LatLng(aisM.aisTarget.getLatitude(), aisM.aisTarget.getLongitude()))
                           .title(aisM.aisTarget.getName()+" "+aisM.aisTarget.mmsi)
                            .anchor(aisM.getAnchorWidth(googleMap), aisM.getAnchorLenght(googleMap))
                           .snippet(aisM.aisTarget.mmsi + "")
                            .icon(aisM.getIcon(getActivity(), googleMap, metersPerPixel));
                    Marker m = googleMap.addMarker(options);
                    aisM.setMarker(m);
                    aisM.tipo_barco_marker=aisM.aisTarget.shipType;
                    aisMarkers.put(aisM.getUserid(), aisM);
                }

        }
        catch (NumberFormatException nfe){nfe.printStackTrace();}
    }

    /**
     * Looks the target up by t.mmsi. An existing wrapper gets the fresh target; a new wrapper is
     * only returned here, and updateAisMarker puts it into the map.
     */
    private MarkerAIS findAisMarker(AISTarget t) {
        MarkerAIS aisMarker;
        if (aisMarkers.containsKey(t.mmsi)){
            aisMarker=aisMarkers.get(t.mmsi);
            aisMarker.aisTarget=t;
        }
        else{
            aisMarker=new MarkerAIS(t,activity.isPRO());
        }
        return aisMarker;
    }
    /**
     * Same lookup for mobile targets; updateMobileAisMarker stores new wrappers.
     */
    private MarkerAIS findMobileAisMarker(AISTarget t) {
        MarkerAIS aisMarker;
        if (mobileAisMarkers.containsKey(t.mmsi)){
            aisMarker=mobileAisMarkers.get(t.mmsi);
            aisMarker.aisTarget=t;
        }
        else{
            aisMarker=new MarkerAIS(t,activity.isPRO());
        }
        return aisMarker;
    }




    /**
     * Asks for the map on every start. onMapReady then configures it and starts the refresh loop.
     * localWaypointMode comes from the waypointLocal preference.
     */
    @Override
    public void onStart() {
        super.onStart();
        mapView.getMapAsync(SailMapFragment.this);
        localWaypointMode=prefs.getBoolean("waypointLocal", false);

    }

    @Override
    public void onMapReady(GoogleMap gMap) {
        this.googleMap=gMap;
        if (googleMap!=null){
            googleMap.setInfoWindowAdapter(infoWindowAdapter);
          if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.M
                  && ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                  && ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                  ) {
              //  sTOP ACTIVITY and alert
              Sailtracker.ErrorDialog(getActivity(), "ERROR", "The user (You) don't provide location access. Exiting...");
              getActivity().finish();
          } else {
              googleMap.setMyLocationEnabled(true);
              googleMap.getUiSettings().setMapToolbarEnabled(false);
              googleMap.getUiSettings().setMyLocationButtonEnabled(false);
              googleMap.setOnCameraIdleListener(this);
              googleMap.setOnMapLongClickListener(this);
              googleMap.setOnInfoWindowClickListener(this);
              googleMap.setOnMarkerDragListener(this);
              // iTipoMapa picks the map type: 1 normal, 2 satellite, any other value terrain.
              int tipo_mapa = prefs.getInt("iTipoMapa", 0);
              switch (tipo_mapa) {
                  case 1:
                      setMapaNormal();
                      break;
                  case 2:
                      setMapaSatelite();
                      break;
                  default:
                      setMapaRelieve();
              }
              //Update views after creating them
              actualizarWaypoint();
              actualizarLine();
              updateRoute();
              updateEstela();
              windView.actualizarVientoReal(activity);
              // Cleared in case a flag was left set before, so the camera restore below is not
              // skipped.
              cameraMoving = false;
              if (activity.getCameraPosition() != null) {//activity CAMERA STATUS STORAGE
                  // The camera saved in the activity by onCameraIdle is restored without
                  // animation.
                  moveCameraTo(activity.getCameraPosition().target, activity.getCameraPosition().zoom, false);
              }
              // Starts the refresh loop one second after the map is ready.
              handler.postDelayed(refreshTask, 1000);
          }
      }
    }


    /**
     * Builds the map layout, restores the toggle states from preferences, and wires each toggle to
     * the wind view or the AIS flags. The MapView gets its onCreate here, where it is first found.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mapdata, container, false);
        windView = (VientoRealView) view.findViewById(R.id.vientoRealView);
        // Each new wind view gets the next value of the activity's iTag counter as its tag.
        activity.iTag++;
        windView.setTag(activity.iTag);
        windView.setPRO(activity.isPRO());
        cogTextView = (TextView) view.findViewById(R.id.textViewVRCOG);
        sogTextView = (TextView) view.findViewById(R.id.textViewVRSOG);
        profTextView = (TextView) view.findViewById(R.id.textViewVRProf);
        depthLabel=getResources().getString(R.string.depth);

        windToggle = (ToggleButton) view.findViewById(R.id.toggleButtonVientoReal);
        vmgWindToggle = (ToggleButton) view.findViewById(R.id.toggleButtonVMGWind);
        vmgWayToggle = (ToggleButton) view.findViewById(R.id.toggleButtonVMGWay);
        locationToggle= (ToggleButton) view.findViewById(R.id.toggleButtonLocation);
        aisToggle= (ToggleButton) view.findViewById(R.id.toggleButtonAIS);
        mobileAisToggle= (ToggleButton) view.findViewById(R.id.toggleButtonMobileAIS);
        // Light text on XXHDPI screens and on API 21 and above.
        if (Sailtracker.isXXHDPI(activity) || Build.VERSION.SDK_INT >=21){
                windToggle.setTextColor(0xfff8f8f8);
                vmgWindToggle.setTextColor(0xfff8f8f8);
                vmgWayToggle.setTextColor(0xfff8f8f8);
                aisToggle.setTextColor(0xfff8f8f8);
                mobileAisToggle.setTextColor(0xfff8f8f8);
        }


        windToggle.setAlpha(0.7f);
        vmgWindToggle.setAlpha(0.7f);
        vmgWayToggle.setAlpha(0.7f);
        aisToggle.setAlpha(0.7f);
        mobileAisToggle.setAlpha(0.7f);
        locationToggle.setAlpha(0.7f);

        if (prefs.getBoolean("MobileAIS", false)){
            mobileAisToggle.setChecked(true);
        }
        if (prefs.getBoolean("AIS", false)){
            aisToggle.setChecked(true);
        }
        if (prefs.getBoolean("BMapVientoReal", false)){
            windView.setBshowVientoReal(true);
            windToggle.setChecked(true);
        }
        // The VMG overlays are restored only for PRO users, even if their preference is set.
        if (prefs.getBoolean("BMapVMGWind", false) && activity.isPRO() ){
            windView.setBshowVMGWind(true);
            vmgWindToggle.setChecked(true);
        }
        if (prefs.getBoolean("BMapVMGWay", false) && activity.isPRO() ){
            windView.setBshowVMGWay(true);
            vmgWayToggle.setChecked(true);
        }
        //LISTENERS
        aisToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // commit writes the preference synchronously before aisEnabled flips. Switching
                // off removes all AIS markers at once instead of waiting for a refresh.
                SharedPreferences.Editor e = prefs.edit();
                e.putBoolean("AIS", aisToggle.isChecked());
                e.commit();
                aisEnabled=aisToggle.isChecked();
                if (!aisEnabled){
                    //remove all aisMarkers
                    clearAisMarkers();
                }
            }

        });
        mobileAisToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor e = prefs.edit();
                e.putBoolean("MobileAIS", mobileAisToggle.isChecked());
                e.commit();
                // Only the flag changes; mobile AIS markers stay on the map until AIS is switched
                // off or onStop clears them.
                mobileAisEnabled=mobileAisToggle.isChecked();
            }

        });
        windToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (windView!=null){
                    windView.setBshowVientoReal(windToggle.isChecked());
                    windView.invalidate();//force refresh
                }
            }
        });
        vmgWindToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (windView!=null && activity.isPRO())
                {
                    windView.setBshowVMGWind(vmgWindToggle.isChecked());
                    windView.invalidate();//force refresh
                }
                // Without PRO the toggle state is not applied to the wind view and the button
                // shows "PRO".
                if (!activity.isPRO()){
                    vmgWindToggle.setText("PRO");
                }

            }
        });
        vmgWayToggle.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (windView!=null && activity.isPRO()){
                    windView.setBshowVMGWay(vmgWayToggle.isChecked());
                    windView.invalidate();//force refresh
                }
                if (!activity.isPRO()){
                    vmgWayToggle.setText("PRO");
                }
            }
        });
        // centerOnBoatIfNeeded reads this toggle's checked state on every tick.
        locationToggle.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
            }

        });
        // Gets the MapView from the XML layout and creates it
        mapView = (MapView) view.findViewById(R.id.map);
        if (mapView!=null){
            // The MapView needs its lifecycle calls forwarded, and it is first found here.
            mapView.onCreate(savedInstanceState);
        }
          return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ends the MapView with the fragment's view; windView is nulled, and the setters and the
        // camera-idle handler check it for null.
        mapView.onDestroy();
        windView = null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity=(NavigationActivityDrawer) activity;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            this.activity = (NavigationActivityDrawer) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;// to prevent leaking activity

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up state that outlives the view: preferences, the boat bitmap, the main-thread
        // handler, both databases and the four marker maps.
        super.onCreate(savedInstanceState);
        if (mapView!=null){mapView.onCreate(savedInstanceState);}
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        Drawable myIcon = ContextCompat.getDrawable(getActivity(), R.drawable.myposition);
        // The myposition drawable is cast to BitmapDrawable so its bitmap can be rotated in
        // actualizarMapa.
        boatBitmap=((BitmapDrawable) myIcon).getBitmap();
        handler=new Handler();
        waypointDb  =  new WaypointBD(getActivity());
        lineDb  =  new LineBD(getActivity());
        mobileAisMarkers=new ConcurrentHashMap<>();
        aisMarkers=new ConcurrentHashMap<>();
        waypointMarkers=new ConcurrentHashMap<>();
        lineMarkers=new ConcurrentHashMap<>();
        // The adapter gets the same AIS marker maps that the update methods fill.
        infoWindowAdapter=new InfoWindowAdapterAISWaypoint(activity ,aisMarkers, mobileAisMarkers);


    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView!=null){mapView.onPause();}
        if (boatMarker!=null){boatMarker.remove();boatMarker=null;}//prevent paused and resumed renders.
        // Forces refreshData to fetch the service waypoint again after resuming.
        waypointLoaded=false;
        handler.removeCallbacks(refreshTask);
    }

    @Override
    public void onResume() {
        super.onResume();
        needsRefresh=true;
        //Config
        estelaSize=0;
        routeSize=0;
        waypointPass++;
        tick++;

        boatName = prefs.getString("NombreBarco", (String) getResources().getText(R.string.Nombrebarco));
        sailNumber = prefs.getString("NVela", (String) getResources().getText(R.string.NVela));

        aisEnabled=prefs.getBoolean("AIS", false);
        mobileAisEnabled=prefs.getBoolean("MobileAIS", false);
        vrCalculated=prefs.getBoolean("VR_CALCULADO", true);

        waypointLatPref=prefs.getString("WaypointLat", null);
        waypointLongPref=prefs.getString("WaypointLong", null);
        waypointNamePref=prefs.getString("WaypointName", null);

        //end configuration

        aisToggle.setChecked(aisEnabled);
        mobileAisToggle.setChecked(mobileAisEnabled);

        if (mapView!=null){mapView.onResume();}
        handler.postDelayed(refreshTask, 100);
    }

    @Override
    public void onStop() {
    super.onStop();
    SharedPreferences.Editor e = prefs.edit();
    e.putBoolean("BMapVientoReal", windToggle.isChecked());
    e.putBoolean("BMapVMGWind", vmgWindToggle.isChecked());
    e.putBoolean("BMapVMGWay", vmgWayToggle.isChecked());
    e.commit();
        if ( newWaypointMarker!=null) {newWaypointMarker.remove();newWaypointMarker=null;}
        clearWaypointMarkers();
        clearLineMarkers();
        clearEstela();
        clearAisMarkers();
        if (nmeaMarker!=null)      {nmeaMarker.remove();nmeaMarker=null;nmeaWaypoint=null;}
        if (waypointLinePolyline!=null){waypointLinePolyline.remove();waypointLinePolyline=null;}
        if (estelaPolyline!=null){estelaPolyline.remove();estelaPolyline=null;}
        if (estelaLinePolyline!=null){estelaLinePolyline.remove();estelaLinePolyline=null;}
        if (recordingPolyline!=null){recordingPolyline.remove();recordingPolyline=null;}
        if (routePolyline!=null)   {routePolyline.remove();routePolyline=null;}
        }



    /**
     * Satellite imagery is dark, so the wind view switches its colour mode and the COG and SOG
     * labels turn white.
     */
    public void setMapaSatelite(){
        if (googleMap!=null)googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        if (windView!=null)windView.setColorModoViento(true);
        if (sogTextView!=null){sogTextView.setTextColor(Color.WHITE);cogTextView.setTextColor(Color.WHITE);}
        if (windView!=null)windView.invalidate();

    }
    /**
     * Normal map: standard wind colours and black labels.
     */
    public void setMapaNormal(){
        if (googleMap!=null)googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        if (windView!=null)windView.setColorModoViento(false);
        if (sogTextView!=null){sogTextView.setTextColor(Color.BLACK);cogTextView.setTextColor(Color.BLACK);}
        if (windView!=null)windView.invalidate();

    }
    /**
     * Terrain map: same colours as the normal map.
     */
    public void setMapaRelieve(){
        if (googleMap!=null)googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
        if (windView!=null)windView.setColorModoViento(false);
        if (sogTextView!=null){sogTextView.setTextColor(Color.BLACK);cogTextView.setTextColor(Color.BLACK);}
        if (windView!=null)windView.invalidate();

    }

    /**
     * Centres on the map's own location, used in GPS modes 2 to 4. It pans or zooms by the same
     * rules as animateToBoat.
     */
    private void animateToMyLocation(boolean firstZoom) {
        if (googleMap!=null ){
            Location loc=null;
            try{loc=googleMap.getMyLocation();}
            catch(IllegalStateException e){googleMap.getUiSettings().setMyLocationButtonEnabled(false);e.printStackTrace();}
            if (loc!=null && !cameraMoving ){
                // This overwrites boatPosition, so route, estela and guide lines also start at the
                // device location in these modes.
                boatPosition = new LatLng(loc.getLatitude(), loc.getLongitude());
                if(!firstZoom && lastCameraTarget!=null ){
                    //If there was a previous zoom, do not change it
                    cameraMoving=true;
                    googleMap.animateCamera(CameraUpdateFactory.newLatLng(boatPosition),
                            new GoogleMap.CancelableCallback() {
                                @Override
                                public void onFinish() {
                                    cameraMoving = false;
                                }

                                @Override
                                public void onCancel() {
                                    cameraMoving = false;
                                }
                            });
                }
                else{
                    cameraMoving=true;
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(boatPosition, 14),
                            new GoogleMap.CancelableCallback() {
                                @Override
                                public void onFinish() {
                                    cameraMoving = false;
                                }

                                @Override
                                public void onCancel() {
                                    cameraMoving = false;
                                }
                            });
                    lastCameraTarget=boatPosition;
                }
            }
        }
    }



    /**
     * Moves the camera to a target and zoom unless an animation is running. With animation the
     * move is tracked through cameraMoving; without it the jump happens at once.
     */
    private void moveCameraTo(LatLng position, float zoom, boolean animation) {
        if(googleMap!=null && position!=null && !cameraMoving ){
            try{
                if (animation){
                    cameraMoving=true;
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, zoom),
                            new GoogleMap.CancelableCallback() {
                                @Override
                                public void onFinish() {
                                    cameraMoving = false;

                                }

                                @Override
                                public void onCancel() {
                                    cameraMoving = false;
                                }
                            });
                }
                else{
                    // moveCamera completes immediately, so cameraMoving is not set.
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, zoom));
                }
            }catch(NullPointerException e){e.printStackTrace();}
        }

    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        waypointDb.close();
        lineDb.close();
        if ( newWaypointMarker!=null) {newWaypointMarker.remove();newWaypointMarker=null;}
        waypointMarkers.clear();
        lineMarkers.clear();
        aisMarkers.clear();
        mobileAisMarkers.clear();
        if (nmeaMarker!=null)      {nmeaMarker.remove();nmeaMarker=null;nmeaWaypoint=null;}
        if (waypointLinePolyline!=null){waypointLinePolyline.remove();waypointLinePolyline=null;}
        if (estelaPolyline!=null){estelaPolyline.remove();estelaPolyline=null;}
        if (estelaLinePolyline!=null){estelaLinePolyline.remove();estelaLinePolyline=null;}
        if (recordingPolyline!=null){recordingPolyline.remove();recordingPolyline=null;}
        if (routePolyline!=null)   {routePolyline.remove();routePolyline=null;}
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView!=null){mapView.onLowMemory();}
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    // The MapView state goes into the bundle before the fragment's own state is saved.
    if (mapView!=null){mapView.onSaveInstanceState(outState);}
    super.onSaveInstanceState(outState);
    }

    @Override
    public void onMarkerDrag(Marker marker) {
        try{
            if (marker!=null){
               dragPosition=marker.getPosition();//position of the dragged marker
            }
        }catch(NullPointerException e){e.printStackTrace();}

    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
        try{
            if (marker!=null){
                dragPosition=marker.getPosition();//position of the dragged marker
            }
            double latLet= (int) dragPosition.latitude;
            if (dragPosition.latitude<=-0.0000001 && dragPosition.latitude>-1){ latLet= -latLet; }
            double latMin= Math.abs((dragPosition.latitude-latLet)*60);

            double longLet= (int) dragPosition.longitude;
            if (dragPosition.longitude<=-0.0000001 && dragPosition.longitude>-1){ longLet= -longLet; }
            double longMin= Math.abs((dragPosition.longitude-longLet)*60);

            String latLetS=String.format("%01.0f",latLet);
            String latMinS=String.format("%01.3f",latMin);
            String longLetS=String.format("%01.0f",longLet);
            String longMinS=String.format("%01.3f",longMin);
            String coords=latLetS+"."+latMinS+" "+longLetS+"."+longMinS;
            marker.setSnippet(coords);
            marker.showInfoWindow();
        }catch(NullPointerException e){e.printStackTrace();}
    }

    @Override
    public void onMarkerDragStart(Marker marker) {
        //if opened, hide info window
        if (marker!=null && marker.isInfoWindowShown()){
            marker.hideInfoWindow();
        }
    }

    @Override
    public void onCameraIdle() {
        CameraPosition camPos=googleMap.getCameraPosition();

        if(activity!=null){
            activity.setCameraPosition(camPos);
        }
        Projection p = googleMap.getProjection();
        // Two screen points one pixel apart horizontally; their ground distance in metres is the
        // scale for AIS icons.
        LatLng a = p.fromScreenLocation(new Point(20,20));
        LatLng b = p.fromScreenLocation(new Point(21,20));
        Location location = new Location( "1" );
        Location location2 = new Location( "2" );
        location.setLatitude( a.latitude );
        location.setLongitude( a.longitude );
        location2.setLatitude( b.latitude );
        location2.setLongitude( b.longitude );
        metersPerPixel=location.distanceTo( location2 );
        mapZoom=camPos.zoom;
        mapBearing=camPos.bearing;

        if (windView!=null && lastBearing!=mapBearing){//Prevent new compass render
            windView.setBearingMap(camPos.bearing );
            windView.invalidate();
          }
        lastBearing=mapBearing;
        if (aisEnabled){//recheck icons only when in screen
            LatLngBounds screen=googleMap.getProjection().getVisibleRegion().latLngBounds;
            for(MarkerAIS m:aisMarkers.values()){
                // Only markers inside the visible region are rebuilt, which limits the marker
                // replacements after each zoom.
                if  (screen.contains(m.getMarker().getPosition()))
                {
                    updateAisMarker(m,true);
                }
            }
        }
    }


    @Override
    public void onMapLongClick(LatLng pos) {
        double latLet= (int) pos.latitude;
        if (pos.latitude<=-0.0000001 && pos.latitude>-1){ latLet= -latLet; }
        double latMin= Math.abs((pos.latitude-latLet)*60);

        double longLet= (int) pos.longitude;
        if (pos.longitude<=-0.0000001 && pos.longitude>-1){ longLet= -longLet; }
        double longMin= Math.abs((pos.longitude-longLet)*60);

        String latLetS=String.format("%01.0f",latLet);
        String latMinS=String.format("%01.3f",latMin);
        String longLetS=String.format("%01.0f",longLet);
        String longMinS=String.format("%01.3f",longMin);
        String coords=latLetS+"."+latMinS+" "+longLetS+"."+longMinS;

        // Only one unsaved waypoint exists at a time; later long presses move it instead of adding
        // another.
        if (newWaypointMarker==null) {
            // The counter is incremented before use and saved with commit, so the first new
            // waypoint gets 1 and numbers keep rising across sessions.
            int autoInc=prefs.getInt("WAYPOINT_AUTOINC", 0);
            SharedPreferences.Editor edit = prefs.edit();
            autoInc=autoInc+1;
            edit.putInt("WAYPOINT_AUTOINC", autoInc);
            edit.commit();
            // Example: counter 3 gives the new-waypoint prefix, a space, then "New Waypoint3";
            // saveNewWaypoint strips the prefix again.
            newWaypointTitle=getResources().getString(R.string.nuevo_waypoint_)+" "+defaultWaypointName+autoInc;
            newWaypointMarker = googleMap.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN))
                    .position(pos)
                    .title(newWaypointTitle)
                    .snippet(coords)
                    .draggable(true)
                    .visible(true));
        }
        else{
            //update coordenates
            newWaypointMarker.setPosition(pos);
            newWaypointMarker.setSnippet(coords);
        }
    }

    @Override
    public void onInfoWindowClick(final Marker marker) {
        String snippet=marker.getSnippet();
        long id=0;
        // Non-numeric snippets, such as coordinates or "NMEA: …", leave id at 0, so no lookup is
        // made.
        try{id=Long.valueOf(snippet);}catch(NumberFormatException  e){}
        ArrayList<Object>waypointRow=null;
        ArrayList<Object>lineRow=null;
        // Example: line id 7 has the snippet "10000007", so the line table is queried with 7 and
        // id becomes 7; waypoint id 5 queries the line table with -9999995.
        if (id!=0){//if an id is found
            waypointRow=waypointDb.getRowAsArray(id);
             // Both tables are queried with derived ids; when the line lookup succeeds the line
             // branch wins for delete and rename, since finalLineRow is checked before finalWaypointRow
             // there.
             lineRow=lineDb.getRowAsArray(id-10000000);
            if (lineRow!=null){id=id-10000000;}

        }
        // The unsaved marker is recognised by its title; it is saved to the table and both tables
        // are redrawn.
        if (newWaypointTitle!=null && marker.getTitle().equals(newWaypointTitle)){
            //When adding a new waypoint, save and refresh
            saveNewWaypoint(marker);
            marker.hideInfoWindow();
            actualizarWaypoint();
            actualizarLine();
        }
        else{
            CharSequence[] items=null;
            if (waypointRow!=null){
                 // Kept in fields because the dialog callbacks below run after this method has
                 // returned.
                 waypointId=snippet;
                 waypointName=(String) waypointRow.get(1);
                 waypointLat= (Double) waypointRow.get(2);
                 waypointLong= (Double) waypointRow.get(3);
                items=new CharSequence[] {
                        getResources().getText(R.string.borrar_),
                        getResources().getText(R.string.cambiar_titulo_),
                        getResources().getText(R.string.edit_),
                        getResources().getText(R.string.ir_)};
            }
            else if (lineRow!=null){
                //line options
                selectedLineId=snippet;
                selectedLineName=(String) lineRow.get(1);
                lineLatA= (Double) lineRow.get(2);
                lineLongA= (Double) lineRow.get(3);
                lineLatB= (Double) lineRow.get(4);
                lineLongB= (Double) lineRow.get(5);
                items=new CharSequence[] {
                        getResources().getText(R.string.borrar_),
                        getResources().getText(R.string.cambiar_titulo_),
                        getResources().getText(R.string.edit_),
                        getResources().getText(R.string.ir_line_)
                };
            }
            else{
                // Markers that match no row, such as boat, AIS or NMEA markers, get no dialog.
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(getResources().getText(R.string.action_));
            final ArrayList<Object> finalLineRow = lineRow;
            // Holds the line id with the offset removed when a line was found, otherwise the raw
            // id.
            final long rowId=id;
            final ArrayList<Object> finalWaypointRow = waypointRow;
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    // Delete asks for confirmation first; on yes the row is deleted, both marker
                    // sets are cleared and redrawn from the tables.
                    if (item==0){
                        //DELETE WAYPOINT/LINE OF DATABASE
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(getResources().getText(R.string.continuar_delete_))
                        .setCancelable(false)
                        .setTitle(getResources().getText(R.string.delete_waypoint_)+" "+marker.getTitle()+"?")
                                .setIcon(getResources().getDrawable(R.drawable.ic_action_warning))
                        .setPositiveButton(getResources().getText(R.string.si_), new DialogInterface.OnClickListener() {
                                       @Override
                                       public void onClick(DialogInterface dialog, int id) {
                                           //DELETE IN BD
                                           if (finalLineRow != null) {
                                             deleteLine(rowId);
                                           }
                                           else {
                                               deleteWaypoint(rowId);
                                           }//waypoint  not line
                                        //delete from MAP
                                               clearWaypointMarkers();
                                               clearLineMarkers();
                                               actualizarWaypoint();
                                               actualizarLine();
                                       }
                        }
                       ).setNegativeButton("No", new DialogInterface.OnClickListener() {
                                       @Override
                                       public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                       }
                        }
                       );
                       AlertDialog alert = builder.create();
                       alert.show();
                    }
                    else if(item==1){//rename waypoint or line in the bd
                        if (finalLineRow != null) {
                            showRenameLineDialog(marker);
                        }
                        else{showRenameWaypointDialog(marker);}
                    }
                    else if(item==2){//edit waypoint or line
                        // Edit passes a row map to the activity's waypoint or line editor; the
                        // Icon value is 0 in both.
                        if (finalWaypointRow !=null){
                            TreeMap newRow = new TreeMap();
                            newRow.put("Id", Long.parseLong(waypointId));
                            newRow.put("Name", waypointName);
                            newRow.put("Lat", waypointLat);
                            newRow.put("Long", waypointLong);
                            newRow.put("Icon", 0);
                            activity.showAddWaypoint(newRow);
                        }
                        else if(finalLineRow!=null){//EDIT
                            // The line id comes from the stored snippet with the offset removed.
                            long id=Long.parseLong(selectedLineId)-10000000;
                            TreeMap newRow = new TreeMap();
                            newRow.put("Id", id);
                            newRow.put("Name", selectedLineName);
                            newRow.put("LatA", lineLatA);
                            newRow.put("LongA", lineLongA);
                            newRow.put("LatB", lineLatB);
                            newRow.put("LongB", lineLongB);
                            newRow.put("Icon", 0);
                            activity.showAddLine(newRow);
                        }
                    }
                    else if(item==3){//goto waypoint or line
                        // Go-to clears the markers before the activity selects the target, so the
                        // rebuild creates them afresh with the new highlight.
                        if (finalWaypointRow !=null) {
                            TreeMap newRow = new TreeMap();
                            newRow.put("Id", Long.parseLong(waypointId));
                            newRow.put("Name", waypointName);
                            newRow.put("Lat", waypointLat);
                            newRow.put("Long", waypointLong);
                            newRow.put("Icon", 0);
                            clearWaypointMarkers();
                            clearLineMarkers();
                            activity.setLocalWaypoint(newRow);
                            actualizarWaypoint();
                            actualizarLine();
                        }
                        else if(finalLineRow!=null){
                            TreeMap newRow = new TreeMap();
                            newRow.put("Id", Long.parseLong(selectedLineId)-10000000);
                            newRow.put("Name", selectedLineName);
                            newRow.put("LatA", lineLatA);
                            newRow.put("LongA", lineLongA);
                            newRow.put("LatB", lineLatB);
                            newRow.put("LongB", lineLongB);
                            newRow.put("Icon", 0);
                            clearLineMarkers();
                            clearWaypointMarkers();
                            activity.setLocalLine(newRow);
                            actualizarLine();
                            actualizarWaypoint();
                        }
                    }

                }
            });
            AlertDialog alert = builder.create();
            alert.show();
            // The info window closes while the dialog is open.
            marker.hideInfoWindow();
        }
    }


    /**
     * Deletes a line row. If it is the active local line, judged by exact latitudes of A and B,
     * navigation to it is cancelled first. Its anchors and segment and the boat-to-anchor lines
     * are removed from the map. The id is cast to int for deleteRow.
     */
    private void deleteLine(long id) {
        LineWaypoint lwp=activity.getLineWaypointActivo();
        if (lwp!=null && activity.isbWaypointLocalLine()){
            ArrayList<Object>lineRow=lineDb.getRowAsArray(id);
            if (lineRow!=null){
                String name=(String) lineRow.get(1);
                double latA= (Double) lineRow.get(2);
                double longA= (Double) lineRow.get(3);
                double latB= (Double) lineRow.get(4);
                double longB= (Double) lineRow.get(5);
                if (lwp.waypointA.toLatitudGoogle()==latA && lwp.waypointB.toLatitudGoogle()==latB){
                    activity.cancelLocalWaypoint(null);
                }
            }
        }
        //if it was a selected line mark, remove it (keyed by anchor A's latitude plus longitude,
        // which the window that opened this delete stored)
        MarkerLine ml=lineMarkers.get(lineLatA + lineLongA);
        if (ml!=null){
            ml.markerA.remove();
            ml.markerB.remove();
            ml.polyline.remove();
        }
        if (lineToWaypointA!=null){lineToWaypointA.remove();lineToWaypointA=null;}
        if (lineToWaypointB!=null){lineToWaypointB.remove();lineToWaypointB=null;}
        lineDb.deleteRow((int)id);

    }

    /**
     * Deletes a waypoint row. If it is the active local waypoint, judged by exact coordinates,
     * navigation is cancelled first. The blue guide line is removed, and the id is cast to int for
     * deleteRow.
     */
    private void deleteWaypoint(long id)  {
        Waypoint wp=activity.getWaypointActivo();
        if (wp!=null && activity.isbWaypointLocal() && !activity.isbWaypointLocalLine() ){
            ArrayList<Object>waypointRow=waypointDb.getRowAsArray(id);
            if (waypointRow!=null){
                String name=(String) waypointRow.get(1);
                double lat= (Double) waypointRow.get(2);
                double lon= (Double) waypointRow.get(3);
                if (wp.toLatitudGoogle()==lat && wp.toLongitudGoogle()==lon){
                    activity.cancelLocalWaypoint(null);
                }
            }
        }
        if (waypointLinePolyline!=null){waypointLinePolyline.remove();waypointLinePolyline=null;}
            waypointDb.deleteRow((int)id);
    }

    /**
     * Takes every waypoint marker off the map and empties the map, so the next actualizarWaypoint
     * creates all markers again.
     */
    private void clearWaypointMarkers() {
        try{
            for (MarkerWaypoint m:waypointMarkers.values()){
                m.marker.remove();
            }
            waypointMarkers.clear();
        }
        catch(ConcurrentModificationException e ) {e.printStackTrace();}

    }
    /**
     * Same for line anchors and their segments.
     */
    private void clearLineMarkers() {
        try{
            for (MarkerLine m:lineMarkers.values()){
                m.markerA.remove();
                m.markerB.remove();
                m.polyline.remove();
            }
            lineMarkers.clear();
        }
         catch(ConcurrentModificationException e ) {e.printStackTrace();}

    }


    /**
     * Renames a waypoint through a text dialog. On OK the marker title and the database row
     * change; the row keeps the coordinates saved in waypointLat and waypointLong by
     * onInfoWindowClick, so it depends on that call having run first.
     */
    private void showRenameWaypointDialog(final Marker marker) {
        final String waypointTitle=marker.getTitle();

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog,
                (ViewGroup) activity.findViewById(R.id.layout_root));
        TextView textView = (TextView) layout.findViewById(R.id.textViewTItuloDialogo);
        textView.setText("");
        final EditText editText =(EditText) layout.findViewById(R.id.editTextDialogo);
        editText.setText(waypointTitle);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(layout)
        .setTitle(getResources().getText(R.string.cambiarTitulo_))
        .setIcon(getResources().getDrawable(R.drawable.info2));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                marker.hideInfoWindow();
                marker.setTitle(editText.getText().toString());
                long myId=Long.valueOf(waypointId);
                waypointDb.updateRow(myId, editText.getText().toString(), waypointLat, waypointLong, 0);
                marker.showInfoWindow();
            }
        })
        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }




    /**
     * Renames a line through a text dialog that starts with selectedLineName. On OK the clicked
     * marker, both anchors and the table row take the new name and keep the stored coordinates.
     */
    private void showRenameLineDialog(final Marker marker ){
        final String waypointTitle=selectedLineName;
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog,(ViewGroup) activity.findViewById(R.id.layout_root));
        TextView textView = (TextView) layout.findViewById(R.id.textViewTItuloDialogo);
        textView.setText("");
        final EditText editText =(EditText) layout.findViewById(R.id.editTextDialogo);
        editText.setText(waypointTitle);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(layout)
                .setTitle(getResources().getText(R.string.cambiarTitulo_))
                .setIcon(getResources().getDrawable(R.drawable.info2));
         builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                marker.hideInfoWindow();
                String name=editText.getText().toString();
                marker.setTitle(name);
                // The stored snippet holds the id plus 10000000; the offset is removed to get the
                // row id.
                long myId = Long.valueOf(selectedLineId) - 10000000;
                MarkerLine ml= lineMarkers.get(lineLatA + lineLongA);
                if (ml != null) {
                    // Both anchors get the bare name, without the "-A" and "-B" endings given when
                    // they were created.
                    ml.markerA.setTitle(name);
                    ml.markerB.setTitle(name);
                }
                lineDb.updateRow(myId, name , lineLatA, lineLongA, lineLatB, lineLongB,0);
                marker.showInfoWindow();
            }
        })
        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();

    }



    /**
     * Saves the long-press marker as a database waypoint and removes it from the map. The title
     * must begin with the new-waypoint prefix and a space. Example: prefix, a space, then "New
     * Waypoint3" saves the name "New Waypoint3".
     */
    private void saveNewWaypoint(Marker marker){
        String prefix=getResources().getString(R.string.nuevo_waypoint_) +" ";
        String waypointName = marker.getTitle().substring(prefix.length());
        waypointDb.addRow(waypointName, marker.getPosition().latitude, marker.getPosition().longitude, 0);//not nmea
        marker.remove();
        newWaypointMarker.remove();
        // Cleared so the next long press creates a new marker with a new title.
        newWaypointMarker=null;
        newWaypointTitle=null;
    }



}
