/*
 * Draws the live polar of the running session and keeps it current while the fragment is resumed.
 * onResume draws once and posts refreshTask, which reposts itself every 1200 ms. The task redraws
 * through refreshData only when the activity reports fragment 5 as visible and the realtime
 * service is active, and onPause removes the pending posts. The static generaGraphViewData turns
 * one table row into plotted points and is also used by PolarFicheroFragment. The handler and
 * graph come from onCreateView and the activity from onAttach, so all must exist before onResume.
 */
package telleria.sailtracker;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import telleria.polargraphview.GraphView;
import telleria.polargraphview.GraphViewData;
import telleria.polargraphview.GraphViewSeries;
import telleria.polargraphview.PolarGraphView;

@SuppressWarnings("deprecation")
public class PolarFragment extends Fragment
{	
	private NavigationActivityDrawer activity; 	
	private PolarGraphView graph;
	private double [][] polarData;
	GraphViewSeries [] series = new GraphViewSeries[12];
	private LinearLayout layout;
	private boolean legendShown = true;
	
	// Refresco
	private Handler handler;
	/**
	 * While another fragment is visible it only reschedules itself. With fragment 5 visible it
	 * reposts only if the service exists, so a missing service ends the loop until the next
	 * onResume.
	 */
	private Runnable refreshTask=new Runnable() 
	{
      public void run() 
      { 
         // Y lo vuelve a poner en 1200 mseg   
         if (activity.getFragmentVisible()!=5)
         {
        	 handler.postDelayed(refreshTask,1200);
         } else
         {
          if (activity.getRealdataService() != null) 
          {
        
          // Solo refresca la gráfica si está lanzada la recogida de datos.
          if (activity.getRealdataService().isActive()) refreshData();     	  
          handler.postDelayed(refreshTask,1200);
        
        
          }  
         }
      }
	};
    
	
	/**
	 * Same placeholder series as the file-based polar: two points at 90 and 100 degrees with
	 * radius speedSteps[indice], and "More on Pro" as the label for index 1 outside PRO.
	 */
	public GraphViewSeries generaGraphViewSerie(int indice, Integer color)
	{
		GraphViewSeries serie;
		
		if ((activity.isPRO()==true) || (indice!=1))
		{
		serie  = new GraphViewSeries(String.format("%d Knts",Sailtracker.speedSteps[indice]), 
			   					
				 						new GraphViewSeries.GraphViewSeriesStyle(color,2),
			
			    						new GraphViewData[] {
			    							  new GraphViewData(90, Sailtracker.speedSteps[indice]),
			    							  new GraphViewData(100, Sailtracker.speedSteps[indice]),
			    						}
             );
		} else
		{
			serie  = new GraphViewSeries("More on Pro",new GraphViewSeries.GraphViewSeriesStyle(color,2),						
				     						  new GraphViewData[] {
	    							          new GraphViewData(90, Sailtracker.speedSteps[indice]),
	    							          new GraphViewData(100, Sailtracker.speedSteps[indice]),
	    						}
	        );			
		}
	   return serie;
	}
	
	private void refreshData()    
    {       
        // Without a service or a table, the previous data stays on screen.
        if (activity.getRealdataService()==null) return;
      	        			
		double [][] nuevopolarData = activity.getRealdataService().getPolar();		
		if (nuevopolarData==null) return;
		polarData = nuevopolarData;
	    // Ahora voy a buscar cuál es el vVR actual (calculado / Real)
		
		GraphViewData data[];
		    
	    activity.getRealdataService().getVVRCALCULADO();
	    
				try
				{					
					// Covers rows 0 to 11 only. Outside PRO, series 2 to 11 are null, so the
					// caught NullPointerException ends the loop after the two created series.
					for (int i=0;i<12;i++)
					{
						data = generaGraphViewData(polarData, i);	
						series[i].resetData(data);
					}
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
				
				graph.invalidate();	
    }
	
	public void onCreate(Bundle savedInstanceState) 
    {   
		super.onCreate(savedInstanceState);        
    }
	

	/**
	 * Does nothing while detached; otherwise flips the legend and redraws.
	 */
	public void toggleLegend()
	{
		if (activity!=null)
		{
		 if (legendShown==false){
		 
		  graph.setShowLegend(true);		
		  graph.setLegendAlign(GraphView.LegendAlign.BOTTOM);	
		  legendShown = true;
		 } else
		 {
			graph.setShowLegend(false);
			legendShown = false;
		 }
		 graph.invalidate();
		}
		
	}

			
    @Override
	public void onDestroyView() 
	{
		super.onDestroyView(); 
		// Dropped with its view; onPause has already removed pending refreshes by then.
		graph = null;
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		layout = (LinearLayout)inflater.inflate(R.layout.polar_imagen, container, false);         
		
		graph = new PolarGraphView(activity,"Polar");
		graph.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
		layout.addView(graph);		
		setupGraph();
		// Created here, so onResume and onPause depend on onCreateView having run.
		handler = new Handler();
		
		return layout;		
	}

	
	private void setupGraph()
	{
		graph.removeAllSeries();
		
		for(int i=0;i<12;i++)
		{
		   series[i] = generaGraphViewSerie(i,Color.parseColor(Sailtracker.polarColors[i]));
		   if (series != null)
		   {
			   graph.addSeries(series[i]);
			   // Outside PRO, only the first two speed rows get a series.
			   if ((!activity.isPRO()) && (i==1)) break;
		    }
		}
		
		graph.setScalable(true);
		graph.setScrollable(true);
		graph.setShowLegend(true);
		 
	    graph.setLegendAlign(GraphView.LegendAlign.BOTTOM);	
		
	}
    @SuppressWarnings("deprecation")
	@Override
    public void onAttach(Activity activity) 
    {
        super.onAttach(activity);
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
	
	
	
	@Override
	public void onStart() 
	{
		super.onStart();		
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		refreshData();
		// The first timed refresh comes 1000 ms after resuming; later ones follow every 1200 ms.
		handler.postDelayed(refreshTask, 1000); 
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		handler.removeCallbacks(refreshTask);
	}
		
	@Override
	public void onStop() 
	{		
		super.onStop();		  
	}
		
	 /**
	  * Makes two passes over a row. The first counts nonzero cells among the 37 columns; the
	  * second fills an array of exactly that size with points whose angle is angleSteps[i] and
	  * whose radius is the cell value. A row nonzero only in columns 4 and 10 gives two points, at
	  * angleSteps[4] and angleSteps[10]. An all-zero row yields a two-point stub at 90 and 91
	  * degrees on the row's speed circle. Rows need at least 37 columns, which is why 33-column
	  * tables are widened first.
	  */
	 public static GraphViewData[] generaGraphViewData(double [][] polarData, int row)
		{
			int cont=0;
			GraphViewData datos [];
			
			for (int i=0;i<37;i++)
			{
				if (polarData[row][i]!=0) cont++;			
			}
			
			if (cont==0)
			{
				datos = new GraphViewData[2];
				datos[0] = new GraphViewData(90, Sailtracker.speedSteps[row]);
				datos[1] = new GraphViewData(91, Sailtracker.speedSteps[row]);
				
			} else
			{
			     datos = new GraphViewData[cont];
				 // Reused as the write index, so the second pass fills exactly the counted slots.
				 cont =0;
				
				for (int i=0;i<37;i++)
				{
				    if (polarData[row][i]!=0) 
				    {
				    	datos[cont] = new GraphViewData(Sailtracker.angleSteps[i], polarData[row][i]);			    
			            cont++;
				    }			
			    }					
			}	
			return datos;
		}
	   	   
	
		
}
