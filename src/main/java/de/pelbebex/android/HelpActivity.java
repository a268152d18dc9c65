/*
 * Builds the help screen in code: a padded TextView with the help text inside a ScrollView, so
 * that long text can be scrolled.
 */
package de.pelbebex.android;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.bugsense.trace.BugSenseHandler;

/**
 * A plain screen with the help text.
 */
public class HelpActivity extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		BugSenseHandler.initAndStartSession(HelpActivity.this,
				getString(R.string.BUGSENSE_KEY));

		TextView helpText = new TextView(this);
		helpText.setText(R.string.help_text);
		// 16 dp in pixels, truncated; at density 1.5 this gives 24.
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		helpText.setPadding(padding, padding, padding, padding);
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(helpText);
		setContentView(scrollView);
	}
}
