/*
 * Drives the entry detail screen end to end under Robolectric, against the real content provider
 * filled by Screens.insertAccountData. Each test reaches the screen as a user does, through the
 * list's menu or a tap on a listed entry, then types into fields, uses the account drop-down and
 * dialogs, and saves or deletes from the options menu. Loaders, filters and tasks run on
 * background threads, so each step that depends on them goes through Screens.settle or
 * Screens.waitFor, and results are checked both on screen and in the provider's rows.
 */
package de.pelbebex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import de.pelbebex.android.db.Constants.TaxRate;
import de.pelbebex.android.db.Entry;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;

/**
 * German qualifiers are the default for every test; datePickerFillsTheDateField alone switches to
 * en-US to show the date field does not follow the device format.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class EntryDetailTest {

	/**
	 * Ids of the menu items the detail screen adds, looked up with menu.findItem rather than
	 * through R.id.
	 */
	private static final int MENU_SAVE = 1, MENU_DELETE = 2;

	private ContentResolver resolver;
	private EntryListActivity list;
	private ActivityController<EntryDetailActivity> controller;
	private EntryDetailActivity detail;
	/** Built once, as the window builds the action bar's menu when the screen opens. */
	private Menu menu;

	@Before
	public void setUp() {
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
		Screens.insertAccountData(resolver);
		// The list is started once per test and kept: new and stored entries are opened through
		// it, and several tests read its ListView.
		list = Robolectric.buildActivity(EntryListActivity.class).setup().get();
	}

	private void open(Intent intent) throws Exception {
		// setup() runs create, start and resume; the menu is built once, after settle, and reused
		// for every tap on this screen.
		controller = Robolectric.buildActivity(EntryDetailActivity.class, intent).setup();
		detail = controller.get();
		Screens.settle();
		menu = Screens.optionsMenu(detail);
	}

	private void openNewEntry() throws Exception {
		Screens.clickMenuItem(list, R.id.menu_new_entry);
		// The intent fired by the list's menu carries no ARG_ITEM_ID, so the screen opens a new
		// entry.
		open(shadowOf(list).getNextStartedActivity());
	}

	/** Stores an entry through the provider and opens it from the list. */
	private long openStoredEntry() throws Exception {
		ContentValues values = new ContentValues();
		values.put(Entry.Columns.ACCOUNT, "1200");
		values.put(Entry.Columns.CONTRA_ACCOUNT, "4930");
		// DATE is stored as epoch milliseconds, TAX_RATE as the rate's letter.
		values.put(Entry.Columns.DATE, new SimpleDateFormat("dd.MM.yyyy").parse("14.11.2023").getTime());
		values.put(Entry.Columns.EXPENSE, 50.0);
		values.put(Entry.Columns.POSTING_TEXT, "Toner");
		values.put(Entry.Columns.TAX_RATE, "B");
		// The inserted URI ends in the new row's _ID, which a caller compares with the saved row
		// to show the entry was updated, not copied.
		long id = Long.parseLong(resolver.insert(Entry.CONTENT_URI, values).getLastPathSegment());
		openFromList();
		return id;
	}

	/** Taps the list's only entry once the list shows it. */
	private void openFromList() throws Exception {
		// The only child of android.R.id.content is the ListView that EntryListActivity sets.
		// Exactly one entry must be stored: the wait is for a count of 1, and position 0 is
		// tapped.
		ListView listView = (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
		Screens.waitFor(() -> listView.getAdapter().getCount() == 1);
		shadowOf(listView).performItemClick(0);
		open(shadowOf(list).getNextStartedActivity());
	}

	private TextView field(int id) {
		return (TextView) detail.findViewById(id);
	}

	/** Types into a field and leaves it for the next one, as the user does. */
	private void type(int id, String text, int nextId) throws Exception {
		// Focus is set before typing and moved away after, so the screen's focus handlers run as
		// they do for a user; the date field, for instance, opens its picker on focus.
		field(id).requestFocus();
		field(id).setText(text);
		Screens.settle();
		field(nextId).requestFocus();
		Screens.settle();
	}

	private void fillEntry(String contraAccount) throws Exception {
		type(R.id.date, "15.03.2025", R.id.account);
		// Focusing the date field opened a DatePickerDialog; it is dismissed so that later lookups
		// of the latest dialog do not find it.
		ShadowDialog.getLatestDialog().dismiss();
		type(R.id.account, "1200", R.id.contraAccount);
		// The contra account is typed, not picked; the first test then finds rate A stored, not
		// the default B that picking 4930 selects.
		type(R.id.contraAccount, contraAccount, R.id.postingText);
		type(R.id.postingText, "Papier", R.id.expense);
		type(R.id.expense, "119", R.id.invoiceNumber);
	}

	private Cursor entries() {
		return resolver.query(Entry.CONTENT_URI, null, null, null, null);
	}

	/** Saves from the menu, waits for the screen to close and returns the only stored row. */
	private Cursor saveAndReadTheOnlyEntry() throws Exception {
		Screens.clickMenuItem(detail, menu, MENU_SAVE);
		// The screen finishes once the save has gone through, which is waited for before the
		// provider is read; exactly one row must then exist.
		Screens.waitFor(detail::isFinishing);
		Cursor cursor = entries();
		assertEquals(1, cursor.getCount());
		cursor.moveToFirst();
		return cursor;
	}

	private Spinner taxRates() {
		return (Spinner) detail.findViewById(R.id.taxRate);
	}

	/** Types into an account field and waits for the drop-down's rows. */
	private AutoCompleteTextView search(int id, String text, int rows) throws Exception {
		AutoCompleteTextView view = (AutoCompleteTextView) field(id);
		view.requestFocus();
		view.setText(text);
		// Filtering runs on a background thread; the wait ends when the adapter holds the given
		// number of rows.
		Screens.waitFor(() -> view.getAdapter().getCount() == rows);
		return view;
	}

	/**
	 * Robolectric's window never becomes visible, so the drop-down is opened by hand; a row is
	 * tapped with its view, as the laid-out list hands it on.
	 */
	private void pickFromDropDown(AutoCompleteTextView view, int position) throws Exception {
		view.showDropDown();
		ListView dropDown = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
		// Building the row from the adapter gives performItemClick a real view and the row's id.
		View row = dropDown.getAdapter().getView(position, null, dropDown);
		dropDown.performItemClick(row, position, dropDown.getItemIdAtPosition(position));
		Screens.settle();
	}

	private AlertDialog chooseInDialog(int buttonId, String accountNumber) throws Exception {
		detail.findViewById(buttonId).performClick();
		Screens.settle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter adapter = dialog.getListView().getAdapter();
		// The dialog's list fills from a cursor that loads later, so it is waited for. Column 1 of
		// that cursor holds the account number; if no row matches, the AssertionError names the
		// account.
		Screens.waitFor(() -> adapter.getCount() > 0);
		for (int i = 0; i < adapter.getCount(); i++) {
			if (accountNumber.equals(((Cursor) adapter.getItem(i)).getString(1))) {
				shadowOf(dialog.getListView()).performItemClick(i);
				Screens.settle();
				return dialog;
			}
		}
		throw new AssertionError("account " + accountNumber + " not offered");
	}

	@Test
	public void newEntryIsSavedThroughTheProviderAndListed() throws Exception {
		openNewEntry();
		fillEntry("4930");

		Entry entry = Entry.fromCursor(saveAndReadTheOnlyEntry());
		assertEquals("1200", entry.getAccount());
		assertEquals("4930", entry.getContraAccount());
		assertEquals("Papier", entry.getPostingText());
		// 119 was typed as the expense; no revenue was typed, so it stays null.
		assertEquals(119, entry.getExpense().intValue());
		assertNull(entry.getRevenue());
		assertEquals(new SimpleDateFormat("dd.MM.yyyy").parse("15.03.2025"), entry.getDate());
		assertEquals(TaxRate.A, entry.getTaxRate());
		// A second save from the screen that is already finishing must not add a second row.
		Screens.clickMenuItem(detail, menu, MENU_SAVE);
		Screens.settle();
		assertEquals(1, entries().getCount());
		ListView listView = (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
		// The list, still alive under the detail screen, picks the new row up through its loader.
		Screens.waitFor(() -> listView.getAdapter().getCount() == 1);
	}

	/** The picked date is written as the field expects it, whatever the device's date format. */
	@Test
	@Config(qualifiers = "en-rUS")
	public void datePickerFillsTheDateField() throws Exception {
		openNewEntry();
		field(R.id.date).requestFocus();
		Screens.settle();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months are zero-based, so 2 is March; the field's tag must hold 15.03.2025 even with US
		// settings.
		picker.updateDate(2025, 2, 15);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.settle();

		assertNull(field(R.id.date).getError());
		assertEquals(new SimpleDateFormat("dd.MM.yyyy").parse("15.03.2025"), field(R.id.date).getTag());
	}

	@Test
	public void openDialogsAreRestoredWhenTheScreenIsRecreated() throws Exception {
		openNewEntry();
		field(R.id.date).requestFocus();
		Screens.settle();
		// Recreated while the date picker is open; the new screen must show the picker again.
		controller.recreate();
		detail = controller.get();
		Screens.settle();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(2025, 2, 15);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.settle();
		assertEquals(new SimpleDateFormat("dd.MM.yyyy").parse("15.03.2025"), field(R.id.date).getTag());

		field(R.id.postingText).requestFocus();
		detail.findViewById(R.id.button_contraAccount).performClick();
		Screens.settle();
		controller.recreate();
		detail = controller.get();
		Screens.settle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Of the four accounts inserted, 4940 is not visible, so the dialog offers three, 1200,
		// 4930 and 8400, and position 2 is 8400.
		Screens.waitFor(() -> dialog.getListView().getAdapter().getCount() == 3);
		shadowOf(dialog.getListView()).performItemClick(2);
		Screens.settle();
		assertEquals("8400", field(R.id.contraAccount).getTag());
	}

	@Test
	public void storedEntryIsShownAndUpdatedInPlace() throws Exception {
		long id = openStoredEntry();
		// 4930 lies in 4000-4999, whose rates are A, B and 0, so three rates load and the stored B
		// is selected.
		Screens.waitFor(() -> taxRates().getCount() == 3 && taxRates().getSelectedItem() == TaxRate.B);
		assertEquals("14.11.2023", field(R.id.date).getText().toString());
		assertEquals("4930", field(R.id.contraAccount).getText().toString());
		assertEquals("Toner", field(R.id.postingText).getText().toString());

		type(R.id.expense, "60", R.id.invoiceNumber);
		Cursor cursor = saveAndReadTheOnlyEntry();
		assertEquals(id, cursor.getLong(cursor.getColumnIndex(Entry.Columns._ID)));
		assertEquals(60.0, cursor.getDouble(cursor.getColumnIndex(Entry.Columns.EXPENSE)), 0.001);
		assertEquals("B", cursor.getString(cursor.getColumnIndex(Entry.Columns.TAX_RATE)));
	}

	@Test
	public void storedEntryIsDeletedAfterConfirmation() throws Exception {
		openStoredEntry();
		Screens.clickMenuItem(detail, menu, MENU_DELETE);
		Screens.settle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.waitFor(detail::isFinishing);

		assertEquals(0, entries().getCount());
	}

	@Test
	public void newEntryOffersNoDelete() throws Exception {
		openNewEntry();
		assertNotNull(menu.findItem(MENU_SAVE));
		// A new entry has nothing to delete, so only the save item is in the menu.
		assertNull(menu.findItem(MENU_DELETE));
	}

	@Test
	public void accountSearchFiltersByNumberOrByNameAndKeyword() throws Exception {
		openNewEntry();
		// "49" matches the numbers 4930 and 4940; the drop-down offers 4940 although the dialog
		// hides it.
		search(R.id.account, "49", 2);
		// "ton" matches only 4930, through its keyword Toner, and the match is marked by one
		// colour span over "Ton".
		AutoCompleteTextView account = search(R.id.account, "ton", 1);
		View row = account.getAdapter().getView(0, null, (ViewGroup) detail.findViewById(R.id.entry_detail_container));
		assertEquals("4930", ((TextView) row.findViewById(R.id.account_number)).getText().toString());
		Spanned keywords = (Spanned) ((TextView) row.findViewById(R.id.account_keywords)).getText();
		ForegroundColorSpan[] spans = keywords.getSpans(0, keywords.length(), ForegroundColorSpan.class);
		assertEquals(1, spans.length);
		assertEquals("Ton", keywords.subSequence(keywords.getSpanStart(spans[0]), keywords.getSpanEnd(spans[0])).toString());

		pickFromDropDown(account, 0);
		assertEquals("4930", account.getText().toString());
		assertEquals("4930", account.getTag());
	}

	@Test
	public void contraAccountFromDropDownSetsTaxRatesAndDefaultRate() throws Exception {
		openNewEntry();
		AutoCompleteTextView contra = search(R.id.contraAccount, "4930", 1);
		pickFromDropDown(contra, 0);

		assertEquals("4930", contra.getTag());
		// Picking 4930 loads its range's three rates and selects its default B.
		Screens.waitFor(() -> taxRates().getCount() == 3 && taxRates().getSelectedItem() == TaxRate.B);
	}

	@Test
	public void selectAccountDialogOffersVisibleAccountsAndFillsTheFields() throws Exception {
		openNewEntry();
		AlertDialog dialog = chooseInDialog(R.id.button_account, "1200");
		assertEquals(3, dialog.getListView().getAdapter().getCount());
		assertEquals("1200", field(R.id.account).getTag());

		chooseInDialog(R.id.button_contraAccount, "8400");
		assertEquals("8400", field(R.id.contraAccount).getTag());
		// 8400 lies in 8000-8999, whose only rate is A.
		assertEquals(1, taxRates().getCount());
		assertEquals(TaxRate.A, taxRates().getSelectedItem());
	}

	@Test
	public void contraAccountInNoRangeIsSavedWithoutTaxRateAndOpensAgain() throws Exception {
		// 3300 lies in none of the ranges 1000-1999, 4000-4999 and 8000-8999 that Screens inserts.
		Screens.insertAccount(resolver, "3300", "Wareneingang", null, "Waren", true);
		openNewEntry();
		type(R.id.date, "15.03.2025", R.id.account);
		ShadowDialog.getLatestDialog().dismiss();
		type(R.id.account, "1200", R.id.contraAccount);
		chooseInDialog(R.id.button_contraAccount, "3300");
		assertEquals("3300", field(R.id.contraAccount).getTag());
		assertTax(detail.getString(R.string.tax_calculation_in_ear));
		type(R.id.postingText, "Waren", R.id.expense);
		type(R.id.expense, "50", R.id.invoiceNumber);

		Cursor cursor = saveAndReadTheOnlyEntry();
		assertEquals("3300", cursor.getString(cursor.getColumnIndex(Entry.Columns.CONTRA_ACCOUNT)));
		// With no range, no tax rate is stored and the column is null.
		assertTrue(cursor.isNull(cursor.getColumnIndex(Entry.Columns.TAX_RATE)));

		// The saved entry is the only one, as openFromList requires.
		openFromList();
		assertEquals("3300", field(R.id.contraAccount).getText().toString());
		assertTax(detail.getString(R.string.tax_calculation_in_ear));
	}

	@Test
	public void contraAccountWhoseDefaultRateIsNotOfferedKeepsAnOfferedRate() throws Exception {
		// 8300 falls in 8000-8999, which offers only A, so its default B cannot be selected.
		Screens.insertAccount(resolver, "8300", "Erlöse 7 %", TaxRate.B, "Bücher", true);
		openNewEntry();
		type(R.id.revenue, "100", R.id.invoiceNumber);
		chooseInDialog(R.id.button_contraAccount, "8300");
		type(R.id.revenue, "200", R.id.invoiceNumber);
		assertEquals(TaxRate.A, taxRates().getSelectedItem());
		// 8000-8999 is Netto with rate A: 200 gives 38, twice the 19 that 100 gives for 8400 in
		// taxFollowsTheContraAccountsRange.
		assertTax(NumberFormat.getCurrencyInstance().format(38));
	}

	@Test
	public void taxFollowsTheContraAccountsRange() throws Exception {
		openNewEntry();
		assertTax(detail.getString(R.string.tax_calculation_select_contra_account));

		type(R.id.contraAccount, "1200", R.id.revenue);
		// 1200 is in 1000-1999, whose tax base is NULL.
		assertTax(detail.getString(R.string.tax_calculation_in_ear));

		type(R.id.contraAccount, "8400", R.id.revenue);
		type(R.id.revenue, "100", R.id.invoiceNumber);
		// Netto range 8000-8999 at rate A: a revenue of 100 gives 19.
		assertTax(NumberFormat.getCurrencyInstance().format(19));
		assertEquals(1, taxRates().getCount());

		type(R.id.contraAccount, "4930", R.id.revenue);
		type(R.id.revenue, "119", R.id.invoiceNumber);
		// Brutto range 4000-4999: 119 gives the same 19, and all three rates A, B and 0 are
		// offered.
		assertTax(NumberFormat.getCurrencyInstance().format(19));
		assertEquals(3, taxRates().getCount());

		// Index 2 is the third rate, the 0 of "AB0", read as TaxRate.NULL; it gives no tax.
		taxRates().setSelection(2);
		assertEquals(TaxRate.NULL, taxRates().getSelectedItem());
		assertTax(NumberFormat.getCurrencyInstance().format(0));
	}

	/** The tax field follows loaders that run in the background, so it is waited for. */
	private void assertTax(String expected) throws Exception {
		Screens.waitFor(() -> expected.equals(field(R.id.tax).getText().toString()));
	}

	@Test
	public void invalidEntryShowsErrorsAndStoresNothing() throws Exception {
		openNewEntry();
		// Slashes do not match dd.MM.yyyy, so the date is rejected; the posting text is left empty
		// and draws its own error.
		type(R.id.date, "15/03/2025", R.id.account);
		ShadowDialog.getLatestDialog().dismiss();
		type(R.id.account, "123456", R.id.contraAccount);
		type(R.id.contraAccount, "4930", R.id.revenue);
		type(R.id.revenue, "10", R.id.invoiceNumber);

		// One save reports all field errors at once with a toast, keeps the screen open and stores
		// nothing.
		Screens.clickMenuItem(detail, menu, MENU_SAVE);
		Screens.settle();

		assertEquals(detail.getString(R.string.entry_verification_error_msg), ShadowToast.getTextOfLatestToast());
		assertEquals(detail.getString(R.string.error_date), field(R.id.date).getError());
		assertEquals(detail.getString(R.string.error_account_range), field(R.id.account).getError());
		assertEquals(detail.getString(R.string.error_posting_text), field(R.id.postingText).getError());
		assertFalse(detail.isFinishing());
		assertEquals(0, entries().getCount());

		// With account and contra account both 4930, the contra account now carries the
		// same-account error.
		type(R.id.account, "4930", R.id.postingText);
		Screens.clickMenuItem(detail, menu, MENU_SAVE);
		Screens.settle();
		assertEquals(detail.getString(R.string.error_same_account), field(R.id.contraAccount).getError());
		assertEquals(0, entries().getCount());
	}
}
