/*
 * Shows one saved session's polar table as a graph of speed curves, with a share action and a
 * legend toggle. On start, unless state was restored, PolarLoadTask reads the session's ".polar"
 * file off the UI thread and widens an old 33-column table to the current angle grid. Its
 * onPostExecute then pushes each row through PolarFragment.generaGraphViewData into the series
 * that setupGraph created. The table is shared by the background task and the UI thread. The host
 * activity set in onAttach must be present before onCreateView, onStart and menu handling, which
 * all dereference it.
 */
package telleria.sailtracker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import telleria.polargraphview.GraphView;
import telleria.polargraphview.GraphViewData;
import telleria.polargraphview.GraphViewSeries;
import telleria.polargraphview.PolarGraphView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

@SuppressWarnings("deprecation")
public class PolarFicheroFragment extends Fragment
{	
	private SesionDetailActivity activity; 	
	private PolarGraphView graph;
	/**
	 * Defaults to 13 rows by 37 columns of zeros, so the graph shows placeholder points when no
	 * file or saved state supplies data.
	 */
	private double [][] polarData = new double[13][37];
	/**
	 * Holds one series per drawn speed row; entries that setupGraph does not create stay null.
	 */
	GraphViewSeries [] series = new GraphViewSeries[12];
	private boolean legendShown = true;	
	/////////////////////////////////////////////////////////////
	// Save/Load Screen support
	private boolean saveRequested = false;
    ///////////////////////////////////////////////////////	
	
	private class PolarLoadTask extends AsyncTask<String, Void, Object>
	{
			
			@Override
			protected Object doInBackground(String... params)
			{
				loadPolar();
				// A 33-column table is widened: the new table takes its size from speedSteps and
				// angleSteps, and each old value moves four columns right. For example, old column
				// 0 lands in column 4, leaving columns 0 to 3 at zero, which generaGraphViewData
				// skips when plotting.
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
				// The result is ignored; onPostExecute only needs to run on the UI thread once
				// loading finishes.
				return 0;
			}
			
			
			@Override
			protected void onPostExecute(Object result)
			{
				updateSeries();	
			}
			
	}
		
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {   
		super.onCreate(savedInstanceState);
			
		// Para poder tener botones en el menu superior
		setHasOptionsMenu(true);
	
		if (savedInstanceState != null)
		{
			// Restauramos el estado de los switches
			if (savedInstanceState.containsKey("Save"))
			{
				saveRequested = savedInstanceState.getBoolean("Save");
			}
			
			try
			{
				if (savedInstanceState.containsKey("polar")) 
				{
					// A restored table replaces the default one; if the stored value is not a
					// double[][] the cast fails, the error is printed, and the zero table stays.
					polarData = (double[][]) savedInstanceState.getSerializable("polar");
				}
			} 
			catch (ClassCastException cause)
			{
				cause.printStackTrace();
			}
		}	
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// Uses the attached activity as context, so onAttach must have run.
		graph = new PolarGraphView(activity, "Polar");
		graph.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		graph.setLegendAlign(GraphView.LegendAlign.BOTTOM);
		graph.setShowLegend(true);
		graph.setScalable(true);
		graph.setScrollable(true);
		setupGraph();
		return graph;		
	}
	
	private void loadPolar()
	{
		FileInputStream fis = null;
		try {
			// "NEW_FILE" marks a session with no file yet; polarData is then left as it is.
			if (!activity.getFichero().equals("NEW_FILE"))
			{
			  
			   File file = Sailtracker.getDataFile(activity, activity.getFichero()+".polar");
			   fis = new FileInputStream(file);
			   
			   ObjectInputStream ois = new ObjectInputStream(fis);
		
	           if (ois != null) 
	           {
	               try {
					// The whole table is replaced only when deserialization succeeds; on a missing
					// file, an I/O error or an unknown class it keeps its previous contents.
					polarData= (double[][]) ois.readObject();
	               } catch (ClassNotFoundException e) {
						e.printStackTrace();
	               }
					ois.close();
	               if (fis!=null) fis.close();
	           } 
	                      
			}           
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch(NullPointerException e2) {
			e2.printStackTrace();
	    } catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closes the file also when reading it failed.
			try {
				// Runs after success and failure alike; closing an already closed FileInputStream
				// has no effect.
				if (fis!=null) fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		
	}
	
	private void updateSeries()
	{
		try
		{					
			// Only rows 0 to 11 are drawn. When setupGraph stopped early, the first null series
			// raises a NullPointerException that is caught and ends the loop, so later rows are
			// not updated; the graph is still redrawn.
			for (int i=0;i<12;i++)
			{
				GraphViewData data[] = PolarFragment.generaGraphViewData(polarData, i);	
				series[i].resetData(data);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}		
		graph.invalidate();		
	}

    @SuppressWarnings("deprecation")
	@Override
    public void onAttach(Activity activity) 
    {
        super.onAttach(activity);
        this.activity = (SesionDetailActivity) activity;
    }
	
    @Override
    public void onAttach(Context activity) 
    {
        super.onAttach(activity);      
            
        @SuppressWarnings("deprecation")
		Activity a = (activity instanceof Activity) ? (Activity) activity : null;

        if (a != null) {this.activity = (SesionDetailActivity)a;}
    }
    
    @Override
    public void onDetach()
    {
        super.onDetach();       
        this.activity = null;
    }
	
		
	/**
	 * Builds a series with two placeholder points, at 90 and 100 degrees with the row's speed as
	 * radius, labelled with that speed (a step of 8 gives "8 Knts"). For index 1 outside PRO the
	 * label becomes "More on Pro". updateSeries later replaces the points.
	 */
	public GraphViewSeries generaGraphViewSerie(int indice, Integer color)
	{
		GraphViewSeries serie;
		
		if ((activity.isPRO()==true) || (indice!=1))
		{
			serie  = new GraphViewSeries(String.format("%d Knts",Sailtracker.speedSteps[indice]), new GraphViewSeries.GraphViewSeriesStyle(color,2),
		    		new GraphViewData[] {
		    		new GraphViewData(90, Sailtracker.speedSteps[indice]),
		    		new GraphViewData(100, Sailtracker.speedSteps[indice]),
		    		}
				);
		} else
		{
			serie  = new GraphViewSeries("More on Pro", new GraphViewSeries.GraphViewSeriesStyle(color,2),
		    		new GraphViewData[] {
		    		new GraphViewData(90, Sailtracker.speedSteps[indice]),
		    		new GraphViewData(100, Sailtracker.speedSteps[indice]),
		    		}
				);
			
		}
		return serie;
		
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
			   // Outside PRO the loop stops after adding series 0 and 1, leaving the rest of the
			   // array null.
			   if ((!activity.isPRO()) && (i==1)) break;
		    }
		}
		
		graph.setScalable(true);
		graph.setScrollable(true);
		graph.setShowLegend(true);
		 
	    graph.setLegendAlign(GraphView.LegendAlign.BOTTOM);	
		
	}
   	
	@Override
	public void onStart() 
	{
		super.onStart();		
		
		// saveRequested is true only when onCreate restored the "Save" flag. The table then
		// already comes from the bundle, so the file is not reread and the activity is asked to
		// refresh instead.
		if(saveRequested==false)
		{	
	     new PolarLoadTask().execute();
		} else 
		{
			activity.onRefresh();
		}
		// Draws the current table at once; when the load task finishes, its onPostExecute redraws
		// with the file's data.
		updateSeries();				
	}
		@Override
	public void onStop() 
	{		
		super.onStop();		
	}
		
	
	
    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.menu_polar_fichero, menu);
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
		boolean res = true;
		// Handle item selection
		switch (item.getItemId())
		{			
			case R.id.itemShare:
				// Sharing the graph is limited to PRO; other users get a warning dialog.
				if (activity.isPRO()==true)
				{
				 Sailtracker.enviarPolarGraph(getActivity(),graph,activity.getFichero());
				} else
				{
					// Muestra un mensaje
					Sailtracker.WarningDialog(activity,activity.getResources().getString(R.string.accion_restringida), activity.getResources().getString(R.string.solo_en_version_donacion));
				}
				break;
				
			case R.id.itemLegendaPolar:   
				// Flips legendShown each time; bottom alignment is set again when the legend is
				// turned back on.
				if (legendShown==false)
				{		
				 graph.setShowLegend(true);
				 graph.setLegendAlign(GraphView.LegendAlign.BOTTOM);				
				 legendShown = true;
				 
				} else
				{
					graph.setShowLegend(false);
					legendShown = false;
				}
				graph.invalidate();
				 				
				break;			
			default:
				res =super.onOptionsItemSelected(item);				
				break;
		}
		return res;
    }
        
	public void onClickConfig(View v)
	{
	      // Opens the settings screen as a separate activity.
	      Intent conf = new Intent(activity, SettingsActivity.class);
	      startActivity(conf);
	}
	
	// Saves important data to restore on resumed state.
	@Override
    public void onSaveInstanceState (Bundle outState)
	{
		super.onSaveInstanceState(outState);
                		
		// Stores the table with the "Save" flag so that onCreate and onStart skip reading the file
		// after recreation.
		if (polarData!=null)
		{				
			outState.putSerializable("polar", polarData);
			outState.putBoolean("Save",true);
		}	
	}	
}
