package de.pelbebex.android.db;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * An Account plus its tax base and the tax rates allowed for it, read from extra cursor columns.
 */
public class ExtendedAccount extends Account {

    /**
     * Returns null for a null cursor. Unlike Entry.fromCursor nothing is caught, so a missing
     * column throws; a NULL valid_tax_rates (an account in no range) gives no tax rates.
     */
    public static ExtendedAccount fromCursor(final Cursor cursor) {
        final ExtendedAccount result;
        if (cursor != null) {
            final Account acc = Account.fromCursor(cursor);
            result = new ExtendedAccount(acc);
            result.setTaxBase(Constants.TaxBase.fromString(cursor.getString(cursor
                    .getColumnIndex("tax_base"))));
            final String taxRateStr = cursor.getString(cursor
                    .getColumnIndex("valid_tax_rates"));
            final List<Constants.TaxRate> taxRates = new ArrayList<>();
            // Each character names one tax rate; characters getTaxRate does not know are skipped,
            // so an empty string or NULL gives an empty list.
            for (int i = 0; taxRateStr != null && i < taxRateStr.length(); i++) {
                final Constants.TaxRate rate = Constants.TaxRate.getTaxRate(taxRateStr.charAt(i));
                if (rate != null) {
                    taxRates.add(rate);
                }
            }
            result.setValidTaxRates(taxRates);
        } else {
            result = null;
        }
        return result;
    }

    private Constants.TaxBase taxBase;
    private List<Constants.TaxRate> validTaxRates;

    public ExtendedAccount(Account account) {
        super(account);
    }

    public ExtendedAccount() {
        super();
    }

    public Constants.TaxBase getTaxBase() {
        return taxBase;
    }

    public void setTaxBase(Constants.TaxBase taxBase) {
        this.taxBase = taxBase;
    }

    public List<Constants.TaxRate> getValidTaxRates() {
        return validTaxRates;
    }

    public void setValidTaxRates(List<Constants.TaxRate> validTaxRates) {
        this.validTaxRates = validTaxRates;
    }
}
