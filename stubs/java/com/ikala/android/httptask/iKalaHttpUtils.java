package com.ikala.android.httptask;

import java.io.File;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

/**
 * Stand-in for the iKala HTTP utilities, which no registry here serves: the shared OkHttp client
 * and its disk cache.
 */
public final class iKalaHttpUtils {

    private static OkHttpClient okHttpClient;

    private iKalaHttpUtils() {
    }

    /** The free bytes of the directory; 0 for a null or missing one. */
    public static long getAvailableSpace(File directory) {
        return directory == null || !directory.exists() ? 0 : directory.getUsableSpace();
    }

    public static OkHttpClient.Builder initCache(OkHttpClient.Builder builder, File directory,
            long maxSize) {
        return builder.cache(new Cache(directory, maxSize));
    }

    public static synchronized void initOkHttpClient(OkHttpClient.Builder builder) {
        okHttpClient = builder.build();
    }

    /** The client built by initOkHttpClient, or a plain one kept until then. */
    public static synchronized OkHttpClient getOkHttpClient() {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient();
        }
        return okHttpClient;
    }
}
