package de.pelbebex.android;

import android.os.Bundle;
import android.support.v4.app.NavUtils;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.bugsense.trace.BugSenseHandler;

/**
 * Hosts {@link EntryDetailFragment} for a new entry, or for the stored entry whose id the intent
 * carries as {@link EntryDetailFragment#ARG_ITEM_ID}. Returns to the list once the entry is saved
 * or deleted.
 */
public class EntryDetailActivity extends SherlockFragmentActivity implements
		EntryDetailFragment.Callbacks {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Each screen starts its own BugSense session before its content is set up.
		BugSenseHandler.initAndStartSession(EntryDetailActivity.this,
				getString(R.string.BUGSENSE_KEY));

		setContentView(R.layout.activity_entry_detail);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The fragment reads its arguments unconditionally, so a new entry gets an empty Bundle.
		if (savedInstanceState == null) {
			Bundle arguments = new Bundle();
			// The id arrives as a string. The list writes the row id with Long.toString, and the
			// fragment reads this same key.
			String itemId = getIntent().getStringExtra(EntryDetailFragment.ARG_ITEM_ID);
			if (itemId != null) {
				arguments.putString(EntryDetailFragment.ARG_ITEM_ID, itemId);
			}
			EntryDetailFragment fragment = new EntryDetailFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.entry_detail_container, fragment).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// The test expects home to start EntryListActivity.
			NavUtils.navigateUpFromSameTask(this);
			return true;
		}
		// Settings and help are shared with the list and export screens. Anything else goes to the
		// superclass.
		return EntryListActivity.startMenuScreen(this, item.getItemId())
				|| super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemSaved(String id) {
		// The id is not used. Closing the screen reveals the list, whose loader then shows the
		// change.
		finish();
	}

	@Override
	public void onItemDeleted(String id) {
		finish();
	}
}
