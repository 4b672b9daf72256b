package telleria.sailtracker;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.util.AttributeSet;

/**
 * Settings screen: every preference the app reads, from res/xml/preferences.xml, stored in the
 * default preferences with the type the code reads it with.
 */
public class SettingsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
		}
	}

	public static class SettingsFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences);
		}
	}

	/** A list whose value is stored as an int, since GPS_MODE is read with getInt. */
	public static class IntListPreference extends ListPreference {

		public IntListPreference(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		protected boolean persistString(String value) {
			return value != null && persistInt(Integer.parseInt(value));
		}

		@Override
		protected String getPersistedString(String defaultReturnValue) {
			if (!shouldPersist() || !getSharedPreferences().contains(getKey())) return defaultReturnValue;
			return String.valueOf(getPersistedInt(0));
		}
	}
}
