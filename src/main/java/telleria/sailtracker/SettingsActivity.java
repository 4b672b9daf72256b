package telleria.sailtracker;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * Settings screen: every preference the app reads, from res/xml/preferences.xml, stored in the
 * default preferences with the type the code reads it with.
 */
public class SettingsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only on first creation: after a rotation the fragment manager restores the fragment
		// itself, and replacing it again would build a second copy.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
		}
	}

	public static class SettingsFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Every key the app reads is declared in this resource, so a new setting needs an
			// entry there.
			addPreferencesFromResource(R.xml.preferences);
		}
	}
}
