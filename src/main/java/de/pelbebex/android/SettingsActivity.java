package de.pelbebex.android;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.bugsense.trace.BugSenseHandler;

/**
 * Settings screen for API 11 and higher, built on a {@link PreferenceFragment};
 * {@link SettingsActivityV10} is its twin for older devices.
 */
public class SettingsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		BugSenseHandler.initAndStartSession(SettingsActivity.this,
				getString(R.string.BUGSENSE_KEY));

		// After recreation, the fragment manager restores the fragment itself. Replacing it again
		// would build a second copy.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.replace(android.R.id.content, new SettingsFragment()).commit();
		}
	}

	/**
	 * The fragment must stay public and static so the system can re-create it on restore.
	 */
	public static class SettingsFragment extends PreferenceFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences);
		}
	}
}
