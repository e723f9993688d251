package com.google.android.exoplayer2.trackselection;

/** Stand-in for ExoPlayer r2.0, which no registry here serves: one selection per renderer (null where it plays nothing), with the selector's info. */
public final class TrackSelections<T> {

    public final T info;
    public final int length;
    private final TrackSelection[] selections;

    public TrackSelections(T info, TrackSelection... selections) {
        this.info = info;
        this.selections = selections;
        this.length = selections.length;
    }

    public TrackSelection get(int index) {
        return selections[index];
    }
}
