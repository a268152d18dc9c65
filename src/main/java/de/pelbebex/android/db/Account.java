/*
 * Holds one account as a bean that moves between three forms: JSON through Gson, keyed by the
 * German names in the annotations; a ContentValues row built by getContentValues; and a new
 * instance rebuilt from a Cursor row by fromCursor. In the database, dates are epoch milliseconds
 * and the default tax rate is its enum name. The id is kept out of JSON in both directions.
 * fromCursor reads the cursor's current row and looks up each column by name.
 */
package de.pelbebex.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import de.pelbebex.android.util.StringUtils;

import java.util.Date;
import java.util.List;

public class Account implements BaseEntity {

    public static final String TABLE_NAME = "account";

    /**
     * Column names of the account table; _ID comes from BaseColumns and holds the row id.
     */
    public interface Columns extends BaseColumns {

        String ACCOUNT_NUMBER = "account_number";

        String ACCOUNT_NAME = "name";

        String VALID_FROM = "valid_from";

        String VALID_UNTIL = "valid_until";

        String VISIBILITY = "visiblity";

        String KEYWORDS = "keywords";

        String DEFAULT_TAX_RATE = "default_tax_rate";

        String DEFAULT_COLUMN = "default_column";
    }

    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/de.pelbebex.account";

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/de.pelbebex.account";

    /**
     * Left-pads the account number with ten zeros and keeps the last ten characters, so text
     * compares like numbers: '400' becomes '0000000400' and sorts before '1200' as '0000001200'. A
     * number longer than ten characters is cut to its last ten.
     */
    public static final String DEFAULT_SORT_ORDER = "substr('0000000000' || " + TABLE_NAME + "." + Columns.ACCOUNT_NUMBER
            + ", -10, 10) ASC";

    public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + "/accounts");

    public static final Uri CONTENT_ID_URI_BASE = Uri.withAppendedPath(CONTENT_URI, "/");

    /**
     * Segment 0 of CONTENT_URI's path is 'accounts', so index 1 is the first segment appended
     * after it.
     */
    public static final int ID_PATH_POSITION = 1;

    @Expose
    @SerializedName("KontoNr")
    private String accountNumber;

    @Expose
    @SerializedName("StdSpalte")
    private String defaultColumn;

    @Expose
    @SerializedName("StdSSchl")
    private Constants.TaxRate defaultTaxRate;

    /**
     * Excluded from JSON both ways; fromCursor fills it from the _ID column.
     */
    @Expose(deserialize = false, serialize = false)
    private long id;

    @Expose
    @SerializedName("Keywords")
    private String keywords;

    @Expose
    @SerializedName("KontoName")
    private String name;

    @Expose
    @SerializedName("gueltigVon")
    private Date validFrom;

    @Expose
    @SerializedName("gueltigBis")
    private Date validUntil;

    @Expose
    @SerializedName("Sichtbar")
    private boolean visibility;

    public Account() {
    }

    /**
     * Field-by-field shallow copy: the two Date objects are shared with the source, so changing
     * one through setTime shows in both.
     */
    public Account(Account copy) {
        this.accountNumber = copy.accountNumber;
        this.defaultColumn = copy.defaultColumn;
        this.defaultTaxRate = copy.defaultTaxRate;
        this.id = copy.id;
        this.keywords = copy.keywords;
        this.name = copy.name;
        this.validFrom = copy.validFrom;
        this.validUntil = copy.validUntil;
        this.visibility = copy.visibility;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getAccountNumber() {
        return this.accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getValidFrom() {
        return this.validFrom;
    }

    public void setValidFrom(Date validFrom) {
        this.validFrom = validFrom;
    }

    public Date getValidUntil() {
        return this.validUntil;
    }

    public void setValidUntil(Date validUntil) {
        this.validUntil = validUntil;
    }

    public boolean isVisibility() {
        return this.visibility;
    }

    public void setVisibility(boolean visibility) {
        this.visibility = visibility;
    }

    public Constants.TaxRate getDefaultTaxRate() {
        return defaultTaxRate;
    }

    public void setDefaultTaxRate(Constants.TaxRate defaultTaxRate) {
        this.defaultTaxRate = defaultTaxRate;
    }

    public String getDefaultColumn() {
        return defaultColumn;
    }

    public void setDefaultColumn(String defaultColumn) {
        this.defaultColumn = defaultColumn;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    /**
     * Keywords are kept as one ';'-separated string; this splits that string on ';' on every call.
     */
    public List<String> getKeywordsAsList() {
        return StringUtils.getStringList(keywords, ';');
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put(Columns._ID, this.id);
        values.put(Columns.ACCOUNT_NUMBER, this.accountNumber);
        values.put(Columns.ACCOUNT_NAME, this.name);
        values.put(Columns.DEFAULT_COLUMN, this.defaultColumn);
        // Stores the enum name, e.g. 'A' for TaxRate.A, which fromCursor turns back by its first
        // character.
        values.put(Columns.DEFAULT_TAX_RATE, this.defaultTaxRate != null ? this.defaultTaxRate.name() : null);
        values.put(Columns.VALID_FROM, this.validFrom != null ? this.validFrom.getTime() : null);
        values.put(Columns.VALID_UNTIL, this.validUntil != null ? this.validUntil.getTime() : null);
        values.put(Columns.VISIBILITY, this.visibility);
        values.put(Columns.KEYWORDS, this.keywords);
        return values;
    }

    /**
     * Returns null for a null cursor; otherwise builds a new Account from the current row without
     * moving the cursor.
     */
    public static Account fromCursor(Cursor cursor) {
        if (cursor != null) {
            Account entity = new Account();
            entity.setAccountNumber(cursor.getString(cursor.getColumnIndex(Columns.ACCOUNT_NUMBER)));
            entity.setDefaultColumn(cursor.getString(cursor.getColumnIndex(Columns.DEFAULT_COLUMN)));
            String defaultTaxRate = cursor.getString(cursor.getColumnIndex(Columns.DEFAULT_TAX_RATE));
            // Empty or blank text counts as no rate. Otherwise only the first character is
            // decoded, so 'B' gives TaxRate.B, and a character that getTaxRate does not know gives
            // null.
            if (org.springframework.util.StringUtils.hasText(defaultTaxRate)) {
                entity.setDefaultTaxRate(Constants.TaxRate.getTaxRate(defaultTaxRate.charAt(0)));
            } else {
                entity.setDefaultTaxRate(null);
            }
            entity.setId(cursor.getLong(cursor.getColumnIndex(Columns._ID)));
            entity.setKeywords(cursor.getString(cursor.getColumnIndex(Columns.KEYWORDS)));
            entity.setName(cursor.getString(cursor.getColumnIndex(Columns.ACCOUNT_NAME)));
            // A NULL date column stays null instead of becoming the epoch.
            entity.setValidFrom(cursor.isNull(cursor.getColumnIndex(Columns.VALID_FROM)) ? null
                    : new Date(cursor.getLong(cursor.getColumnIndex(Columns.VALID_FROM))));
            entity.setValidUntil(cursor.isNull(cursor.getColumnIndex(Columns.VALID_UNTIL)) ? null
                    : new Date(cursor.getLong(cursor.getColumnIndex(Columns.VALID_UNTIL))));
            // booleans are stored by SQLite as 1/0
            String visibility = cursor.getString(cursor.getColumnIndex(Columns.VISIBILITY));
            // Accepts '1' or 'true' in any case; null, '0' and any other text give false.
            entity.setVisibility("1".equals(visibility) || Boolean.parseBoolean(visibility));
            return entity;
        } else {
            return null;
        }
    }
}
