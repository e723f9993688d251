package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;

/** Stand-in for ExoPlayer r2.0, which no registry here serves: builds the stand-in player. */
public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(Context context, MappingTrackSelector trackSelector,
            LoadControl loadControl, DrmSessionManager drmSessionManager) {
        return new SimpleExoPlayer(trackSelector, drmSessionManager);
    }
}
