package telleria.sailtracker;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;

/**
 * Registers the app's default shared preferences file with Android backup under the key "prefs".
 */
public class SailBackupAgent extends BackupAgentHelper {

	@Override
	public void onCreate() {
		BackupHelper prefs = new SharedPreferencesBackupHelper(this, getPackageName() + "_preferences");
		addHelper("prefs", prefs);
		// Helpers are added before super.onCreate() so that they are in place when the backup
		// framework starts using the agent.
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	
}
