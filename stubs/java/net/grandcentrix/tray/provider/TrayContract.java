package net.grandcentrix.tray.provider;

import android.content.Context;
import android.net.Uri;

/** Stand-in for Tray's contract, which no registry here serves: the provider's two base URIs. */
class TrayContract {

    static Uri generateContentUri(Context context) {
        return Uri.parse("content://" + context.getPackageName() + ".tray/preferences");
    }

    static Uri generateInternalContentUri(Context context) {
        return Uri.parse("content://" + context.getPackageName() + ".tray/internal_preferences");
    }
}
