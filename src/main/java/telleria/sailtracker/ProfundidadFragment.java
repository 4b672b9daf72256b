/*
 * Displays depth and water temperature from the activity's real-data service and plots the recent
 * depth history as a line graph with surface, alarm and bottom lines. onCreateView builds the
 * graph, and setupGraph seeds it with placeholder series. onStart loads the history, fills the
 * text views, then either fills the graph from live data or resets it, and starts refreshTask on
 * the handler created in onCreate. refreshTask reposts itself until onStop removes it, refreshing
 * only while the drawer reports screen 4 visible. updateData rebuilds every series array from the
 * history and turns the depth view red, with a one-time toast, when depth falls below the
 * "AlarmaMin" preference.
 */
package telleria.sailtracker;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import telleria.polargraphview.CustomLabelFormatter;
import telleria.polargraphview.GraphViewData;
import telleria.polargraphview.GraphViewSeries;
import telleria.polargraphview.GraphViewSeries.GraphViewSeriesStyle;
import telleria.polargraphview.LineGraphView;

import java.util.ConcurrentModificationException;

public class ProfundidadFragment extends Fragment {
	private NavigationActivityDrawer drawerActivity;

	/**
	 * Last depth read in updateData; it is compared against minAlarmDepth to decide the alarm.
	 */
	private double depth = 0;
	SharedPreferences preferences;
	
	/**
	 * Taken from the service when one exists; if it is still null, updateData creates a new
	 * ArrayTubular with 127 as its argument.
	 */
	private ArrayTubular<DataProf> depthHistory;

	private TextView depthView;
	private TextView temperatureView;
	private LinearLayout graphLayout;
	private LineGraphView graphView;
	/**
	 * Parsed from the string preference "AlarmaMin" with default "3.0"; parseDouble throws
	 * NumberFormatException for a non-numeric stored value.
	 */
	private double minAlarmDepth;


	private GraphViewSeries depthSeries;
	private GraphViewSeries surfaceSeries;
	private GraphViewSeries alarmSeries;
	/**
	 * Drawn transparent and always given the same array as depthSeries.
	 */
	private GraphViewSeries reinforcementSeries;
	/**
	 * Transparent line that updateData places 1, 2 or 10 units below the lowest plotted value.
	 */
	private GraphViewSeries bottomSeries;
	
	/**
	 * Six "min:sec" x-axis labels, rewritten in place by updateData; the length matches
	 * setNumHorizontalLabels(6) in setupGraph.
	 */
	String[] horizontalLabels = { "0:0", "0:0", "0:0", "0:0", "0:0", "0:0" };


	private Handler handler;
	/**
	 * Makes the toast show once per alarm episode; it is cleared as soon as depth leaves the alarm
	 * range.
	 */
	private boolean alarmActive = false;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.drawerActivity = (NavigationActivityDrawer) activity;
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof Activity){
			this.drawerActivity = (NavigationActivityDrawer) context;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		this.drawerActivity = null;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Without a service, depthHistory keeps whatever it held before.
		if (this.drawerActivity.getRealdataService() != null) {

			this.depthHistory = this.drawerActivity.getRealdataService()
					.getArrayProfundidad();
		}

		mostrarData();
		if (this.drawerActivity.getRealdataService() != null
				&& this.drawerActivity.getRealdataService().isConected()) {
			updateData();
		} else {
			setupGraph();

		}

		// Removing first keeps a repeated onStart from running two posting chains at once.
		this.handler.removeCallbacks(refreshTask);
		this.handler.postDelayed(refreshTask, 700);

	}

	@Override
	public void onStop() {
		super.onStop();

		this.handler.removeCallbacks(refreshTask);
	}

	// Refreshes quickly while the depth screen (4) is visible, slower otherwise
	private Runnable refreshTask = new Runnable() {
		public void run() {
			if (drawerActivity.getFragmentVisible() == 4) {
				refreshData();
				// Fast period while the screen is shown; otherwise it only reposts every 2260 ms
				// without refreshing.
				handler.postDelayed(refreshTask, 1100);
			} else {
				handler.postDelayed(refreshTask, 2260);
			}

		}
	};

	private void refreshData() {
		// Called on every fast tick, even when the service is missing or disconnected.
		this.drawerActivity.checkEstadoMenu();
		if ((this.drawerActivity.getRealdataService() != null)
				&& (this.drawerActivity.getRealdataService().isConected())) {

			mostrarData();
			updateData();
		}
	}
	
	private GraphViewData[] depthData = null;
	private GraphViewData[] surfaceData = null;
	private GraphViewData[] alarmData = null;
	private GraphViewData[] bottomData = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A no-argument Handler binds to the looper of the thread calling onCreate, so refreshTask
		// runs on that thread and can touch the views.
		this.handler = new Handler();
	}

	@Override
	public void onDestroyView() {
        super.onDestroyView();
        // The next onCreateView builds a new LineGraphView.
        graphView = null;
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.profundidaddata, container,
				false);

		this.preferences = PreferenceManager.getDefaultSharedPreferences(this.drawerActivity);
		
		this.depthView = (TextView) rootView
				.findViewById(R.id.textViewProfundidad);
		this.temperatureView = (TextView) rootView
				.findViewById(R.id.textViewTemperatura);
		this.graphLayout = (LinearLayout) rootView
				.findViewById(R.id.LinearLayoutGraph);
		this.graphView = new LineGraphView(this.drawerActivity, "");
		this.graphLayout.addView(graphView);

		this.setupGraph();
		
		return rootView;
	}
	
	private void setupGraph() {
		// Reads the threshold first because the bottom and alarm lines below depend on it.
		this.minAlarmDepth = Double.parseDouble(preferences.getString("AlarmaMin", "3.0"));
		
		this.graphView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		this.graphView.setDrawBackground(true);

		this.graphView.removeAllSeries();

		// Placeholder two-point lines spanning x from 1 to 127; depths are plotted as negative
		// values, so deeper water appears lower.
		this.depthSeries = new GraphViewSeries("Profundidad",
				new GraphViewSeriesStyle(Color.RED, (int) Sailtracker.convertDpToPixel(5, this.getActivity())),
				new GraphViewData[] {new GraphViewData(1, -4d),new GraphViewData(127, -4d) }
			);
		this.reinforcementSeries = new GraphViewSeries("Refuerzo Profundidad",
				new GraphViewSeriesStyle(Color.TRANSPARENT, 1),
				new GraphViewData[] {new GraphViewData(1, -4d),new GraphViewData(127, -4d) }
			);
		// Sits at min(-5, -minAlarmDepth): an AlarmaMin of 3 gives -5, while 8 gives -8.
		this.bottomSeries = new GraphViewSeries("Fondo",
				new GraphViewSeriesStyle(Color.TRANSPARENT, 1),
				new GraphViewData[] {new GraphViewData(1, Math.min(-5, -this.minAlarmDepth)),new GraphViewData(127, Math.min(-5, -this.minAlarmDepth)) }
			);
		this.alarmSeries = new GraphViewSeries("Alarma",
				new GraphViewSeriesStyle(Color.YELLOW, (int) Sailtracker.convertDpToPixel(1, this.getActivity())),
				new GraphViewData[] {new GraphViewData(1, -this.minAlarmDepth),new GraphViewData(127, -this.minAlarmDepth) }
			);
		this.surfaceSeries = new GraphViewSeries("Superficie",
				new GraphViewSeriesStyle(Color.BLUE, (int) Sailtracker.convertDpToPixel(1, this.getActivity())),
				new GraphViewData[] {new GraphViewData(1, 0d),new GraphViewData(127, 0d) }
			);
		
		// Y labels show absolute values, with fewer decimals as depth grows: -3.456 gives "3.46",
		// -15.27 gives "15.3" and -42.6 gives "43".
		this.graphView.setCustomLabelFormatter(new CustomLabelFormatter() {
			@Override
			public String formatLabel(double value, boolean isValueX) {
				if (!isValueX){
					 if (value > -10) {
	                    return String.format("%.2f", Math.abs(value));
	                } else if (value > -20) {
	                    return String.format("%.1f", Math.abs(value));
	                } else {
	                    return String.format("%.0f", Math.abs(value));
	                }
				}
				return null; // leave x labels unchanged
			}
		});

		this.graphView.addSeries(surfaceSeries);
		this.graphView.addSeries(alarmSeries);
		this.graphView.addSeries(reinforcementSeries);
		this.graphView.addSeries(depthSeries);
		this.graphView.addSeries(bottomSeries);
		
		this.graphView.getGraphViewStyle().setNumHorizontalLabels(6);
		this.graphView.setHorizontalLabels(horizontalLabels);
		this.graphView.invalidate();
	}

	private void updateData() {
		// Any ConcurrentModificationException (the history changing while the loop runs),
		// NullPointerException or ArrayIndexOutOfBoundsException is printed and the redraw is
		// skipped, leaving the previous series on screen.
		try {
			if (this.drawerActivity.getRealdataService() != null) {

				this.minAlarmDepth = Double.parseDouble(preferences.getString("AlarmaMin", "3.0"));
				boolean mostrarAlarma = preferences.getBoolean("alarma_profundidad", false);

				this.depth = this.drawerActivity.getRealdataService().getProfundidad();
				this.depthHistory = this.drawerActivity.getRealdataService().getArrayProfundidad();

				// Alarms only for a positive depth below the threshold with the
				// "alarma_profundidad" preference on; with AlarmaMin 3.0, a depth of 2.4 turns the
				// view red and shows the toast once, while a depth of 0 never alarms.
				if ((this.depth < this.minAlarmDepth) && (this.depth > 0) && mostrarAlarma) {

					if (!this.alarmActive) {
						Toast.makeText(this.drawerActivity, "ALARMA PROFUNDIDAD!", Toast.LENGTH_SHORT).show();
						this.alarmActive = true;
					}

					this.depthView.setBackgroundColor(Color.RED);
				} else {
					this.depthView.setBackgroundColor(Color.TRANSPARENT);
					this.alarmActive = false;
				}

				
				if (this.depthHistory == null){
					this.depthHistory = new ArrayTubular(127);
				}
				
				int size = depthHistory.size();
				// An empty history is seeded with two samples of the current depth one second
				// apart, and size is set to 2 to match those entries.
				if (size == 0) {
					size = 2;

					Time time = new Time();
					time.setToNow();
					int mins = time.minute;
					int secs = time.second;

					DataProf depthLastData1 = new DataProf(this.depth, mins, secs);
					DataProf depthLastData2 = new DataProf(this.depth, mins, secs + 1);

					
					this.depthHistory.add(depthLastData1);
					this.depthHistory.add(depthLastData2);
				}
				
				
				// Arrays are sized once from size; the loop writes one entry per history element
				// at the same index.
				this.depthData = new GraphViewData[size];
				surfaceData = new GraphViewData[size];
				alarmData = new GraphViewData[size];
				bottomData = new GraphViewData[size];
				
				
				int labelIndex = 0;
				int index = 0;
				int min = 0;

				for (DataProf val : this.depthHistory) {
					this.depthData[index] = new GraphViewData(index, 0.0 - val.prof);
					// Tracks the deepest sample as an int truncated toward zero: with min at 0, a
					// depth of 7.8 makes min -7.
					min = (int) Math.min(min, -val.prof);
					
					this.surfaceData[index] = new GraphViewData(index, 0);
					this.alarmData[index] = new GraphViewData(index, 0.0 - this.minAlarmDepth);

					// With six or fewer samples, each sample labels its own slot in order.
					if (this.depthHistory.size() <= this.horizontalLabels.length) {
						this.horizontalLabels[index] = new String(val.min + ":" + val.sec);
					} else {
						// With more samples, labels go at index 0, the last index and length*k/6
						// for k from 2 to 5; for 120 samples that is 0, 40, 60, 80, 100 and 119,
						// filling labelIndex 0 to 5.
						if (index == 0
								|| index == this.depthData.length - 1
								|| index == this.depthData.length * 2 / this.horizontalLabels.length
								|| index == this.depthData.length * 3 / this.horizontalLabels.length
								|| index == this.depthData.length * 4 / this.horizontalLabels.length
								|| index == this.depthData.length * 5 / this.horizontalLabels.length) {

							this.horizontalLabels[labelIndex] = new String(val.min
									+ ":" + val.sec);
							labelIndex++;
						}
					}
					index++;

				}
				
				// The floor also covers the alarm line; a deepest sample of 12.3 with AlarmaMin 3
				// gives min -12, so the bottom line sits at -14.
				min = (int)Math.min(min, -this.minAlarmDepth);
				for (int i=0; i<size; i++){
					if (min > -10){
						this.bottomData[i] = new GraphViewData(i, min-1);
					} else if (min > -50){
						this.bottomData[i] = new GraphViewData(i, min-2);
					} else {
						this.bottomData[i] = new GraphViewData(i, min-10);
					}
				}
			}

			// These run even when the service was null, reapplying the arrays built by the last
			// successful pass.
			this.graphView.setHorizontalLabels(this.horizontalLabels);
			this.surfaceSeries.resetData(this.surfaceData);
			this.alarmSeries.resetData(this.alarmData);
			this.reinforcementSeries.resetData(this.depthData);
			this.depthSeries.resetData(this.depthData);
			this.bottomSeries.resetData(this.bottomData);
			
			
			this.graphView.invalidate();
		} catch (ConcurrentModificationException ex) {
			ex.printStackTrace();
		} catch (NullPointerException ex) {
			ex.printStackTrace();
		} catch (ArrayIndexOutOfBoundsException ex){
			ex.printStackTrace();
		}
	}


	/**
	 * Fills the text views; a depth of -1 leaves the previous depth text, temperature is always
	 * written, and without a service both values are 0, e.g. depth 4.25 shows "4.3m".
	 */
	protected void mostrarData() {
		double profundidad = 0;
		double temperatura = 0;

		if (this.drawerActivity.getRealdataService() != null) {
			profundidad = this.drawerActivity.getRealdataService().getProfundidad();
			temperatura = this.drawerActivity.getRealdataService().getTemperatura();
		}

		if (profundidad != -1) {
			this.depthView.setText(String.format("%02.1fm", profundidad));
		}
		this.temperatureView.setText(String.format("%02.1f\u00baC", temperatura));
	}

}
