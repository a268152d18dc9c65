/*
 * Shows every stored entry in a list fed by a CursorLoader on Entry.CONTENT_URI, and starts the
 * other screens. onCreate starts the bundled account import while it is still pending, builds the
 * adapter and list, and then starts loader 0. The loader's cursor reaches the adapter in
 * onLoadFinished and is dropped in onLoaderReset. Taps and menu items become intents, and
 * startMenuScreen is shared with the detail and export screens so that settings and help open the
 * same way from each.
 */
package de.pelbebex.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bugsense.trace.BugSenseHandler;

import de.pelbebex.android.db.Entry;
import de.pelbebex.android.service.ImportDataService;

import java.util.Date;

/**
 * The list of stored entries. A tap opens an entry for editing; the menu starts a new entry and
 * opens export, settings and help. On the first start the bundled accounts are imported.
 */
public class EntryListActivity extends SherlockFragmentActivity implements
		LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

	/**
	 * The accounts shipped in the app's assets, in the format of db/ImportData.
	 */
	public static final String ACCOUNT_DATA_FILE = "accounts.json";
	/**
	 * Alias for the amount column, so the row binder can find it by this plain name with
	 * getColumnIndex; EntryListTest shows an expense of 25.5 arriving as -25.5.
	 */
	private static final String COLUMN_AMOUNT = "amount";
	/**
	 * _ID must be in the projection: the cursor adapter needs it, and it becomes the id that
	 * onItemClick hands to the detail screen.
	 */
	private static final String[] PROJECTION = { Entry.Columns._ID,
			Entry.Columns.POSTING_TEXT, Entry.Columns.DATE, Entry.Columns.ACCOUNT,
			Entry.Columns.CONTRA_ACCOUNT,
			Entry.Columns.AMOUNT + " AS " + COLUMN_AMOUNT };

	private SimpleCursorAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		BugSenseHandler.initAndStartSession(EntryListActivity.this,
				getString(R.string.BUGSENSE_KEY));

		importAccountData();

		mAdapter = new SimpleCursorAdapter(this,
				android.R.layout.simple_list_item_2, null, new String[] {
						Entry.Columns.POSTING_TEXT, Entry.Columns.DATE }, new int[] {
						android.R.id.text1, android.R.id.text2 }, 0);
		// The second line shows date, account, contra account and the signed amount.
		mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				// text2 is bound from the DATE column, so columnIndex here points at the date in
				// milliseconds; for text1 this returns false and the adapter sets the posting text
				// itself.
				if (view.getId() != android.R.id.text2) {
					return false;
				}
				((TextView) view).setText(getString(R.string.entry_list_item,
						new Date(cursor.getLong(columnIndex)),
						cursor.getString(cursor.getColumnIndex(Entry.Columns.ACCOUNT)),
						cursor.getString(cursor.getColumnIndex(Entry.Columns.CONTRA_ACCOUNT)),
						cursor.getDouble(cursor.getColumnIndex(COLUMN_AMOUNT))));
				return true;
			}
		});

		ListView listView = new ListView(this);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
		setContentView(listView);

		getSupportLoaderManager().initLoader(0, null, this);
	}

	/**
	 * Starts the import of the bundled accounts until it has once succeeded.
	 */
	private void importAccountData() {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// The flag is only read here and never written by this activity, so each onCreate,
		// recreation included, sends another import request until it turns true.
		if (!sp.getBoolean(ImportDataService.PREF_ACCOUNT_DATA_IMPORTED, false)) {
			Intent intent = new Intent(this, ImportDataService.class);
			intent.setAction(ImportDataService.IMPORT_FROM_FILE_ACTION);
			intent.putExtra(ImportDataService.FILE_NAME, ACCOUNT_DATA_FILE);
			startService(intent);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.entry_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_new_entry:
			startActivity(new Intent(this, EntryDetailActivity.class));
			return true;
		case R.id.menu_export:
			startActivity(new Intent(this, ExportActivity.class));
			return true;
		default:
			return startMenuScreen(this, item.getItemId())
					|| super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Opens the screen of a menu item that the entry screens share, settings or help, as
	 * ExportActivity does. Returns false for any other item.
	 */
	static boolean startMenuScreen(Activity activity, int itemId) {
		switch (itemId) {
		case R.id.menu_settings:
			// PreferenceFragment needs API 11, one above GINGERBREAD_MR1 (API 10); older devices
			// get SettingsActivityV10.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
				activity.startActivity(new Intent(activity, SettingsActivity.class));
			} else {
				activity.startActivity(new Intent(activity, SettingsActivityV10.class));
			}
			return true;
		case R.id.menu_help:
			activity.startActivity(new Intent(activity, HelpActivity.class));
			return true;
		default:
			return false;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, EntryDetailActivity.class);
		// id is the row's _ID, sent as a String because EntryDetailActivity reads it with
		// getStringExtra, which returns null for a long extra and would open a blank new entry.
		intent.putExtra(EntryDetailFragment.ARG_ITEM_ID, Long.toString(id));
		startActivity(intent);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// A null selection loads all entries, in Entry.DEFAULT_SORT_ORDER.
		return new CursorLoader(this, Entry.CONTENT_URI, PROJECTION, null, null,
				Entry.DEFAULT_SORT_ORDER);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// swapCursor, unlike changeCursor, leaves the old cursor open; the loader owns and closes
		// the cursors it delivers.
		mAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader closes the cursor.
		mAdapter.swapCursor(null);
	}
}
