/*
 * Builds content URIs for the Tray provider: the constructor derives a public and an internal base
 * URI once from the context, and uriBuilder hands out a fluent builder that chooses one base, then
 * appends module and key path segments and an optional backup flag.
 */
package net.grandcentrix.tray.provider;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;

import net.grandcentrix.tray.core.TrayStorage;

class TrayUris {

    /**
     * As an inner class it reads the outer base URIs directly, so a builder exists only through a
     * TrayUris instance.
     */
    public final class UriBuilder {

        private String module;

        private String key;

        private TrayStorage.Type type = TrayStorage.Type.UNDEFINED;

        private boolean internal;

        public UriBuilder(final Context context) {
            // This assigns the outer mContext, replacing whatever context the outer constructor
            // stored with the application context.
            mContext = context.getApplicationContext();
        }

        public Uri build() {

            Uri uri = internal ? mBackupUri : mContentUri;

            Uri.Builder b = uri.buildUpon();
            // Module is appended before key, so module "m", key "k" and type USER give
            // base/m/k?backup=true, while a key alone gives base/k.
            if (module != null) {
                b.appendPath(module);
            }

            if (key != null) {
                b.appendPath(key);
            }

            // UNDEFINED adds no query parameter at all; USER gives "true" and any other type gives
            // "false".
            if (type != TrayStorage.Type.UNDEFINED) {
                // distinguish between backup relevant entries and device only entries by adding
                // the backup argument to the query.
                b.appendQueryParameter("backup", TrayStorage.Type.USER.equals(type) ? "true" :
                        "false");
            }

            return b.build();
        }

        public UriBuilder setInternal(boolean internal) {
            this.internal = internal;
            return this;
        }

        public UriBuilder setKey(String key) {
            this.key = key;
            return this;
        }

        public UriBuilder setModule(String module) {
            this.module = module;
            return this;
        }

        public UriBuilder setType(TrayStorage.Type type) {
            this.type = type;
            return this;
        }
    }

    private final Uri mBackupUri;

    private final Uri mContentUri;

    private Context mContext;

    TrayUris(@NonNull Context context) {
        this.mContext = context;
        mContentUri = TrayContract.generateContentUri(mContext);
        mBackupUri = TrayContract.generateInternalContentUri(mContext);
    }

    public UriBuilder uriBuilder() {
        return new UriBuilder(mContext);
    }
}
