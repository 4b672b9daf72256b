package telleria.sailtracker;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/** A list whose value is stored as an int, since GPS_MODE is read with getInt. */
public class IntListPreference extends ListPreference {

	public IntListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean persistString(String value) {
		// Entry values must be integer strings, or parseInt throws. A null value stores nothing.
		return value != null && persistInt(Integer.parseInt(value));
	}

	@Override
	protected String getPersistedString(String defaultReturnValue) {
		// With no stored value, the given default is returned rather than 0.
		if (!shouldPersist() || !getSharedPreferences().contains(getKey())) return defaultReturnValue;
		return String.valueOf(getPersistedInt(0));
	}
}
