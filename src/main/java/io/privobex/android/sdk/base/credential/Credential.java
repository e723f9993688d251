/*
 * Holds the app credential as static, process-wide state. setContext stores an application
 * context; validate reads the key from the manifest meta-data and then sets key and authorized, or
 * clears both when the key is absent or empty. A Credential instance snapshots key and authorized
 * when it is built, and parceling writes that snapshot. Unparceling overwrites the receiving
 * process's static state, so reading a Credential replaces whatever that process had validated.
 */
package io.privobex.android.sdk.base.credential;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import io.privobex.android.sdk.base.interfaces.OnResultListener;

/**
 * The app's credential: the key in its manifest meta-data {@link #META_DATA_CREDENTIAL}. The state
 * is process wide; a Credential carries it across processes, and reading one from a parcel restores
 * it there.
 */
public class Credential implements Parcelable {

    public static final String META_DATA_CREDENTIAL = "io.privobex.sdk.CREDENTIAL";

    /**
     * Set only through setContext, which stores the application context rather than the caller's.
     */
    private static Context context;
    private static String key;
    private static boolean authorized;

    private final String parcelKey;
    private final boolean parcelAuthorized;

    /**
     * Captures the current key and state.
     */
    public Credential() {
        // Snapshot only: a later validate does not change this instance.
        this(key, authorized);
    }

    private Credential(String key, boolean authorized) {
        this.parcelKey = key;
        this.parcelAuthorized = authorized;
    }

    public static void setContext(Context context) {
        // Holding the application context keeps the static field from pinning a short-lived
        // activity.
        Credential.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    public static boolean isAuthorized() {
        return authorized;
    }

    /**
     * The key, or null until a validation has succeeded.
     */
    public static String getKey() {
        return key;
    }

    /**
     * Reads the key from the app's manifest; only a present, non-empty key authorizes.
     */
    public static void validate(OnResultListener<Void, CredentialFailReason> listener) {
        // Without a context, validate fails without touching key or authorized.
        if (context == null) {
            listener.onFailure(CredentialFailReason.NO_CONTEXT);
            return;
        }
        String appKey = null;
        // A package that cannot be found leaves appKey null, which is handled like an absent key.
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                appKey = info.metaData.getString(META_DATA_CREDENTIAL);
            }
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        // Both null and "" fail, and they reset any state authorized earlier, so a removed key
        // de-authorizes.
        if (TextUtils.isEmpty(appKey)) {
            key = null;
            authorized = false;
            listener.onFailure(CredentialFailReason.NO_CREDENTIAL);
            return;
        }
        key = appKey;
        authorized = true;
        listener.onSuccess(null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(parcelKey);
        // The boolean travels as byte 1 or 0, after the string; createFromParcel must read in that
        // same order.
        dest.writeByte((byte) (parcelAuthorized ? 1 : 0));
    }

    public static final Creator<Credential> CREATOR = new Creator<Credential>() {
        @Override
        public Credential createFromParcel(Parcel in) {
            Credential credential = new Credential(in.readString(), in.readByte() != 0);
            // Reading a parcel is not side-effect free: it replaces this process's static key and
            // authorized state.
            key = credential.parcelKey;
            authorized = credential.parcelAuthorized;
            return credential;
        }

        @Override
        public Credential[] newArray(int size) {
            return new Credential[size];
        }
    };
}
