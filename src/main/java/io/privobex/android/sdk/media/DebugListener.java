package io.privobex.android.sdk.media;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.drm.StreamingDrmSessionManager;
import com.google.android.exoplayer2.metadata.MetadataRenderer;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

/**
 * Listens to every player, renderer, source, DRM and track selector event that
 * {@link VideoPlayback} can report for debugging.
 */
interface DebugListener extends ExoPlayer.EventListener,
        AudioRendererEventListener,
        VideoRendererEventListener,
        MetadataRenderer.Output,
        TrackSelector.EventListener,
        StreamingDrmSessionManager.EventListener,
        AdaptiveMediaSourceEventListener,
        ExtractorMediaSource.EventListener {
}
