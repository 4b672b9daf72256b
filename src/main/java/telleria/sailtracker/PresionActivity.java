package telleria.sailtracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

/**
 * Shows barometric pressure and the magnetic declination worked out from GPS position, and can
 * store that declination in the preferences.
 */
@SuppressWarnings("deprecation")
public class PresionActivity extends Activity implements SensorEventListener
{
	private SensorManager sensorManager;
	private Sensor pressureSensor;
	private TextView pressureText;
	private TextView declinationText;
	
	// Configuración Geomagnetismo:
	// Parámetros para el entorno FW para el cálculo de la
	// desviación magnetica de la brújula	
    private LocationListener locationListener;
 	private LocationManager locationManager;
 	/**
 	 * Updated only by location callbacks; until the first fix, SetDeclinacion stores 0.
 	 */
 	float declination;
 	float fieldStrength;
 	// FIN DE Parámetros para el entorno FW //
	
	// Cuando la aplicación pasa al background
	@Override
	protected void onPause()
	{
		super.onPause();		
		/* unregister listener */
		sensorManager.unregisterListener(this);		
	}

	// Cuando la aplicación está en el foreground 
	@Override
	protected void onResume()
	{
		super.onResume();
	    
		// El listener del sensor se activa aquí
	    if (pressureSensor!=null)
	    {
			sensorManager.registerListener(this, pressureSensor, SensorManager.SENSOR_DELAY_NORMAL);
	    }
	}
	
	/**
	 * Saves the latest computed declination, in degrees, under the preference key "Declinacion".
	 */
	public void SetDeclinacion(View v)
	{
		// Guardar el nuevo valor de la declinacion en las preferencias del usuario...
		SharedPreferences Prefs = PreferenceManager.getDefaultSharedPreferences(this);	    
		SharedPreferences.Editor editor = Prefs.edit();                      
	    
		editor.putFloat("Declinacion",declination);
		editor.commit();
	}
	
	/**
	 * GPS updates are asked for on every onStart and removed in onStop, so the listener is always
	 * released while the activity is stopped.
	 */
	@Override
	protected void onStart() 
	{		
       locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
     
       // Comprobamos si el gps está activado porque lo necesitamos para el cálculo de
       // la desviación
       boolean isActiveGps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
 	     
       // Only offers the settings screen; updates are requested anyway, so no fix arrives while
       // GPS stays off.
       if (!isActiveGps) 
       {	
         showGpsDialog(); 	          	
       }
         
       // El listener para la localización	
       locationListener = new LocationListener()
       {
           public void onLocationChanged(Location location) 
           {
          	
	           	// The field model uses the current time and altitude, so the declination is worked
	           	// out for the present moment at that spot.
	           	GeomagneticField field = new GeomagneticField(
	         		           (float)location.getLatitude(), 
	         		           (float)location.getLongitude(),
	         		           (float)location.getAltitude(),
	         		           System.currentTimeMillis());
	         	       
	         	   // getDeclination returns degrees
	         	   declination = field.getDeclination();
	         	   fieldStrength = field.getFieldStrength();
	         	   // GeomagneticField gives nanotesla; dividing by 1000 gives microtesla, for
	         	   // example 45000 nT becomes 45.0 uT.
	         	   fieldStrength = fieldStrength/1000;
	         	   
             declinationText.setText(String.format("Pos: %02.03f %03.03f \nAlt:%4.0f mt Accuracy: %03.1f mt \nDec:%02.1f Field-strength:%03.01f uT", 
				  							  				         	     			       location.getLatitude(),
				           		 													   location.getLongitude(),
				                                                                           location.getAltitude(),
				                                                                           location.getAccuracy(),
				                                                                           declination,
				                                                                           fieldStrength));         	 		    
        		    		    				        
           }

           public void onStatusChanged(String provider, int status, Bundle extras) 
           {           	   
           }

           public void onProviderEnabled(String provider) 
           {return;}

           public void onProviderDisabled(String provider) 
           { } 
       };
       
   	    // Register the listener with the Location Manager to receive location updates
   	    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);

		super.onStart();		
 	}

	@Override
	protected void onStop() 
	{
		// Si ya no necesitamos el receptor lo des registramos...  	       
	    super.onStop();	     	           
        locationManager.removeUpdates(locationListener);
	}
	   			
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_presion);
		// Show the Up button in the action bar.
		setupActionBar();
		
		/* get sensor manager */
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		/* get pressure sensor */
		pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
		
		pressureText      = (TextView) findViewById(R.id.textViewPresion);
		declinationText   = (TextView) findViewById(R.id.textViewDeclinacion);

	}

	private void setupActionBar() 
	{
		getActionBar().setDisplayHomeAsUpEnabled(true);	
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean flag = true;
		switch (item.getItemId()) 
		{
		 case android.R.id.home:
			// This ID represents the Home or Up button. In the case of this
			// activity, the Up button is shown. Use NavUtils to allow users
			// to navigate up one level in the application structure.
			NavUtils.navigateUpFromSameTask(this); flag = true; break;
			
		 default : flag = super.onOptionsItemSelected(item);  break;
		}
		return flag;
	}

	
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) 
	{		
	}

	@Override
	public void onSensorChanged(SensorEvent event) 
	{
		// TYPE_PRESSURE gives hPa in values[0], which is the same as millibars.
		float millibars_of_pressure = event.values[0];
		pressureText.setText(String.format("%04.1f mb", millibars_of_pressure));
	}
	
	// cuadro de diálogo para activar el GPS
	private void showGpsDialog()
	{
	 // Si el GPS está desactivado pide al usuario activarlo...
	 final AlertDialog.Builder builder = new AlertDialog.Builder(this);
     builder.setMessage(getResources().getText(R.string.habilitargps_))
             .setIcon(getResources().getDrawable(R.drawable.ic_action_warning))
             .setTitle("GPS")
          	 .setCancelable(false)
          	 .setIcon(getResources().getDrawable(R.drawable.ic_action_warning))
             .setNegativeButton("No", new DialogInterface.OnClickListener()
             {
                  public void onClick(final DialogInterface dialog, final int id)
                  { dialog.cancel(); 	} 
     })
     
     .setPositiveButton(getResources().getText(R.string.si_), new DialogInterface.OnClickListener()
     {
         public void onClick(final DialogInterface dialog, final int id)   
         {   
           startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));          		     		
         }
     });
     final AlertDialog alert = builder.create();
     alert.show();    	
	    
	}
	

}
