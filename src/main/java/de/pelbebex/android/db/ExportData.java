package de.pelbebex.android.db;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * What the export sends to the sync server: all stored entries.
 */
public class ExportData {

    @Expose
    @SerializedName("Buchungen")
    private List<Entry> entries;

    public void setEntries(List<Entry> entries) {
        this.entries = entries;
    }
}
