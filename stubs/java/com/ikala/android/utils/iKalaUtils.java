package com.ikala.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

/** Stand-in for the iKala utilities, which no registry here serves: the members the SDK calls. */
public final class iKalaUtils {

    private iKalaUtils() {
    }

    /** The Activity behind the view's context, through any wrappers; null when there is none. */
    public static Activity getActivity(View view) {
        Context context = view.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
