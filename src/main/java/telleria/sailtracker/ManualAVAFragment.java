/*
 * Shows a dialog with one text field for entering an AVA value by hand. The host must be a
 * NavigationActivityDrawer, which is stored on attach and cleared on detach. OK passes the field's
 * raw text to the host's setManualAVA, and Cancel only closes the dialog. No parsing or checking
 * happens here, so an empty or non-numeric entry reaches the host exactly as typed.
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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

public class ManualAVAFragment extends DialogFragment {
	/**
	 * Set by either onAttach overload and null after onDetach; the OK handler relies on it being
	 * set.
	 */
	private NavigationActivityDrawer activity;
	 
	/**
	 * DialogFragment para establecer un valor de Angulo de Viento Aparente
	 */
	 
	    @Override
	    public void onAttach(Activity activity) {
	        super.onAttach(activity);    
	        this.activity=(NavigationActivityDrawer)activity;
	    }
	    /**
	     * The framework calls this Context overload from API 23; non-activity contexts are
	     * skipped.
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
	        activity=null;
	    }
	    
	    static ManualAVAFragment newInstance() {
	        return new ManualAVAFragment();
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
        	// Inflated with no parent because the AlertDialog attaches the view itself through
        	// setView.
        	View v= inflater.inflate(R.layout.dialog_manual_ava, null);
        	
            final EditText textAVA = (EditText) v.findViewById(R.id.textManualAVA);
            
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
            .setIcon(R.drawable.ic_action_paste).setTitle(R.string.mod_ava_)
        		 .setView(v)
            		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                                   dismiss();
                       }
            })
            
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            
	             // The text is read after dismiss; the closure still holds the EditText, so its
	             // value remains readable.
	             dismiss();
	             // An empty field still gives non-null text, so an empty string reaches
	             // setManualAVA.
	             if(textAVA.getText() != null){
		             activity.setManualAVA(textAVA.getText().toString());
		            }
				}
	        }).create();
            
            
			return dialog;   
        }
	

}
