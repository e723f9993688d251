package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;

/** Stand-in for ExoPlayer r2.0, which no registry here serves: the tracks of one group a renderer may play, and the one it plays. */
public interface TrackSelection {

    interface Factory {
        TrackSelection createTrackSelection(TrackGroup group, int... tracks);
    }

    Format getSelectedFormat();
}
