/*
 * Shows a dialog that starts recording either as a new route or from a chosen point of the estela.
 * The two radio buttons uncheck each other through their own listeners. Checking the estela option
 * loads every row from the host's EstelaBD, enables the seek bar and maps its position to that
 * row's "Time" value, which is kept in selectedTime. OK hands selectedTime to the host's
 * iniciarGrabacion, shows the returned date in a toast and asks the host to refresh its menus.
 */
package telleria.sailtracker;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TreeMap;

public class IniciarGrabacionFragment extends DialogFragment {
	/**
	 * Host activity, set in onAttach and cleared in onDetach; the listeners below dereference it,
	 * so they only work while the fragment is attached.
	 */
	private NavigationActivityDrawer activity;
	/**
	 * Timestamp in milliseconds of the chosen estela row, or -1 while the new-route option is
	 * chosen or nothing has been picked; OK passes it on unchanged.
	 */
	private double selectedTime=-1;
	/**
	 * Rows loaded when the estela option is checked; the seek bar position is used as an index
	 * into this list, so it is reloaded each time that option is checked.
	 */
	private ArrayList<TreeMap> estelaRows=null;
	 
	/**
	 * DialogFragment para inicar el modo de grabación, que puede ser nuevo o desde un punto de la estela existente
	 */
	   
	    @Override
	    public void onAttach(Activity activity) {
	        super.onAttach(activity);    
	        // The cast requires the host to be a NavigationActivityDrawer; any other activity
	        // throws ClassCastException here.
	        this.activity=(NavigationActivityDrawer)activity;
	    }
	     
	    /**
	     * Context overload that the framework calls from API 23; the instanceof check skips
	     * non-activity contexts and leaves activity unchanged.
	     */
	    @SuppressLint("Override")    
		@TargetApi(23)
		public void onAttach(Context context){
	    	super.onAttach(context);
			// this will be called only with api 23 and above
			if (context instanceof Activity){
				this.activity=(NavigationActivityDrawer)context;
			}
	    }
	    @Override
	    public void onDetach() {
	        super.onDetach();
	        // Cleared so the fragment keeps no reference to an activity that is going away.
	        this.activity=null;
	    }
	    
	    static IniciarGrabacionFragment newInstance() {
	        return new IniciarGrabacionFragment();
	    }
	    
	    @Override
		public void onStart(){
			super.onStart();		
			
	    }
		@Override
		public void onStop() {			
			super.onStop();
					
		}
	  
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
        	         	
        	LayoutInflater inflater = getActivity().getLayoutInflater();
        	View v= inflater.inflate(R.layout.iniciar_grabacion, null);
            final RadioButton radioButtonRutaNueva = (RadioButton) v.findViewById(R.id.radioButtonRutaNueva);
            
            final RadioButton radioButtonEstela = (RadioButton) v.findViewById(R.id.radioButtonDesdeEstela);
            
            final TextView textView = (TextView) v.findViewById(R.id.textViewEstela);
            
            final SeekBar seekBar = (SeekBar) v.findViewById(R.id.seekBarEstela);
            
            // Both start disabled because no option is checked yet; the estela listener enables
            // them only when rows exist.
            seekBar.setEnabled(false);
            textView.setEnabled(false);
            
            radioButtonRutaNueva.setOnCheckedChangeListener(new OnCheckedChangeListener() {
	            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	                // These RadioButtons are not in a RadioGroup and do not clear each other, so
	                // each listener unchecks the other one.
	                if (isChecked) {
	                	// desmarcar la otra opcion
	                	radioButtonEstela.setChecked(false);
	                	seekBar.setEnabled(false);
		            	textView.setEnabled(false);
		            	// Resetting to -1 means a later OK uses the new-route value even if an
		            	// estela point had been picked before.
		            	selectedTime=-1;
	                }
	            }
	        });
            radioButtonEstela.setOnCheckedChangeListener(new OnCheckedChangeListener() {
	            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	                if (isChecked) {
	                	// desmarcar la otra opcion
	                	radioButtonRutaNueva.setChecked(false);
	                	EstelaBD estelaBD = activity.getEstelaBD();	
	                	// Reloaded on every check, so rows added since the last check are
	                	// included.
	                	estelaRows = estelaBD.getAllRowsAsArrays();
	                	if (estelaRows.size()>0){
		                	seekBar.setEnabled(true);
			            	textView.setEnabled(true);
			            	// Preselects row 0 so selectedTime is set before the user moves the
			            	// bar; onProgressChanged fires only on a change, so it would not set
			            	// this value.
			            	Double d = (Double)estelaRows.get(0).get("Time");
			            	Calendar cal = Calendar.getInstance();
							// Time is read as a Double of epoch milliseconds; longValue drops any
							// fraction before formatting.
							cal.setTimeInMillis(d.longValue()); 	        					
							String fecha= DateFormat.format("dd-MM-yyyy HH:mm:ss", cal).toString();
							textView.setText(fecha);
							selectedTime=d.doubleValue();
			            	// Max is size-1 so that every position from 0 to max is a valid index:
			            	// with 5 rows the bar runs from 0 to 4.
			            	seekBar.setMax(estelaRows.size()-1);
			            	seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			           		
								@Override
								public void onProgressChanged(SeekBar bar, int progress,
										boolean fromUser) {
					            	// Progress is used directly as the row index, whether the
					            	// change came from the user or from code.
					            	Double d = (Double)estelaRows.get(progress).get("Time");	
									Calendar cal = Calendar.getInstance();
									cal.setTimeInMillis(d.longValue()); 	        					
									String fecha= DateFormat.format("dd-MM-yyyy HH:mm:ss", cal).toString();
									textView.setText(fecha);
									selectedTime=d.doubleValue();
								}
			
								@Override
								public void onStartTrackingTouch(SeekBar bar) {
									
								}
			
								@Override
								public void onStopTrackingTouch(SeekBar bar) {
									
								}
			            	});
	                	}
	                	else
	                		textView.setText(getResources().getString(R.string.no_hay_datos_estela_));
	                }
	            }
	        });
            
            // The button labels are fixed English strings, while the title comes from a resource.
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
        		.setTitle(R.string.iniciograbacion_).setView(v)
            		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                                   dismiss();
                       }
            })
            
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            
	            	dismiss();
	            
	   				// The host starts recording from selectedTime and returns a date string, which
	   				// is shown after the title text in the toast.
	   				String fecha = activity.iniciarGrabacion(selectedTime);
	   				final String text=getResources().getString(R.string.iniciograbacion_) +" "+fecha;
	   				Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
					// Runs after recording has started so the host can update its menus.
					activity.checkEstadoMenu();
					activity.invalidarMenus();
					
				}
	        }).create();
            
            
			return dialog;
        }


}
