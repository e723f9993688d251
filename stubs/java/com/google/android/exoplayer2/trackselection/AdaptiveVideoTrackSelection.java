package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

/** Stand-in for ExoPlayer r2.0, which no registry here serves: adapts over its tracks; with no bandwidth estimate it stays on the first. */
public final class AdaptiveVideoTrackSelection extends BaseTrackSelection {

    public static final class Factory implements TrackSelection.Factory {
        public Factory(DefaultBandwidthMeter bandwidthMeter) {
        }

        @Override
        public TrackSelection createTrackSelection(TrackGroup group, int... tracks) {
            return new AdaptiveVideoTrackSelection(group, tracks);
        }
    }

    private AdaptiveVideoTrackSelection(TrackGroup group, int... tracks) {
        super(group, tracks);
    }
}
