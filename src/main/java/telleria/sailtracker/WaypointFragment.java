/*
 * Shows the route to the active target, which is a local waypoint, a local start line, or the
 * waypoint reported by the realdata service, together with wind, course and speed readings.
 * onAttach stores the host activity and the default preferences, onCreate creates the handler and
 * reads a polar table from a data file, and onCreateView binds the text views. onResume reloads
 * two display preferences, refreshes once and posts refreshTask, which keeps reposting itself
 * until onPause removes it. Each full refresh runs mostrarWaypointActivo and then
 * updateNavigation, which ends with updateWindData followed by updateAdvance; updateWindData sets
 * the avr field that updateAdvance reads.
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
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ConcurrentModificationException;
import java.util.Iterator;

import net.sf.marineapi.nmea.util.Position;
import net.sf.marineapi.nmea.util.Waypoint;

public class WaypointFragment extends Fragment {

	// data structures
	private ArrayTubular headingSamples = new ArrayTubular(4);
	/**
	 * Wind angle written by updateWindData and added to the heading in updateAdvance, so
	 * updateWindData must run before updateAdvance within a refresh.
	 */
	private double avr;

	// views
	private TextView  advanceText, avrText, vvrText, avaText, vvaText, waypointText, bearingText, distanceText, etaText, cogText, sogText, vmgText, angleText;

	//variables
	private boolean calculatedVr = true;
	/**
	 * This flag and calculatedVr are reloaded from preferences on every onResume. When true,
	 * positions are shown as degrees and decimal minutes; when false, as decimal degrees.
	 */
	private boolean degreesMinutes = true;
	/**
	 * Filled by loadPolar and left null if the file cannot be opened or read.
	 */
	private double [][] polarTable;

	// other
	private NavigationActivityDrawer navigationActivity;
	private SharedPreferences preferences;
	/**
	 * Created in onCreate, so refreshTask runs on the thread that created the fragment and can
	 * update its views directly.
	 */
	private Handler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The handler must exist before onResume posts refreshTask and before onPause removes it.
		handler = new Handler();
		// loadPolar uses navigationActivity to locate the file; this works because onAttach runs
		// before onCreate.
		loadPolar();
	}

	/**
	 * Reads one serialized double[][] from the "master.polar" data file. An IOException or
	 * ClassNotFoundException is printed and leaves polarTable unchanged.
	 */
	private void loadPolar() {
		FileInputStream fileInputStream = null;
		try
		{
			File file = Sailtracker.getDataFile(navigationActivity, "master.polar");
			fileInputStream = new FileInputStream(file);
			ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);

			if(objectInputStream!= null) {
				try {
					polarTable =  (double[][]) objectInputStream.readObject();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
				objectInputStream.close();
				if(fileInputStream!=null)
					fileInputStream.close();
			}

		}
		catch(IOException e) {
			e.printStackTrace();
		}
		finally {
			// A corrupt or truncated file fails before the closes above, so the file is closed here too.
			try { if(fileInputStream!=null) fileInputStream.close(); } catch(IOException e) { e.printStackTrace(); }
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View rootView=inflater.inflate(R.layout.waypoint_regata, container, false);

		advanceText=(TextView)rootView.findViewById(R.id.textViewWaypointAvance);
		avrText=(TextView)rootView.findViewById(R.id.textViewWaypointAVR);
		vvrText=(TextView)rootView.findViewById(R.id.textViewWaypointVVR);
		avaText=(TextView)rootView.findViewById(R.id.textViewWaypointAVA);
		vvaText=(TextView)rootView.findViewById(R.id.textViewWaypointVVA);

		// Taps on the wind angle and speed fields are passed to the activity's dialogs; the
		// fragment itself handles no input.
		avaText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				navigationActivity.showDialogManualAVA();
			}
		});
		vvaText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				navigationActivity.showDialogManualVVA();
			}
		});

		waypointText = (TextView)rootView.findViewById(R.id.textViewWaypoint);
		bearingText = (TextView)rootView.findViewById(R.id.TextViewRumboaWaypoint);
		distanceText = (TextView)rootView.findViewById(R.id.textViewDistancia);
		etaText = (TextView)rootView.findViewById(R.id.textViewETA);
		angleText = (TextView)rootView.findViewById(R.id.TextViewAnguloaWaypointTR);
		vmgText = (TextView)rootView.findViewById(R.id.TextViewVMG);
		cogText = (TextView)rootView.findViewById(R.id.textViewWaypointCOG);	
		sogText = (TextView)rootView.findViewById(R.id.textViewWaypointSOG);		

		// The placeholder stays visible until the first refresh calls mostrarWaypointActivo.
		waypointText.setText(getResources().getString(R.string.nowaypoint));

		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);
		
		// The host must be a NavigationActivityDrawer; any other activity fails this cast.
		navigationActivity = (NavigationActivityDrawer) activity;
		preferences = PreferenceManager.getDefaultSharedPreferences(activity);
	}
	
	/**
	 * On platforms that provide this overload, super.onAttach(context) in turn calls
	 * onAttach(Activity), so both methods assign the same two fields.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof Activity)
		{
			Activity activity = (Activity) context;
			navigationActivity = (NavigationActivityDrawer) activity;
			preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		}
	}

	@Override
	public void onDetach() {

		super.onDetach();
		// refreshTask dereferences this field. onPause, which runs before onDetach, has already
		// removed the pending task.
		navigationActivity = null;
	}

	@Override
	public void onStart() {

		super.onStart();
	}

	@Override
	public void onPause() {
		
		super.onPause();	
		// Removes every pending post of refreshTask, which ends the refresh loop until the next
		// onResume.
		handler.removeCallbacks(refreshTask);
	}

	@Override
	public void onResume() {
		
		super.onResume();	
		// Both preferences default to true when they have never been saved.
		calculatedVr = preferences.getBoolean("VR_CALCULADO", true);
		degreesMinutes = preferences.getBoolean("POSITION_GRADOS_Y_MINUTOS", true);
		mostrarWaypointActivo();
		// A NullPointerException from either update is printed and skipped, so the fragment still
		// finishes resuming and schedules refreshTask.
		try {
			updateNavigation();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		try {
			updateWindData();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		// The first periodic refresh runs one second after resuming.
		handler.postDelayed(refreshTask, 1000);
	}

	@Override
	public void onStop() {

		super.onStop();
	}

	/**
	 * Each run schedules the next one, so the loop continues until onPause removes the pending
	 * post.
	 */
	private Runnable refreshTask = new Runnable() {

		@Override
		public void run() {
			// The display refreshes only while the activity reports fragment index 3 as visible;
			// otherwise it checks again after 1200 ms.
			if (navigationActivity.getFragmentVisible() != 3) {
				handler.postDelayed(refreshTask, 1200);
			} else {
				// An active service triggers a full refresh. Otherwise only the wind fields are
				// redrawn and the ETA is reset, and that reset appears only while a chrono exists.
				if (navigationActivity.getRealdataService().isActive()) {
					refreshData();
				} else {
					updateWindData();
					showEtaWithChrono("ETA: 00:00:00");
				}

				handler.postDelayed(refreshTask, 1000);
			}
		}
	};

	/**
	 * Redraws the target text, then the navigation fields, but only when the service exists and is
	 * either active or a chrono is running.
	 */
	private void refreshData() {

		mostrarWaypointActivo();
		if(navigationActivity.getRealdataService() != null)
			if( navigationActivity.getRealdataService().isActive() || navigationActivity.getCrono() != null) {
				updateNavigation();
			}
	}

	/**
	 * Builds a reference heading from the true heading, or the magnetic heading when the true
	 * heading reads -1, shifted by the wind angle avr. It averages that heading with the stored
	 * samples and shows the VMG of COG and SOG against the result. Non-PRO users see "PRO" instead
	 * of the value.
	 */
	private void updateAdvance() {

		try {
			if(advanceText!= null) {

				double badaRef = navigationActivity.getRealdataService().getHDT();

				// The service returns -1 when no value is available; the same marker is checked
				// throughout this class.
				if(badaRef == -1)
					badaRef = navigationActivity.getRealdataService().getHDM();

				// Java's % keeps the sign of the dividend, so a negative avr gets 360 added first.
				// With a heading of 10 and avr of -30, the result is (10+360-30)%360 = 340 instead
				// of -20. With a heading of 350 and avr of 30, it is 20.
				if(avr < 0)
					badaRef = (badaRef + 360 + avr)%360;
				else
					badaRef = (badaRef + avr)%360;

				headingSamples.add(badaRef);

				// If the samples change during this loop, the ConcurrentModificationException is
				// printed and the advance field keeps its previous text.
				Iterator<Double> itr = headingSamples.iterator();

				double sum = 0;
				while(itr.hasNext()) {
					Double element = itr.next();
					sum += element;
				}

				badaRef = sum/headingSamples.size(); 

				double vmg =Sailtracker.vmg(navigationActivity.getRealdataService().getSOG(), navigationActivity.getRealdataService().getCOG(), badaRef);

				if(!navigationActivity.isPRO())
					advanceText.setText("PRO");
				else
					advanceText.setText(String.format("%02.1f", vmg));
			}
		} catch (ConcurrentModificationException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills the apparent and relative wind fields. It also sets avr for updateAdvance, first from
	 * getAVR360 and, when calculatedVr is on, from the calculated angle.
	 */
	private void updateWindData() {

		double ava = navigationActivity.getRealdataService().getAVA360();
		avr= navigationActivity.getRealdataService().getAVR360();
		double vva= navigationActivity.getRealdataService().getVVA();
		double vvr= navigationActivity.getRealdataService().getVVR();
		double avaR180= navigationActivity.getRealdataService().getAnguloRelativoViento180();
		navigationActivity.getRealdataService().getAmuraRelativoViento();

		// A nonzero 180-based angle is shown as it is. Otherwise the 360-based angle is folded, so
		// 270 is shown as "-90º", and a -1 is shown as 000º.
		if(avaR180!= 0)
			avaText.setText(String.format("%03.0f\u00BA", avaR180));
		else
		{
			if(ava== -1)
				ava = 0;

			if(ava > 180)
				avaText.setText(String.format("%03.0f\u00BA", ava + (-360)));
			else
				avaText.setText(String.format("%03.0f\u00BA", ava));
		}

		// A missing speed (-1) is shown as 0.0 Kts.
		if(vva== -1)
			vva= 0;

		vvaText.setText(String.format("%02.01f Kts", vva));

		// With calculatedVr on, avr is overwritten by the calculated angle, which updateAdvance
		// then uses. Angles above 180 get a literal minus on the 360 complement, so 350 reads
		// "-010º".
		if(calculatedVr) {

			avr = navigationActivity.getRealdataService().getAVRCALCULADO180(); 

			double vvrCALCULADO= navigationActivity.getRealdataService().getVVRCALCULADO();

			if(avr == -1)
				avr=0;

			if(vvrCALCULADO== -1)
				vvrCALCULADO= 0;

			if(avr> 180)
				avrText.setText(String.format("-%03.0f\u00BA", 360-avr));
			else
				avrText.setText(String.format("%03.0f\u00BA", avr));

			vvrText.setText(String.format("%02.01f Kts", vvrCALCULADO));

		} else {

			// Here avr keeps the getAVR360 value and vvr is shown as read, with no -1 replacement.
			if(avr> 180)
				avrText.setText(String.format("-%03.0f\u00BA", 360- avr));
			else
				avrText.setText(String.format("%03.0f\u00BA", avr));

			vvrText.setText(String.format("%02.01f Kts", vvr));
		}
	}

	/**
	 * Chooses the target text by priority: a local line first, then a local waypoint, then the
	 * waypoint reported by the service. Nothing changes while the fragment is detached.
	 */
	public void mostrarWaypointActivo() {

		if(navigationActivity != null)	
			if(navigationActivity.isbWaypointLocalLine()) 
				showLineWaypoint();				
			else if (navigationActivity.isbWaypointLocal())
				showActiveWaypoint();
			else
			{
				if(navigationActivity.getRealdataService() != null) {

					Waypoint wp = navigationActivity.getRealdataService().getWaypoint();

					if(wp != null)		
					{
						if(degreesMinutes)
						{
							// The cast truncates toward zero, so 43.5 gives 43 degrees and 30.000
							// minutes, and -43.5 gives -43 and 30.000. For values between -1 and
							// 0, negating the 0 yields -0.0, which formats as "-0", so -0.5 reads
							// "-0º30.000'".
							double latD = (int)wp.getLatitude();
							if((wp.getLatitude() <= -0.0000001) && (wp.getLatitude() > -1)) {
								latD = -latD;
							}
							double latM = Math.abs(((wp.getLatitude() - latD)*60));
							double lonD = (int)wp.getLongitude();
							if((wp.getLongitude() <= -0.0000001) && (wp.getLongitude() > -1)) {
								lonD = -lonD;
							}
							double lonM = Math.abs(((wp.getLongitude() - lonD)*60));

							String textoWp = "";


							if(!navigationActivity.isbWaypointLocalLine() && !navigationActivity.isbWaypointLocal())
								textoWp = getResources().getString(R.string.waypoint_nmea_activo_);
							else
								textoWp = getResources().getString(R.string.waypoint_local_activo_);

							waypointText.setText(textoWp+" "+ wp.getId()+
									"\n"+wp.getLatHemisphere().toChar()+
									String.format("%01.0f\u00BA%01.03f'", latD, latM)+" "+wp.getLonHemisphere().toChar()+
									String.format("%01.0f\u00BA%01.03f'", lonD, lonM));
						}
						else
						{
							String textoWp = "";


							if(!navigationActivity.isbWaypointLocalLine() && !navigationActivity.isbWaypointLocal())
								textoWp = getResources().getString(R.string.waypoint_nmea_activo_);
							else
								textoWp = getResources().getString(R.string.waypoint_local_activo_);


							// Decimal mode prints the raw coordinates with four decimals after the
							// hemisphere letters.
							waypointText.setText(textoWp+" "+ wp.getId()+
									"\n"+wp.getLatHemisphere().toChar()+
									String.format("%02.04f", wp.getLatitude())+" "+wp.getLonHemisphere().toChar()+
									String.format("%03.04f", wp.getLongitude()), TextView.BufferType.SPANNABLE);
						}

					}
					else
					{
						// The placeholder is shown when the service reports no waypoint.
						waypointText.setText(getResources().getString(R.string.nowaypoint), TextView.BufferType.SPANNABLE);
					}
				}
			}
	}

	/**
	 * Chooses the target, computes the bearing, VMG, angle, distance and ETA to it, and then
	 * always redraws COG, SOG, wind and advance. When a local flag is set but the activity holds
	 * no waypoint or line, the early return skips everything, including the COG, SOG and wind
	 * fields.
	 */
	private void updateNavigation() {
		double vmg = 0.0;
		double angle = 0.0;

		navigationActivity.getRealdataService().getDestinoAWaypoint();
		navigationActivity.getRealdataService().getVelocidadADestino();
		navigationActivity.getRealdataService().getEstadoLLegada();
		double distancia = navigationActivity.getRealdataService().getDistanciaAWaypoint();
		double bearingWp = navigationActivity.getRealdataService().getRumboaAWaypoint();
		double vel= navigationActivity.getRealdataService().getSOG();

		double rumbo= navigationActivity.getRealdataService().getCOG();

		// A missing COG is treated as 0 for the VMG, angle and display.
		if(rumbo== -1)
			rumbo= 0;

		double distanciaaWP = 0.0;

		Position position = navigationActivity.getRealdataService().getPosicion();

		Waypoint waypoint = navigationActivity.getRealdataService().getWaypoint();

		if(navigationActivity.isbWaypointLocal() || navigationActivity.isbWaypointLocalLine() || waypoint!= null)
		{
			LineWaypoint lineWaypoint= null;
			if(navigationActivity.isbWaypointLocal() && !navigationActivity.isbWaypointLocalLine())
				waypoint = navigationActivity.getWaypointActivo();
			else if(navigationActivity.isbWaypointLocalLine())
			{
				waypoint = null;
				lineWaypoint = navigationActivity.getLineWaypointActivo();
			}

			if(waypoint == null && lineWaypoint== null)
			{
				return;
			}

			double bearing= bearingWp;
			if(navigationActivity.isbWaypointLocalLine())
			{
				double bearingToA= Sailtracker.RumboAwaypoint(position, lineWaypoint.waypointA);
				// Half the signed angle between the bearings to A and to B, added to the bearing
				// to A, aims at the middle of the line. With A at 350 and B at 010 the half angle
				// is 10, giving 000 once taken mod 360; A at 004 and B at 348 gives 356.
				double angleAB= Sailtracker.anguloAWaypoint(bearingToA, Sailtracker.RumboAwaypoint(position, lineWaypoint.waypointB))/2;
				bearing= (bearingToA + angleAB + 360)%360;
			}
			else
				bearing= Sailtracker.RumboAwaypoint(position, waypoint);


			// The angle used here is the absolute difference between course and bearing. The field
			// below shows the signed version.
			vmg=Sailtracker.vmg(vel, rumbo, bearing);
			angle=Math.abs(Sailtracker.anguloAWaypoint(rumbo, bearing));

			NavigationServiceThread.getIndiceAngulo(angle);
			NavigationServiceThread.getIndiceVelocidad(vel);

			vmgText.setText(String.format("%02.01f", vmg));

			// Local targets show the computed bearing. NMEA targets show the service's bearing,
			// which is recomputed from the position when it reads -1.
			if(navigationActivity.isbWaypointLocal() || navigationActivity.isbWaypointLocalLine())
			{
				bearingText.setText(String.format("%03.0f\u00BA", bearing));
			}
			else
			{
				// if not set get bearing
				if(bearingWp== -1)
					bearingWp= Sailtracker.RumboAwaypoint(position, waypoint);

				bearingText.setText(String.format("%03.0f\u00BA", bearingWp));
			}

			angleText.setText(String.format("%03.0f\u00BA", (Sailtracker.anguloAWaypoint(rumbo, bearing))));

			// only point A
			if (navigationActivity.isbWaypointLocal() && !navigationActivity.isbWaypointLocalLine() && position != null) {

				try {
					// Position.distanceTo returns metres, and dividing by 1852 gives nautical
					// miles. A NullPointerException is printed and leaves the distance at 0.
					distanciaaWP = ((waypoint.distanceTo(position)) / 1852); // Mn
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			} 
			else if(navigationActivity.isbWaypointLocalLine() && position != null ) 
			{
				LineWaypoint lineWaypointCurrent = navigationActivity.getLineWaypointActivo();
				double distanceToB = position.distanceTo(lineWaypointCurrent.waypointB);
				double distanceToA = position.distanceTo(lineWaypointCurrent.waypointA);
				double distanceAB = lineWaypointCurrent.waypointA.distanceTo(lineWaypointCurrent.waypointB);


				// By the median-length formula, 0.5*sqrt(2a²+2b²-c²) is the distance to the
				// midpoint of AB. With both ends 1000 m from the boat and AB 1000 m long, this
				// gives 0.5*sqrt(4e6-1e6) ≈ 866 m.
				double distanceToCpart1 = 2 * (distanceToB * distanceToB + distanceToA * distanceToA);
				double distanceToCpart2 = distanceToCpart1 - distanceAB * distanceAB;
				double distanceToC = Math.sqrt(distanceToCpart2)*0.5;

				// The line counts as reached at its nearest of A, B or midpoint C; dividing by
				// 1852 turns metres into the nautical miles shown, so 3704 m reads as 2.00 Mn.
				distanciaaWP= Math.min(Math.min(distanceToA, distanceToB), distanceToC)/1852;
			}
			else // Coming from NMEA source
			{
				if (position != null) {

					// The NMEA range is in nautical miles. If the source gave none, it is computed
					// from the position in metres and turned into nautical miles. A result of 0
					// keeps the display at 0.00 Mn.
					if(distancia == -1) {
						try
						{
							distancia = waypoint.distanceTo(position) / 1852;
						} catch (NullPointerException e) {
							e.printStackTrace();
							// no distance available, leave it at 0
							distancia = 0;
						}
					}
					if (distancia != 0)
						distanciaaWP = distancia;				
				}
			}
			distanceText.setText(getResources().getString(R.string.dist_)+" "+String.format("%01.02f Mn", distanciaaWP));

			// ETA update
			String hrs = "ETA: 00:00:00";
			// A zero SOG gives Infinity, or NaN when the distance is also zero, and both keep the
			// ETA at 00:00:00. As an example, 2 Mn at 4 kn gives 0.5 h, which reads 00:30:00.
			double horas = distanciaaWP/ vel;
			if (!(Double.isInfinite(horas) || Double.isNaN(horas))) {
				
				// Hours, minutes and seconds all come from the total seconds rounded once, so
				// 7.5 minutes reads 00:07:30 and 1.12 h reads 01:07:12.
				long segundos = Math.round(horas*60*60);
				Integer hh = (int)(segundos/3600);
				Integer mm = (int)(segundos/60)%60;
				Integer ss = (int)(segundos%60);

				// Above 100 hours the ETA switches to days, so 250 Mn at 2 kn (125 h) reads "ETA:
				// 5.2 days".
				if(hh > 100) {
					hrs = String.format("ETA: %02.01f days", horas/24);
				} else if ( horas > 0) {
					hrs = String.format("ETA: %02d:%02d:%02d", hh, mm, ss);
				}	
			}
			// While a chrono exists, the ETA and the chrono tick share the same field.
			if(navigationActivity.getCrono() != null) 
				showEtaWithChrono(hrs);
			else
				etaText.setText(hrs);
		}
		else
		{
			// With no target, the ETA text is reset only while a chrono exists; otherwise the
			// field keeps its previous content.
			if(navigationActivity.getCrono() != null)
				showEtaWithChrono("ETA: 00:00:00");
		}
		
		cogText.setText(String.format("%03.0f\u00BA", rumbo));		
		sogText.setText(String.format("%02.1f", vel));		

		// With no target at all (no local waypoint or line and no NMEA waypoint), the target fields are reset.
		if(waypoint == null && navigationActivity.getWaypointActivo() == null && navigationActivity.getLineWaypointActivo() == null)
		{
			distanceText.setText("Dist: 0 Mn");
			vmgText.setText("-");
			angleText.setText("----");
			bearingText.setText("----");		
		}

		// Wind must come before advance because updateAdvance reads the avr value that
		// updateWindData sets.
		updateWindData();
		updateAdvance();
	}

	/**
	 * Writes nothing when no chrono exists, so callers that rely on it leave etaText unchanged in
	 * that case.
	 */
	private void showEtaWithChrono(String hrs) {
		if(navigationActivity.getCrono() != null)
			etaText.setText(hrs+"\nChrono: "+navigationActivity.getCronoTick());
	}

	/**
	 * Shows the line's label followed by one coordinate row each for end A and end B, in the same
	 * two formats used for a single waypoint.
	 */
	private void showLineWaypoint() {
		LineWaypoint waypointActivo = navigationActivity.getLineWaypointActivo();

		if(waypointActivo!= null)
		{
			try
			{
				if(degreesMinutes)
				{
					double latAD = (int)waypointActivo.waypointA.getLatitude();
					if( (waypointActivo.waypointA.getLatitude() <= -0.0000001) && (waypointActivo.waypointA.getLatitude() > -1))
						latAD = -latAD;
					double latAM = Math.abs(((waypointActivo.waypointA.getLatitude() - latAD)*60));
					double lonAD = (int)waypointActivo.waypointA.getLongitude();
					if( (waypointActivo.waypointA.getLongitude() <= -0.0000001) && (waypointActivo.waypointA.getLongitude() > -1))
						lonAD = -lonAD;
					double lonAM = Math.abs(((waypointActivo.waypointA.getLongitude() - lonAD)*60));

					double latBD = (int)waypointActivo.waypointB.getLatitude();
					if( (waypointActivo.waypointB.getLatitude() <= -0.0000001) && (waypointActivo.waypointB.getLatitude() > -1))
						latBD = -latBD;

					double latBM = Math.abs(((waypointActivo.waypointB.getLatitude() - latBD)*60));
					double lonBD = (int)waypointActivo.waypointB.getLongitude();
					if( (waypointActivo.waypointB.getLongitude() <= -0.0000001) && (waypointActivo.waypointB.getLongitude() > -1))
						lonBD = -lonBD;
					double lonBM = Math.abs(((waypointActivo.waypointB.getLongitude() - lonBD)*60));

					String textoWp = "";
					if(navigationActivity.isbWaypointLocalLine() || navigationActivity.isbWaypointLocal())
						textoWp = getResources().getString(R.string.waypoint_local_activo_);
					else
						textoWp = getResources().getString(R.string.waypoint_nmea_activo_);

					String text = textoWp+" "+ waypointActivo.waypointA.getId()+
							"\n"+waypointActivo.waypointA.getLatHemisphere().toChar()+
							String.format("%01.0f\u00BA%01.03f'", latAD, latAM)+" "+waypointActivo.waypointA.getLonHemisphere().toChar()+
							String.format("%01.0f\u00BA%01.03f'", lonAD, lonAM)+
							"\n"+waypointActivo.waypointB.getLatHemisphere().toChar()+
							String.format("%01.0f\u00BA%01.03f'", latBD, latBM)+" "+waypointActivo.waypointB.getLonHemisphere().toChar()+
							String.format("%01.0f\u00BA%01.03f'", lonBD, lonBM);

					waypointText.setText(text, TextView.BufferType.SPANNABLE);
				}
				else
				{
					String textoWp = "";
					if(navigationActivity.isbWaypointLocalLine() || navigationActivity.isbWaypointLocalLine())
						textoWp = getResources().getString(R.string.waypoint_local_activo_);
					else
						textoWp = getResources().getString(R.string.waypoint_nmea_activo_);	

					String text = textoWp+" "+ waypointActivo.waypointA.getId()+
							"\n"+waypointActivo.waypointA.getLatHemisphere().toChar()+
							String.format("%02.04f", waypointActivo.waypointA.getLatitude())+" "+waypointActivo.waypointA.getLonHemisphere().toChar()+
							String.format("%03.04f", waypointActivo.waypointA.getLongitude())+
							"\n"+waypointActivo.waypointB.getLatHemisphere().toChar()+
							String.format("%02.04f", waypointActivo.waypointB.getLatitude())+" "+waypointActivo.waypointB.getLonHemisphere().toChar()+
							String.format("%03.04f", waypointActivo.waypointB.getLongitude());

					waypointText.setText(text, TextView.BufferType.SPANNABLE);
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				Sailtracker.ErrorDialog(navigationActivity, "Error","No valid position");
			}
		}
	}

	/**
	 * Shows the activity's local waypoint with its label and one coordinate row, using the degree
	 * and minute split explained in mostrarWaypointActivo.
	 */
	private void showActiveWaypoint() {
		Waypoint waypointActivo = navigationActivity.getWaypointActivo();

		if(waypointActivo!= null) {
			try
			{
				if(degreesMinutes) {
					double latD = (int)waypointActivo.getLatitude();

					if( (waypointActivo.getLatitude() <= -0.0000001) && (waypointActivo.getLatitude() > -1))
					{
						latD = -latD;
					}
					
					double latM = Math.abs(((waypointActivo.getLatitude() - latD)*60));
					double lonD = (int)waypointActivo.getLongitude();
					if( (waypointActivo.getLongitude() <= -0.0000001) && (waypointActivo.getLongitude() > -1))
					{
						lonD = -lonD;
					}
					
					double lonM = Math.abs(((waypointActivo.getLongitude() - lonD)*60));

					String textWpt = "";

					if(navigationActivity.isbWaypointLocal())
						textWpt = getResources().getString(R.string.waypoint_local_activo_);
					else
						textWpt = getResources().getString(R.string.waypoint_nmea_activo_);

					String text = textWpt+" "+ waypointActivo.getId()+
							"\n"+waypointActivo.getLatHemisphere().toChar()+
							String.format("%01.0f\u00BA%01.03f'", latD, latM)+" "+waypointActivo.getLonHemisphere().toChar()+
							String.format("%01.0f\u00BA%01.03f'", lonD, lonM);

					waypointText.setText(text, TextView.BufferType.SPANNABLE);
				} 
				else 
				{
					String textWpt = "";

					if(navigationActivity.isbWaypointLocal())
						textWpt = getResources().getString(R.string.waypoint_local_activo_);
					else
						textWpt = getResources().getString(R.string.waypoint_nmea_activo_);	

					String text = textWpt+" "+ waypointActivo.getId()+
							"\n"+waypointActivo.getLatHemisphere().toChar()+
							String.format("%02.04f", waypointActivo.getLatitude())+" "+waypointActivo.getLonHemisphere().toChar()+
							String.format("%03.04f", waypointActivo.getLongitude());

					waypointText.setText(text, TextView.BufferType.SPANNABLE);
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				Sailtracker.ErrorDialog(navigationActivity, "Error", "No valid position");
			}
		}
	}
}
