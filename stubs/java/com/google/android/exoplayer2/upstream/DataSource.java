package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.util.Map;

/** Stand-in for ExoPlayer r2.0, which no registry here serves: reads a whole resource. */
public interface DataSource {

    interface Factory {
        DataSource createDataSource();
    }

    /** Reads the resource at uri; a non-null body is POSTed, headers may be null. */
    byte[] load(Uri uri, byte[] postBody, Map<String, String> headers) throws IOException;
}
