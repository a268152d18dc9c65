package de.pelbebex.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.pelbebex.android.db.*;

@RunWith(RobolectricTestRunner.class)
public class ExploreTest {

	static void idle() throws Exception {
		for (int i = 0; i < 50; i++) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20)); Thread.sleep(10); }
	}

	@Test
	public void explore() throws Exception {
		ContentValues v = new ContentValues();
		v.put("account", "4930"); v.put("contra_account", "1200"); v.put("date", 1700000000000L);
		v.put("expense", 25.5); v.put("posting_text", "Papier"); v.put("tax_rate", "A");
		System.out.println("insert " + RuntimeEnvironment.getApplication().getContentResolver().insert(Entry.CONTENT_URI, v));
		EntryListActivity list = Robolectric.buildActivity(EntryListActivity.class).setup().get();
		idle();
		ListView lv = (ListView) list.findViewById(android.R.id.content).getRootView().findViewWithTag(null);
		System.out.println("service " + shadowOf(list).getNextStartedService());
		Menu m = Screens.optionsMenu(list);
		System.out.println("ab " + list.getActionBar() + " " + list.getSupportActionBar());
		System.out.println("menu " + m + " " + (m == null ? 0 : m.size()));
		ListView listView = null;
		View root = list.getWindow().getDecorView();
		java.util.ArrayDeque<View> q = new java.util.ArrayDeque<>(); q.add(root);
		while (!q.isEmpty()) { View x = q.poll(); if (x instanceof ListView) listView = (ListView) x; if (x instanceof android.view.ViewGroup) for (int i=0;i<((android.view.ViewGroup)x).getChildCount();i++) q.add(((android.view.ViewGroup)x).getChildAt(i)); }
		System.out.println("count " + listView.getAdapter().getCount());
		View row = listView.getAdapter().getView(0, null, listView);
		System.out.println("row " + ((TextView) row.findViewById(android.R.id.text1)).getText() + " | " + ((TextView) row.findViewById(android.R.id.text2)).getText());
		listView.performItemClick(row, 0, listView.getAdapter().getItemId(0));
		Intent next = shadowOf(list).getNextStartedActivity();
		System.out.println("next " + next + " " + next.getExtras());
		Screens.clickMenuItem(list, R.id.menu_new_entry);
		System.out.println("new " + shadowOf(list).getNextStartedActivity());
		Screens.clickMenuItem(list, R.id.menu_export);
		System.out.println("export " + shadowOf(list).getNextStartedActivity());
		Screens.clickMenuItem(list, R.id.menu_settings);
		System.out.println("settings " + shadowOf(list).getNextStartedActivity());
		Screens.clickMenuItem(list, R.id.menu_help);
		System.out.println("help " + shadowOf(list).getNextStartedActivity());

		EntryDetailActivity d = Robolectric.buildActivity(EntryDetailActivity.class, next).setup().get();
		idle();
		System.out.println("date " + ((TextView) d.findViewById(R.id.date)).getText() + " acc " + ((TextView) d.findViewById(R.id.account)).getText()
			+ " exp " + ((TextView) d.findViewById(R.id.expense)).getText() + " tax " + ((TextView) d.findViewById(R.id.tax)).getText());
		Menu dm = Screens.optionsMenu(d);
		System.out.println("dmenu " + dm.size());
		for (int i = 0; i < dm.size(); i++) System.out.println(" item " + dm.getItem(i).getItemId() + " " + dm.getItem(i).getTitle());
		Robolectric.buildActivity(SettingsActivity.class).setup();
		Robolectric.buildActivity(HelpActivity.class).setup();
		Robolectric.buildActivity(ExportActivity.class).setup();
	}
}
