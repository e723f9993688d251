/*
 * Passes the URI and factory to MediaSource; handler and listener go unused.
 */
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

/** Stand-in for ExoPlayer r2.0, which no registry here serves: the HLS source. */
public final class ModifyHlsMediaSource extends MediaSource {

    public ModifyHlsMediaSource(Uri manifestUri, DataSource.Factory dataSourceFactory,
            Handler eventHandler, AdaptiveMediaSourceEventListener eventListener) {
        super(manifestUri, dataSourceFactory);
    }
}
