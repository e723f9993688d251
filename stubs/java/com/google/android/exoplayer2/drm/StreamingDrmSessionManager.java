package com.google.android.exoplayer2.drm;

import android.os.Handler;

import java.util.HashMap;
import java.util.UUID;

/** Stand-in for ExoPlayer r2.0, which no registry here serves: asks the licence server for keys once per playback. */
public final class StreamingDrmSessionManager implements DrmSessionManager {

    public interface EventListener {
    }

    private final FrameworkMediaDrm mediaDrm;
    private final HttpMediaDrmCallback callback;

    public StreamingDrmSessionManager(UUID uuid, FrameworkMediaDrm mediaDrm,
            HttpMediaDrmCallback callback, HashMap<String, String> optionalKeyRequestParameters,
            Handler eventHandler, EventListener eventListener) {
        this.mediaDrm = mediaDrm;
        this.callback = callback;
    }

    @Override
    public void acquireLicense() throws Exception {
        callback.executeKeyRequest(mediaDrm.getKeyRequest());
    }
}
