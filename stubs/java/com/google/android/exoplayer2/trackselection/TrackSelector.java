package com.google.android.exoplayer2.trackselection;

import android.os.Handler;

import java.util.concurrent.CopyOnWriteArraySet;

/** Stand-in for ExoPlayer r2.0, which no registry here serves: chooses the tracks each renderer plays and tells its listeners. */
public abstract class TrackSelector {

    public interface EventListener {
        void onTrackSelectionsChanged(TrackSelections trackSelections);
    }

    private final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<>();

    protected TrackSelector(Handler eventHandler) {
    }

    public final void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public final void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    /** Listeners hear at once, on the player's looper, where selections are made. */
    protected final void notifyTrackSelectionsChanged(TrackSelections trackSelections) {
        for (EventListener listener : listeners) {
            listener.onTrackSelectionsChanged(trackSelections);
        }
    }
}
