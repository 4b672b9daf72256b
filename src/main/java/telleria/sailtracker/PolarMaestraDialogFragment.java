/*
 * Dialog that shows the master polar stored in "master.polar" with the boat name and sail number
 * from user preferences. newInstance packs the file and title lists into the arguments; onCreate
 * picks a titleless theme by API level and loads the preferences. onCreateView builds the graph,
 * reads the file, and widens a 33-column table by shifting each row four columns right. It then
 * folds the table cell by cell into maxPolar. The summary line shows either the boat and sail
 * number or a no-polar message, depending on whether the file was opened.
 */
package telleria.sailtracker;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import telleria.polargraphview.GraphView;
import telleria.polargraphview.GraphViewData;
import telleria.polargraphview.GraphViewSeries;
import telleria.polargraphview.PolarGraphView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;

public class PolarMaestraDialogFragment extends DialogFragment
{    
   	private PolarGraphView graph; 	
    private NavigationActivityDrawer activity; 	// Actividad que me llama en ejecución.  
	/**
	 * Starts at zero, so the fold below keeps each loaded value above zero and leaves negative or
	 * zero cells at zero.
	 */
	private double [][] maxPolar = new double[13][37]; 
	private ImageButton legendButton;
    private ImageButton shareButton;
    private SharedPreferences preferences;
    private ArrayList<String> fileList = null;
    private ArrayList<String> titleList = null;
    TextView summaryText = null;
    private boolean polarLoaded = false;
    
    static PolarMaestraDialogFragment newInstance(ArrayList<String> lista, ArrayList<String> listaTitulos)
    {
    	PolarMaestraDialogFragment f = new PolarMaestraDialogFragment();
        Bundle args = new Bundle();

        // The same bundle is attached when either list is given; with both lists null the fragment
        // has no arguments.
        if (lista != null)	     // Si nos han mandado algo...
        {	
           args.putStringArrayList("listaFicheros",lista);
           f.setArguments(args);
        }
        
        if (listaTitulos != null)	     // Si nos han mandado algo...
        {	
        	args.putStringArrayList("listaTitulos",listaTitulos);
            f.setArguments(args);
        }	
        return f;
     }
        
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
       super.onCreate(savedInstanceState);         

       // Inicializamos el objeto que nos permite leer las preferencias de usuario
       Context context = getActivity();
       preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
       
       // Uses the Material dialog theme from Lollipop on and Holo before it; both drop the title
       // bar.
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
       {	           
	        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Material_Dialog);       
   	   }   else
   	   {	   
   	       setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Dialog);   	       	   
   	   }
    
    }
        
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
    	LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.polardata, container, false);     	
	
		LinearLayout lLayout = (LinearLayout) layout.findViewById(R.id.LinearPolarMaestra);
		
		// Ahora me guardo las referencias al texto y a los botones de la gráfica
		summaryText = (TextView) layout.findViewById(R.id.textViewPolarMaestra); 
	    legendButton =    (ImageButton) layout.findViewById(R.id.imageButtonLegend);
	    shareButton  =    (ImageButton) layout.findViewById(R.id.imageButtonShare);
	
	    // Recogemos los datos de boatName y sailNo
	    String boat  = preferences.getString("NombreBarco","Unknown");
	    String sailNo = preferences.getString("NVela","Unknown");
	    
		graph = new PolarGraphView(getActivity(),"Polar");
		
		graph.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		graph.setScalable(true);
		graph.setScrollable(true);
		graph.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		graph.setDrawingCacheEnabled(true);
		graph.setShowLegend(true);
		graph.setLegendAlign(GraphView.LegendAlign.BOTTOM);
				
		lLayout.addView(graph);
		
		String filename = null;
		FileInputStream fis = null;
		
		try {
				
			 filename = "master.polar";
			   
			 File file = Sailtracker.getDataFile(getActivity(), filename);
			   
			 fis = new FileInputStream(file);
			   
			 ObjectInputStream ois = new ObjectInputStream(fis);
		    
	         if (ois!=null) 
	         {
	            double [][] polarData;
	            try {
				
					polarData = (double[][])ois.readObject();
					
					// Same widening as the file-based polar: old column j moves to j+4 in a table
					// sized by speedSteps and angleSteps.
					if(polarData[0].length==33)
					{
						// Hay que ajustar la polar	
						double [][] pol = polarData;
						polarData =  new double[Sailtracker.speedSteps.length][Sailtracker.angleSteps.length];
						
						for (int i=0;i<pol.length;i++)
						{
							for (int j=0;j<pol[0].length;j++)
							{
								polarData[i][j+4] = pol[i][j];
							}
						}
						
						
					}					
					
					// Takes the cell-wise maximum over speedSteps.length rows; for example, 5.2
					// against 0 keeps 5.2. A table larger than maxPolar's 13 by 37 throws
					// ArrayIndexOutOfBoundsException, which is caught, leaving the cells already
					// folded in place.
					for (int j=0;j<Sailtracker.speedSteps.length;j++)
					{
						for (int m=0;m<polarData[0].length;m++)
						{
							if (polarData[j][m]>maxPolar[j][m]) maxPolar[j][m] = polarData[j][m];						
						}						
					}
										
			    } catch (ClassNotFoundException e) {
				  e.printStackTrace();
			    } catch (ArrayIndexOutOfBoundsException e)
			    {
				  e.printStackTrace();
			    }
			          
				// Set once the stream opened, even when the object could not be read or folded.
				polarLoaded = true;				
				ois.close();
			
				if (fis!=null) fis.close();
	         } 
	      
		
		} catch (FileNotFoundException e1) {
			// A missing file leaves polarLoaded false, so the summary shows the no-polar text.
			e1.printStackTrace();
	    } catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closes the file also when reading it failed.
			try {
				// Closes the file after success or failure; a second close of a FileInputStream
				// has no effect.
				if (fis!=null) fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
				
		graph.removeAllSeries();
		GraphViewSeries serie;
		// Counts added series; outside PRO the loop stops once two have been added.
		int shown = 0;
	
		for(int i=0;i<12;i++)
		{
		   GraphViewData[] datos = null; 			  
		   Integer color = Color.parseColor(Sailtracker.polarColors[i]);
		  
		   if (datos!=null)
		   {
		       serie = new GraphViewSeries(String.format("%dKts",Sailtracker.speedSteps[i]), new GraphViewSeries.GraphViewSeriesStyle(color,2),datos);   
		   
			   graph.addSeries(serie);
			   shown++;
					
			   // Si no es Pro, solo se muestran dos series
			   if ((!activity.isPRO()) && (shown>=2)) break;
		   }
		}	
						
		if (summaryText!=null)
		{
		  // Shows the boat and sail number when loaded, otherwise the no-polar string.
		  if (polarLoaded==true)
		  {
		    summaryText.setText(boat+" / "+sailNo);
		  } else
		  {
			summaryText.setText(getActivity().getResources().getText(R.string.no_hay_polar)); 
		  }
		}
		
	   return layout;
    }
    
    @SuppressWarnings("deprecation")
	@Override
    public void onAttach(Activity activity) 
    {
        super.onAttach(activity);
        // The host must be a NavigationActivityDrawer, or the cast throws.
        this.activity = (NavigationActivityDrawer) activity;
    }
    
    @Override
    public void onAttach(Context activity) 
    {
        super.onAttach(activity);      
            
        @SuppressWarnings("deprecation")
		Activity a = (activity instanceof Activity) ? (Activity) activity : null;

        if (a != null) {this.activity = (NavigationActivityDrawer)a;}
    }
    
    @Override
    public void onDetach()
    {
        super.onDetach();       
        this.activity = null;
    }
}
