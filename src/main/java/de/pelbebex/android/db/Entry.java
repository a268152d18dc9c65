/*
 * Entry is one bookkeeping row, kept in three forms: JSON through Gson's @Expose and
 * @SerializedName keys, ContentValues for writing through the content provider, and a Cursor row
 * for reading back. getContentValues and fromCursor are meant to be inverse. Dates go in as epoch
 * milliseconds, amounts as doubles and the tax rate as its enum name, and fromCursor turns each
 * back into a Date, BigDecimal or enum. Columns holds the column names both methods share, along
 * with a derived SQL expression for a signed amount.
 */
package de.pelbebex.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;
import java.util.Date;

public class Entry implements BaseEntity {

    public static final String TABLE_NAME = "entry";

    /**
     * MIME type for a single entry, in the vnd.android.cursor.item form; the dir type below is for
     * a set of entries.
     */
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/de.pelbebex.entry";
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/de.pelbebex.entry";
    /**
     * Dates are stored as epoch milliseconds, so sorting the column ascending by number gives
     * chronological order.
     */
    public static final String DEFAULT_SORT_ORDER = Columns.DATE + " ASC";
    public static final int ID_PATH_POSITION = 1;
    public static final Uri CONTENT_URI = Uri.parse("content://de.pelbebex.provider.EarProvider/entries");
    public static final Uri CONTENT_ID_URI_BASE = Uri.withAppendedPath(CONTENT_URI, "/");

    public interface Columns extends BaseColumns {

        String ACCOUNT = "account";
        String CONTRA_ACCOUNT = "contra_account";
        String DATE = "date";
        String EXPENSE = "expense";
        String EXTRACT_NUMBER = "extract_number";
        String INFO = "info";
        String INVOICE_NUMBER = "invoice_number";
        String POSTING_TEXT = "posting_text";
        String REVENUE = "revenue";
        String TAX_RATE = "tax_rate";
        String UST_ID = "ust_id";

        /**
         * This SQL expression gives a signed amount. With revenue 100 it gives 100, whatever the
         * expense. With revenue 0 and expense 12.5 it gives -12.5. A NULL revenue fails the > 0
         * test and also falls through to the negated expense.
         */
        String AMOUNT = "case when " + REVENUE + " > 0 then " + REVENUE + " else "
                + EXPENSE + " * -1 end";
    }

    @Expose
    @SerializedName("Konto")
    private String account;

    @Expose
    @SerializedName("GegKto")
    private String contraAccount;

    @Expose
    @SerializedName("Datum")
    private Date date;

    @Expose
    @SerializedName("Ausgaben")
    private BigDecimal expense;

    @Expose
    @SerializedName("AuszugNr")
    private String extractNumber;

    @Expose(deserialize = false, serialize = false)
    private long id;

    @Expose
    @SerializedName("Info")
    private String info;

    @Expose
    @SerializedName("ReNr")
    private String invoiceNumber;

    @Expose
    @SerializedName("Buchungstext")
    private String postingText;

    @Expose
    @SerializedName("Einnahmen")
    private BigDecimal revenue;

    @Expose
    @SerializedName("Steuersatz")
    private Constants.TaxRate taxRate;

    @Expose
    @SerializedName("UStID")
    private String ustId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getPostingText() {
        return postingText;
    }

    public void setPostingText(String postingText) {
        this.postingText = postingText;
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getContraAccount() {
        return contraAccount;
    }

    public void setContraAccount(String contraAccount) {
        this.contraAccount = contraAccount;
    }

    public Constants.TaxRate getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(Constants.TaxRate taxRate) {
        this.taxRate = taxRate;
    }

    public String getExtractNumber() {
        return extractNumber;
    }

    public void setExtractNumber(String extractNumber) {
        this.extractNumber = extractNumber;
    }

    public BigDecimal getRevenue() {
        return revenue;
    }

    public void setRevenue(BigDecimal revenue) {
        this.revenue = revenue;
    }

    public BigDecimal getExpense() {
        return expense;
    }

    public void setExpense(BigDecimal expense) {
        this.expense = expense;
    }

    public String getUstId() {
        return ustId;
    }

    public void setUstId(String ustId) {
        this.ustId = ustId;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    /**
     * Every column is put, even when its value is null. A caller that passes these values to an
     * update therefore overwrites stored columns with NULL.
     */
    @Override
    public ContentValues getContentValues() {
        final ContentValues result = new ContentValues();
        result.put(Entry.Columns.ACCOUNT, getAccount());
        result.put(Entry.Columns.CONTRA_ACCOUNT, getContraAccount());
        // A null date is stored as SQL NULL, which fromCursor reads back as null.
        result.put(Entry.Columns.DATE, getDate() != null ? getDate().getTime() : null);
        if (getExpense() == null) {
            // The cast selects the put(String, Double) overload, since a bare null would match
            // several overloads of put.
            result.put(Entry.Columns.EXPENSE, (Double) null);
        } else {
            // Conversion to double can lose BigDecimal precision beyond what a double holds;
            // fromCursor rebuilds the shortest decimal for the double, so 0.1 comes back as 0.1.
            result.put(Entry.Columns.EXPENSE, getExpense().doubleValue());
        }
        result.put(Entry.Columns.EXTRACT_NUMBER, getExtractNumber());
        result.put(Entry.Columns.INFO, getInfo());
        result.put(Entry.Columns.INVOICE_NUMBER, getInvoiceNumber());
        result.put(Entry.Columns.POSTING_TEXT, getPostingText());
        if (getRevenue() == null) {
            result.put(Entry.Columns.REVENUE, (Double) null);
        } else {
            result.put(Entry.Columns.REVENUE, getRevenue().doubleValue());
        }
        // No tax rate is stored as SQL NULL; otherwise the enum name is stored so fromCursor can
        // rebuild it with valueOf.
        result.put(Entry.Columns.TAX_RATE, getTaxRate() != null ? getTaxRate().name() : null);
        result.put(Entry.Columns.UST_ID, getUstId());

        // The id is always included. An Entry that was never read from a cursor and never had
        // setId called carries 0, the default for a long.
        result.put(Columns._ID, getId());
        return result;
    }

    /**
     * This reads the row the cursor is already on and does not move it, so the caller must
     * position it first. A null cursor gives null. Each column has its own try block, so a missing
     * or unreadable column nulls only that field. getColumnIndex returns -1 for an unknown name,
     * and the read that follows fails and is caught.
     */
    public static Entry fromCursor(final Cursor cursor) {
        final Entry result;
        if (cursor != null) {
            result = new Entry();
            try {
                // A NULL text column makes getString return null, so the field ends up null
                // whether the column is NULL or absent.
                result.setAccount(cursor.getString(cursor.getColumnIndex(Entry.Columns.ACCOUNT)));
            } catch (Exception e) {
                result.setAccount(null);
            }
            try {
                result.setContraAccount(cursor.getString(cursor
                        .getColumnIndex(Entry.Columns.CONTRA_ACCOUNT)));
            } catch (Exception e) {
                result.setContraAccount(null);
            }
            try {
                // A NULL date column gives null, not the epoch.
                result.setDate(cursor.isNull(cursor.getColumnIndex(Entry.Columns.DATE)) ? null
                        : new Date(cursor.getLong(cursor.getColumnIndex(Entry.Columns.DATE))));
            } catch (Exception e) {
                result.setDate(null);
            }
            try {
                // isNull is checked first because getDouble on a NULL column reads as 0, which
                // would turn "no expense" into a zero amount.
                if (cursor.isNull(cursor.getColumnIndex(Entry.Columns.EXPENSE))) {
                    result.setExpense(null);
                } else {
                    // BigDecimal.valueOf gives the double's shortest decimal form, so a stored
                    // 0.1 reads back as 0.1.
                    result.setExpense(BigDecimal.valueOf(cursor.getDouble(cursor
                            .getColumnIndex(Entry.Columns.EXPENSE))));
                }
            } catch (Exception e) {
                result.setExpense(null);
            }
            try {
                if (cursor.isNull(cursor.getColumnIndex(Entry.Columns.REVENUE))) {
                    result.setRevenue(null);
                } else {
                    result.setRevenue(BigDecimal.valueOf(cursor.getDouble(cursor
                            .getColumnIndex(Entry.Columns.REVENUE))));
                }
            } catch (Exception e) {
                result.setRevenue(null);
            }
            try {
                result.setExtractNumber(cursor.getString(cursor
                        .getColumnIndex(Entry.Columns.EXTRACT_NUMBER)));
            } catch (Exception e) {
                result.setExtractNumber(null);
            }
            try {
                result.setInfo(cursor.getString(cursor.getColumnIndex(Entry.Columns.INFO)));
            } catch (Exception e) {
                result.setInfo(null);
            }
            try {
                result.setId(cursor.getLong(cursor
                        .getColumnIndex(Entry.Columns._ID)));
            } catch (Exception e) {
                // A missing _ID column gives -1, which keeps it apart from the 0 that a new,
                // unsaved Entry carries.
                result.setId(-1l);
            }
            try {
                result.setInvoiceNumber(cursor.getString(cursor
                        .getColumnIndex(Entry.Columns.INVOICE_NUMBER)));
            } catch (Exception e) {
                result.setInvoiceNumber(null);
            }
            try {
                result.setPostingText(cursor.getString(cursor
                        .getColumnIndex(Entry.Columns.POSTING_TEXT)));
            } catch (Exception e) {
                result.setPostingText(null);
            }
            try {
                // A NULL column passes null to valueOf, which throws. An unknown name throws too.
                // Both are caught and leave the tax rate null.
                result.setTaxRate(Constants.TaxRate.valueOf(cursor.getString(cursor
                        .getColumnIndex(Entry.Columns.TAX_RATE))));
            } catch (Exception e) {
                result.setTaxRate(null);
            }
            try {
                result.setUstId(cursor.getString(cursor.getColumnIndex(Entry.Columns.UST_ID)));
            } catch (Exception e) {
                result.setUstId(null);
            }
        } else {
            result = null;
        }
        return result;
    }
}
