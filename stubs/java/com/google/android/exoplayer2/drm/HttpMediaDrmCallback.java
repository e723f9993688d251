package com.google.android.exoplayer2.drm;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.io.IOException;
import java.util.Map;

/** Stand-in for ExoPlayer r2.0, which no registry here serves: POSTs key requests to the licence URL with the key request properties as headers. */
public final class HttpMediaDrmCallback {

    private final String defaultUrl;
    private final HttpDataSource.Factory dataSourceFactory;
    private final Map<String, String> keyRequestProperties;

    public HttpMediaDrmCallback(String defaultUrl, HttpDataSource.Factory dataSourceFactory,
            Map<String, String> keyRequestProperties) {
        this.defaultUrl = defaultUrl;
        this.dataSourceFactory = dataSourceFactory;
        this.keyRequestProperties = keyRequestProperties;
    }

    byte[] executeKeyRequest(byte[] request) throws IOException {
        return dataSourceFactory.createDataSource()
                .load(Uri.parse(defaultUrl), request, keyRequestProperties);
    }
}
