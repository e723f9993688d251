package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;

/** Stand-in for ExoPlayer r2.0, which no registry here serves: a selection that plays the first of its tracks. */
abstract class BaseTrackSelection implements TrackSelection {

    private final TrackGroup group;
    private final int[] tracks;

    BaseTrackSelection(TrackGroup group, int... tracks) {
        this.group = group;
        this.tracks = tracks;
    }

    @Override
    public Format getSelectedFormat() {
        return group.getFormat(tracks[0]);
    }
}
