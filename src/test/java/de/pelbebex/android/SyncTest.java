/*
 * Tests export and import against an HttpServer started for each test, with the sync IP and port
 * preferences pointed at it. The handler records every request as "METHOD path body" in requests.
 * It answers GET with the data.json bytes and any other method with "OK", using the status the
 * test chose. Tests insert entries through the content resolver, drive ExportActivity or
 * SettingsActivity, and wait through Screens for a toast or a preference. They then check the
 * recorded requests and the provider's row counts. The duringExport hook lets a test change data
 * while an upload is being handled.
 */
package de.pelbebex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.pelbebex.android.db.Account;
import de.pelbebex.android.db.EarProvider;
import de.pelbebex.android.db.Entry;
import de.pelbebex.android.service.ImportDataService;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Export to and import from the sync server, against a server started in the test, and the
 * import of the bundled accounts.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = context.getContentResolver();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	/**
	 * The handler runs on the server's own thread while the test thread reads this list, so a
	 * copy-on-write list keeps both sides consistent.
	 */
	private final List<String> requests = new CopyOnWriteArrayList<>();
	private HttpServer server;
	/**
	 * Shared by GET and POST answers; a test sets 500 before acting to make either request fail.
	 */
	private int status = 200;
	private byte[] importBody;
	/**
	 * No-op by default; it runs inside the handler for non-GET requests only.
	 */
	private Runnable duringExport = () -> { };

	@Before
	public void startServer() throws Exception {
		// The path is relative to the working directory, so tests must run from the project root.
		importBody = Files.readAllBytes(Paths.get("stubs/syncserver/data.json"));
		// Port 0 lets the system pick a free port; pointAt then reads back the actual port.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] body = "GET".equals(exchange.getRequestMethod()) ? importBody : "OK".getBytes();
			// This is a reference comparison, which is true only when the POST answer was chosen,
			// so only exports trigger the hook.
			if (body != importBody) {
				// The hook runs before the response is sent, so anything it inserts is already in
				// the provider when the app sees success.
				duringExport.run();
			}
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		pointAt(server.getAddress().getPort());
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/**
	 * Written with commit so the values are stored before any activity reads them.
	 */
	private void pointAt(int port) {
		prefs.edit().putString(context.getString(R.string.pref_key_sync_ip), "localhost")
				.putString(context.getString(R.string.pref_key_sync_port), Integer.toString(port)).commit();
	}

	/**
	 * Entries differ only in posting text. Date 0L is the epoch, which the export sends as
	 * "01.01.1970".
	 */
	private void insertEntry(String postingText) {
		ContentValues values = new ContentValues();
		values.put(Entry.Columns.ACCOUNT, "1200");
		values.put(Entry.Columns.CONTRA_ACCOUNT, "8400");
		values.put(Entry.Columns.DATE, 0L);
		values.put(Entry.Columns.REVENUE, 99.9);
		values.put(Entry.Columns.POSTING_TEXT, postingText);
		values.put(Entry.Columns.TAX_RATE, "A");
		resolver.insert(Entry.CONTENT_URI, values);
	}

	/**
	 * Closes the cursor in finally even if getCount throws.
	 */
	private int count(android.net.Uri uri) {
		Cursor cursor = resolver.query(uri, null, null, null, null);
		try {
			return cursor.getCount();
		} finally {
			cursor.close();
		}
	}

	/**
	 * A fresh activity on each call, so its entry count reflects the current provider contents.
	 */
	private ExportActivity export() {
		return Robolectric.buildActivity(ExportActivity.class).setup().get();
	}

	@Test
	public void exportPostsAllEntriesAndDeletesThemOn200() throws Exception {
		insertEntry("Honorar Mai");
		insertEntry("Honorar Juni");
		// Juli is inserted while the POST is handled. It was not part of the upload, so after the
		// 200 answer it must be the only entry left. This shows the app deletes just what it sent.
		duringExport = () -> insertEntry("Honorar Juli");
		ExportActivity export = export();
		Button button = (Button) export.findViewById(R.id.btn_export);
		assertEquals(context.getResources().getQuantityString(R.plurals.number_of_entries, 2, 2),
				((TextView) export.findViewById(R.id.export_text)).getText().toString());
		assertTrue(button.isEnabled());

		button.performClick();
		Screens.waitFor(() -> context.getString(R.string.export_success_msg).equals(ShadowToast.getTextOfLatestToast()));

		// A single POST carries both entries in one JSON body under "Buchungen".
		assertEquals(1, requests.size());
		String request = requests.get(0);
		assertTrue(request, request.startsWith("POST " + context.getString(R.string.pref_export_url_path) + " {\"Buchungen\":["));
		assertTrue(request, request.contains("\"Buchungstext\":\"Honorar Mai\"") && request.contains("\"Buchungstext\":\"Honorar Juni\""));
		assertTrue(request, request.contains("\"Datum\":\"01.01.1970\"") && request.contains("\"Einnahmen\":99.9,"));
		Cursor left = resolver.query(Entry.CONTENT_URI, null, null, null, null);
		assertEquals(1, left.getCount());
		left.moveToFirst();
		assertEquals("Honorar Juli", Entry.fromCursor(left).getPostingText());
		// The count text refreshes from 2 to 1 after the deletion.
		assertEquals(context.getResources().getQuantityString(R.plurals.number_of_entries, 1, 1),
				((TextView) export.findViewById(R.id.export_text)).getText().toString());
	}

	@Test
	public void failedExportKeepsEntriesAfterOneRetry() throws Exception {
		insertEntry("Honorar");
		status = 500;
		export().findViewById(R.id.btn_export).performClick();
		Screens.waitFor(() -> context.getString(R.string.error_webservice).equals(ShadowToast.getTextOfLatestToast()));
		// With status 500 two requests arrive, so the export retries once, and the entry is kept.
		assertEquals(2, requests.size());
		assertEquals(1, count(Entry.CONTENT_URI));

		pointAt(server.getAddress().getPort());
		// With the server stopped, connecting to the same port fails. The app then shows the
		// network error instead of the web service error.
		server.stop(0);
		export().findViewById(R.id.btn_export).performClick();
		Screens.waitFor(() -> context.getString(R.string.network_error_msg).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, count(Entry.CONTENT_URI));
	}

	@Test
	public void exportWithoutNetworkSendsNothing() throws Exception {
		insertEntry("Honorar");
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		export().findViewById(R.id.btn_export).performClick();
		// Asserted without waiting, because the no-network toast appears synchronously on click;
		// settle then lets pending work finish before checking that nothing was sent.
		assertEquals(context.getString(R.string.no_network_msg), ShadowToast.getTextOfLatestToast());
		Screens.settle();
		assertTrue(requests.isEmpty());
	}

	@Test
	public void exportIsDisabledWithoutEntries() {
		assertFalse(export().findViewById(R.id.btn_export).isEnabled());
	}

	/**
	 * Clicks the import preference by passing its order as the list position to the preference
	 * screen. It then confirms the dialog and waits until the import key exists; the tests below
	 * find that key stored on success and on failure.
	 */
	private void confirmImportInSettings() throws Exception {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
		ImportDataDialogPreference preference = (ImportDataDialogPreference) fragment
				.findPreference(context.getString(R.string.pref_key_import_data));
		fragment.getPreferenceScreen().onItemClick(null, null, preference.getOrder(), 0);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.waitFor(() -> prefs.contains(context.getString(R.string.pref_key_import_data)));
	}

	@Test
	public void importFromServerReplacesAccountsAndLinksThem() throws Exception {
		Screens.insertAccountData(resolver);
		confirmImportInSettings();

		// The trailing space is the empty body of the GET.
		assertEquals("GET " + context.getString(R.string.pref_import_url_path) + " ", requests.get(0));
		assertTrue(prefs.getBoolean(context.getString(R.string.pref_key_import_data), false));
		// Counts come from data.json and replace the rows inserted through Screens.
		assertEquals(6, count(Account.CONTENT_URI));
		assertEquals(3, count(de.pelbebex.android.db.ChartOfAccountsEntry.CONTENT_URI));
		// Account 8400 must come back joined to its chart-of-accounts range, here with tax base
		// "Netto".
		Cursor linked = resolver.query(Account.CONTENT_URI, new String[] { "account.name", "coa_entry.tax_base" },
				"account.account_number=?", new String[] { "8400" }, null);
		assertTrue(linked.moveToFirst());
		assertEquals("Erlöse 19 % USt", linked.getString(0));
		assertEquals("Netto", linked.getString(1));
		Cursor byKeyword = resolver.query(EarProvider.KEYWORD_SEARCH_CONTENT_URI, new String[] { "account.account_number" },
				"keyword like ?", new String[] { "%Toner%" }, null);
		assertTrue(byKeyword.moveToFirst());
		assertEquals("4930", byKeyword.getString(0));
	}

	@Test
	public void failedImportShowsErrorAndPersistsFalse() throws Exception {
		status = 500;
		confirmImportInSettings();
		// The default is true, so reading false proves false was actually stored.
		assertFalse(prefs.getBoolean(context.getString(R.string.pref_key_import_data), true));
		assertEquals(context.getString(R.string.network_error_msg), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bundledAccountsAreImportedOnceFromTheStart() throws Exception {
		EntryListActivity list = Robolectric.buildActivity(EntryListActivity.class).setup().get();
		Intent intent = shadowOf(list).getNextStartedService();
		assertEquals(ImportDataService.IMPORT_FROM_FILE_ACTION, intent.getAction());
		// The service is run by hand because Robolectric only records the start. startCommand(0,
		// 1) delivers the intent once.
		Robolectric.buildIntentService(ImportDataService.class, intent).create().startCommand(0, 1);
		Screens.waitFor(() -> prefs.getBoolean(ImportDataService.PREF_ACCOUNT_DATA_IMPORTED, false));

		assertEquals(10, count(Account.CONTENT_URI));
		EntryListActivity again = Robolectric.buildActivity(EntryListActivity.class).setup().get();
		// With the imported flag set, a second start of the list queues no import.
		assertNull(shadowOf(again).getNextStartedService());
	}
}
