/*
 * Runs on the IntentService worker thread, one intent at a time. It reads a JSON asset named by
 * the FILE_NAME extra and parses it into ImportData, with DateTypeAdapter handling dates. It then
 * clears the account-keyword, keyword and account tables, inserts every parsed account, and
 * records success or failure under PREF_ACCOUNT_DATA_IMPORTED in the default shared preferences.
 */
package de.pelbebex.android.service;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.GsonBuilder;

import de.pelbebex.android.db.Account;
import de.pelbebex.android.db.EarProvider;
import de.pelbebex.android.db.ImportData;
import de.pelbebex.android.json.DateTypeAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Date;
import java.util.List;

public class ImportDataService extends IntentService {

    public static final String IMPORT_FROM_FILE_ACTION = "de.pelbebex.android.service.ImportDataService.IMPORT_FROM_FILE_ACTION";

    public static final String FILE_NAME = "filename";

    public static final String PREF_ACCOUNT_DATA_IMPORTED = "accountDataImported";

    private static final String SERVICE_NAME = "EarDieBuchhaltungImportService";

    public ImportDataService() {
        super(SERVICE_NAME);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Intents with any other action are ignored and leave the preference unchanged.
        if (IMPORT_FROM_FILE_ACTION.equals(intent.getAction())) {
            importFromFile(intent);
        }
    }

    private void importFromFile(final Intent intent) {
        final String filename = intent.getStringExtra(FILE_NAME);
        final GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(Date.class, new DateTypeAdapter());
        try {
            // The name is a path inside the app's assets, not a file on storage.
            final InputStream is = getAssets().open(filename);
            final ImportData data;
            // Closing the reader closes the asset stream as well.
            try (final Reader reader = new InputStreamReader(is)) {
                data = gsonBuilder.create()
                        .fromJson(reader, ImportData.class);
            }

            //delete all material
            getContentResolver().delete(EarProvider.AccountKeyword.CONTENT_URI, null, null);
            // The account-keyword rows are deleted first, then keywords, then accounts. The
            // deletes happen only after parsing has finished, so a read failure leaves the tables
            // as they were.
            getContentResolver().delete(EarProvider.Keyword.CONTENT_URI, null, null);
            getContentResolver().delete(Account.CONTENT_URI, null, null);

            final List<Account> accounts = data.getAccounts();

            for (final Account account : accounts) {
                //put in database
                final ContentValues values = account.getContentValues();
                // The _id is cleared so that each insert gets a new id from the database instead
                // of the value carried in the account.
                values.put("_id", (Long) null);
                getContentResolver().insert(
                        Account.CONTENT_URI, values);
            }
            final SharedPreferences sp = PreferenceManager
                    .getDefaultSharedPreferences(getApplicationContext());
            // commit writes synchronously, which is acceptable on this worker thread.
            sp.edit().putBoolean(PREF_ACCOUNT_DATA_IMPORTED, true).commit();
        } catch (IOException e) {
            final SharedPreferences sp = PreferenceManager
                    .getDefaultSharedPreferences(getApplicationContext());
            // An IOException from opening or reading the asset records false.
            sp.edit().putBoolean(PREF_ACCOUNT_DATA_IMPORTED, false).commit();
        }
    }
}
