package telleria.sailtracker;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.TreeMap;

public class WaypointDialogFragment extends DialogFragment{
	private NavigationActivityDrawer activity;
	private WaypointBD db;
	private LineBD dl;
	private ListView waypointList ;
	private AdapterWaypoint adapter;
	private ArrayList<TreeMap> waypointRows;
	private ArrayList<TreeMap> lineRows;
	private int selectedPosition; //selectedPosition es -1 si no se ha seleccionado ninguno.


    // Empty constructor required for DialogFragment
    public WaypointDialogFragment (){}; 

	static WaypointDialogFragment newInstance() {
		return new WaypointDialogFragment();
	}

	@Override
	public void onAttach(Activity a) {
		super.onAttach(a);
		// The hosting activity must be a NavigationActivityDrawer, otherwise this cast throws. The
		// Context overload below does the same for newer API levels.
		activity = (NavigationActivityDrawer) a;
	}

	// Cuando usamos el API 23
	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// con el API 23 hay que hacerlo desde el onAttach(Context)
		if (context instanceof Activity){
			    this.activity=(NavigationActivityDrawer) context;
		}

	}

	@Override
	public void onDetach() {
		super.onDetach();
		// The activity reference is dropped on detach. Button handlers that use it assume the
		// fragment is still attached.
		activity = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both database helpers are opened once per fragment instance and closed in onDestroy.
		this.db = new WaypointBD(getActivity());
		this.dl = new LineBD(getActivity());
		// The adapter starts empty and is filled in reloadData. It is created here so it exists
		// before onCreateDialog binds it to the list.
		adapter = new AdapterWaypoint(getActivity(),new ArrayList<TreeMap>()) ; // Este se le pasa como adapter al listView waypointList.
	}
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
    	LayoutInflater inflater = getActivity().getLayoutInflater();

    	View layout = inflater.inflate(R.layout.dialogfragment_waypoint, null);
		waypointList = (ListView)layout.findViewById(R.id.listViewWaypoints);
		final Button saveButton = (Button)layout.findViewById(R.id.ButtonWaypointAdd);
		Button shareButton = (Button)layout.findViewById(R.id.ButtonWaypointShare);
		Button deleteButton = (Button)layout.findViewById(R.id.buttonWaypointDelete);
		Button setButton = (Button)layout.findViewById(R.id.buttonWaypointSet);
		Button editButton = (Button)layout.findViewById(R.id.ButtonWaypointEdit);
		Button cancelButton = (Button)layout.findViewById(R.id.ButtonWaypointCancel);

		// Configuramos la lista
		waypointList.setOnItemClickListener(itemClickListener);
		waypointList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		waypointList.setAdapter(adapter);

        shareButton.setOnClickListener (new OnClickListener() {
			public void onClick(View v) {
				shareWaypoint();
				
			}
		});
        
        editButton.setOnClickListener (new OnClickListener() {
			public void onClick(View v) {
				editWaypoint();

			}
		});
        
		/**
		 * al pulsar se elige si se añade un waypoint o una línea
		 */
		saveButton.setOnClickListener (new OnClickListener() {
			
			public void onClick(View v) {

				  AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				   builder.setTitle(R.string.add_waypoint_line_);
				   builder.setItems(R.array.waypointline_array, new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int which) {
				        // Index 0 of waypointline_array opens the waypoint add; any other index
				        // opens the line add, so reordering that array changes the behavior.
				        if (which == 0) {
				            addWaypoint();
				        }else {
				            addLine();
				        }

				   }
				});
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
           }
		});
		
		deleteButton.setOnClickListener (new OnClickListener() {
			public void onClick(View v) {
				delWaypoint();
 				
			}
		});

		/**
		 * al pulsar se fija el waypoint o la línea seleccionada
		 */

		setButton.setOnClickListener (new OnClickListener() {
			
			public void onClick(View v) {
				setWaypointOrLine();
				// Menus are refreshed after choosing a target so the activity reflects the new
				// waypoint or line.
				activity.invalidarMenus();
				
			}
		});
		
		cancelButton.setOnClickListener (new OnClickListener() {
			
			public void onClick(View v) {
				// Passing null to cancelLocalWaypoint clears the active target. The menus are then
				// rebuilt to reflect that.
				activity.cancelLocalWaypoint(null);
				activity.invalidarMenus();
				Toast.makeText(activity,getResources().getText(R.string.Waypoint_cancelado), Toast.LENGTH_SHORT).show();
				
			}
		});

		return new AlertDialog.Builder(getActivity())
	           .setTitle(R.string.listaWaypoints )
	           .setView(layout)
	           .create();
    }

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	
		// Every start clears the selection to -1, the "nothing chosen" value that every action
		// checks before reading the adapter.
		selectedPosition =-1;
		reloadData();
		
	}
	
	private void reloadData(){

		waypointRows =  db.getAllRowsAsArrays();
		lineRows = dl.getAllRowsAsArrays();
		adapter.clear();
		// Waypoints are added before lines, so selectedPosition indexes this combined order. The
		// row maps must keep the keys that the handlers below read.
		adapter.addAll(waypointRows);
		adapter.addAll(lineRows);
		adapter.notifyDataSetChanged();
		String title;
		title = getResources().getString(R.string.listaWaypoints);
		// The title shows the total count of waypoints plus lines. getDialog() must already exist
		// here, which holds when this runs from onStart after onCreateDialog.
		getDialog().setTitle(title + " " + adapter.getCount());
	}
	
	@Override
	public void onDestroy() {
		db.close();
		dl.close();
		super.onDestroy();
	}

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Al pulsar en un elemento tenemos que deseleccionar el resto y seleccionar este.
			try {
				// Only the rows currently on screen are cleared, because getChildCount covers
				// visible children. Highlight colors therefore live on recycled row views, not on
				// positions.
				for(int i = 0; i < parent.getChildCount(); i++) {
					View viewrow = parent.getChildAt(i);
					viewrow.setBackgroundColor(0);
				}
				view.setBackgroundColor(Color.parseColor("#ff2f7d99"));
				selectedPosition = position;
			}catch (NullPointerException e){
				e.printStackTrace();
			}
		};

	};
	
	/*
	 * Al seleccionar el waypoint de la lista se creará el Waypoint local
	 */
	protected void setWaypointOrLine (){
		if (selectedPosition == -1) {
			Sailtracker.WarningDialog(this.getActivity(),"No item",getResources().getString(R.string.no_hay_waypoint_));
		}else{
			try {
				// El tap contiene el nombre del waypoint y latitud y longitud
				TreeMap tap =  adapter.getItem(selectedPosition);
				// The adapter holds waypoints first and lines after them. A row is treated as a
				// line when it has "LatB", while delete, edit and share test "LongB" instead, so
				// line rows must contain both keys.
				if (tap.containsKey("LatB"))
					activity.setLocalLine(tap);
				else
					activity.setLocalWaypoint(tap);
			}catch (IndexOutOfBoundsException e) {
				Sailtracker.WarningDialog(this.getActivity(),"No item",getResources().getString(R.string.no_hay_waypoint_));
				e.printStackTrace();
			}
			// The dialog closes even when the lookup failed and only a warning was shown.
			dismiss();
		}
	}
	
	protected void setLine (){
		if (selectedPosition == -1) {
			Sailtracker.WarningDialog(this.getActivity(),"No item",getResources().getString(R.string.no_hay_waypoint_));
		}else{
			// El tap contiene el nombre de la línea y sus coordenadas
			TreeMap tap =  adapter.getItem(selectedPosition);
			activity.setLocalLine(tap);
			dismiss();
		}
	}
	
	/*
	 * hay que borrar el waypoint seleccionado. 
	 */
	protected void delWaypoint () {

		if (selectedPosition == -1) {
			Sailtracker.WarningDialog(this.getActivity(),"No item",getResources().getString(R.string.no_hay_waypoint_));
		}else{
			try {
				// El tap contiene el nombre del waypoint y latitud y longitud
				final TreeMap tap =  adapter.getItem(selectedPosition);
				String name = (String) tap.get("Name");
				final Long id = (Long) tap.get("Id");
				
				// Preguntar si realmente se desea borrar.
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);        	    
				 builder.setMessage(getResources().getText(R.string.continuar_delete_))
				    .setCancelable(false)
				    .setTitle(getResources().getText(R.string.delete_waypoint_) +" "+ name + "?")
				    .setIcon(ContextCompat.getDrawable(getActivity(),R.drawable.ic_action_warning));
				 builder.setPositiveButton(getResources().getText(R.string.si_), new DialogInterface.OnClickListener() {
				     public void onClick(DialogInterface dialog, int which) {
				    	 // Only line rows carry "LongB", so this key decides which table the id is
				    	 // deleted from. The same key must stay in line rows and out of waypoint
				    	 // rows, or the wrong table is touched.
				    	 if (tap.containsKey("LongB"))
				    		 dl.deleteRow(id);
				    	 else
				    		 db.deleteRow(id);
				    	 activity.checkEstadoWaypontLine();// actualizamos el estado del menú y FAB
							// After a delete the list is rebuilt with no row highlighted, so the
							// selection goes back to -1 and the next action asks for a new choice
							// instead of taking the row that moved into the deleted one's place.
							selectedPosition = -1;
							reloadData(); // se actualiza la lista
				     }
				 });
				 builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
				     public void onClick(DialogInterface dialog, int id) {
				          dialog.cancel();
				     }
				 });
				 
				AlertDialog alert = builder.create();
				alert.show();
			}catch (IndexOutOfBoundsException e) {
				Sailtracker.WarningDialog(this.getActivity(),"No item",getResources().getString(R.string.no_hay_waypoint_));
				e.printStackTrace();
			}
		}
	}
	
	/*
	 * hay que editar el waypoint seleccionado. 
	 */
	protected void editWaypoint () {

		if (selectedPosition == -1) {
			Sailtracker.WarningDialog(this.getActivity(),"No item",getResources().getString(R.string.no_hay_waypoint_));
		}else{
			try {
				// El tap contiene el nombre del waypoint y latitud y longitud
				final TreeMap tap =  adapter.getItem(selectedPosition);
				// A null item falls through to the waypoint editor, which then receives null;
				// showAddWaypoint(null) is also how addWaypoint opens a fresh add.
				if ( tap != null && tap.containsKey("LongB"))
					showEditLineOnActivity(tap);
				else
					showEditWaypointOnActivity(tap);
			}catch (IndexOutOfBoundsException e) {
				Sailtracker.WarningDialog(this.getActivity(),"No item",getResources().getString(R.string.no_hay_waypoint_));
				e.printStackTrace();
			}
		}
	}
	
	/*
	 * hay que compartir el waypoint seleccionado. 
	 */
	protected void shareWaypoint () {

		if (selectedPosition == -1) {
			Sailtracker.WarningDialog(this.getActivity(),"No item",getResources().getString(R.string.no_hay_waypoint_));
		}else{
			try {
				// El tap contiene el nombre del waypoint y latitud y longitud
				final TreeMap tap =  adapter.getItem(selectedPosition);
				if ( tap != null && tap.containsKey("LongB")) {
					String name= (String) tap.get("Name");
					double latA = (double) tap.get("LatA");
					double lonA = (double) tap.get("LongA");
					double latB = (double) tap.get("LatB");
					double lonB = (double) tap.get("LongB");
					// Truncating a coordinate between 0 and -1 gives a whole-degree part of 0,
					// which drops the minus sign. The negated zero and the explicit "-" prefix
					// below keep a value like -0.5 from being shared as if it were north or east.
					double latADeg = (int) latA;
					if (latA <= -0.0000001 && latA >-1) latADeg *= -1;
					// Minutes come from the fractional part of the degrees and are always written
					// unsigned; the sign lives only in the degree string. For example, 43.5 gives
					// 43 degrees and 30.000 minutes, and -0.25 gives "-0" with 15.000 minutes.
					double latAMin = Math.abs((latA - latADeg) * 60);
					double lonADeg = (int) lonA;
					if (lonA <= -0.0000001 && lonA >-1) lonADeg *= -1;
					double lonAMin = Math.abs((lonA - lonADeg) * 60);
					// The "-" is prefixed by hand only for values in (-1, -0.0000001], where the
					// degree number alone is zero and could not carry the sign. Any value at or
					// below -1 already formats its own sign.
					String strLatADeg = (latA <= -0.0000001  && latA >-1) ?  String.format("-%01.0f", Math.abs(latADeg)) : String.format("%01.0f", latADeg);
					String strLonADeg = (lonA <= -0.0000001 && lonA >-1)  ?  String.format("-%01.0f", Math.abs(lonADeg)) : String.format("%01.0f", lonADeg);

					String strLatAMin =  String.format("%01.3f",latAMin);
					String strLonAMin = String.format("%01.3f",lonAMin);
					
					double latBDeg = (int) latB;
					if (latB <= -0.0000001 &&  latB >-1) latBDeg *= -1;
					double latBMin = Math.abs((latB - latBDeg) * 60);
					double lonBDeg = (int) lonB;
					if (lonB <= -0.0000001 &&  lonB >-1) lonBDeg *= -1;
					double lonBMin = Math.abs((lonB - lonBDeg) * 60);

					String strLatBDeg = (latB <= -0.0000001  && latB > -1) ? String.format("-%01.0f", Math.abs(latBDeg))  : String.format("%01.0f", latBDeg);
					String strLonBDeg = (lonB <= -0.0000001  && lonB > -1) ? String.format("-%01.0f", Math.abs(lonBDeg))  : String.format("%01.0f", lonBDeg);

					String strLatBMin =  String.format("%01.3f", latBMin);
					String strLonBMin = String.format("%01.3f",lonBMin);
					   /* Creamos el Intent */
					Intent share = new Intent();

					/* Se designa la acción a llevar a cabo, ACTION_SEND indica que se va a enviar un dato.*/
					share.setAction(Intent.ACTION_SEND);

					/* Mensaje, propiamente tal */
					share.putExtra(Intent.EXTRA_TEXT, 					"Line:"+name +" "
							+ "A:["+strLatADeg +"."+strLatAMin+" "+strLonADeg +"."+strLonAMin+"]"
							+ " B:["+strLatBDeg +"."+strLatBMin+" "+strLonBDeg +"."+strLonBMin+"]");

					/* Designamos el tipo MIME del mensaje */
					share.setType("text/plain");

					/* El último parámetro acepta un null, pero si le pasamos algún texto, podemos asignar un título particular al diálogo */
					startActivity(Intent.createChooser(share,getResources().getText(R.string.send_to)));

				}else {
					String name= (String) tap.get("Name");
					double lat = (double) tap.get("Lat");
					double lon = (double) tap.get("Long");
					double latDeg = (int) lat;
					if (lat <= -0.0000001 && lat >-1) latDeg *= -1;
					double latMin = Math.abs((lat - latDeg) * 60);
					double lonDeg = (int) lon;
					if (lon <= -0.0000001 && lon >-1) lonDeg *= -1;
					double lonMin = Math.abs((lon - lonDeg) * 60);
					String strLatDeg = (lat <= -0.0000001  && lat > -1) ? String.format("-%01.0f", Math.abs(latDeg)) : String.format("%01.0f",latDeg);
					String strLonDeg = (lon <= -0.0000001  && lon > -1) ? String.format("-%01.0f", Math.abs(lonDeg)) : String.format("%01.0f",lonDeg);
					String strLatMin = String.format("%01.3f",latMin);
					String strLonMin = String.format("%01.3f",lonMin);
					Intent share = new Intent();
					share.setAction(Intent.ACTION_SEND);
					/* Mensaje, propiamente tal */
					share.putExtra(Intent.EXTRA_TEXT, "Waypoint:"+name
							+ " ["+strLatDeg +"."+strLatMin+" "+strLonDeg +"."+strLonMin+"]");
					share.setType("text/plain");
					/* El último parámetro acepta un null, pero si le pasamos algún texto, podemos asignar un título particular al diálogo */
					startActivity(Intent.createChooser(share, getResources().getText(R.string.send_to)));

				}
			}catch (NullPointerException e) {
				Sailtracker.WarningDialog(this.getActivity(),"No item",getResources().getString(R.string.no_hay_waypoint_));
				e.printStackTrace();
			}catch (IndexOutOfBoundsException e) {
				Sailtracker.WarningDialog(this.getActivity(),"No item",getResources().getString(R.string.no_hay_waypoint_));
				e.printStackTrace();
			}
		}
	}

	/*
	 * Hay ponernos en el modo de add waypoint y decirle al activity que haga add al waypoint
	 */
	protected void addWaypoint() {
		activity.showAddWaypoint(null);
	}
	
	/*
	 * Hay ponernos en el modo de editar waypoint con el waypoint seleccionado
	 */
	protected void showEditWaypointOnActivity(TreeMap tap) {
		activity.showAddWaypoint(tap);
	}
	protected void showEditLineOnActivity(TreeMap tap) {
		activity.showAddLine(tap);
	}

	protected void addLine() {

		activity.showAddLine(null);

	}


}
