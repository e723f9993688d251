/*
 * Unlike ExoPlayer, which maps each track group to a renderer by asking the renderers'
 * capabilities about format support, this stub gives every video renderer the source's whole array
 * and every other renderer an empty one.
 */
package com.google.android.exoplayer2.trackselection;

import android.os.Handler;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for ExoPlayer r2.0, which no registry here serves. Maps the source's track groups to the renderers of their type (all of them video here),
 * lets a subclass select, then applies the overrides and disabled renderers.
 */
public abstract class MappingTrackSelector extends TrackSelector {

    public static final class MappedTrackInfo {
        /** Any non-zero value says the renderer can switch tracks within a group. */
        public static final int ADAPTIVE_SUPPORTED = 1;

        private final int[] rendererTrackTypes;
        private final TrackGroupArray[] trackGroups;

        MappedTrackInfo(int[] rendererTrackTypes, TrackGroupArray[] trackGroups) {
            this.rendererTrackTypes = rendererTrackTypes;
            this.trackGroups = trackGroups;
        }

        public TrackGroupArray getTrackGroups(int rendererIndex) {
            return trackGroups[rendererIndex];
        }

        public int getAdaptiveSupport(int rendererIndex, int groupIndex,
                boolean includeCapabilitiesExceededTracks) {
            // Ignores the group, its tracks and the flag, and reports adaptive support for any
            // video renderer, while ExoPlayer derives it from the renderer's capabilities for each
            // track.
            return rendererTrackTypes[rendererIndex] == C.TRACK_TYPE_VIDEO ? ADAPTIVE_SUPPORTED : 0;
        }
    }

    public static final class SelectionOverride {
        public final TrackSelection.Factory factory;
        public final int groupIndex;
        public final int[] tracks;

        public SelectionOverride(TrackSelection.Factory factory, int groupIndex, int... tracks) {
            this.factory = factory;
            this.groupIndex = groupIndex;
            this.tracks = tracks;
        }

        public boolean containsTrack(int track) {
            for (int overrideTrack : tracks) {
                if (overrideTrack == track) {
                    return true;
                }
            }
            return false;
        }
    }

    private final SparseArray<Map<TrackGroupArray, SelectionOverride>> overrides =
            new SparseArray<>();
    private final SparseBooleanArray rendererDisabledFlags = new SparseBooleanArray();
    private int[] rendererTrackTypes;
    private TrackGroupArray sourceTrackGroups;
    private TrackSelections<MappedTrackInfo> currentSelections;

    protected MappingTrackSelector(Handler eventHandler) {
        super(eventHandler);
    }

    /** Called by the player once its source is loaded, and again on every change made here. */
    public final TrackSelections<MappedTrackInfo> selectTracks(int[] rendererTrackTypes,
            TrackGroupArray trackGroups) {
        this.rendererTrackTypes = rendererTrackTypes;
        this.sourceTrackGroups = trackGroups;
        TrackGroupArray[] rendererTrackGroups = new TrackGroupArray[rendererTrackTypes.length];
        for (int i = 0; i < rendererTrackTypes.length; i++) {
            rendererTrackGroups[i] = rendererTrackTypes[i] == C.TRACK_TYPE_VIDEO
                    ? trackGroups : TrackGroupArray.EMPTY;
        }
        TrackSelection[] selections = selectTracks(rendererTrackTypes, rendererTrackGroups);
        for (int i = 0; i < selections.length; i++) {
            SelectionOverride override = getSelectionOverride(i, rendererTrackGroups[i]);
            if (rendererDisabledFlags.get(i)) {
                selections[i] = null;
            } else if (override != null) {
                selections[i] = override.factory.createTrackSelection(
                        rendererTrackGroups[i].get(override.groupIndex), override.tracks);
            }
        }
        currentSelections = new TrackSelections<>(
                new MappedTrackInfo(rendererTrackTypes, rendererTrackGroups), selections);
        notifyTrackSelectionsChanged(currentSelections);
        return currentSelections;
    }

    protected abstract TrackSelection[] selectTracks(int[] rendererTrackTypes,
            TrackGroupArray[] rendererTrackGroupArrays);

    public final TrackSelections<MappedTrackInfo> getCurrentSelections() {
        return currentSelections;
    }

    public final void setRendererDisabled(int rendererIndex, boolean disabled) {
        if (rendererDisabledFlags.get(rendererIndex) != disabled) {
            rendererDisabledFlags.put(rendererIndex, disabled);
            invalidate();
        }
    }

    public final boolean getRendererDisabled(int rendererIndex) {
        return rendererDisabledFlags.get(rendererIndex);
    }

    public final void setSelectionOverride(int rendererIndex, TrackGroupArray groups,
            SelectionOverride override) {
        Map<TrackGroupArray, SelectionOverride> rendererOverrides = overrides.get(rendererIndex);
        if (rendererOverrides == null) {
            rendererOverrides = new HashMap<>();
            overrides.put(rendererIndex, rendererOverrides);
        }
        rendererOverrides.put(groups, override);
        invalidate();
    }

    public final SelectionOverride getSelectionOverride(int rendererIndex, TrackGroupArray groups) {
        Map<TrackGroupArray, SelectionOverride> rendererOverrides = overrides.get(rendererIndex);
        return rendererOverrides == null ? null : rendererOverrides.get(groups);
    }

    public final void clearSelectionOverrides() {
        overrides.clear();
        invalidate();
    }

    private void invalidate() {
        if (sourceTrackGroups != null) {
            // Reselects at once on the calling thread, while ExoPlayer tells its player, which
            // reselects on its own thread.
            selectTracks(rendererTrackTypes, sourceTrackGroups);
        }
    }
}
