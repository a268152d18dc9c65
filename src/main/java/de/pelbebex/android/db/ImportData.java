package de.pelbebex.android.db;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * What the sync server sends on import: the chart of accounts and the accounts.
 */
public class ImportData {

    /**
     * Keys are read as the server sends them. A missing key leaves the list null.
     */
    @Expose
    @SerializedName("Konten")
    private List<Account> accounts;

    @Expose
    @SerializedName("Kontenrahmen")
    private List<ChartOfAccountsEntry> chartOfAccountsEntries;

    /**
     * This may return null if the import had no "Konten" key.
     */
    public List<Account> getAccounts() {
        return accounts;
    }

    public List<ChartOfAccountsEntry> getChartOfAccountsEntries() {
        return chartOfAccountsEntries;
    }
}
