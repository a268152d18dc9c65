/*
 * Shows a splash screen, then finishes and opens EntryListActivity. This happens after a delay, on
 * a tap, or at once when the show-splashscreen preference is off; it is on by default. The delay
 * is a MSG_CONTINUE message posted to handler, which is why onPause and onClickContinue remove it.
 * Default preference values are also written here at startup.
 */
package de.pelbebex.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;

import com.bugsense.trace.BugSenseHandler;

public class SplashscreenActivity extends Activity {

	private static final int MSG_CONTINUE = 1;
	/**
	 * The delay in milliseconds passed to sendEmptyMessageDelayed, so three seconds.
	 */
	private final int SPLASH_DISPLAY_LENGTH = 3000;
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		BugSenseHandler.initAndStartSession(SplashscreenActivity.this,
				getString(R.string.BUGSENSE_KEY));

		setContentView(R.layout.activity_splashscreen);

		// With false, the defaults from R.xml.preferences are applied only if they were never
		// applied before, so values the user changed stay untouched.
		PreferenceManager.setDefaultValues(getApplicationContext(),
				R.xml.preferences, false);

		handler = new Handler(new Handler.Callback() {

					@Override
					public boolean handleMessage(Message msg) {
						boolean result = false;

						// Other message codes return false and are not consumed here.
						if (MSG_CONTINUE == msg.what) {
							doFinish();
							result = true;
						}
						return result;
					}
				});
	}

	@Override
	protected void onResume() {
		super.onResume();

		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		boolean isSplashEnabled = sp.getBoolean(
				getString(R.string.pref_key_show_splashscreen), true);

		if (isSplashEnabled) {
			// The delayed message is queued on every resume; a tap or leaving the screen removes
			// it, so only one path calls doFinish.
			handler.sendEmptyMessageDelayed(MSG_CONTINUE, SPLASH_DISPLAY_LENGTH);
		} else {
			doFinish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stops the timer while the screen is left; onResume queues it again on return.
		handler.removeMessages(MSG_CONTINUE);
	}

	public void onClickContinue(View view) {
		// Removes the pending message first, so the timer cannot call doFinish a second time.
		handler.removeMessages(MSG_CONTINUE);
		doFinish();
	}

	private void doFinish() {
		finish();

		Intent intent = new Intent();
		intent.setClass(SplashscreenActivity.this, EntryListActivity.class);
		startActivity(intent);
	}
}
