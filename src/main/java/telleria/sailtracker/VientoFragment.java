/*
 * Hosts the wind display view and three toggles that switch its real-wind, VMG-wind and VMG-way
 * overlays, which act only for PRO users. onAttach sets the activity and preferences, which
 * onCreateView then needs to restore the toggles. onStop saves the toggle states back to
 * preferences. While resumed, a handler task calls refreshWind whenever the activity reports
 * section 2 as visible. refreshWind lets the view pull fresh data from the activity and takes the
 * delay the view returns as the next interval. When the section is not visible, the task checks
 * again every 1200 ms.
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
import android.widget.ToggleButton;

public class VientoFragment extends Fragment {		
	private SharedPreferences prefs;
	private NavigationActivityDrawer activity;
	private VientoRealView vientoView;
	private Handler handler;
		
	private ToggleButton realToggle = null;	
	private ToggleButton vmgWindToggle = null;
	private ToggleButton vmgWayToggle = null;
	
	double speedValue = 0; 	
	double angleValue = 0; 	
	/**
	 * Starts at 1000 ms. After that it holds whatever delay actualizarVientoReal last returned,
	 * and it is left unchanged when no data is available.
	 */
	private int refreshDelay = 1000;				
   
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);			
	
		handler = new Handler();
	}
	
	 @Override
	 public void onSaveInstanceState(Bundle outState) {				
		super.onSaveInstanceState(outState);	
	 }	 
	 @Override
	 public void onDestroyView () {
		 super.onDestroyView();
		 // Cleared so the click listeners, which test vientoView for null, do not touch a view
		 // that is gone.
		 vientoView = null;
	 }
	 @SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
	 
			
		View fragmentView = inflater.inflate(R.layout.viento, container, false);	
				
		vientoView = (VientoRealView) fragmentView.findViewById(R.id.vientoRealView);			
		// Each inflation takes the next value of the activity's shared counter as the view's tag,
		// so a recreated view gets a tag different from the previous one.
		activity.iTag++;
		vientoView.setTag(activity.iTag);
		vientoView.setPRO(activity.isPRO());		
		
		realToggle = (ToggleButton) fragmentView.findViewById(R.id.toggleButtonVientoVR);
		vmgWindToggle = (ToggleButton) fragmentView.findViewById(R.id.toggleButtonVientoVMGWind);
		vmgWayToggle = (ToggleButton) fragmentView.findViewById(R.id.toggleButtonVientoVMGWay);
		
		// A saved overlay is restored only when the user is PRO. Otherwise the toggle starts
		// unchecked, whatever was stored.
		if (prefs.getBoolean("BVientoReal", false)==true && activity.isPRO()==true){
			vientoView.setBshowVientoReal(true);
			realToggle.setChecked(true);									
		}
		if (prefs.getBoolean("BVMGWind", false)==true && activity.isPRO()==true){
			vientoView.setBshowVMGWind(true);
			vmgWindToggle.setChecked(true);									
		}
		if (prefs.getBoolean("BVMGWay", false)==true && activity.isPRO()==true){
			vientoView.setBshowVMGWay(true);
			vmgWayToggle.setChecked(true);									
		}
	
		vientoView.setModoViento(true);
		
		realToggle.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				if (vientoView!=null && activity.isPRO() == true) {
					vientoView.setBshowVientoReal(realToggle.isChecked());
					vientoView.invalidate();
				}
				// The ToggleButton still flips its own checked state on click. For non-PRO users
				// only the view flags stay unchanged, and the button shows "PRO".
				if (activity.isPRO() == false)
				realToggle.setText("PRO");
			}
		});
		vmgWindToggle.setOnClickListener(new OnClickListener(){
			public void onClick(View v){					
				if (vientoView!=null && activity.isPRO() == true) {					
					vientoView.setBshowVMGWind(vmgWindToggle.isChecked());
					vientoView.invalidate();
				}
				if (activity.isPRO() == false)
				vmgWindToggle.setText("PRO");
			}
		});
		vmgWayToggle.setOnClickListener(new OnClickListener(){
			public void onClick(View v){					
				if (vientoView!=null && activity.isPRO() == true) {					
					vientoView.setBshowVMGWay(vmgWayToggle.isChecked());
					vientoView.invalidate();	
				}
				if (activity.isPRO() == false)
				vmgWayToggle.setText("PRO");
			}
		});	
		
		return fragmentView;		
	}
	 
	@Override
	public void onAttach(Activity a) {	
		super.onAttach(a);
		
		this.activity = (NavigationActivityDrawer) a;	
		// Preferences are loaded at attach time because onCreateView reads them before onCreate
		// would be a safe place, and onStop writes them.
		prefs = PreferenceManager.getDefaultSharedPreferences(a);		
	}
	 @SuppressWarnings("deprecation")
	 @Override	
	 public void onAttach(Context context) {
		super.onAttach(context);
	 		
		// A non-Activity context leaves activity and prefs unset. Activity of any other class than
		// NavigationActivityDrawer fails the cast.
		if (context instanceof Activity) {
			Activity a = (Activity) context;
			this.activity = (NavigationActivityDrawer) a;	
			prefs = PreferenceManager.getDefaultSharedPreferences(a);						
		}			
	 }	
	 
	@Override
	public void onDetach() {		
		super.onDetach();
		
		activity = null;		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// One refresh runs at once, so the view is current before the first posted run 100 ms
		// later.
		refreshWind();
		 handler.postDelayed(refreshTask, 100);		
	 }
	
	@Override
	public void onPause() {
		super.onPause();	
		handler.removeCallbacks(refreshTask);
	}
	

	 @Override
	 public void onStart() {		 
		 super.onStart();		 
		 	 	
		// PRO status is read again on each start, so the view follows any change made while the
		// fragment was stopped.
		vientoView.setPRO(activity.isPRO());	
	}
	 
	 @Override
	 public void onStop() {		 
		 super.onStop();
		 
		 SharedPreferences.Editor editor =prefs.edit();	
			editor.putBoolean("BVientoReal", realToggle.isChecked());
			editor.putBoolean("BVMGWind", vmgWindToggle.isChecked());
			editor.putBoolean("BVMGWay", vmgWayToggle.isChecked());
			
			// commit writes synchronously. The three keys are the same ones onCreateView reads to
			// restore the toggles.
			editor.commit();
	 }
			
		
	 private void refreshWind () {
			
		// checkEstadoMenu runs on every refresh, even when no wind data is available.
		activity.checkEstadoMenu();	
			
		// The view is updated only when the data service exists and either it is connected or its
		// calculated value is non-zero. Otherwise refreshDelay keeps its previous value.
		if (activity.getRealdataService() != null && (activity.getRealdataService().getAVRCALCULADO180() != 0 ||activity.getRealdataService().isConected() == true)){
			refreshDelay = vientoView.actualizarVientoReal(activity);			
		}
	}
	 
	 // Refreshes the wind view while the wind fragment is visible, at the delay the view returns
	 private Runnable refreshTask = new Runnable() {		 

	   	public void run() {	   		
	   		// When the wind section is not visible, the task only reschedules itself and does no
	   		// work.
	   		if (activity.getFragmentVisible() != 2) {
	   			handler.postDelayed(refreshTask, 1200);
		  		} else {	  		
		  			refreshWind ();
		  			handler.postDelayed(refreshTask, refreshDelay);		  			
		  		}
			
	   	}
	   };	
	
	
	
}
