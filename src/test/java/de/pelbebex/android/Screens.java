package de.pelbebex.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Looper;
import android.provider.BaseColumns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import de.pelbebex.android.db.Account;
import de.pelbebex.android.db.ChartOfAccountsEntry;
import de.pelbebex.android.db.Constants.TaxBase;
import de.pelbebex.android.db.Constants.TaxRate;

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

	/**
	 * Runs the main looper until the condition holds; loaders, filters and AsyncTasks run on real
	 * threads and post their results to it.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Each round runs 10 ms of main-looper time and sleeps 10 ms of real time for background
		// threads. The wait gives up after 1000 rounds, at least 10 s.
		int i = 0;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		} while (!condition.getAsBoolean() && ++i < 1000);
		// The condition is checked once more, so a timeout fails the test with a message.
		assertTrue("condition not reached", condition.getAsBoolean());
	}

	/** Lets the background work that is under way finish. */
	static void settle() throws InterruptedException {
		for (int i = 0; i < 10; i++) {
			// The condition always holds, so each call is one round. Ten calls give background
			// work about 100 ms.
			waitFor(() -> true);
		}
	}

	/** Builds the options menu as the window does and returns it. */
	static Menu optionsMenu(Activity activity) {
		Menu menu = new RoboMenu(activity);
		// Create comes before prepare, so anything onPrepareOptionsMenu adds or removes is in the
		// menu.
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	/**
	 * Inserts a small chart of accounts and accounts through the provider, as the import does:
	 * 1000-1999 without tax base, 4000-4999 Brutto with rates A, B and 0, 8000-8999 Netto with
	 * rate A only.
	 */
	static void insertAccountData(ContentResolver resolver) {
		// The rates string holds one code per character: "AB0" stands for A, B and 0.
		insertRange(resolver, "1000", "1999", TaxBase.NULL, "0");
		insertRange(resolver, "4000", "4999", TaxBase.Brutto, "AB0");
		insertRange(resolver, "8000", "8999", TaxBase.Netto, "A");
		insertAccount(resolver, "1200", "Bank", null, "Girokonto", true);
		insertAccount(resolver, "4930", "Bürobedarf", TaxRate.B, "Papier;Toner", true);
		// Hidden from the account dialog, but still found by the account search.
		insertAccount(resolver, "4940", "Zeitschriften", TaxRate.B, "Bücher", false);
		insertAccount(resolver, "8400", "Erlöse", TaxRate.A, "Honorar", true);
	}

	private static void insertRange(ContentResolver resolver, String start, String end,
			TaxBase taxBase, String taxRates) {
		ChartOfAccountsEntry entry = new ChartOfAccountsEntry();
		entry.setStartAccountNumber(start);
		entry.setEndAccountNumber(end);
		entry.setTaxBase(taxBase);
		entry.setValidTaxRatesRaw(taxRates);
		resolver.insert(ChartOfAccountsEntry.CONTENT_URI, entry.getContentValues());
	}

	static void insertAccount(ContentResolver resolver, String number, String name,
			TaxRate defaultTaxRate, String keywords, boolean visible) {
		Account account = new Account();
		account.setAccountNumber(number);
		account.setName(name);
		account.setDefaultTaxRate(defaultTaxRate);
		account.setKeywords(keywords);
		account.setVisibility(visible);
		ContentValues values = account.getContentValues();
		// With a null _ID, SQLite assigns a new row id for an integer primary key.
		values.put(BaseColumns._ID, (Long) null);
		resolver.insert(Account.CONTENT_URI, values);
	}

	static void clickMenuItem(Activity activity, int id) {
		clickMenuItem(activity, optionsMenu(activity), id);
	}

	/** Taps an item of a menu that the window has already built and keeps. */
	static void clickMenuItem(Activity activity, Menu menu, int id) {
		MenuItem item = menu.findItem(id);
		assertNotNull("no menu item " + id, item);
		((RoboMenuItem) item).click();
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
	}
}
