package com.google.android.exoplayer2.drm;

/** Stand-in for ExoPlayer r2.0, which no registry here serves: what the player asks for a licence before it loads. */
public interface DrmSessionManager {

    /** Called on the loading thread; a failure fails the playback. */
    void acquireLicense() throws Exception;
}
