/*
 * Shows a dialog with the current air pressure read from the device's default pressure sensor.
 * onCreateDialog inflates the layout, gets the sensor manager through the attached activity, and
 * caches the sensor and the text view. onResume registers this object as the listener only when a
 * pressure sensor exists, and onPause unregisters it. Each sensor event overwrites the text with
 * the first reading value in millibars. Both onResume and onPause use the sensorManager that
 * onCreateDialog sets, so they rely on it having run first.
 */
package telleria.sailtracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class PresionFragment extends DialogFragment implements SensorEventListener {

	/**
	 * Set in either onAttach overload and cleared in onDetach; the cast means a host that is not a
	 * NavigationActivityDrawer throws ClassCastException on attach.
	 */
	private NavigationActivityDrawer drawerActivity;

	private SensorManager sensorManager;
	/**
	 * Null when the device has no pressure sensor, in which case onResume skips registration and
	 * the text is never updated.
	 */
	private Sensor sensor;

	private TextView presionText;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.drawerActivity = (NavigationActivityDrawer) activity;
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The Context overload casts only when the context is an Activity, leaving the field as
		// set by the other overload otherwise.
		if (context instanceof Activity){
			this.drawerActivity = (NavigationActivityDrawer) context;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		this.drawerActivity = null;
	}

	static PresionFragment newInstance() {
		return new PresionFragment();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops sensor deliveries while the dialog is not in the foreground; they resume in
		// onResume.
		this.sensorManager.unregisterListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (this.sensor != null) {
			this.sensorManager.registerListener(this, this.sensor,
					SensorManager.SENSOR_DELAY_NORMAL);
		}

	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onStop() {
		super.onStop();

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View rootView = getActivity().getLayoutInflater().inflate( R.layout.fragment_presion, null);

		// Needs drawerActivity, so the fragment must already be attached when the dialog is built.
		this.sensorManager = (SensorManager) this.drawerActivity.getSystemService(Context.SENSOR_SERVICE);
		this.sensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
		this.presionText = (TextView) rootView.findViewById(R.id.textViewPresion);

		return new AlertDialog.Builder(getActivity()).setView(rootView)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dismiss();
					}
				}).create();
	}

	
	@Override
	public void onAccuracyChanged(Sensor changedSensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float millibars_of_pressure = event.values[0];
		// Width 4 with zero padding and one decimal, in the default locale: 1013.25 becomes
		// "1013.3 mb" and 5.0 becomes "05.0 mb".
		this.presionText.setText(String.format("%04.1f mb", millibars_of_pressure));

	}

}
