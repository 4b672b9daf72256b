/*
 * Shows the recorded sessions kept as data files in a list. It reads each file's header on a
 * background task and lets the user open, retitle, re-comment, delete, merge or send selected
 * sessions to the polar view. Every load goes through loadSesion, which starts a SessionLoadTask.
 * The background part builds sorted SesionGPS entries and puts them into the shared adapter on the
 * UI thread; onPostExecute then binds the adapter and updates the count header and options menu.
 * The host activity must implement SessionCallbacks and be a NavigationActivityDrawer. The adapter
 * list and selection survive re-creation through the saved instance state.
 */
package telleria.sailtracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class SesionListFragment extends ListFragment {

	// Variables
	private SharedPreferences preferences = null;
	private ProgressDialog progressDialog = null;
	private TextView sesionesGrabadasLabel = null;
	private NavigationActivityDrawer activityNavigation=null;
	/**
	 * Row last checked through activateItem. INVALID_POSITION means none is checked, and only a
	 * valid position is written to the saved state.
	 */
	private int activatedPosition = ListView.INVALID_POSITION;
	/**
	 * Shared by the UI thread and SessionLoadTask. It stays null until the first load posts its
	 * list or a saved list is restored, so code that can run earlier checks it for null.
	 */
	private AdapterSesionGrabada adapter;
	/**
	 * Starts as the do-nothing set, so menu and load code can call it before attach and after
	 * detach.
	 */
	private SessionCallbacks callbacks = DUMMY_CALLBACKS;
	/**
	 * Count text restored from the saved state in onCreate and shown again in onCreateView until a
	 * load sets the real value.
	 */
	private CharSequence sesionesGrabadasCountText = null;
	private View vista;
	/**
	 * Set on the list in onStart. position is final, so the row is looked up in the adapter list
	 * only when an option is picked, using the row that was pressed.
	 */
	AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,  final int position, long arg3)
			{
            	CharSequence[] itemsMenuContextual = {
    					   getResources().getText(R.string.borrar_),
    					  getResources().getText(R.string.cambiar_titulo_),
    					   getResources().getText(R.string.cambiar_comentario_)
    					  };

            	AlertDialog.Builder	builder = new AlertDialog.Builder(getActivity());
    			builder.setTitle(getResources().getText(R.string.action_));
               	builder.setItems(itemsMenuContextual,
    												new DialogInterface.OnClickListener() {
    						public void onClick(DialogInterface dialog, int which) {
    							// which is the index into itemsMenuContextual: 0 delete, 1 change
    							// title, 2 change comment.
    							if (which==0) 
    							{//BORRAR
    								
    								SesionGPS sesion = adapter.getList().get(position);
    								String fichero = sesion.getFichero();
    								String titulo = sesion.getTitulo();
    								String comentario = sesion.getComentario();
    								String fecha = sesion.getFecha();
    								// confirmDelete only shows a dialog and returns, so this
    								// reload and redraw run before the user answers. The yes
    								// button starts its own reload after the files are gone.
    								confirmDelete(fichero, titulo, comentario, fecha);
    								loadSesion();
    								refreshList();
    							}
    							else if (which==1)
    							{//CAMBIAR TITULO
       								SesionGPS sesion = adapter.getList().get(position);
    								String fichero = sesion.getFichero();
    								String titulo = sesion.getTitulo();
    								String comentario = sesion.getComentario();
    								String fecha = sesion.getFecha();
    								// editTitle also only opens a dialog. The file is rewritten
    								// and reloaded once more only when OK is pressed.
    								editTitle(fichero, titulo, comentario, fecha);
    								loadSesion();
    								refreshList();
    							}
    							else if (which==2)
    							{//CAMBIAR COMENTARIO
       								SesionGPS sesion = adapter.getList().get(position);
    								String fichero = sesion.getFichero();
    								String titulo = sesion.getTitulo();
    								String comentario = sesion.getComentario();
    								String fecha = sesion.getFecha();
    								// Same pattern as the title case. The comment is written only
    								// from the dialog's OK button.
    								editComment(fichero, titulo, comentario, fecha);
    								loadSesion();
    								refreshList();
    							}

    						}	
    				});
    				AlertDialog alertMenuContextual = builder.create();
    				alertMenuContextual.show();
    				
    				
				// Returning true consumes the long press, so no normal item click follows it.
				return true;
			}
    	};
    	
	
	/**
	 * Selected positions read back from the saved state and handed to the adapter in onCreate. It
	 * is null when nothing was saved.
	 */
	private ArrayList<Integer> elementosSeleccionados = null;
	private TextView sesionesGrabadasCountTextView = null;
	
	/**
	 * Used while detached. isShowDrawer returns false here, so onCreateOptionsMenu adds no items
	 * in that state.
	 */
	private static SessionCallbacks DUMMY_CALLBACKS = new SessionCallbacks() {
		@Override
		public void onItemSelected(String id, String titulo, String fecha) {
		}
		public void Delete(ArrayList<String> ficheros, ArrayList<String> titulos) {
		}
		@Override
		public void Unir(ArrayList<String> ficheros, ArrayList<String> titulos) {
		}
		@Override
		public boolean isShowDrawer() {
			return false;
		}
		@Override
		public void showDialogPolar(ArrayList<String> ficheros, ArrayList<String> titulos) {
		}
		@Override
		public void dismissDialogIndeterminate() {
		}
		
	};
	/**
	 * Lets the anonymous Runnable in the load task, and onCreate, pass this fragment to the
	 * adapter constructor.
	 */
	public final SesionListFragment fragment = this;
	
	
	/**
	 * Returns the view built in onCreateView, or null before it has run.
	 */
	public View getInflatedView()
	{
		return this.vista;
	}
	/**
	 * Switches the header to selection mode and blanks the number view. The label uses the
	 * singular string only for exactly 1 and the plural one otherwise, including 0; e.g. 3 gives
	 * "3 " plus the plural string.
	 */
	void showSelectionCount(int count){
		if (sesionesGrabadasCountTextView!=null)
			sesionesGrabadasCountTextView.setText("");
		if (count==1)
		{
			if (sesionesGrabadasLabel!=null)
				sesionesGrabadasLabel.setText(count +" "+getResources().getString(R.string.elemento_seleccionado));
		}
		else
		{
			if (sesionesGrabadasLabel!=null)
				sesionesGrabadasLabel.setText(count +" "+getResources().getString(R.string.elementos_seleccionados));
		}
		// Request re-creation of the options menu, since it depends on
		// the current selection
		
		refreshOptionsMenu();
	}

	/**
	 * Puts the header back in list mode, with the number in the count view and the fixed label.
	 * Invalidating the menu lets onCreateOptionsMenu pick the normal menu again.
	 */
	void showSessionCount(int count){
		if (sesionesGrabadasCountTextView !=null)
			sesionesGrabadasCountTextView.setText(count+"");
		if (sesionesGrabadasLabel!=null)
			sesionesGrabadasLabel.setText(
					getResources().getString(R.string.sesiones_grabadas_));
		// Request re-creation of the options menu, since it depends on
		// the current selection
		getActivity().invalidateOptionsMenu();
	}
	
	/**
	 * Only redraws the list view. It neither reloads the files nor notifies the adapter.
	 */
	private void refreshList() {//Simplemente refrescar la lista
	getListView().invalidate();
		}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//Carga las preferencias, ya que utilizaremos los ajustes para guardar el fichero seleccionado
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        setHasOptionsMenu(true);
        
        // On re-creation the list comes from the bundle, so onStart finds an adapter and binds it
        // without reading the files again.
        if (savedInstanceState!=null)
        {
    	     if (savedInstanceState.containsKey("adapter_list"))
    	     {
    	    	 ArrayList<SesionGPS> list = (ArrayList<SesionGPS>)savedInstanceState.getSerializable("adapter_list");
    	    	 if (savedInstanceState.containsKey("elementos_seleccionados"))
    	    		 elementosSeleccionados = (ArrayList<Integer>)savedInstanceState.getSerializable("elementos_seleccionados");
    	    	 // In a fresh instance adapter is still null here, so a new one is built. An
    	    	 // existing adapter just takes the restored list and selection.
    	    	 if (adapter!=null)
    	    	 {
    	    		 adapter.setList(list);
    	    		 adapter.setSelectedItems(elementosSeleccionados);
    	    	 }
    	    	 else
    	    	 {
    	    		 adapter = new AdapterSesionGrabada(getActivity(), fragment, list, elementosSeleccionados);
    	    	 }
    	     }
    	     if (savedInstanceState.containsKey("sesionesgrabadas"))
    	    	 sesionesGrabadasCountText = savedInstanceState.getCharSequence("sesionesgrabadas");
        }
        
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{

		try{
			// The menu is cleared and filled only when the drawer reports it is shown and the
			// fragment is visible and not hidden. Otherwise the method returns without adding
			// anything.
			if (!callbacks.isShowDrawer()) {
	    		return;
	    	}
	       	if (!isVisible())
	    		return;
	        if (isHidden()) return;
	        else
	       	{
				menu.clear();
				// One selected row is enough for the selection menu. Every selection change
				// invalidates the menu, so this choice is made again each time.
				if (adapter!=null && adapter.getNumSelected()>=1)
				{
					inflater.inflate(R.menu.menu_sesiones_seleccion, menu);
					
				}
				else
				{
					inflater.inflate(R.menu.menu_sesiones, menu);
				}
	       	}
		}catch(NullPointerException e){
			// A NullPointerException is only logged, and the menu keeps whatever was added before
			// it.
			e.printStackTrace();
		}	
	}
	/**
	 * Makes the activity rebuild its options menu, which calls onCreateOptionsMenu again with the
	 * current selection count.
	 */
	private void refreshOptionsMenu()
	{
		//cuando selecciono o deselecciono por eso pongo la opción
		getActivity().invalidateOptionsMenu();
	
	}
	/**
	 * Only invalidates the menu. Callers clear the adapter selection first, so the rebuilt menu is
	 * the normal one.
	 */
	protected void cancelmenuSesionesGrabadasSeleccion() {
		getActivity().invalidateOptionsMenu();		
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Selections are captured before the switch so the dialog listeners below still see them
		// after clearSelected runs. Before the first load has made the adapter nothing is selected.
		final ArrayList<String> ficherosSeleccionados = (adapter!=null) ? adapter.getFilesSelected() : null;
		final ArrayList<String> titulosSeleccionados = (adapter!=null) ? adapter.getTitulosSelected() : null;
		AlertDialog.Builder builder ;
		switch (item.getItemId()) {
		
		// Reads all data files again through a new load task.
		case R.id.itemActualizar:
			loadSesion();
			break;
		case R.id.itemPolar:
			// The selection is handed over at once, without a confirmation dialog, and then
			// cleared.
			callbacks.showDialogPolar(ficherosSeleccionados, titulosSeleccionados);//Me voy al tab Polar
			if (adapter==null) break;	// nothing loaded yet, so no selection to clear
			adapter.clearSelected();
			cancelmenuSesionesGrabadasSeleccion();
			this.showSessionCount(adapter.size());
			break;
		case R.id.itemUnir:
			// Merging asks first. On yes, the activity gets the captured lists, the selection is
			// cleared, the header returns to list mode and the files are read again.
			builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(getResources().getText(R.string.continuar_)).setCancelable(false).setTitle(getResources().getText(R.string.unir_titulo_))
			.setIcon(getResources().getDrawable(R.drawable.info2))
					.setPositiveButton(getResources().getText(R.string.si_),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,	int id) {
									callbacks.Unir(ficherosSeleccionados, titulosSeleccionados) ;
									adapter.clearSelected();
									showSessionCount(adapter.size());
									cancelmenuSesionesGrabadasSeleccion();
									loadSesion();
								}
							}).setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
			break;

		
		case R.id.itemDelete:
			 builder = new AlertDialog.Builder(getActivity());
			// The title shows how many files are selected; e.g. 2 gives the delete string, " 2 ",
			// then the sessions string.
			builder.setMessage(getResources().getText(R.string.continuar_delete_)).setCancelable(false).setTitle(getResources().getText(R.string.delete)+" "+ficherosSeleccionados.size()+" "+
					getResources().getText(R.string.sesiones_))
					.setIcon(getResources().getDrawable(R.drawable.ic_action_warning))
					.setPositiveButton(getResources().getText(R.string.si_),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,	int id) {
									callbacks.Delete(ficherosSeleccionados, titulosSeleccionados);//me voy a sesiones para eliminarlas
									// The reload is only started here. clearSelected and
									// showSessionCount run first on the current adapter, and the
									// count is set again when the task finishes.
									loadSesion();
									adapter.clearSelected();
									showSessionCount(adapter.size());
									cancelmenuSesionesGrabadasSeleccion();
								}
							}).setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			alert = builder.create();
			alert.show();
			break;
		}

		// Every item, including unknown IDs, is reported as handled.
		return true;
	}
	


    @Override
    public void onResume (){
		super.onResume();
	}//Fin de onResume
	
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Restores the row checked before re-creation. The key is present only when a valid
        // position was saved.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            activateItem(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
        }
    }

   
	@Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        View vista = inflater.inflate(R.layout.sesion_list, container, false);
        
        sesionesGrabadasCountTextView = (TextView) vista.findViewById(R.id.textViewNumSesiones);
		sesionesGrabadasLabel = (TextView) vista.findViewById(R.id.textViewSesiones);
		// Shows the saved count at once; a finished load replaces it.
		if (sesionesGrabadasCountText !=null)
			sesionesGrabadasCountTextView.setText(sesionesGrabadasCountText);
        // Kept for getInflatedView.
        this.vista = vista;
    	return vista;
    }

	/**
	 * Both attach overloads make the same check and take the same two references, so either one
	 * alone leaves the fragment connected to its host.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// A host without SessionCallbacks fails here. The cast below throws a ClassCastException
		// if the host is not a NavigationActivityDrawer.
		if (!(activity instanceof SessionCallbacks)) {
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}
		callbacks = (SessionCallbacks) activity;
		activityNavigation = (NavigationActivityDrawer)activity;
		
	}
 	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Activity activity = null;
	    // A context that is not an Activity leaves the current callbacks unchanged.
	    if (context instanceof Activity){
	    	activity = (Activity) context;
			if (!(activity instanceof SessionCallbacks)) {
				throw new IllegalStateException("Activity must implement fragment's callbacks.");
			}
			callbacks = (SessionCallbacks) activity;
			activityNavigation = (NavigationActivityDrawer)activity;
	    }
		
	}
 
 	
    @Override
    public void onDestroy() {
        super.onDestroy();

    }

	
	@Override
	public void onDetach() {
		super.onDetach();

		// Reset the active callbacks interface to the dummy implementation.
		callbacks = DUMMY_CALLBACKS;
		// Cleared on detach. onListItemClick dereferences it, so clicks are expected only while
		// attached.
		activityNavigation=null;
	}
 	
	@Override
	public void onListItemClick(ListView l, View v, final int position, long id) {
		super.onListItemClick(l, v, position, id);
    	SesionGPS sesion = adapter.getItem(position);
		// Without PRO, an item opens only while the adapter holds at most 5 sessions. With 6 or
		// more, every click just shows the restriction warning and returns.
		if (!activityNavigation.isPRO())
    	{
    		if (adapter.size()>5)
    		{
    			Sailtracker.WarningDialog(getActivity(), getActivity().getResources().getString(R.string.accion_restringida),getActivity().getResources().getString(R.string.solo_5_items));
    			return;
    		}
    	}
	
 		// Only active rows and null items go on. The placeholder row, built with the flag false,
 		// does nothing when clicked.
 		if (sesion==null || sesion.isActivo()){// Elementos de la lista de cabecera e información de grabaciones como que no tienen elementos null
 			if (sesion!=null){
        		String texto = sesion.getTitulo() +"\n"+ sesion.getComentario();
 			}
		//Editor para pasar el nombre del fichero 
		SharedPreferences.Editor editor = preferences.edit();

		//Al activar un elemento recupero el valor seleccionado, si no hay nada, pues null
		String activado = preferences.getString("NombreFicheroInfo",  null);
		
		
		// commit writes synchronously, so the chosen file name is stored under NombreFicheroInfo
		// before onItemSelected is called.
		if (sesion!=null){
			//si hay un elemento recupero el valor
			activado = sesion.getFichero();
	    	//Guardar el valor en ajustes con editor
	    	editor.putString("NombreFicheroInfo", activado);
	        editor.commit();
 		}
		//Aquí me da igual si el elemento tiene o no polar o ruta, me voy a la pestaña correspondiente y el ya se encarga de comprobar y ver si tiene o no. Comprobación más fiable
		if (sesion!=null)
			callbacks.onItemSelected(activado, sesion.getTitulo(), sesion.getFecha());
 		}
	}

 	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState != null)
		{
			if (activatedPosition != ListView.INVALID_POSITION) {
					outState.putInt(STATE_ACTIVATED_POSITION, activatedPosition);
			}
			if (sesionesGrabadasCountTextView!=null)
				outState.putCharSequence("sesionesgrabadas", (String)sesionesGrabadasCountTextView.getText());
			// Written only when something is selected. Otherwise onCreate finds no key and leaves
			// elementosSeleccionados null.
			if (adapter!=null && adapter.getNumSelected()>0)
				outState.putSerializable("elementos_seleccionados", adapter.getSelectedItems());
			// The whole list is saved, so re-creation can show it without reading the files.
			if (adapter!=null)
				outState.putSerializable("adapter_list", adapter.getList());
		}
	}

	/**
	 * Single-choice mode lets activateItem show a checked row; no-choice mode turns checking off.
	 */
	public void setActivateOnItemClick(boolean activateOnItemClick) {
		getListView().setChoiceMode(
				activateOnItemClick ? ListView.CHOICE_MODE_SINGLE
						: ListView.CHOICE_MODE_NONE);
	}

	/**
	 * INVALID_POSITION unchecks the row activated before; any other value checks that row. The
	 * position is remembered either way for onSaveInstanceState.
	 */
	private void activateItem(int position) {
		if (position == ListView.INVALID_POSITION) {
            // If no item is currently active we deactivate the current one
			getListView().setItemChecked(activatedPosition, false);
		} else {
            // Activate the new item
			getListView().setItemChecked(position, true);
		}

		activatedPosition = position;
	}

 	
	/**
	 * Operations the host activity performs for this list. The file and title lists are passed
	 * side by side as taken from the adapter selection. dismissDialogIndeterminate is called after
	 * each load that gets past the error check.
	 */
	interface SessionCallbacks {
		void onItemSelected(String id, String titulo, String fecha);
		void Delete(ArrayList<String> ficherosSeleccionados, ArrayList<String> titulosSeleccionados);
		void Unir(ArrayList<String> ficherosSeleccionados, ArrayList<String> titulosSeleccionados);
		boolean isShowDrawer();
		void showDialogPolar(ArrayList<String> ficherosSeleccionados, ArrayList<String> titulosSeleccionados);
		void dismissDialogIndeterminate();
	}

 	
	/**
	 * Bundle key for activatedPosition, shared by onSaveInstanceState and onViewCreated.
	 */
	private static final String STATE_ACTIVATED_POSITION = "activated_position";

	/**
	 * Each call starts a new task without cancelling earlier ones. Every task that finishes sets
	 * the adapter list again.
	 */
	private void loadSesion() {
		new SessionLoadTask().execute();
	}

	/**
	 * Returns -1 when the file listing is null and 0 otherwise. The list reaches the adapter
	 * through a Runnable posted to the UI thread, not through the result.
	 */
	private class SessionLoadTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			return loadSessionsInBackground(params);
		}

		@Override
		protected void onPostExecute(Integer result) {
			showLoadResult(result);
		}
 		
		protected Integer loadSessionsInBackground(Void... params) {

	    		ArrayList<SesionGPS> array_sesiones = new ArrayList<SesionGPS>(50);

				try {			
					SesionGPS sesion;
					
					boolean hay_sesiones=false;

                    // A null listing is the error case that showLoadResult reports. An empty array
                    // falls through to the placeholder row.
                    final String[] ficheros = Sailtracker.listDataFiles(getActivity());
                    if(ficheros == null) {
                        return -1;
                    } else if(ficheros.length > 0) {
						FileInputStream fis = null;
						BufferedReader br = null;
						//Ahora cargaré la información y mostraré en pantalla.
						for (int i = 0; i < ficheros.length; i++){
								String nombreSesion = ficheros[i];
							// Skips the preferences file, files starting with DATA_Tiles, and the
							// .polar and .ruta companions, so each session is listed once by its
							// header file.
							if(nombreSesion.equals("DATA_Preferences") ||
									nombreSesion.startsWith("DATA_Tiles") ||
									nombreSesion.endsWith(".polar") ||
									nombreSesion.endsWith(".ruta")) continue;
								try {
									File ficheroSesion = Sailtracker.getDataFile(getActivity(), nombreSesion);
									fis = new FileInputStream(ficheroSesion);

									br = new BufferedReader(new FileReader(ficheroSesion));

									// Header layout is version, comment, title, date, one per
									// line; the version is read only to move past it. A missing
									// line in a short file comes back as null.
									String version=br.readLine();

									String comentario=br.readLine();
									String titulo=br.readLine();
									String fecha = br.readLine();
									
									String size;
									
									// The size shown includes the session's .ruta companion when
									// it exists.
									File rutaFichero = Sailtracker.getDataFile(getActivity(),nombreSesion + ".ruta");
									
									long tamano = ficheroSesion.length();
									if (rutaFichero.exists())
										tamano+=rutaFichero.length();
									// Under 1 KB the size is a fraction of a KB with one decimal,
									// e.g. 512 bytes gives 0.5 KB. Below 1 MB it is whole KB by
									// integer division, e.g. 5000 bytes gives 4 KB. Above that it
									// is whole MB, e.g. 3,000,000 bytes gives 2 MB.
									if (tamano < 1024)
									size = String.format("%01.1f KB",((float)tamano/1024));
									else if (tamano < (1024*1024))
										size = (tamano/1024) + " KB";
									else
										size =  (((tamano/1024)/1024)) + " MB";
									
									// The last argument marks a real session. The placeholder
									// below passes false, so clicks on it are ignored.
									sesion = new SesionGPS(nombreSesion, titulo, comentario, fecha, size, true);
									array_sesiones.add(sesion);
									hay_sesiones = true;
									
									// When a read fails the catch blocks skip these lines, and the
									// finally below closes the streams.
									fis.close();
									br.close();
								}
								catch (FileNotFoundException fnfe)
								{
									fnfe.printStackTrace();
								}
								catch (IOException ie)
								{
									ie.printStackTrace();
								}
								finally
								{
									try {
										// Closing again after a successful read does nothing
										// harmful, since both streams are already closed.
										if (fis!=null) fis.close();
										if (br!=null) br.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							
						}//Fin de forear todas sesiones guardadas
					}
				
					//Aunque no haya sesiones guardadas, no salgo del try y capturo la excepción
					if (!hay_sesiones)
					{
						// With no session read, a single placeholder row carries the no-recordings
						// text in its comment field.
						sesion = new SesionGPS("", "",
								(String) getResources().getText(R.string.nograbaciones_),
								"" , "", false);
						array_sesiones.add(sesion);
					}
					// Uses SesionGPS's own ordering.
					Collections.sort(array_sesiones);
					
					// The adapter is changed on the UI thread, which the list view reads it on; this
					// runs there before onPostExecute, which tells the view about it.
					final Activity actividad = getActivity();
					// If the fragment is detached, getActivity returns null; the
					// NullPointerException catch then logs it and the adapter is left unchanged.
					actividad.runOnUiThread(new Runnable() {
						public void run() {
							if(adapter!=null)
							{
								adapter.setList(array_sesiones);
							}
							else
							{
								adapter = new AdapterSesionGrabada(actividad, fragment, array_sesiones, null);
							}
						}
					});

				} catch (NullPointerException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
					
			return 0;
		}

 		
		protected void showLoadResult(Integer result) {

			// The error dialog replaces the list update for an unlistable data folder.
			if(result == -1) {
				Sailtracker.ErrorDialog(getActivity(), "ERROR", (String)getResources().getText(R.string.sd_card_requerida));
			} else {
				try {

					// adapter can still be null if the background part failed before posting. In
					// that case the count shows 0.
					if(adapter!=null){

						setListAdapter(adapter);
						adapter.notifyDataSetChanged();
						setNumSesionGrabadas(adapter.getCount());
						getListView().setFocusable(true);
						getListView().setSelected(true);
						getListView().setSelection(0);
						// A selection that survives the reload keeps the header in selection mode;
						// otherwise the plain session count is shown.
						if(adapter.getNumSelected()>0){

							showSelectionCount(adapter.getNumSelected());
							// Request re-creation of the options menu, since it depends on
							// the current selection

							refreshOptionsMenu();
						}
						else
						{
							showSessionCount(adapter.size());
						}

					}
					else
					{
						//Pongo primero el 0 por si no hay adapter y no haya valor null
						setNumSesionGrabadas(0);
					}
					//end NO error
					callbacks.dismissDialogIndeterminate();
				} catch(IllegalStateException e) {
					e.printStackTrace();
				}

			}
		}
	}



	/**
	 * Shows the session's title, comment and date for confirmation. On yes it deletes the session
	 * file and its .ruta and .polar companions, tells the backup manager the data changed, and
	 * reloads. Delete results are not checked, so a missing companion is simply skipped.
	 */
	private void confirmDelete(final String fichero, final String titulo, final String comentario, final String fecha)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setMessage("\n"+titulo+"\n"+comentario+"\n"+fecha+"\n").setCancelable(false).setTitle(getResources().getText(R.string.warningconfirmacioneliminacion_))
		.setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_warning))
				.setPositiveButton(getResources().getText(R.string.si_),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,	int id) {
								//Borrar el fichero de la sesión y sus ficheros .ruta y .polar
								//No comprobar,estaba y le doy a borrar
								deleteSessionFile(fichero);
								deleteSessionFile(fichero + ".ruta");
								deleteSessionFile(fichero + ".polar");
								new BackupManager(getActivity()).dataChanged();
								Toast.makeText(getActivity(), "Deleted " + fichero, Toast.LENGTH_SHORT).show();
								loadSesion();
								
							}
						}).setNegativeButton("No",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,	int id) {
								dialog.cancel();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Deletes one file from the app's data folder, found by name through Sailtracker.getDataFile.
	 */
	private void deleteSessionFile(String fichero) {
		Sailtracker.getDataFile(getActivity(), fichero).delete();
	}

	/**
	 * Rewrites the session header with the edited comment and the old title and date. The file is
	 * deleted and written again holding only these four lines, starting with V1.0.
	 */
	private void editComment(final String fichero, final String titulo, final String comentario, final String fecha)
	{
		Context context = getActivity();
		LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = li.inflate(R.layout.dialog, (ViewGroup) getActivity().findViewById(R.id.layout_root));

		TextView cabecera = (TextView)view.findViewById(R.id.textViewTItuloDialogo);
		// The header line of the shared dialog layout stays empty; the dialog title carries the
		// wording.
		cabecera.setText("");
		
		

		final EditText editTextComentario = (EditText)view.findViewById(R.id.editTextDialogo);
		editTextComentario.setText(comentario);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(view)
		.setTitle(getResources().getText(R.string.cambiarBarco_))
		.setIcon(getResources().getDrawable(R.drawable.info2));
		
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
// Borrar fichero y hacer nuevo
				deleteSessionFile(fichero);
				try {
					File ficheroGuardar = Sailtracker.getDataFile(getActivity(), fichero);
					BufferedWriter bw = new BufferedWriter(new FileWriter(ficheroGuardar));
					bw.write("V1.0" + "\n");
					bw.write(editTextComentario.getText() + "\n");
					bw.write(titulo + "\n");
					bw.write(fecha + "\n");
					bw.flush();
					bw.close();
					// The success toast is shown only when the header was written; the catch
					// blocks show the error instead.
					Toast.makeText(getActivity(), getResources().getText(R.string.comentariocambiado_), Toast.LENGTH_SHORT).show();

				} catch (final FileNotFoundException e) {
					Toast.makeText(getActivity(), "ERROR " + e, Toast.LENGTH_SHORT).show();
					e.printStackTrace();	
				} catch (final IOException e) {
					Toast.makeText(getActivity(), "ERROR" + e, Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
				// Reloads whether or not the write worked, so the list shows what is on disk.
				loadSesion();
	
	}
	
});
		 
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// User cancelled the dialog
				dialog.cancel();				
			}});
		AlertDialog alert = builder.create();
		alert.show();

	}
	/**
	 * Same flow as editComment, but keeps the old comment and writes the edited title into the
	 * third line.
	 */
	private void editTitle(final String fichero, final String titulo, final String comentario, final String fecha)
	{
		Context context = getActivity();
		LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = li.inflate(R.layout.dialog, (ViewGroup) getActivity().findViewById(R.id.layout_root));

		TextView cabecera = (TextView)view.findViewById(R.id.textViewTItuloDialogo);
		cabecera.setText("");
		
		

		final EditText editTextTitulo = (EditText)view.findViewById(R.id.editTextDialogo);
		editTextTitulo.setText(titulo);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(view)
		.setTitle(getResources().getText(R.string.cambiarTitulo_))
		.setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.info2));
		
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
// Borrar fichero y hacer nuevo
				deleteSessionFile(fichero);
				try {
					File ficheroGuardar = Sailtracker.getDataFile(getActivity(), fichero);
					BufferedWriter bw = new BufferedWriter(new FileWriter(ficheroGuardar));
					bw.write("V1.0" + "\n");
					bw.write(comentario + "\n");
					bw.write(editTextTitulo.getText() + "\n");
					bw.write(fecha + "\n");
					
					bw.flush();
					bw.close();
					Toast.makeText(getActivity(), getResources().getText(R.string.cambiar_titulo_), Toast.LENGTH_SHORT).show();

				} catch (final FileNotFoundException e) {
					Toast.makeText(getActivity(), "ERROR " + e.toString(), Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				} catch (final IOException e) {
					Toast.makeText(getActivity(), "ERROR " + e.toString(), Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
				// Reloads after success or failure alike.
				loadSesion();
	
	}
	});

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// User cancelled the dialog
				dialog.cancel();				
			}});
		AlertDialog alert = builder.create();
		alert.show();
	}
	/**
	 * A kept or restored adapter is bound again without reading the files; a load starts only when
	 * none exists yet. The long-click listener is set on every start, and super.onStart runs after
	 * this setup.
	 */
	@Override
	public void onStart() {

		if( adapter != null ) {

			setListAdapter(adapter);
			// mantener la seleccion
			if(adapter.getNumSelected()>0){
				showSelectionCount(adapter.getNumSelected());
				// Request re-creation of the options menu, since it depends on
				// the current selection
				
				refreshOptionsMenu();
			}
			
		} else {
			loadSesion();
		}
		getListView().setOnItemLongClickListener(itemLongClickListener);
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

 
	/**
	 * Writes the count as text. It does nothing before onCreateView has found the view.
	 */
	public void setNumSesionGrabadas(int num_sesionesGrabadas) {
		if (sesionesGrabadasCountTextView !=null)
			sesionesGrabadasCountTextView.setText(""+num_sesionesGrabadas);
	}
	/**
	 * Puts the given text into the count view unchanged.
	 */
	public void setNumSesionGrabadas(String num_sesionesGrabadas) {
		if (sesionesGrabadasCountTextView !=null)
			sesionesGrabadasCountTextView.setText(num_sesionesGrabadas);
	}

 	

}
