/*
 * Shows a countdown timer that the host activity runs, with buttons to start it, stop it, and move
 * the running time up or down to a whole minute. A handler task polls the activity for the current
 * tick text once a second and redraws only while the activity reports section 6 as visible. The
 * displayed text has a fixed precedence: a stored exit text from preferences first, then the
 * activity's tick, then the default duration from preferences. onResume reloads both preference
 * values and starts the polling, and onPause removes it. The activity reference is set in onAttach
 * and cleared in onDetach, so every use of it must fall between those calls.
 */
package telleria.sailtracker;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TimeFragment extends Fragment {		
	private SharedPreferences prefs;
	private NavigationActivityDrawer activity;
	private TextView cronoView;
	private CharSequence savedCronoText;	
	private Handler handler;
	private String defaultCrono;
	private String exitText;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);	
		
		// The fragment lifecycle calls onAttach before onCreate, so activity is already set when
		// it is used here to get the preferences.
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);			
		handler = new Handler();
		if (savedInstanceState != null) {
			// The text saved by onSaveInstanceState under "cronoText" is read back here.
			savedCronoText = savedInstanceState.getCharSequence("cronoText");
		}
	}
	
	// Refreshes the display every second while the time fragment is visible
	private Runnable updateTask = new Runnable() {
		public void run() {
	  		// Both branches post the task again, so it keeps running once a second whatever
	  		// section is shown, until onPause removes it.
	  		if (activity.getFragmentVisible() == 6) {
	  			updateDisplay();
	  			handler.postDelayed(updateTask, 1000);
	  		} else{
	  			handler.postDelayed(updateTask, 1000);
	  		}
		}
	  };
	
	private void updateDisplay() {
		  // The tick is read from the activity on every pass, so this fragment holds no timer
		  // state of its own.
		  String ticText=activity.getCronoTick();		 		  		  
		  if (exitText!=null){		 
			  cronoView.setText(exitText);
		  }else if(ticText!=null){			  
			  // setText is called only when the text differs, so an unchanged tick does not reset
			  // the view each second.
			  if(!(ticText.equals(cronoView.getText())))
				  cronoView.setText(ticText);
		  }else{		  
			  if(!(defaultCrono.equals(cronoView.getText())))
				  cronoView.setText(defaultCrono);			  
		  }
	}  
	   

	 @Override	
	 public void onDestroy() {		 
		 super.onDestroy();		 
	 }
	 @Override
	 public void onSaveInstanceState(Bundle outState) {				
		 super.onSaveInstanceState(outState);
		 // Guarded because the view exists only once onCreateView has run.
		 if(cronoView!=null && cronoView.getText()!=null)
		 outState.putCharSequence("cronoText", cronoView.getText());
	 }	 
	 @Override
	 public void onStart() {		 
		 super.onStart();	
	 }
	 @Override
	public void onPause() {		 
		super.onPause();
		// Removing the callback here stops the repeating post before onDetach sets activity to
		// null, which run() would otherwise use.
		handler.removeCallbacks(updateTask);
	}
	 @Override
	 public void onStop() {		 
		 super.onStop();
	 }
	 
	 @Override
	 public void onResume() {
		 
		// Both values are read again on every resume, so a changed setting shows up when the user
		// comes back.
		defaultCrono = prefs.getString("Temporizador", "5:00");
		exitText = prefs.getString("textoSalida_", null);
		String ticText=activity.getCronoTick();
		
		if (exitText!=null){
			cronoView.setText(exitText);
		}else if(activity.getCrono()!=null){
			cronoView.setText(ticText);
		}else{
				cronoView.setText(defaultCrono);	
		}
		
		// The first update runs after 100 ms; after that the task posts itself every 1000 ms.
		handler.postDelayed(updateTask, 100);
	 	super.onResume();
	 }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
			
		View fragmentView = inflater.inflate(R.layout.time, container, false);	
		
		Button botonIniciaCrono = (Button)fragmentView.findViewById(R.id.buttonIniciaCrono);
		Button botonParaCrono = (Button)fragmentView.findViewById(R.id.buttonParaCrono);		
		Button botonSyncUpCrono = (Button)fragmentView.findViewById(R.id.ButtonSyncUpCrono);
		Button botonSyncDownCrono = (Button)fragmentView.findViewById(R.id.ButtonSyncDownCrono);
		cronoView = (TextView)fragmentView.findViewById(R.id.textViewCrono);

		
		botonIniciaCrono.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v){									
				
					// The default text is shown at once, even if parsing fails below and the timer
					// is not started.
					cronoView.setText(defaultCrono);
					
					try {
						// The "mm:ss" pattern turns "5:00" into 5 minutes and 0 seconds. Text that
						// does not match throws ParseException, which is only printed.
						Date date = new SimpleDateFormat("mm:ss").parse(defaultCrono);	
						int minutos = date.getMinutes();
						int segundos = date.getSeconds();
						exitText = null;	
						activity.iniciarCrono(minutos,segundos );						 
						activity.vibrarCrono(100);
						
						SharedPreferences.Editor editor =prefs.edit();
						// Storing null for the key removes it, so getString in onResume returns
						// its null default and the exit text no longer overrides the tick.
						editor.putString("textoSalida_", null);					
						editor.commit();
						
					} catch (ParseException e) {						
						e.printStackTrace();
					}
					
			}
		});
		
		botonParaCrono.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				activity.cancelCrono();												
				exitText = null;				
				activity.vibrarCrono(100);
				
				// Clears the stored exit text in the same way as the start button, so the display
				// falls back to tick or default.
				SharedPreferences.Editor editor =prefs.edit();
				editor.putString("textoSalida_", null);					
				editor.commit();
		}
		});
		
		botonSyncUpCrono.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				
					// If no timer is running and the tick is null, parse throws
					// NullPointerException, which the second catch handles.
					String strHora = activity.getCronoTick();
					try {
						SimpleDateFormat formatoHora = new  SimpleDateFormat("mm:ss");
						Date fechaHora = formatoHora.parse(strHora); 
	
						Calendar tiempo = GregorianCalendar.getInstance();
							tiempo.setTime(fechaHora);
							int minutos = tiempo.get(GregorianCalendar.MINUTE);
							// Rounds up to the next whole minute. For example, tick "03:42" gives
							// 3 minutes, then 4, so the text shows "04:00" and the timer restarts
							// at 4:00.
							minutos ++;
						
						activity.playSoundCrono();
						activity.vibrarCrono(200);
						
						String newText = String.format("%02d:%02d",minutos,0);
						cronoView.setText(newText);
						
						activity.iniciarCrono(minutos, 0);
							
					} catch (ParseException e) {
						
						e.printStackTrace();
					}catch (NullPointerException e) {
						
						e.printStackTrace();
					}
						
			
			}
		});
		
		
		botonSyncDownCrono.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				
					String strHora = activity.getCronoTick();
					
					
					try {
						SimpleDateFormat formatoHora = new  SimpleDateFormat("mm:ss");
						// The same parse as the sync-up button, with the same handling of null or
						// malformed ticks.
						Date fechaHora = formatoHora.parse(strHora); 
						Calendar hora = GregorianCalendar.getInstance();
						hora.setTime(fechaHora);

							int minutos = hora.get(GregorianCalendar.MINUTE);

							// Seconds are dropped. For example, "03:42" restarts at 03:00. If the
							// minute is already 0, as in "00:42", the next branch shows "00:00"
							// without sound or vibration.
							if (minutos > 0){
								
								String newText = String.format("%02d:%02d",minutos,0);
								cronoView.setText(newText);
							
								activity.playSoundCrono();
								activity.vibrarCrono(200);
								
								activity.iniciarCrono(minutos, 0);								
							
							}else {
								
								String newText = "00:00";
								cronoView.setText(newText);								
								activity.iniciarCrono(0, 0);								
							}						
					
							
					} catch (ParseException e) {
						
						e.printStackTrace();
					}catch (NullPointerException e) {
						
						e.printStackTrace();
					}
			
					
			}
		}); 
		
		
			

		return fragmentView;
	}
	
	
	
	@Override
	public void onAttach(Activity activity) {		
		super.onAttach(activity);
	
		// Both attach overloads are kept. Which one the platform calls depends on the API level.
		this.activity = (NavigationActivityDrawer) activity;
	}
	@SuppressWarnings("deprecation")
	@Override	
	public void onAttach(Context context) {
		super.onAttach(context);

	// Casting only when the context is an Activity. If it is an Activity of another class, the
	// cast still throws ClassCastException.
	if (context instanceof Activity){
			this.activity = (NavigationActivityDrawer) context;
		}						
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Dropping the reference here means anything that runs after detach and still reaches
		// activity would fail.
		activity = null;
	}

}
