/*
 * Reads and writes one module's string values through the ContentResolver, taking the first column
 * of the first row on read and inserting a single value column on write.
 */
package net.grandcentrix.tray.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import net.grandcentrix.tray.core.TrayStorage;

/**
 * Stand-in for Tray's provider storage, which no registry here serves: one module's values, read
 * and written through the ContentResolver on the URIs that TrayUris builds.
 */
public class ContentProviderStorage extends TrayStorage {

    private final Context context;
    private final String module;
    private final Type type;
    private final TrayUris trayUris;

    public ContentProviderStorage(Context context, String module, Type type) {
        this.context = context.getApplicationContext();
        this.module = module;
        this.type = type;
        this.trayUris = new TrayUris(this.context);
    }

    @Override
    public String get(String key) {
        Cursor cursor = context.getContentResolver().query(
                trayUris.uriBuilder().setModule(module).setKey(key).setType(type).build(),
                null, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    @Override
    public void put(String key, String value) {
        ContentValues values = new ContentValues();
        values.put(TrayContentProvider.COLUMN_VALUE, value);
        context.getContentResolver().insert(
                trayUris.uriBuilder().setModule(module).setKey(key).setType(type).build(), values);
    }
}
