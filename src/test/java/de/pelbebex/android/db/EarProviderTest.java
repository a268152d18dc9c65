/*
 * Robolectric tests of the content provider's account queries, using ranges and accounts inserted
 * through the resolver. Querying Account.CONTENT_URI returns each account joined to the tax base
 * of its chart-of-accounts range, ordered by numeric value. KEYWORD_SEARCH_CONTENT_URI matches
 * single keywords. Rows inserted without validity dates read back with null dates.
 */
package de.pelbebex.android.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EarProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Sets only the range bounds and tax base and leaves both validity columns unset, which the
     * second test relies on.
     */
    private void insertRange(String start, String end, String taxBase) {
        ContentValues values = new ContentValues();
        values.put(ChartOfAccountsEntry.Columns.START_ACCOUNT_NUMBER, start);
        values.put(ChartOfAccountsEntry.Columns.END_ACCOUNT_NUMBER, end);
        values.put(ChartOfAccountsEntry.Columns.TAX_BASE, taxBase);
        resolver.insert(ChartOfAccountsEntry.CONTENT_URI, values);
    }

    /**
     * keywords may be null, as for account 9.
     */
    private void insertAccount(String number, String keywords) {
        ContentValues values = new ContentValues();
        values.put(Account.Columns.ACCOUNT_NUMBER, number);
        values.put(Account.Columns.KEYWORDS, keywords);
        resolver.insert(Account.CONTENT_URI, values);
    }

    @Test
    public void accountsAreLinkedToTheirRangeAndListedByNumericValue() {
        insertRange("900", "999", "Brutto");
        insertRange("1000", "1999", "Netto");
        insertAccount("1200", "Bank;Konto");
        insertAccount("950", "Konto");
        insertAccount("9", null);

        Cursor cursor = resolver.query(Account.CONTENT_URI,
                new String[] { "account.account_number", "coa_entry.tax_base" }, null, null, null);
        // Three rows for three accounts: the join with two ranges adds no duplicates.
        assertEquals(3, cursor.getCount());
        cursor.moveToNext();
        // The order 9, 950, 1200 is numeric. Ordering as strings would put "1200" first.
        assertEquals("9", cursor.getString(0));
        // Account 9 lies in no range, yet it is still returned, with a null tax base.
        assertNull(cursor.getString(1));
        cursor.moveToNext();
        assertEquals("950", cursor.getString(0));
        assertEquals("Brutto", cursor.getString(1));
        cursor.moveToNext();
        assertEquals("1200", cursor.getString(0));
        assertEquals("Netto", cursor.getString(1));

        Cursor keyword = resolver.query(EarProvider.KEYWORD_SEARCH_CONTENT_URI,
                new String[] { "account.account_number" }, "keyword = ?", new String[] { "Konto" }, null);
        // "Konto" matches both 950 and 1200, whose "Bank;Konto" is split at ';' into separate
        // keywords. Account 9 has no keywords and adds nothing.
        assertEquals(2, keyword.getCount());
    }

    @Test
    public void accountsAndRangesWithoutValidityAreReadBackWithoutDates() {
        insertRange("1000", "1999", "Netto");
        insertAccount("1200", "Bank");

        // A null projection returns every column that Account.fromCursor reads.
        Cursor account = resolver.query(Account.CONTENT_URI, null, null, null, null);
        account.moveToFirst();
        Account readAccount = Account.fromCursor(account);
        // With no validity stored, fromCursor yields null dates rather than a default date.
        assertNull(readAccount.getValidFrom());
        assertNull(readAccount.getValidUntil());
        Cursor range = resolver.query(ChartOfAccountsEntry.CONTENT_URI, null, null, null, null);
        range.moveToFirst();
        ChartOfAccountsEntry readRange = ChartOfAccountsEntry.fromCursor(range);
        assertNull(readRange.getValidFrom());
        assertNull(readRange.getValidUntil());
    }
}
