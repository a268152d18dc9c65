/*
 * Settings screen for API 10 and lower, opened by ExportActivity on those devices. It starts crash
 * reporting, locks the screen to portrait and loads R.xml.preferences through the deprecated
 * addPreferencesFromResource, which is why that warning is suppressed.
 */
package de.pelbebex.android;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import com.bugsense.trace.BugSenseHandler;

/**
 * {@link PreferenceActivity} for API Version 10 and lower.
 * 
 */
public class SettingsActivityV10 extends PreferenceActivity {
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		BugSenseHandler.initAndStartSession(SettingsActivityV10.this,
				getString(R.string.BUGSENSE_KEY));

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		addPreferencesFromResource(R.xml.preferences);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
}
