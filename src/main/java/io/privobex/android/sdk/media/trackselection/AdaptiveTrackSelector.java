/*
 * Picks tracks for each video renderer from its first track group only. If that group has more
 * than one track, every track index from 0 to n−1 goes to the adaptive factory; a group with one
 * track gets a fixed selection of track 0. Non-video renderers, and video renderers with no
 * groups, are left with a null selection in the returned array.
 */
package io.privobex.android.sdk.media.trackselection;

import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.FixedTrackSelection;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;

/**
 * Selects the video renderer's track group: adaptively over all its tracks when it has more than
 * one, otherwise its first track.
 */
public class AdaptiveTrackSelector extends MappingTrackSelector {

    private final TrackSelection.Factory adaptiveVideoTrackSelectionFactory;

    public AdaptiveTrackSelector(Handler eventHandler,
                                 TrackSelection.Factory adaptiveVideoTrackSelectionFactory) {
        super(eventHandler);
        this.adaptiveVideoTrackSelectionFactory = adaptiveVideoTrackSelectionFactory;
    }

    @Override
    protected TrackSelection[] selectTracks(int[] rendererTrackTypes,
                                            TrackGroupArray[] rendererTrackGroupArrays) {
        TrackSelection[] selections = new TrackSelection[rendererTrackTypes.length];
        for (int i = 0; i < rendererTrackTypes.length; i++) {
            // Skips non-video renderers and video renderers whose array holds no groups.
            if (rendererTrackTypes[i] != C.TRACK_TYPE_VIDEO || rendererTrackGroupArrays[i].length == 0) {
                continue;
            }
            // Only group 0 is considered; any further groups are never selected.
            TrackGroup group = rendererTrackGroupArrays[i].get(0);
            if (group.length > 1) {
                // Lists all indices, for example a 3-track group yields {0, 1, 2}, so the adaptive
                // selection may switch among all of them.
                int[] tracks = new int[group.length];
                for (int track = 0; track < tracks.length; track++) {
                    tracks[track] = track;
                }
                selections[i] = adaptiveVideoTrackSelectionFactory.createTrackSelection(group, tracks);
            } else {
                selections[i] = new FixedTrackSelection(group, 0);
            }
        }
        return selections;
    }
}
