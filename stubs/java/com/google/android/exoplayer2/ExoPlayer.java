/*
 * Declares only part of ExoPlayer's interface; the library's version also has getPlaybackState,
 * stop and more.
 */
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.MediaSource;

/** Stand-in for ExoPlayer r2.0, which no registry here serves: the player interface and its listener. */
public interface ExoPlayer {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    interface EventListener {
        void onLoadingChanged(boolean isLoading);

        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onTimelineChanged(Timeline timeline, Object manifest);

        void onPlayerError(ExoPlaybackException error);

        void onPositionDiscontinuity();
    }

    void addListener(EventListener listener);

    void prepare(MediaSource mediaSource);

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    void seekTo(long positionMs);

    void release();

    long getDuration();

    long getCurrentPosition();

    long getBufferedPosition();
}
