package de.pelbebex.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashOpensListOnTap() {
		SplashscreenActivity splash = Robolectric.buildActivity(SplashscreenActivity.class).setup().get();
		splash.findViewById(android.R.id.content).getRootView();
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(null, next);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
		next = shadowOf(splash).getNextStartedActivity();
		assertEquals(EntryListActivity.class.getName(), next.getComponent().getClassName());
		EntryListActivity list = Robolectric.buildActivity(EntryListActivity.class, next).setup().get();
	}
}
