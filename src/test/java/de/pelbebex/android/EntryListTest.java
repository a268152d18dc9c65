/*
 * Checks the list screen against the real provider. A stored entry appears with its second line
 * formatted by the view binder, and tapping it opens the detail screen. Each menu item, whether
 * tapped on the list, the detail screen or the export screen, starts the expected screen.
 */
package de.pelbebex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.pelbebex.android.db.Entry;

@RunWith(RobolectricTestRunner.class)
public class EntryListTest {

	/**
	 * JUnit makes a new instance per test, so each test starts with a freshly set-up list.
	 */
	private final EntryListActivity list = Robolectric.buildActivity(EntryListActivity.class).setup().get();

	private String startedBy(Activity activity, int menuItemId) {
		Screens.clickMenuItem(activity, menuItemId);
		// getNextStartedActivity removes the intent it returns, so each call sees the one its own
		// click started.
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void listShowsStoredEntriesAndOpensTheTappedOne() throws Exception {
		ContentValues values = new ContentValues();
		values.put(Entry.Columns.ACCOUNT, "1200");
		values.put(Entry.Columns.CONTRA_ACCOUNT, "4930");
		// Date 0 is the epoch; the expected second line below is built from the same Date.
		values.put(Entry.Columns.DATE, 0L);
		values.put(Entry.Columns.EXPENSE, 25.5);
		values.put(Entry.Columns.POSTING_TEXT, "Papier");
		values.put(Entry.Columns.TAX_RATE, "A");
		String id = RuntimeEnvironment.getApplication().getContentResolver()
				.insert(Entry.CONTENT_URI, values).getLastPathSegment();

		ListView listView = (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
		Screens.waitFor(() -> listView.getAdapter().getCount() == 1);
		View row = listView.getAdapter().getView(0, null, listView);
		assertEquals("Papier", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
		// An expense of 25.5 shows as -25.5, with two decimals.
		assertEquals(String.format("%1$td.%1$tm.%1$tY 1200 / 4930 %2$.2f", new java.util.Date(0), -25.5),
				((TextView) row.findViewById(android.R.id.text2)).getText().toString());

		shadowOf(listView).performItemClick(0);
		Intent opened = shadowOf(list).getNextStartedActivity();
		assertEquals(EntryDetailActivity.class.getName(), opened.getComponent().getClassName());
		// The extra is the row's _ID as text, the last segment of the inserted URI.
		assertEquals(id, opened.getStringExtra(EntryDetailFragment.ARG_ITEM_ID));
	}

	@Test
	public void menuItemsOpenTheirScreens() {
		assertEquals(EntryDetailActivity.class.getName(), startedBy(list, R.id.menu_new_entry));
		assertEquals(ExportActivity.class.getName(), startedBy(list, R.id.menu_export));
		assertEquals(HelpActivity.class.getName(), startedBy(list, R.id.menu_help));
		// SettingsActivity, not SettingsActivityV10, because the emulated SDK is above
		// GINGERBREAD_MR1.
		assertEquals(SettingsActivity.class.getName(), startedBy(list, R.id.menu_settings));

		Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		SettingsActivity.SettingsFragment fragment = (SettingsActivity.SettingsFragment)
				settings.getFragmentManager().findFragmentById(android.R.id.content);
		assertNotNull(fragment.findPreference(settings.getString(R.string.pref_key_import_data)));
		// Help's content holds a ScrollView whose only child is the help TextView.
		assertEquals(settings.getString(R.string.help_text), ((TextView) ((ViewGroup) ((ViewGroup)
				Robolectric.buildActivity(HelpActivity.class).setup().get().findViewById(android.R.id.content))
				.getChildAt(0)).getChildAt(0)).getText().toString());

		// A detail screen built without extras shows a new entry; both screens must route settings
		// and help through startMenuScreen and send up to the list.
		for (Activity screen : new Activity[] { Robolectric.buildActivity(EntryDetailActivity.class).setup().get(),
				Robolectric.buildActivity(ExportActivity.class).setup().get() }) {
			assertEquals(SettingsActivity.class.getName(), startedBy(screen, R.id.menu_settings));
			assertEquals(HelpActivity.class.getName(), startedBy(screen, R.id.menu_help));
			shadowOf(screen).clickMenuItem(android.R.id.home);
			assertEquals(EntryListActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
