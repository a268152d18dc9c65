/*
 * Holds one range of account numbers, from start to end, with a tax base, validity dates and a
 * string of tax-rate letter codes. Like Account, it moves between Gson JSON with German keys,
 * ContentValues from getContentValues, and an instance rebuilt from a Cursor row by fromCursor.
 * The tax rates stay as their raw string in JSON and in the database, and are decoded into TaxRate
 * constants only when getValidTaxRates is called. The tax base is stored by enum name and read
 * back through TaxBase.fromString.
 */
package de.pelbebex.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import de.pelbebex.android.db.Constants.TaxBase;
import de.pelbebex.android.db.Constants.TaxRate;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChartOfAccountsEntry implements BaseEntity {

    public static final String TABLE_NAME = "coa_entry";

    /**
     * Column names of the coa_entry table; _ID is inherited from BaseColumns.
     */
    public interface Columns extends BaseColumns {

        String START_ACCOUNT_NUMBER = "start_account_number";

        String END_ACCOUNT_NUMBER = "end_account_number";

        String TAX_BASE = "tax_base";

        String VALID_FROM = "valid_from";

        String VALID_UNTIL = "valid_until";

        String VALID_TAX_RATES = "valid_tax_rates";

        String ZM = "zm";
    }

    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/de.pelbebex.coa_entry";

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/de.pelbebex.coa_entry";

    /**
     * Sorts by plain text comparison of the start number, so '1000' comes before '900'; unlike
     * Account's order, there is no zero padding.
     */
    public static final String DEFAULT_SORT_ORDER = Columns.START_ACCOUNT_NUMBER + " ASC";

    /**
     * The path segment is the table name, so the collection URI ends in '/coa_entry'.
     */
    public static final Uri CONTENT_URI = Uri.parse(BaseEntity.SCHEME + BaseEntity.AUTHORITY + "/" + TABLE_NAME);

    public static final Uri CONTENT_ID_URI_BASE = Uri.withAppendedPath(CONTENT_URI, "/");

    public static final int ID_PATH_POSITION = 1;

    @Expose
    @SerializedName("bisKto")
    private String endAccountNumber;

    /**
     * Excluded from JSON both ways; fromCursor fills it from the _ID column.
     */
    @Expose(deserialize = false, serialize = false)
    private long id;

    @Expose
    @SerializedName("vonKto")
    private String startAccountNumber;

    @Expose
    @SerializedName("Grundlage")
    private TaxBase taxBase;

    @Expose
    @SerializedName("gueltigVon")
    private Date validFrom;

    @Expose
    @SerializedName("gueltigBis")
    private Date validUntil;

    /**
     * Letter codes of the allowed tax rates, one character per rate, e.g. 'AB'. They are kept
     * undecoded and written to the database unchanged.
     */
    @Expose
    @SerializedName("Steuer")
    private String validTaxRatesRaw;

    @Expose
    @SerializedName("ZM")
    private String zm;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getStartAccountNumber() {
        return startAccountNumber;
    }

    public void setStartAccountNumber(String startAccountNumber) {
        this.startAccountNumber = startAccountNumber;
    }

    public String getEndAccountNumber() {
        return endAccountNumber;
    }

    public void setEndAccountNumber(String endAccountNumber) {
        this.endAccountNumber = endAccountNumber;
    }

    public Date getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(Date validFrom) {
        this.validFrom = validFrom;
    }

    public Date getValidUntil() {
        return validUntil;
    }

    public void setValidUntil(Date validUntil) {
        this.validUntil = validUntil;
    }

    public String getValidTaxRatesRaw() {
        return validTaxRatesRaw;
    }

    public void setValidTaxRatesRaw(String validTaxRates) {
        this.validTaxRatesRaw = validTaxRates;
    }

    /**
     * Decodes each character with TaxRate.getTaxRate and drops those it does not know, keeping
     * order and repeats: 'AB0x' gives [A, B, NULL]. A null raw string gives an empty list, and
     * each call builds a new list.
     */
    public List<TaxRate> getValidTaxRates() {
        List<TaxRate> list = new ArrayList<TaxRate>();
        if (this.validTaxRatesRaw != null) {
            for (int i = 0; i < validTaxRatesRaw.length(); i++) {
                TaxRate taxRate = TaxRate.getTaxRate(validTaxRatesRaw.charAt(i));
                if (taxRate != null) {
                    list.add(taxRate);
                }
            }
        }
        return list;
    }

    public String getZm() {
        return zm;
    }

    public void setZm(String zm) {
        this.zm = zm;
    }

    public TaxBase getTaxBase() {
        return taxBase;
    }

    public void setTaxBase(TaxBase taxBase) {
        this.taxBase = taxBase;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put(Columns._ID, this.id);
        values.put(Columns.END_ACCOUNT_NUMBER, this.endAccountNumber);
        values.put(Columns.START_ACCOUNT_NUMBER, this.startAccountNumber);
        // Writes 'Brutto', 'Netto' or 'NULL'. fromCursor reads these back case-insensitively, but
        // a null field reads back as TaxBase.NULL, not null.
        values.put(Columns.TAX_BASE, this.taxBase != null ? this.taxBase.name() : null);
        values.put(Columns.VALID_FROM, this.validFrom != null ? this.validFrom.getTime() : null);
        values.put(Columns.VALID_UNTIL, this.validUntil != null ? this.validUntil.getTime() : null);
        values.put(Columns.VALID_TAX_RATES, this.validTaxRatesRaw);
        values.put(Columns.ZM, this.zm);
        return values;
    }

    /**
     * Returns null for a null cursor; otherwise reads the current row without moving the cursor.
     */
    public static ChartOfAccountsEntry fromCursor(Cursor cursor) {
        if (cursor != null) {
            ChartOfAccountsEntry entity = new ChartOfAccountsEntry();
            entity.setEndAccountNumber(cursor.getString(cursor.getColumnIndex(Columns.END_ACCOUNT_NUMBER)));
            entity.setId(cursor.getLong(cursor.getColumnIndex(Columns._ID)));
            entity.setStartAccountNumber(cursor.getString(cursor.getColumnIndex(Columns.START_ACCOUNT_NUMBER)));
            // fromString never returns null: a missing column value or unknown text becomes
            // TaxBase.NULL.
            entity.setTaxBase(TaxBase.fromString(cursor.getString(cursor.getColumnIndex(Columns.TAX_BASE))));
            // A NULL date column stays null instead of becoming the epoch.
            entity.setValidFrom(cursor.isNull(cursor.getColumnIndex(Columns.VALID_FROM)) ? null
                    : new Date(cursor.getLong(cursor.getColumnIndex(Columns.VALID_FROM))));
            entity.setValidUntil(cursor.isNull(cursor.getColumnIndex(Columns.VALID_UNTIL)) ? null
                    : new Date(cursor.getLong(cursor.getColumnIndex(Columns.VALID_UNTIL))));
            // No check happens here; letters that TaxRate does not know only drop out later in
            // getValidTaxRates.
            entity.setValidTaxRatesRaw(cursor.getString(cursor.getColumnIndex(Columns.VALID_TAX_RATES)));
            entity.setZm(cursor.getString(cursor.getColumnIndex(Columns.ZM)));
            return entity;
        } else {
            return null;
        }
    }
}
