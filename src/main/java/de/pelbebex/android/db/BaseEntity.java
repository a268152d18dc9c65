/*
 * Supplies the shared content-URI prefix and requires entities to export their fields as
 * ContentValues.
 */
package de.pelbebex.android.db;

import android.content.ContentValues;

public interface BaseEntity {

    public static final String SCHEME = "content://";

    public static final String AUTHORITY = "de.pelbebex.provider.EarProvider";

    public ContentValues getContentValues();
}
