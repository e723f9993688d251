/*
 * Drives one SimpleExoPlayer as a media session callback for PrivobexMediaService. It handles
 * transport controls, string-keyed custom commands and actions, audio focus and the becoming-noisy
 * broadcast, and turns ExoPlayer state changes into PlaybackStateCompat updates. The service holds
 * several playbacks in mVideoPlaybackMap, keyed by "ACTION_PLAY_CONTENT" and "ACTION_PLAY_AD", and
 * custom actions switch the session callback between them. Every state update goes through
 * setPlaybackStateFor, so only the attached playback reaches controllers. A URI start runs in
 * order: release the old player, build a new one with preparePlayer, prepare a media source, then
 * prepareFromMetadata attaches listeners, seeks and decides whether to start. The service-wide
 * mShouldPause and mShouldPlaylistAutoSkipToNext flags are shared across playbacks.
 */
package io.privobex.android.sdk.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.annotation.Nullable;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.Surface;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.StreamingDrmSessionManager;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.ModifyHlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveVideoTrackSelection;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelections;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.ikala.android.httptask.iKalaHttpUtils;

import io.privobex.android.sdk.base.credential.Credential;
import io.privobex.android.sdk.base.credential.CredentialFailReason;
import io.privobex.android.sdk.base.interfaces.OnResultListener;
import io.privobex.android.sdk.media.trackselection.AdaptiveTrackSelector;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public abstract class VideoPlayback extends MediaSessionCompat.Callback
        implements AudioManager.OnAudioFocusChangeListener,
        ExoPlayer.EventListener,
        SimpleExoPlayer.VideoListener,
        TrackSelector.EventListener {
    // Internal audio focus states
    private static final int AUDIO_NO_FOCUS_NO_DUCK = 0;
    private static final int AUDIO_NO_FOCUS_CAN_DUCK = 1;
    /**
     * Only AUDIO_FOCUSED lets onPlay and prepareFromMetadata start the player. applyVolume pauses
     * at NO_DUCK, lowers volume to 0.2 at CAN_DUCK and uses full volume otherwise.
     */
    private static final int AUDIO_FOCUSED = 2;

    /**
     * Shared owner of the media session, the playback map, playlist index and the pause and
     * auto-skip flags read by every playback.
     */
    final PrivobexMediaService service;

    private final AudioManager audioManager;
    /**
     * Starts without focus, so nothing plays until requestAudioFocus is granted.
     */
    private int audioFocus = AUDIO_NO_FOCUS_NO_DUCK;
    /**
     * Set by prepareFromMetadata and by a non-duck focus loss while playing. applyVolume consumes
     * it once, when focus is back above NO_DUCK.
     */
    private boolean resumeOnFocusGain;
    /**
     * Guards against registering or unregistering the noisy receiver twice.
     */
    private volatile boolean receiverRegistered;

    /**
     * Last PlaybackStateCompat state published. onAudioFocusChange and updatePlaybackState read
     * it.
     */
    protected int state;

    /**
     * Null until preparePlayer runs and again after releasePlayer, hence the null checks
     * throughout.
     */
    SimpleExoPlayer player;
    /**
     * Reused builder: actions, buffered position and error message carry over between builds
     * unless overwritten, which is why prepareFromMetadata clears the error message.
     */
    PlaybackStateCompat.Builder stateBuilder;

    /**
     * Metered factory built once and used for media chunks, HLS and plain extractor sources. DASH
     * and SmoothStreaming manifests use a fresh unmetered one.
     */
    private DataSource.Factory dataSourceFactory;
    /**
     * Created on the constructing thread's looper; media sources, the track selector and DRM
     * deliver their events on it.
     */
    private Handler handler = new Handler();
    /**
     * Static, so one bandwidth estimate is shared by every playback instance, content and ad
     * alike.
     */
    private static final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
    /**
     * Replaced on every preparePlayer, together with the player.
     */
    private MappingTrackSelector trackSelector;

    /**
     * Kept so a newly prepared player can be given the same surface again.
     */
    private Surface surface;
    /**
     * When set, it is attached to the player, track selector, media sources and DRM manager for
     * extra events.
     */
    private DebugListener debugListener;

    private final IntentFilter noisyIntentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    /**
     * Pausing goes through onPause, so the service-wide pause flag is set and a later prepare will
     * not start on its own.
     */
    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                onPause();
            }
        }
    };

    VideoPlayback(PrivobexMediaService service) {
        this.service = service;
        this.audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);

        state = PlaybackStateCompat.STATE_NONE;
        stateBuilder = new PlaybackStateCompat.Builder()
                .setState(state, 0L, 1.0F);
        // Dropped by setPlaybackStateFor unless this instance is already the session callback.
        service.mMediaSession.setPlaybackStateFor(this, stateBuilder.build());

        // Metered factory, so chunk downloads feed the shared bandwidth meter.
        dataSourceFactory = createDataSourceFactory(true);
    }

    @Override
    public void onCommand(String command,
                          @Nullable Bundle arguments,
                          @Nullable ResultReceiver cb) {
        // Commands are ignored while the session is inactive.
        if (!service.mMediaSession.isActive()) {
            return;
        }

        switch (command) {
            // Replies with result code 0 and the player's video formats, or an empty bundle when
            // there is no player yet.
            case "COMMAND_GET_VIDEO_FORMATS":
                Bundle bundle = player != null ?
                        Utils.buildVideoFormatsBundle(player, trackSelector) :
                        new Bundle();
                cb.send(0, bundle);
                break;
        }
    }

    @Override
    public void onCustomAction(String action, Bundle extras) {
        // Actions are ignored while the session is inactive.
        if (!service.mMediaSession.isActive()) {
            return;
        }

        switch (action) {
            // SURFACE_TAG picks the target playback from the service map, so the surface may go to
            // a different playback than the one receiving the action.
            case "ACTION_ATTACH_SURFACE":
                Surface surface = extras.getParcelable("PLAYER_SURFACE");
                service.mVideoPlaybackMap.get(extras.getString("SURFACE_TAG")).attachSurface(surface);
                break;

            case "ACTION_DETACH_SURFACE":
                service.mVideoPlaybackMap.get(extras.getString("SURFACE_TAG")).attachSurface(null);
                break;

            // The action string itself is the map key. The session callback is switched before
            // starting, so the new playback's state updates get published and the previous
            // playback's stop. With AD_TAG the ad URI is played from scratch; otherwise the
            // existing player is resumed.
            case "ACTION_PLAY_CONTENT":
            case "ACTION_PLAY_AD":
                VideoPlayback videoPlayback = service.mVideoPlaybackMap.get(action);
                service.mMediaSession.setCallback(videoPlayback);
                if (extras != null && extras.containsKey("AD_TAG")) {
                    videoPlayback.onPlayFromUri(Uri.parse(extras.getString("AD_TAG")), extras);
                } else {
                    videoPlayback.onPlay();
                }
                break;

            // Stopping content only pauses it and keeps its player and position. Stopping an ad
            // releases the ad player entirely.
            case "ACTION_STOP_CONTENT":
                service.mVideoPlaybackMap.get("ACTION_PLAY_CONTENT").stopPlayback();
                break;

            case "ACTION_STOP_AD":
                service.mVideoPlaybackMap.get("ACTION_PLAY_AD").releasePlayer();
                break;

            case "ACTION_HAS_POSTROLL":
                // remove auto playlist skippings when entering postroll
                service.mShouldPlaylistAutoSkipToNext = false;
                break;
            // The flag makes the skip happen once per cycle. The first ALL_ADS_COMPLETED after
            // HAS_POSTROLL cleared the flag sets it and skips content to the next item; repeats
            // return early until HAS_POSTROLL clears it again.
            case "ACTION_ALL_ADS_COMPLETED":
                // avoid unnecessary playlist auto skippings by determining the state of
                // playlist auto skipping
                if (service.mShouldPlaylistAutoSkipToNext) {
                    return;
                }
                service.mShouldPlaylistAutoSkipToNext = true;
                service.mVideoPlaybackMap.get("ACTION_PLAY_CONTENT").onSkipToNext();
                break;

            case "SET_FORMAT_INDEX":
                // Needs both a prepared player and the format index extra.
                if (player != null && extras.containsKey("CURRENT_VIDEO_FORMAT_INDEX")) {
                    Utils.applyVideoFormatSelection(extras, player, trackSelector);
                }
                break;

            case "KEY_IDENTITY":
                // Stores the identity before initCmsService runs.
                service.mIdentity = extras.getParcelable("KEY_IDENTITY");
                service.initCmsService();
                break;

            case "KEY_CREDENTIAL":
                // The Credential class loader must be set on the bundle before the parcelable is
                // read. On successful validation the CMS service is initialised; a failure has no
                // effect here.
                extras.setClassLoader(Credential.class.getClassLoader());
                extras.getParcelable("KEY_CREDENTIAL");
                Credential.validate(new OnResultListener<Void, CredentialFailReason>() {
                    @Override
                    public void onSuccess(Void passResult) {
                        service.initCmsService();
                    }

                    @Override
                    public void onFailure(CredentialFailReason failureResult) {

                    }
                });
                break;
        }
    }

    @Override
    public void onPlay() {
        // Clears the pause flag set by onPause, so a later prepare may start on its own again.
        service.mShouldPause = false;
        requestAudioFocus();
        registerNoisyReceiver();

        if (player != null) {
            // Resumes only if focus was granted. Without a player, only focus and the receiver are
            // taken.
            player.setPlayWhenReady(audioFocus == AUDIO_FOCUSED);
        }
    }

    @Override
    public void onPlayFromUri(Uri uri, Bundle extras) {
        // The previous player is released first, so each playback owns at most one ExoPlayer.
        releasePlayer();

        // -1 means the content type is inferred from the URI in createMediaSource.
        int contentType = -1;
        DrmSessionManager drmSessionManager = null;

        if (extras != null) {
            if (extras.containsKey("CONTENT_TYPE")) {
                contentType = extras.getInt("CONTENT_TYPE");
            }
            // Null when there are no extras or no DRM scheme, in which case the player is built
            // without DRM.
            drmSessionManager = createDrmSessionManager(extras);
        }
        preparePlayer(drmSessionManager);
        // The player is prepared here, so prepareFromMetadata with null metadata skips its own
        // prepare and only seeks, attaches listeners and decides whether to start.
        player.prepare(createMediaSource(contentType, uri));

        prepareFromMetadata(null, extras);
    }

    /**
     * Returns null when drm_scheme_uuid is empty or missing. A malformed UUID string makes
     * UUID.fromString throw.
     */
    private DrmSessionManager createDrmSessionManager(Bundle extras) {
        DrmSessionManager drmSessionManager = null;
        String drmSchemeUuid = extras.getString("drm_scheme_uuid");
        if (!TextUtils.isEmpty(drmSchemeUuid)) {
            UUID uuid = UUID.fromString(drmSchemeUuid);
            String[] keyRequestPropertiesArray =
                extras.getStringArray("drm_key_request_properties");
            Map<String, String> keyRequestProperties;
            // Properties arrive as a flat array of alternating keys and values, for example
            // {"A","1","B","2"} becomes A=1 and B=2. For {"A","1","B"} the loop runs only at i=0
            // because i=2 is not below 2, so the unpaired "B" is ignored. Arrays of fewer than two
            // entries give no properties.
            if (keyRequestPropertiesArray == null || keyRequestPropertiesArray.length < 2) {
                keyRequestProperties = null;
            } else {
                keyRequestProperties = new HashMap<>();
                for (int i = 0; i < keyRequestPropertiesArray.length - 1; i += 2) {
                    keyRequestProperties.put(keyRequestPropertiesArray[i], keyRequestPropertiesArray[i + 1]);
                }
            }
            try {
                drmSessionManager = createStreamingDrmSessionManager(uuid,
                    extras.getString("drm_license_url"),
                    keyRequestProperties);
            } catch (UnsupportedDrmException e) {
                e.printStackTrace();
            }
        }
        return drmSessionManager;
    }

    /**
     * Marks playback to resume on focus gain and publishes BUFFERING at position 0 with an unknown
     * buffered position (-1) and no error message. If the metadata carries a media URI, a new
     * player is built from it.
     */
    protected void prepareFromMetadata(@Nullable MediaMetadataCompat metadata, @Nullable Bundle extras) {
        resumeOnFocusGain = true;
        requestAudioFocus();
        registerNoisyReceiver();

        state = PlaybackStateCompat.STATE_BUFFERING;
        service.mMediaSession.setPlaybackStateFor(this, stateBuilder
                .setState(state, 0, 1)
                .setBufferedPosition(-1)
                .setErrorMessage(null)
                .build());

        if (metadata != null &&
                !TextUtils.isEmpty(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI))) {
            DrmSessionManager drmSessionManager;
            int contentType = -1;

            // DRM comes from the extras when they name a scheme, otherwise from the metadata's own
            // bundle. CONTENT_TYPE is only read in the extras branch; the metadata branch infers
            // the type from the URI.
            if (extras != null && extras.containsKey("drm_scheme_uuid")) {
                if (extras.containsKey("CONTENT_TYPE")) {
                    contentType = extras.getInt("CONTENT_TYPE");
                }
                drmSessionManager = createDrmSessionManager(extras);
            } else {
                drmSessionManager = createDrmSessionManager(metadata.getBundle());
            }

            preparePlayer(drmSessionManager);

            player.prepare(createMediaSource(contentType,
                    Uri.parse(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI))));
        }

        // Only positive seek times are applied. The player must exist by now, created either by
        // onPlayFromUri or by the metadata branch.
        if (extras != null && extras.containsKey("PLAY_OPTION_SEEK_TIME")) {
            long seekTime = extras.getLong("PLAY_OPTION_SEEK_TIME");
            if (seekTime > 0) {
                player.seekTo(seekTime);
            }
        }

        player.addListener(this);
        player.setVideoListener(this);
        if (debugListener != null) {
            player.setAudioDebugListener(debugListener);
            player.setVideoDebugListener(debugListener);
            player.addListener(debugListener);
            player.setAudioDebugListener(debugListener);
            player.setVideoDebugListener(debugListener);
            player.setId3Output(debugListener);
        }

        // Reattaching also re-enables the video renderer on the new track selector.
        if (surface != null) {
            attachSurface(surface);
        }

        // Starts only with focus granted and no user pause pending; onPause sets mShouldPause and
        // onPlay clears it.
        player.setPlayWhenReady(audioFocus == AUDIO_FOCUSED && !service.mShouldPause);

        Intent intent = new Intent(service.getApplicationContext(), PrivobexMediaService.class);
        // Starts the service so it outlives its bindings; onPlayerStateChanged calls stopSelf on
        // IDLE and ENDED.
        service.startService(intent);
    }

    private void preparePlayer(DrmSessionManager drmSessionManager) {
        // Adaptive video selection is driven by the shared bandwidth meter, so estimates from
        // earlier playbacks affect the first choice.
        TrackSelection.Factory videoTrackSelectionFactory = new AdaptiveVideoTrackSelection.Factory(bandwidthMeter);
        trackSelector = new AdaptiveTrackSelector(handler, videoTrackSelectionFactory);
        trackSelector.addListener(this);
        if (debugListener != null) {
            trackSelector.addListener(debugListener);
        }
        player = ExoPlayerFactory.newSimpleInstance(service,
                trackSelector,
                new DefaultLoadControl(),
                drmSessionManager);
    }

    private DrmSessionManager createStreamingDrmSessionManager(UUID uuid, String url,
                                                               Map<String, String> keyRequestProperties)
            throws UnsupportedDrmException {
        // Below API 18 this returns null and playback has no DRM. License requests use an
        // unmetered HTTP factory.
        return Util.SDK_INT < 18 ? null :
                new StreamingDrmSessionManager(uuid, FrameworkMediaDrm.newInstance(uuid),
                    new HttpMediaDrmCallback(url, createHttpDataSourceFactory(false), keyRequestProperties),
                    null, handler, debugListener);
    }

    MediaSource createMediaSource(int contentType, Uri uri) {
        // For example, a last path segment ending in .m3u8 is inferred as HLS and one ending in
        // .mpd as DASH.
        if (contentType == -1) {
            contentType = Util.inferContentType(uri.getLastPathSegment());
        }
        switch (contentType) {
            case C.TYPE_DASH:
                // The manifest is loaded through a fresh unmetered factory, while chunks use the
                // metered dataSourceFactory. SmoothStreaming below follows the same split.
                return new DashMediaSource(
                        uri, createDataSourceFactory(false), new DefaultDashChunkSource.Factory(dataSourceFactory),
                        handler, debugListener);
            case C.TYPE_SS:
                return new SsMediaSource(
                        uri, createDataSourceFactory(false), new DefaultSsChunkSource.Factory(dataSourceFactory),
                        handler, debugListener);
            case C.TYPE_HLS:
                return new ModifyHlsMediaSource(uri, dataSourceFactory, handler, debugListener);
            case C.TYPE_OTHER:
                return new ExtractorMediaSource(uri,
                        dataSourceFactory,
                        new DefaultExtractorsFactory(),
                        handler,
                        debugListener);
            // Any other type throws IllegalStateException, which escapes to the caller of
            // onPlayFromUri or prepareFromMetadata.
            default: {
                throw new IllegalStateException("Unsupported type: " + contentType);
            }
        }
    }

    private DataSource.Factory createDataSourceFactory(boolean useBandwidthMeter) {
        // The flag controls whether the bandwidth meter listens to transfers on both the default
        // and the HTTP factory.
        return new DefaultDataSourceFactory(service, useBandwidthMeter ? bandwidthMeter : null,
                createHttpDataSourceFactory(useBandwidthMeter));
    }

    private HttpDataSource.Factory createHttpDataSourceFactory(boolean useBandwidthMeter) {
        // The user agent is built from the app's package name.
        String userAgent = Util.getUserAgent(service, service.getPackageName());
        return new OkHttpDataSourceFactory(iKalaHttpUtils.getOkHttpClient(),
                userAgent,
                useBandwidthMeter ? bandwidthMeter : null);
    }

    @Override
    public void onPause() {
        // The service-wide flag stops a later prepareFromMetadata from auto-starting until onPlay
        // clears it.
        service.mShouldPause = true;
        stopPlayback();
    }

    /**
     * Gives up focus and the noisy receiver but keeps the player and its position, so onPlay can
     * resume.
     */
    protected void stopPlayback() {
        abandonAudioFocus();
        unregisterNoisyReceiver();

        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    @Override
    public void onFastForward() {
        if (player != null) {
            // Jumps 5 s forward, and only while the target is before the duration. At position
            // 58000 with duration 60000, 63000 is not below 60000, so no seek happens.
            long pos = player.getCurrentPosition() + 5000;
            if (pos < player.getDuration()) {
                onSeekTo(pos);
            }
        }
    }

    @Override
    public void onRewind() {
        if (player != null) {
            long pos = player.getCurrentPosition() - 5000;
            // Jumps 5 s back, clamped at zero: position 3000 gives -2000, so it seeks to 0.
            onSeekTo(pos > 0 ? pos : 0);
        }
    }

    @Override
    public void onSeekTo(long pos) {
        if (player != null) {
            player.seekTo(pos);
            // Publishes right away so controllers see the new position before the player reports
            // its next state.
            updatePlaybackState();
        }
    }

    /**
     * Republishes the current state with fresh positions; does nothing without a player.
     */
    private void updatePlaybackState() {
        if (player == null) {
            return;
        }

        service.mMediaSession.setPlaybackStateFor(this, stateBuilder
                .setBufferedPosition(player.getBufferedPosition())
                .setState(state, player.getCurrentPosition(), 1.0f)
                .build());
    }

    public void releasePlayer() {
        if (player != null) {
            if (surface != null) {
                // attachSurface(null) also clears the remembered surface, so a later prepare gets
                // no surface until ACTION_ATTACH_SURFACE is sent again.
                attachSurface(null);
            }
            player.release();
            state = PlaybackStateCompat.STATE_NONE;
            // STATE_NONE is published while the player still exists, because updatePlaybackState
            // reads its positions; the field is nulled only afterwards.
            updatePlaybackState();
            player = null;
        }
        // Focus and the receiver are released even when there was no player.
        abandonAudioFocus();
        unregisterNoisyReceiver();
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        boolean skipToPreviousEnabled = false;
        boolean skipToNextEnabled = false;
        // Skip actions are offered from the service's playlist index against the session queue.
        // Index 0 of 3 enables only next, index 2 of 3 only previous, and no queue enables
        // neither.
        List<MediaSessionCompat.QueueItem> queue = service.mMediaSession.getController().getQueue();

        if (queue != null) {
            skipToPreviousEnabled = service.mPlaylistCurrentIndex > 0;
            skipToNextEnabled = service.mPlaylistCurrentIndex < (queue.size() - 1);
        }

        switch (playbackState) {
            // IDLE offers only play-from-media-id plus any skips, then stops the service.
            case ExoPlayer.STATE_IDLE:
                state = PlaybackStateCompat.STATE_NONE;
                long noneActions = PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID;
                if (skipToPreviousEnabled) {
                    noneActions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
                }
                if (skipToNextEnabled) {
                    noneActions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
                }
                stateBuilder.setState(state, player.getCurrentPosition(), 1f)
                        .setActions(noneActions)
                        .setBufferedPosition(player.getBufferedPosition());
                service.mMediaSession.setPlaybackStateFor(this, stateBuilder.build());
                service.stopSelf();
                break;

            // While buffering, play and pause are both offered along with seeking.
            case ExoPlayer.STATE_BUFFERING:
                state = PlaybackStateCompat.STATE_BUFFERING;
                long bufferingActions = PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID |
                        PlaybackStateCompat.ACTION_PLAY |
                        PlaybackStateCompat.ACTION_FAST_FORWARD |
                        PlaybackStateCompat.ACTION_REWIND |
                        PlaybackStateCompat.ACTION_PAUSE |
                        PlaybackStateCompat.ACTION_SEEK_TO;
                if (skipToPreviousEnabled) {
                    bufferingActions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
                }
                if (skipToNextEnabled) {
                    bufferingActions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
                }
                stateBuilder.setState(state, player.getCurrentPosition(), 1f)
                        .setActions(bufferingActions)
                        .setBufferedPosition(player.getBufferedPosition());
                service.mMediaSession.setPlaybackStateFor(this, stateBuilder.build());
                break;

            // READY becomes PLAYING or PAUSED from playWhenReady, and offers whichever of pause or
            // play would change it.
            case ExoPlayer.STATE_READY:
                state = playWhenReady ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
                long actions = PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID |
                        PlaybackStateCompat.ACTION_PLAY_PAUSE |
                        PlaybackStateCompat.ACTION_FAST_FORWARD |
                        PlaybackStateCompat.ACTION_REWIND |
                        (playWhenReady ? PlaybackStateCompat.ACTION_PAUSE : PlaybackStateCompat.ACTION_PLAY) |
                        PlaybackStateCompat.ACTION_SEEK_TO;
                if (skipToPreviousEnabled) {
                    actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
                }
                if (skipToNextEnabled) {
                    actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
                }
                stateBuilder.setState(state, player.getCurrentPosition(), 1f)
                        .setActions(actions)
                        .setBufferedPosition(player.getBufferedPosition());
                service.mMediaSession.setPlaybackStateFor(this, stateBuilder.build());
                break;

            // ENDED becomes STOPPED, keeps rewind and seek so content can be replayed, and stops
            // the service.
            case ExoPlayer.STATE_ENDED:
                state = PlaybackStateCompat.STATE_STOPPED;
                long endedActions = PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID |
                        PlaybackStateCompat.ACTION_REWIND |
                        PlaybackStateCompat.ACTION_SEEK_TO;
                if (skipToPreviousEnabled) {
                    endedActions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
                }
                if (skipToNextEnabled) {
                    endedActions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
                }
                stateBuilder.setState(state, player.getCurrentPosition(), 1f)
                        .setActions(endedActions)
                        .setBufferedPosition(player.getBufferedPosition());
                service.mMediaSession.setPlaybackStateFor(this, stateBuilder.build());
                service.stopSelf();
                break;

            default:
                break;
        }
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {

    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        String errMsg;
        switch (error.type) {
            case ExoPlaybackException.TYPE_SOURCE:
                Exception sourceException = error.getSourceException();
                // The invalid-response check must come first: InvalidResponseCodeException is a
                // subclass of HttpDataSourceException and would otherwise be reported as
                // NETWORK_ERROR.
                if (sourceException instanceof HttpDataSource.InvalidResponseCodeException) {
                    errMsg = "TEMPORARILY_UNAVAILABLE";
                } else if (sourceException instanceof HttpDataSource.HttpDataSourceException) {
                    errMsg = "NETWORK_ERROR";
                } else {
                    errMsg = "INTERNAL_ERROR";
                }
                break;
            default:
                errMsg = "INTERNAL_ERROR";
                break;
        }

        // ERROR offers only play-from-media-id. Because the builder is reused, the message stays
        // until prepareFromMetadata clears it.
        state = PlaybackStateCompat.STATE_ERROR;
        stateBuilder.setState(state, player.getCurrentPosition(), 1f)
                .setActions(PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID)
                .setBufferedPosition(player.getBufferedPosition())
                .setErrorMessage(errMsg);
        service.mMediaSession.setPlaybackStateFor(this, stateBuilder.build());

        // Independently of the session state, the service is given a message built from the
        // exception.
        service.sendPlayerError(Utils.message(error));
    }

    @Override
    public void onPositionDiscontinuity() {

    }

    @Override
    public void onRenderedFirstFrame() {

    }

    @Override
    public void onTrackSelectionsChanged(TrackSelections trackSelections) {

    }

    @Override
    public void onVideoTracksDisabled() {

    }

    /**
     * Stores the surface, then with a player present disables the video renderer when the surface
     * is null and re-enables it when one is given. Each toggle happens only when the current state
     * differs.
     */
    private void attachSurface(Surface surface) {
        this.surface = surface;
        if (player != null) {
            int rendererIndex = Utils.findVideoRendererIndex(player, trackSelector);
            boolean rendererIsDisabled = trackSelector.getRendererDisabled(rendererIndex);
            if (surface == null && !rendererIsDisabled) {
                trackSelector.setRendererDisabled(rendererIndex, true);
            }
            if (surface != null && rendererIsDisabled) {
                trackSelector.setRendererDisabled(rendererIndex, false);
            }
            player.setVideoSurface(surface);
        }
    }

    private void requestAudioFocus() {
        // Asks only when not already focused. A denied request leaves audioFocus unchanged, so
        // playback will not start.
        if (audioFocus != AUDIO_FOCUSED) {
            int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                audioFocus = AUDIO_FOCUSED;
            }
        }
    }

    private void abandonAudioFocus() {
        int result = audioManager.abandonAudioFocus(this);
        // Drops to no focus only when the system grants the abandon.
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            audioFocus = AUDIO_NO_FOCUS_NO_DUCK;
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // A gain maps to AUDIO_FOCUSED, a transient can-duck loss to CAN_DUCK, and other losses to
        // NO_DUCK. Only a non-duck loss while PLAYING schedules a resume.
        audioFocus = focusChange;
        if (audioFocus == AudioManager.AUDIOFOCUS_GAIN) {
            audioFocus = AUDIO_FOCUSED;
        } else if (audioFocus == AudioManager.AUDIOFOCUS_LOSS ||
                audioFocus == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
                audioFocus == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            boolean canDuck = audioFocus == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;
            audioFocus = canDuck ?
                    AUDIO_NO_FOCUS_CAN_DUCK :
                    AUDIO_NO_FOCUS_NO_DUCK;
            if (state == PlaybackStateCompat.STATE_PLAYING && !canDuck) {
                resumeOnFocusGain = true;
            }
        }
        applyVolume();
    }

    private void applyVolume() {
        // NO_DUCK pauses. CAN_DUCK lowers the volume to 0.2 and full focus restores 1.0; in either
        // of those cases a pending resume restarts playback once.
        if (audioFocus == AUDIO_NO_FOCUS_NO_DUCK) {
            if (player != null) {
                player.setPlayWhenReady(false);
            }
        } else {
            if (audioFocus == AUDIO_NO_FOCUS_CAN_DUCK) {
                if (player != null) {
                    player.setVolume(.2f);
                }
            } else {
                if (player != null) {
                    player.setVolume(1f);
                }
            }
            if (resumeOnFocusGain) {
                if (player != null) {
                    player.setPlayWhenReady(true);
                }
                resumeOnFocusGain = false;
            }
        }
    }

    private void registerNoisyReceiver() {
        // The flag keeps repeated onPlay or prepare calls from registering the receiver twice.
        if (!receiverRegistered) {
            service.registerReceiver(noisyReceiver, noisyIntentFilter);
            receiverRegistered = true;
        }
    }

    private void unregisterNoisyReceiver() {
        // Unregistering only when registered avoids the exception Android throws for an unknown
        // receiver.
        if (receiverRegistered) {
            service.unregisterReceiver(noisyReceiver);
            receiverRegistered = false;
        }
    }
}
