package telleria.sailtracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.LinkedList;

public class InfoFicheroFragment extends Fragment  {

	// --------------------------------------------------------------- VARIABLES ---------------------------------------------------

	private SesionDetailActivity sesionActivity;
	private CharSequence loggerText;

	private TextView logView;
	private ScrollView scrollView;
	
	boolean pending=false;
	private boolean saveState=false;

	private SharedPreferences preferences;
	LinkedList<telleria.util.SailData> sailData;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a SesionDetailActivity, otherwise this cast throws ClassCastException.
		// Both onAttach overloads set the same field, because the platform calls one or both
		// depending on the API level.
		sesionActivity = (SesionDetailActivity) activity;
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof Activity){
			sesionActivity=(SesionDetailActivity)context;
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// After detach, sesionActivity is null. A LoadFileTask still running then hits
		// NullPointerException, which is caught in doInBackground and onPostExecute.
		sesionActivity=null;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
        	if (savedInstanceState.containsKey("Save")) {
        		saveState=savedInstanceState.getBoolean("Save");
        	}
        	if (savedInstanceState.containsKey("logger")) {
        		loggerText=savedInstanceState.getCharSequence("logger");
        	}
        	// The route points go with the log, for sharing without reading the files again. A
        	// Bundle that went through a Parcel hands the list back as an ArrayList.
        	if (savedInstanceState.getSerializable("sailData")!=null) {
        		sailData=new LinkedList<>((java.util.Collection<telleria.util.SailData>)savedInstanceState.getSerializable("sailData"));
        	}
        }
        // This needs sesionActivity, which is set in onAttach and so is already available before
        // onCreate.
        preferences=PreferenceManager.getDefaultSharedPreferences(sesionActivity);
        
		setHasOptionsMenu(true);
    }
    
	// ---------------------------------------------- Menu
	
    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater){
    	inflater.inflate(R.menu.menu_info, menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean resultado=false;
    	
    	switch (item.getItemId()) {
    	case R.id.itemShare:
    		// Sharing is open only to PRO sessions. Everyone else gets a warning dialog, and the
    		// menu item still counts as handled.
    		if(!sesionActivity.isPRO()){
				Sailtracker.WarningDialog(sesionActivity, sesionActivity.getResources().getString(R.string.accion_restringida), sesionActivity.getResources().getString(R.string.solo_en_version_donacion));
			}else{
				showShareDialog();
			}
    		resultado=true;
    		break;
    	default:
    		resultado=super.onOptionsItemSelected(item);
    	}
    	
    	return resultado;
    	
    }
	// ------------------------------------ Creación vista de los datos

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		
		View rootView=null;
		
    	// Infla el la vista
		rootView=inflater.inflate(R.layout.info, container, false);
		if (rootView==null){
			return (null);
		}
		
		// Creación de los TextView
		logView=(TextView)rootView.findViewById(R.id.textViewLogInfoSesion);
		logView.setOnLongClickListener(longClickListener);
		
		scrollView=(ScrollView) rootView.findViewById(R.id.scrollViewLogInfoSesion);
		
		// The text under "logger" is restored here and also in onStart when saveState is set.
		if (savedInstanceState!=null){
			logView.setText(savedInstanceState.getCharSequence("logger"));
		}else{
			// Borramos los textos
			clearLog();
		}
		
		return (rootView);
	}
	// --------------------------------------------- Metodos Privados
	
	/**
	 * Borra los campos log
	 */
	private void clearLog(){
		logView.setText("");
	}
	
	// -------------------------------------------------------------------- CICLOS DE VIDA --------------------------------------------------------------
    @Override
    public void onStart() {
        super.onStart();

    	// saveState is true only after onSaveInstanceState has stored the text of a finished load
    	// and its route points. In that case the restored log is shown instead of reading the
    	// files again, and the activity is still told that loading finished.
    	if (!saveState){
			clearLog();
			
			pending=true;
			LoadFileTask myLoadFileTask=new LoadFileTask();
			myLoadFileTask.execute();
    	}else{
    		logView.setText(loggerText);
    		sesionActivity.onLoadFinished();
    	}
    }

	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState){
		super.onSaveInstanceState(savedInstanceState);
		
		// The saved flag is written only when a view exists, and is true only once the load has
		// finished. Otherwise the next onStart reloads the files rather than showing an empty or
		// partial restored log.
		if (logView!=null){
			savedInstanceState.putCharSequence("logger", logView.getText());
			savedInstanceState.putBoolean("Save", !pending);
			savedInstanceState.putSerializable("sailData", sailData);
		}
	}
	
	/**
	 * appendLog : pone una linea de texto
	 * @param log
	 */
	private void appendLog(String log){
		
		if (logView!=null){
			logView.append(log+"\n");
		}
		
	}
	
	/**
	 * Muestra el dialogo para seleccionar si enviar los datos visibles o el fichero xml kml
	 */
	private void showShareDialog() {

		CharSequence[] items={getResources().getText(R.string.transferirdatos_),getResources().getText(R.string.transferir_kml_)};

		//Creación del AlertDialog
		AlertDialog.Builder optionalert = new AlertDialog.Builder(sesionActivity);

		optionalert.setTitle(getResources().getText(R.string.action_));
		optionalert.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which==0){
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

					emailIntent.setType("text/plain");
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Sail Tracker NMEA:  "+sesionActivity.getTitulo());
					emailIntent.putExtra(Intent.EXTRA_TEXT, logView.getText());
					try {
						startActivity(Intent.createChooser(emailIntent, "Send..."));
					} catch (android.content.ActivityNotFoundException ex) {
						Toast.makeText(sesionActivity, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
					}

				}else{
					// Option 1 sends the session file and the route points loaded by LoadFileTask.
					// Option 0 sends the visible log text as plain text.
					Sailtracker.enviarKML(InfoFicheroFragment.this.getActivity(), sesionActivity.getFichero(), sailData);
				}
			}

		});
		AlertDialog alert=optionalert.create();
		alert.show();
		
	}
	// -------------------------------------------------------------- LongClick muestra el dialogo de envio de datos
	View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
		public boolean onLongClick(View v) {
			if(!sesionActivity.isPRO()){
				Sailtracker.WarningDialog(sesionActivity, sesionActivity.getResources().getString(R.string.accion_restringida), sesionActivity.getResources().getString(R.string.solo_en_version_donacion));
			}else{
				showShareDialog();
			}
			return true;
		}
	};

	// ------------------------------------------------------------------------- Carga del fichero

	private class LoadFileTask extends AsyncTask<String, Integer, Object>{
		private ArrayList<String> lines=null;

		/**
		 * The return inside finally discards any exception from loadFile, including ones not
		 * caught here. onPostExecute therefore always runs.
		 */
		@Override
		protected Object doInBackground(String... param) {
			
			try{
				loadFile();
			}catch(NullPointerException e){
				e.printStackTrace();
			}catch(IllegalStateException e){
				e.printStackTrace();
			}finally {
				// Cualquier otro error se descarta
				return null;
			}
		}
		
		@Override
		protected void onProgressUpdate (Integer... prog){
			showProgressLine(prog);
		}
		
		@Override
		protected void onPostExecute(Object param){
			pending=false;
			try{
				sesionActivity.onLoadFinished();
			}catch(NullPointerException e){
				e.printStackTrace();
			}catch(IllegalStateException e){
				e.printStackTrace();
			}finally {
				
			}
		}
		
		/**
		 * This runs on the UI thread through onProgressUpdate. It reads lines by index while the
		 * background thread may still be adding to it, so both hold this task's lock.
		 */
		protected synchronized void showProgressLine(Integer ...index){
			int _index=index[0];
			appendLog(lines.get(_index));
			super.onProgressUpdate(index);
		}

		private synchronized void addLine(String s){
			lines.add(s);
			// indexOf returns the first matching entry, so a repeated string such as the separator
			// line or "" resolves to its earlier index. The progress update then appends that
			// earlier line again, which gives the same text because the strings are equal.
			int _index=lines.indexOf(s);
			if (_index>=0){
				publishProgress(_index);
			}
		}
		private void loadFile(){

			// Carga el fichero de la sesion y sus ficheros de ruta y polar
			
			if (!sesionActivity.getFichero().equals("NEW_FILE")){		// Si usamos uno antiguo
				// Declared here so that the finally below closes them when a read fails.
				FileInputStream fich=null, fichIS=null;
				BufferedReader reader=null;
				try {
					File dataFile = Sailtracker.getDataFile(sesionActivity, sesionActivity.getFichero());
					fich = new FileInputStream(dataFile);
					reader = new BufferedReader(new FileReader(dataFile));

					// The first line of the data file is skipped. Lines 2-4 are taken as boat
					// name, title and date, in that order.
					reader.readLine();
					String boatName=reader.readLine();
					String titulo=reader.readLine();
					String fecha=reader.readLine();
					int steps=100;

					File fichRuta=Sailtracker.getDataFile(sesionActivity, sesionActivity.getFichero()+".ruta");

					if (fichRuta.exists()){
						// This is only a capacity hint for the ArrayList, at about one line per 40
						// bytes of route file. For example, a 4000-byte file gives 100 + 100 =
						// 200. A wrong guess costs nothing but a regrow.
						steps+=((int)fichRuta.length()/40);		// aprox
					}
					lines=new ArrayList<String>(steps);

					addLine("=================================");
					addLine(getResources().getText(R.string.titulo_)+" "+titulo);
					addLine(getResources().getText(R.string.fecha_)+" "+fecha);

                    addLine(getResources().getText(R.string.nombre_barco_)+" "+boatName);
					addLine("=================================");


					// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - RUTA ABORDAR - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
					boolean datos=true;
					addLine("");
					addLine("1.-"+getResources().getText(R.string.ruta_data_));
					addLine("=================================");
					// sailData is created only when a route file exists. Otherwise it stays null
					// when passed to enviarKML from the share dialog.
					if (fichRuta.exists()){
						sailData = new LinkedList<>();
						// Abordo el fichero con los datos completos
						fichIS = new FileInputStream(fichRuta);
						ObjectInputStream obIS = new ObjectInputStream(fichIS);
						int contador=0;
						telleria.util.SailData sailData_ = null;
						// The loop ends only when readObject throws ClassNotFoundException or
						// IOException. Reaching the end of the stream raises EOFException, an
						// IOException, so a complete file always finishes by adding the "no more
						// route" line. An object that cannot be converted sets sailData_ to null
						// and keeps the loop going without counting it.
						while(datos){
							try {
								Object objeto= obIS.readObject();
								// Si hay datos creamos los diferentes valores
								try{
									sailData_=(telleria.util.SailData)objeto;
								}catch(ClassCastException e1){	// No datos nuevos
									try{
										SailData datos_prev=(SailData)objeto;
										sailData_=new telleria.util.SailData(datos_prev.getSOG(), datos_prev.getCOG(), datos_prev.getAVR(), datos_prev.getVVR(), datos_prev.getTemperatura(), datos_prev.getProfundidad(), datos_prev.getLatitud(), datos_prev.getLongitud());
										sailData_.setDate(datos_prev.getDate());
									}catch(ClassCastException e2){
										try{
											telleria.sailtrackerpro.SailData datos_old=(telleria.sailtrackerpro.SailData)objeto;
											sailData_=new telleria.util.SailData(datos_old.getSOG(), datos_old.getCOG(), datos_old.getAVR(), datos_old.getVVR(), datos_old.getTemperatura(), datos_old.getProfundidad(), datos_old.getLatitud(), datos_old.getLongitud());
											sailData_.setDate(datos_old.getDate());
										}catch(ClassCastException e3){	// Datos antiguos posibles pero inservibles.
											Log.e("SesionListActivity","NO se ha podido convertir a una clase SailData");
											sailData_=null;
										}
									}
								}
								if (sailData_==null){
									datos=true;
								}else{
									contador++;

									String twa=getResources().getString(R.string.twa);
									String tws=getResources().getString(R.string.tws);
									String depth=getResources().getString(R.string.depth);
									if (preferences.getBoolean("POSITION_GRADOS_Y_MINUTOS",true)){
										double latit=sailData_.getLatitud();
										// Decimal degrees are split into whole degrees and
										// minutes. For example, -42.5 gives -42 degrees and 30.000
										// minutes. Math.abs keeps the minutes positive, so the
										// sign stays only on the degrees; copySign keeps it also
										// when the whole degrees are 0, as for -0.5 (-0 degrees).
										double latMin=Math.abs((latit-(int)latit)*60);
										latit=Math.copySign((int)latit, latit);
										double lon=sailData_.getLongitud();
										double lonMin=Math.abs((lon-(int)lon)*60);
										lon=Math.copySign((int)lon, lon);
										addLine(contador+"# "+sailData_.getTime()+" "+getResources().getText(R.string.posicion_)+" "+String.format("%02.0f\u00BA%02.03f'", latit, latMin)+" "+String.format("%03.0f\u00BA%02.03f'", lon, lonMin)+String.format(" SOG: %02.01f COG: %03.0f %s:%03.0f %s:%02.1f %s:%03.1f Temp:%02.1f",
												sailData_.getSOG(),sailData_.getCOG(), twa,sailData_.getAVR(), tws,sailData_.getVVR(),depth,sailData_.getProfundidad(), sailData_.getTemperatura()));
									}else{
										addLine(contador+"# "+sailData_.getTime()+" "+getResources().getText(R.string.posicion_)+" "+(sailData_.getLatitud())+" "+(sailData_.getLongitud())+String.format(" SOG: %02.01f COG: %03.0f %s:%03.0f %s:%02.1f %s:%03.1f Temp:%02.1f",
												sailData_.getSOG(),sailData_.getCOG(), twa,sailData_.getAVR(), tws,sailData_.getVVR(),depth,sailData_.getProfundidad(), sailData_.getTemperatura()));
									}


									sailData.add(sailData_);
								}

							} catch (ClassNotFoundException e1) {
								addLine((String)getResources().getText(R.string.nomasruta_));
								e1.printStackTrace();
								datos=false;
							} catch (IOException e) {
								addLine((String)getResources().getText(R.string.nomasruta_));
								e.printStackTrace();
								datos=false;
							}
						}// while
						addLine("**********************************");
						addLine("2.-"+getResources().getText(R.string.puntosruta_)+" "+contador);
						addLine("**********************************");
						obIS.close();
						if (fichIS!=null){
							fichIS.close();
						}
					}else{
						addLine((String)getResources().getText(R.string.sinficheroruta_));
					}

					// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - POLAR ABORDAR - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
					addLine("");
					addLine((String)getResources().getText(R.string.polar_data_));
					addLine("=================================");
					File fichPolar=Sailtracker.getDataFile(sesionActivity, sesionActivity.getFichero()+".polar");
					if (fichPolar.exists()){
						// Abordo el fichero con los datos completos
						fichIS = new FileInputStream(fichPolar);
						ObjectInputStream obIS = new ObjectInputStream(fichIS);

						try {
							double polar[][]=(double[][])obIS.readObject();
							addLine(polar.toString());
							// A table whose rows hold 33 entries is copied into a new speedSteps x
							// angleSteps table, shifted 4 columns to the right. Columns 0-3 stay
							// at 0.0, so the row length after the shift must be at least 37.
							if (polar[0].length==33){	// Formato anterior: se desplaza 4 posiciones
								double velPolar[][]=polar.clone();
								polar=new double [Sailtracker.speedSteps.length][Sailtracker.angleSteps.length];
								for(int i=0;i<velPolar.length;i++){
									for(int j=0;j<velPolar[0].length;j++){
										polar[i][j+4]=velPolar[i][j];
									}
								}
							}

                            String linea="         ";
                            for(int j=0;j<Sailtracker.speedSteps.length;j++){
                                linea+=String.format("[%02d]", Sailtracker.speedSteps[j]);
                            }
                            addLine(linea);

                            for(int i=0;i<Sailtracker.angleSteps.length ;i++){
                                linea=String.format("[%03d]", Sailtracker.angleSteps[i]);
                                // The 12 is fixed and does not follow speedSteps.length. The table
                                // is read as polar[speed][angle], which is the reverse of how the
                                // header row is built. If either dimension is shorter,
                                // IndexOutOfBoundsException is thrown and caught below, which cuts
                                // the table off at that row.
                                for(int j=0;j<12;j++){
                                    linea+=" "+String.format("%02.1f", polar[j][i]);
                                }
                                addLine(linea);
                            }
						} catch (ClassNotFoundException e) {
							addLine((String)getResources().getText(R.string.sindatospolar_));
							e.printStackTrace();
						} catch (IndexOutOfBoundsException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						obIS.close();
						if (fichIS!=null){
							fichIS.close();
						}
					}else{
						addLine((String)getResources().getText(R.string.sindatospolar_));
					}

					// Cierre del fichero
					reader.close();
					fich.close();

				} catch (FileNotFoundException e) {
					addLine((String)getResources().getText(R.string.sinfichero_));
					e.printStackTrace();
				} catch (IOException e) {
					addLine((String)getResources().getText(R.string.sinfichero_));
					e.printStackTrace();
				} finally {
					try {
						if (fichIS!=null)
							fichIS.close();
						if (reader!=null)
							reader.close();
						if (fich!=null)
							fich.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}// Asinc Task
	
	// ------------------------------------------------------------------------- Callbacks
	
    /**
     * A callback interface that allows activities to be notified of item
     * selections.
     */
    public interface Callbacks {
        /**
         * Callback for when an item has been selected.
         */
        public void onItemSelected(String id);
    }
	
	// ---------------------------------------------------------------- Reinicio de la actividad
	@Override
	public void onResume(){
		super.onResume();
	}
    
    @Override
	public void onDestroy(){
		super.onDestroy();
	}
}
