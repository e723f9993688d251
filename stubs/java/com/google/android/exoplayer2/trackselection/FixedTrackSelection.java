package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroup;

/** Stand-in for ExoPlayer r2.0, which no registry here serves: one fixed track. */
public final class FixedTrackSelection extends BaseTrackSelection {

    public static final class Factory implements TrackSelection.Factory {
        @Override
        public TrackSelection createTrackSelection(TrackGroup group, int... tracks) {
            return new FixedTrackSelection(group, tracks[0]);
        }
    }

    public FixedTrackSelection(TrackGroup group, int track) {
        super(group, track);
    }
}
