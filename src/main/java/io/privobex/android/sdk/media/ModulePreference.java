/*
 * Provides a Tray preference for one module, stored through a ContentProviderStorage; the shorter
 * constructors fill in defaults and delegate to the full one.
 */
package io.privobex.android.sdk.media;

import android.content.Context;
import android.support.annotation.NonNull;

import net.grandcentrix.tray.core.AbstractTrayPreference;
import net.grandcentrix.tray.core.TrayStorage;
import net.grandcentrix.tray.provider.ContentProviderStorage;

/**
 * Tray preference for a given module, backed by a content provider storage.
 */
public class ModulePreference extends AbstractTrayPreference<ContentProviderStorage> {

    public ModulePreference(@NonNull final Context context, @NonNull final String module, final int version, TrayStorage.Type type) {
        super(new ContentProviderStorage(context, module, type), version);
    }

    /**
     * Uses the USER storage type when none is given.
     */
    public ModulePreference(@NonNull final Context context, @NonNull final String module, final int version) {
        this(context, module, version, TrayStorage.Type.USER);
    }

    /**
     * Names the module after the app's package name, with version 1.
     */
    public ModulePreference(Context context) {
        this(context, context.getPackageName(), 1);
    }

}
