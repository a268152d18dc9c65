/*
 * Robolectric tests of the path from SplashscreenActivity to EntryListActivity: a tap, a
 * three-second timer, a timer restarted after leaving, or a preference that skips the splash. Each
 * test builds the splash, advances the main looper's virtual clock with idleFor, and then reads
 * the started intents through the activity's shadow.
 */
package de.pelbebex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * getNextStartedActivity takes the intent off the shadow's queue, so a later null check proves
	 * there was no second start. The splash must also be finishing.
	 */
	private static void assertOpensList(Activity splash) {
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(EntryListActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void launcherShowsSplashThenTapOpensTheListOnce() {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		SplashscreenActivity splash = Robolectric.buildActivity(SplashscreenActivity.class, launch).setup().get();
		assertNull(shadowOf(splash).getNextStartedActivity());

		((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0).performClick();
		assertOpensList(splash);
		// Four seconds is past the timer's deadline, so the null check shows the tap cancelled the
		// timer rather than letting it open the list again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertNull(shadowOf(splash).getNextStartedActivity());

		EntryListActivity list = Robolectric.buildActivity(EntryListActivity.class).setup().get();
		// Only prints the component the launcher intent named and the title the list came up with;
		// nothing here is asserted.
		System.out.println("Started " + launch.getComponent().getShortClassName() + ", reached "
				+ list.getLocalClassName() + " \"" + list.getTitle() + "\"");
	}

	@Test
	public void splashOpensTheListAfterThreeSeconds() {
		SplashscreenActivity splash = Robolectric.buildActivity(SplashscreenActivity.class).setup().get();
		// 2900 ms and then 200 ms more bracket the three-second delay: nothing has started at 2.9
		// s, and the list has started at 3.1 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertNull(shadowOf(splash).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertOpensList(splash);
	}

	@Test
	public void leavingTheSplashStopsItsTimerAndReturningStartsItAgain() {
		ActivityController<SplashscreenActivity> controller = Robolectric.buildActivity(SplashscreenActivity.class).setup();
		// Pausing and stopping must cancel the pending timer, so four idle seconds start nothing.
		controller.pause().stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertNull(shadowOf(controller.get()).getNextStartedActivity());

		// After restart and resume the timer counts from zero. The final null check shows the old
		// timer did not also fire.
		controller.restart().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		assertOpensList(controller.get());
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
	}

	@Test
	public void withoutSplashSettingTheListOpensAtOnce() {
		// commit writes synchronously, so onCreate already reads false and the list starts without
		// idling the looper.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean(context.getString(R.string.pref_key_show_splashscreen), false).commit();
		SplashscreenActivity splash = Robolectric.buildActivity(SplashscreenActivity.class).setup().get();
		assertOpensList(splash);
	}
}
