/*
 * Keeps each value in a private shared preferences file named tray, keyed by the URI path, whereas
 * Tray's real provider stores its items in an SQLite database.
 */
package net.grandcentrix.tray.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * Stand-in for Tray's content provider, which no registry here serves: keeps each value in the
 * app's shared preferences under its URI path (base/module/key).
 */
public class TrayContentProvider extends ContentProvider {

    static final String COLUMN_VALUE = "value";

    private SharedPreferences preferences;

    @Override
    public boolean onCreate() {
        preferences = getContext().getSharedPreferences("tray", Context.MODE_PRIVATE);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{COLUMN_VALUE});
        String value = preferences.getString(uri.getPath(), null);
        if (value != null) {
            cursor.addRow(new Object[]{value});
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        preferences.edit().putString(uri.getPath(), values.getAsString(COLUMN_VALUE)).apply();
        return uri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        insert(uri, values);
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return preferences.edit().remove(uri.getPath()).commit() ? 1 : 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
