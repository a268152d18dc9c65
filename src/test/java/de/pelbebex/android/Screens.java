package de.pelbebex.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: waits for the app's background work, and taps options-menu items the way the
 * window does (the item's own click listener, then the activity).
 */
final class Screens {

	private Screens() {
	}

	/** Runs the main looper until the condition holds; loaders and AsyncTasks run on real threads. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		assertTrue("condition not reached", condition.getAsBoolean());
	}

	/** Builds the options menu as the window does and returns it. */
	static Menu optionsMenu(Activity activity) {
		Menu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	static void clickMenuItem(Activity activity, int id) {
		MenuItem item = optionsMenu(activity).findItem(id);
		assertNotNull("no menu item " + id, item);
		((RoboMenuItem) item).click();
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
	}
}
