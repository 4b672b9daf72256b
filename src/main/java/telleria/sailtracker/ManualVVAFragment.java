/*
 * Shows a dialog with one text field for entering a VVA value by hand. The host must be a
 * NavigationActivityDrawer, which is kept from attach until detach. OK forwards the field's raw
 * text to the host's setManualVVA, and Cancel only closes the dialog. Nothing is parsed or checked
 * here, so whatever was typed, including an empty string, is passed on as is.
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

public class ManualVVAFragment extends DialogFragment {
	/**
	 * Assigned by either onAttach overload and cleared in onDetach; the OK handler dereferences
	 * it.
	 */
	private NavigationActivityDrawer activity;
	 
	/**
	 * DialogFragment para establecer manualmente un valor de VVA
	 */
	 
	    @Override
	    public void onAttach(Activity activity) {
	        super.onAttach(activity);    
	        this.activity=(NavigationActivityDrawer)activity;
	    }
	    /**
	     * Called by the framework from API 23 with a Context; contexts that are not activities
	     * leave the field unchanged.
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
	    
	    static ManualVVAFragment newInstance() {
	        return new ManualVVAFragment();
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
        	// No parent is given because setView on the builder places the view in the dialog.
        	View v= inflater.inflate(R.layout.dialog_manual_vva, null);
        	
            final EditText textVVA = (EditText) v.findViewById(R.id.textManualVVA);
            
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
            .setIcon(R.drawable.ic_action_paste).setTitle(R.string.mod_vva_)
        		 .setView(v)
            		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                                   dismiss();
                       }
            })
            
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            
	             // Dismissing first does not lose the input: the EditText captured by the closure
	             // still holds the typed text.
	             dismiss();
	             // An empty field yields an empty, non-null string, which is still forwarded to
	             // setManualVVA.
	             if(textVVA.getText() != null){
		             activity.setManualVVA(textVVA.getText().toString());
		            }
				}
	        }).create();
            
            
			return dialog;   
        }
	

}
