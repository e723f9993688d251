package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.metadata.MetadataRenderer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelections;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Stand-in for ExoPlayer r2.0, which no registry here serves. A player with one video renderer that renders nothing: prepare asks for the DRM licence and
 * loads the source on a background thread, then selects tracks and is READY on the looper it was
 * built on; the position follows SystemClock.elapsedRealtime() while playing, up to ENDED at a
 * known duration.
 */
public class SimpleExoPlayer implements ExoPlayer, TrackSelector.EventListener {

    public interface VideoListener {
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                float pixelWidthHeightRatio);

        void onRenderedFirstFrame();

        void onVideoTracksDisabled();
    }

    /**
     * Holds one renderer, for video, while the library's SimpleExoPlayer also has audio, text and
     * metadata renderers. So getRendererType accepts only index 0, and any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int[] RENDERER_TRACK_TYPES = {C.TRACK_TYPE_VIDEO};

    private final MappingTrackSelector trackSelector;
    private final DrmSessionManager drmSessionManager;
    private final Handler handler = new Handler(Looper.myLooper());
    private final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<>();
    private VideoListener videoListener;

    private MediaSource source;
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private long positionMs;
    private long positionRealtimeMs;
    private long durationMs = C.TIME_UNSET;
    private float volume = 1f;
    private Surface surface;

    private final Runnable endChecker = new Runnable() {
        @Override
        public void run() {
            if (getCurrentPosition() >= durationMs) {
                positionMs = durationMs;
                setPlaybackState(STATE_ENDED);
            } else {
                scheduleEnd();
            }
        }
    };

    SimpleExoPlayer(MappingTrackSelector trackSelector, DrmSessionManager drmSessionManager) {
        this.trackSelector = trackSelector;
        this.drmSessionManager = drmSessionManager;
        trackSelector.addListener(this);
    }

    @Override
    public void prepare(final MediaSource mediaSource) {
        source = mediaSource;
        positionMs = 0;
        durationMs = C.TIME_UNSET;
        setPlaybackState(STATE_BUFFERING);
        // Nothing is decoded. release does not stop this thread, so onSourceLoaded and postError
        // drop a late result by checking that the source is still current.
        new Thread("stand-in-loader") {
            @Override
            public void run() {
                try {
                    if (drmSessionManager != null) {
                        drmSessionManager.acquireLicense();
                    }
                } catch (Exception e) {
                    postError(mediaSource, ExoPlaybackException.createForRenderer(e));
                    return;
                }
                try {
                    final TrackGroupArray trackGroups = mediaSource.load();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onSourceLoaded(mediaSource, trackGroups);
                        }
                    });
                } catch (IOException e) {
                    postError(mediaSource, ExoPlaybackException.createForSource(e));
                }
            }
        }.start();
    }

    private void onSourceLoaded(MediaSource mediaSource, TrackGroupArray trackGroups) {
        if (mediaSource != source) {
            return;
        }
        durationMs = mediaSource.getDurationMs();
        trackSelector.selectTracks(RENDERER_TRACK_TYPES, trackGroups);
        setPlaybackState(STATE_READY);
    }

    private void postError(final MediaSource mediaSource, final ExoPlaybackException error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mediaSource != source) {
                    return;
                }
                playbackState = STATE_IDLE;
                for (EventListener listener : listeners) {
                    listener.onPlayerError(error);
                }
            }
        });
    }

    @Override
    public void onTrackSelectionsChanged(TrackSelections trackSelections) {
        Format format = getVideoFormat();
        if (videoListener == null) {
            return;
        }
        if (format == null) {
            videoListener.onVideoTracksDisabled();
        } else if (format.width != Format.NO_VALUE && format.height != Format.NO_VALUE) {
            videoListener.onVideoSizeChanged(format.width, format.height, 0, 1f);
        }
    }

    private void setPlaybackState(int state) {
        playbackState = state;
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
        scheduleEnd();
    }

    private void scheduleEnd() {
        handler.removeCallbacks(endChecker);
        if (playbackState == STATE_READY && playWhenReady && durationMs != C.TIME_UNSET) {
            handler.postDelayed(endChecker, Math.max(0, durationMs - getCurrentPosition()));
        }
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        positionMs = getCurrentPosition();
        positionRealtimeMs = SystemClock.elapsedRealtime();
        this.playWhenReady = playWhenReady;
        setPlaybackState(playbackState);
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void seekTo(long positionMs) {
        this.positionMs = durationMs == C.TIME_UNSET ? positionMs : Math.min(positionMs, durationMs);
        positionRealtimeMs = SystemClock.elapsedRealtime();
        if (playbackState == STATE_ENDED && this.positionMs < durationMs) {
            setPlaybackState(STATE_READY);
        } else {
            scheduleEnd();
        }
    }

    @Override
    public long getCurrentPosition() {
        long position = positionMs;
        if (playbackState == STATE_READY && playWhenReady) {
            position += SystemClock.elapsedRealtime() - positionRealtimeMs;
        }
        return durationMs == C.TIME_UNSET ? position : Math.min(position, durationMs);
    }

    @Override
    public long getDuration() {
        return durationMs;
    }

    /** The whole media is loaded at once: buffered to its end, or to the position when unknown. */
    @Override
    public long getBufferedPosition() {
        boolean loaded = playbackState == STATE_READY || playbackState == STATE_ENDED;
        return loaded && durationMs != C.TIME_UNSET ? durationMs : getCurrentPosition();
    }

    @Override
    public void release() {
        source = null;
        handler.removeCallbacks(endChecker);
        trackSelector.removeListener(this);
        listeners.clear();
        videoListener = null;
        surface = null;
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void setVideoListener(VideoListener listener) {
        videoListener = listener;
    }

    /**
     * The debug listeners and ID3 output are accepted and never called.
     */
    public void setAudioDebugListener(AudioRendererEventListener listener) {
    }

    public void setVideoDebugListener(VideoRendererEventListener listener) {
    }

    public void setId3Output(MetadataRenderer.Output output) {
    }

    /**
     * Only stored: no audio is played, so the volume changes nothing.
     */
    public void setVolume(float volume) {
        this.volume = volume;
    }

    public float getVolume() {
        return volume;
    }

    /**
     * Only stored: nothing is drawn on the surface, and onRenderedFirstFrame is never called.
     */
    public void setVideoSurface(Surface surface) {
        this.surface = surface;
    }

    public Surface getVideoSurface() {
        return surface;
    }

    public int getRendererType(int index) {
        return RENDERER_TRACK_TYPES[index];
    }

    /** The selected video track's format, or null while nothing is selected. */
    public Format getVideoFormat() {
        TrackSelections selections = trackSelector.getCurrentSelections();
        TrackSelection selection = selections == null ? null : selections.get(0);
        return selection == null ? null : selection.getSelectedFormat();
    }
}
