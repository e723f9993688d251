/*
 * Resolves media IDs requested through the media session into playable metadata by calling a CMS
 * REST endpoint, then hands that metadata to the base VideoPlayback for preparation. Three ID
 * forms are handled: a plain video ID, a "live:"-prefixed live ID, and a composite
 * "playlist|video" ID that loads the whole playlist into the session queue. For live media, a
 * Socket.IO websocket delivers broadcast status events, which are posted to messageHandler and
 * decide whether the stream is prepared or left waiting. Shared state lives on the service
 * (session extras, queue, mMediaMetadataMap, mPlaylistCurrentIndex), and request failures become
 * PlaybackStateCompat error messages. statsReporter follows play, pause, seek, end and each new
 * preparation.
 */
package io.privobex.android.sdk.media;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.squareup.moshi.JsonDataException;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.privobex.android.sdk.media.api.VideoApi;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class CmsPlaybackCallback extends VideoPlayback {
    /**
     * In-flight CMS requests are kept in these fields so that releasePlayer can cancel any still
     * pending; each response callback clears its own field.
     */
    private Call<VideoApi.Video> videoCall;
    private Call<VideoApi.LiveVideo> liveCall;
    private Call<VideoApi.PlaylistItem[]> playlistCall;
    private MediaStatsReporter statsReporter;
    /**
     * Live status socket opened by connectSocket; resetSession removes its listeners and
     * disconnects it.
     */
    private Socket socket;

    CmsPlaybackCallback(PrivobexMediaService videoService) {
        super(videoService);
        // Queue item 0 is active until resetSession sets the active id to -1.
        stateBuilder.setActiveQueueItemId(0);
        statsReporter = new MediaStatsReporter(videoService);
    }

    @Override
    public void onPlay() {
        super.onPlay();

        // The session is activated on every play, so controllers see it even if playback was
        // started some other way; stats tracking then resumes.
        if (!service.mMediaSession.isActive()) {
            service.mMediaSession.setActive(true);
        }
        statsReporter.startTracking();
    }

    @Override
    public void onPlayFromMediaId(String mediaId, Bundle extras) {
        // The reset stops the service, releases every player, empties the queue and extras and
        // disconnects any live socket, so each new ID starts from a blank session.
        resetSession();

        String playlistId = null;
        String videoId = mediaId;
        // The split is at the last '|', so "a|b|v1" gives playlist "a|b" and video "v1". A leading
        // '|' gives an empty playlist ID, so "|v1" skips the playlist path and loads "v1".
        if (videoId.contains("|")) {
            playlistId = videoId.substring(0, videoId.lastIndexOf("|"));
            videoId = videoId.substring(videoId.lastIndexOf("|") + 1, videoId.length());
        }
        if (!TextUtils.isEmpty(playlistId)) {
            // The full composite ID is passed on because playlist metadata is cached under
            // "playlistId|videoId" keys. The return also skips the session activation at the end
            // of this method.
            loadPlaylist(mediaId, extras, playlistId);
            return;
        } else {
            service.mMediaSession.setQueue(null);
            service.mMediaSession.setQueueTitle(null);

            // Only loadVideo and loadPlaylist fill this cache, so a plain video ID that was loaded
            // before is prepared at once, while live IDs are requested each time.
            MediaMetadataCompat metadata = service.mMediaMetadataMap.get(mediaId);
            if (metadata == null) {
                // STATE_CONNECTING at position 0 and speed 1 marks the wait for the CMS response.
                state = PlaybackStateCompat.STATE_CONNECTING;
                service.mMediaSession.setPlaybackStateFor(this, stateBuilder.setState(state, 0, 1)
                        .setErrorMessage(null)
                        .build());

                if (mediaId.startsWith("live:")) {
                    loadLiveMedia(videoId, extras);
                } else {
                    loadVideo(videoId, extras);
                }
            } else {
                prepareFromMetadata(metadata, extras);
                applyMetadata(metadata);
            }
        }

        if (!service.mMediaSession.isActive()) {
            service.mMediaSession.setActive(true);
        }
    }

    private void loadLiveMedia(String videoId, final Bundle extras) {
        // The prefix is stripped for the request, e.g. "live:42" asks the endpoint for "42".
        final String id = videoId.substring("live:".length());
        liveCall = service.mCmsServiceEndPoint.getLive(id);
        liveCall.enqueue(new Callback<VideoApi.LiveVideo>() {
            @Override
            public void onResponse(Call<VideoApi.LiveVideo> call, Response<VideoApi.LiveVideo> response) {
                liveCall = null;

                // Retrofit sets errorBody only on non-2xx responses. The error state is published
                // first, and then the raw error text is sent; if reading the body fails, the
                // exception's message is sent instead.
                if (response.errorBody() != null) {
                    reportHttpError(response.code());
                    String message;
                    try {
                        message = response.errorBody().string();
                    } catch (IOException e) {
                        message = Utils.message(e);
                    }
                    service.sendPlayerError(message);
                } else if (response.body() == null) {
                    // A successful response with no body is reported as NOT_FOUND, as for videos.
                    reportHttpError(404);
                } else {
                    // The prefix is put back so the metadata's media ID reads "live:42", which
                    // onPlayerError tests for.
                    response.body().id = "live:" + response.body().id;
                    try {
                        // The listener captures this response, so every status event carries
                        // metadata built fresh from the same body.
                        connectSocket(response.body().sync_status_url_anatomy, new Emitter.Listener() {
                            @Override
                            public void call(Object... args) {
                                // Socket callbacks run off the looper thread, so the status
                                // payload (third argument of a live_events data event) and the
                                // live metadata are posted to messageHandler and handled there as
                                // message 2.
                                if (args.length == 3 && args[0].equals("live_events")) {
                                    // Message.obtain(messageHandler) sets the handler as the
                                    // message's target, so sendMessage delivers it to case 2
                                    // there.
                                    Message msg = Message.obtain(messageHandler);
                                    msg.what = 2;
                                    msg.obj = args[2];

                                    Bundle bundle = new Bundle();
                                    bundle.putParcelable("live:", Utils.videoInfoMediaMetadataHelper(response.body()));
                                    msg.setData(bundle);

                                    messageHandler.sendMessage(msg);
                                }
                            }
                        });
                    } catch (URISyntaxException | NoSuchAlgorithmException e) {
                        // URISyntaxException comes from an unparsable host,
                        // NoSuchAlgorithmException from SSLContext.getDefault; both end as an
                        // UNKNOWN error.
                        state = PlaybackStateCompat.STATE_ERROR;
                        service.mMediaSession.setPlaybackStateFor(CmsPlaybackCallback.this,
                                stateBuilder.setState(state, 0, 1)
                                        .setErrorMessage("UNKNOWN")
                                        .build());
                        String message = Utils.message(e);
                        service.sendPlayerError(message);
                    }
                }
            }

            @Override
            public void onFailure(Call<VideoApi.LiveVideo> call, Throwable t) {
                liveCall = null;

                reportError(t);
            }
        });
    }

    /**
     * Shared by the video, live and playlist-item failure callbacks. A Moshi JsonDataException
     * means the body could not be parsed into the API type, and every other throwable counts as a
     * network error.
     */
    private void reportError(Throwable t) {
        String errorMessage;
        if (t instanceof JsonDataException) {
            errorMessage = "DATA_DESERIALIZE_ERROR";
        } else {
            errorMessage = "NETWORK_ERROR";
        }

        // videoCall is cleared whichever request failed.
        videoCall = null;
        state = PlaybackStateCompat.STATE_ERROR;
        service.mMediaSession.setPlaybackStateFor(CmsPlaybackCallback.this,
                stateBuilder.setState(state, 0, 1)
                        .setErrorMessage(errorMessage)
                        .build());
        service.sendPlayerError(Utils.message(t));
    }

    /**
     * The socket field is overwritten without closing the old one, so callers rely on resetSession
     * having disconnected any earlier socket. The data listener is registered before connect() so
     * that no event arriving right after the handshake is missed.
     */
    private void connectSocket(VideoApi.SyncStatusUrl statusUrl, Emitter.Listener dataListener) throws URISyntaxException, NoSuchAlgorithmException {
        IO.Options opts = new IO.Options();
        // A zero randomization factor removes jitter from Socket.IO's reconnection backoff.
        // forceNew makes a new Manager instead of reusing a cached connection to the same host.
        opts.randomizationFactor = 0.0;
        opts.rememberUpgrade = true;
        opts.forceNew = true;
        opts.transports = new String[]{"websocket"};
        opts.path = statusUrl.path;
        opts.query = statusUrl.query;
        opts.sslContext = SSLContext.getDefault();
        socket = IO.socket(statusUrl.host, opts);
        socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // "join" is emitted on every connect event, so a reconnect joins again.
                socket.emit("join");
            }
        });
        socket.on("data", dataListener);
        socket.connect();
    }

    /**
     * Dispatches on the number of keys in the status object. One key is ignored. No keys means
     * there is no broadcast: the broadcast keys are cleared and, if still connecting, the metadata
     * is shown with state NONE. Two keys carry a start time and a broadcasting state. Objects with
     * more than two keys are ignored.
     */
    private void handleBroadcastStatus(JSONObject jsonObject, MediaMetadataCompat metadata) throws JSONException {
        if (jsonObject.length() == 1) {
            return;
        } else if (jsonObject.length() == 0) {
            updatePlaybackState();

            if (state == PlaybackStateCompat.STATE_CONNECTING) {
                applyMetadata(metadata);

                state = PlaybackStateCompat.STATE_NONE;
                // Play-from-media-ID is the only action offered, so a client can ask again later.
                service.mMediaSession.setPlaybackState(stateBuilder.setState(state, 0, 1)
                        .setActions(PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID)
                        .setErrorMessage(null)
                        .build());
            }
        } else if (jsonObject.length() == 2) {
            // If the two keys are not these, getLong or getString throws JSONException, which
            // handleMessage logs and drops.
            long broadcastStartTime = jsonObject.getLong("broadcastStartTime");
            String broadcastingState = jsonObject.getString("broadcastingState");
            Bundle bundle = service.mMediaSession.getController().getExtras();
            // A repeated status while already playing is ignored, so a second identical "live"
            // event does not prepare the stream again and restart it.
            if (bundle.getLong("broadcastStartTime") == broadcastStartTime &&
                    TextUtils.equals(bundle.getString("broadcastingState"), broadcastingState) &&
                    state == PlaybackStateCompat.STATE_PLAYING) {
                return;
            }
            bundle.putLong("broadcastStartTime", broadcastStartTime);
            bundle.putString("broadcastingState", broadcastingState);
            // The extras bundle is changed in place and then republished with setExtras so
            // controllers receive the new values.
            service.mMediaSession.setExtras(bundle);

            switch (broadcastingState) {
                case "live":
                    // Null extras mean the render type comes from the metadata, or is the normal
                    // type.
                    prepareFromMetadata(metadata, null);
                    applyMetadata(metadata);
                    break;
                // The metadata is shown without preparing a player, and a connecting state drops
                // to NONE. Other broadcasting states are stored in extras only.
                case "waitingForStream":
                    applyMetadata(metadata);
                    if (state == PlaybackStateCompat.STATE_CONNECTING) {
                        state = PlaybackStateCompat.STATE_NONE;
                        service.mMediaSession.setPlaybackState(stateBuilder.setState(state, 0, 1)
                                .setActions(PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID)
                                .setErrorMessage(null)
                                .build());
                    }
                    break;
            }
        }
    }

    /**
     * Removes both broadcast keys from the session extras and republishes only if one was present.
     * With the keys gone, onPlayerError again suppresses HTTP source errors for live media.
     */
    private void updatePlaybackState() {
        MediaControllerCompat controller = service.mMediaSession.getController();
        Bundle bundle = controller.getExtras();
        if (bundle.containsKey("broadcastingState") ||
                bundle.containsKey("broadcastStartTime")) {
            bundle.remove("broadcastStartTime");
            bundle.remove("broadcastingState");
            service.mMediaSession.setExtras(bundle);
        }
    }

    /**
     * On success, the body becomes metadata that is cached under the ID, prepared and then
     * published. A non-2xx response with no error body changes no state here.
     */
    private void loadVideo(String mediaId, final Bundle extras) {
        videoCall = service.mCmsServiceEndPoint.getVideo(mediaId);
        videoCall.enqueue(new Callback<VideoApi.Video>() {
            @Override
            public void onResponse(Call<VideoApi.Video> call, Response<VideoApi.Video> response) {
                if (!response.isSuccessful()) {
                    if (response.errorBody() != null) {
                        reportHttpError(response.code());
                        String message;
                        try {
                            message = response.errorBody().string();
                        } catch (IOException e) {
                            message = Utils.message(e);
                        }
                        service.sendPlayerError(message);
                    }
                } else if (response.body() == null) {
                    // A 2xx response with no body is reported as NOT_FOUND.
                    state = PlaybackStateCompat.STATE_ERROR;
                    service.mMediaSession.setPlaybackStateFor(CmsPlaybackCallback.this,
                            stateBuilder.setState(state, 0, 1)
                                    .setErrorMessage("NOT_FOUND")
                                    .build());
                    return;
                } else {
                    MediaMetadataCompat metadata = Utils.videoInfoMediaMetadataHelper(response.body());
                    // With this cache, a later request for the same ID skips the network call.
                    service.mMediaMetadataMap.put(mediaId, metadata);
                    prepareFromMetadata(metadata, extras);
                    applyMetadata(metadata);
                }

                videoCall = null;
            }

            @Override
            public void onFailure(Call<VideoApi.Video> call, Throwable t) {
                videoCall = null;

                reportError(t);
            }
        });
    }

    /**
     * Maps an HTTP status to the session error message: 403 gives MEDIA_PERMISSION_DENIAL, 404
     * NOT_FOUND, 423 NOT_PUBLIC, and any other code UNKNOWN. Other methods also pass synthetic
     * codes, 404 for missing data and 423 for non-public media.
     */
    private void reportHttpError(int code) {
        state = PlaybackStateCompat.STATE_ERROR;
        switch (code) {
            case 403:
                service.mMediaSession.setPlaybackStateFor(this, stateBuilder.setState(state, 0, 1)
                        .setErrorMessage("MEDIA_PERMISSION_DENIAL")
                        .build());
                break;
            case 404:
                service.mMediaSession.setPlaybackStateFor(this, stateBuilder.setState(state, 0, 1)
                        .setErrorMessage("NOT_FOUND")
                        .build());
                break;
            case 423:
                service.mMediaSession.setPlaybackStateFor(this, stateBuilder.setState(state, 0, 1)
                        .setErrorMessage("NOT_PUBLIC")
                        .build());
                break;
            default:
                service.mMediaSession.setPlaybackStateFor(this, stateBuilder.setState(state, 0, 1)
                        .setErrorMessage("UNKNOWN")
                        .build());
                break;
        }
    }

    /**
     * Two independent requests run: one sets the queue title, and the other builds the queue and
     * prepares the requested item. Their responses can arrive in either order, and a failed title
     * request is ignored.
     */
    private void loadPlaylist(final String mediaId, final Bundle extras, String playlistId) {
        state = PlaybackStateCompat.STATE_CONNECTING;
        service.mMediaSession.setPlaybackStateFor(this, stateBuilder.setState(state, 0, 1)
                .setErrorMessage(null)
                .build());

        service.mCmsServiceEndPoint.getPlaylist(playlistId).enqueue(new Callback<VideoApi.Playlist>() {
            @Override
            public void onResponse(Call<VideoApi.Playlist> call, Response<VideoApi.Playlist> response) {
                if (!response.isSuccessful() || response.body() == null) return;

                service.mMediaSession.setQueueTitle(response.body().title);
            }

            @Override
            public void onFailure(Call<VideoApi.Playlist> call, Throwable t) {

            }
        });

        // Only the items request is stored for cancelling.
        playlistCall = service.mCmsServiceEndPoint.getPlaylistItems(playlistId);
        playlistCall.enqueue(new Callback<VideoApi.PlaylistItem[]>() {
            @Override
            public void onResponse(Call<VideoApi.PlaylistItem[]> call, Response<VideoApi.PlaylistItem[]> response) {
                if (!response.isSuccessful()) {
                    reportHttpError(response.code());
                    return;
                }

                // An empty playlist, or none in the body, returns here with the state still
                // STATE_CONNECTING.
                if (response.body() == null || response.body().length <= 0) return;

                List<MediaSessionCompat.QueueItem> queueItemList = new ArrayList<>(response.body().length);
                for (VideoApi.PlaylistItem info : response.body()) {
                    // Each video ID is rewritten to "playlistId|videoId", using the item's own
                    // playlist_id, so the metadata ID matches the composite IDs clients send. For
                    // example, playlist "p7" and video "v3" give "p7|v3".
                    info.video.id = info.playlist_id + '|' + info.video.id;
                    MediaMetadataCompat metadata = Utils.videoInfoMediaMetadataHelper(info.video);
                    service.mMediaMetadataMap.put(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID), metadata);
                    MediaBrowserCompat.MediaItem item = Utils.createMediaItem(metadata);
                    // If mediaId is not among the items, the index stays at -1 from resetSession,
                    // and the lookup below reports NOT_FOUND unless an earlier load cached that
                    // ID.
                    if (TextUtils.equals(mediaId, info.video.id)) {
                        service.mPlaylistCurrentIndex = queueItemList.size();
                    }
                    // Queue IDs are list positions, so three items get IDs 0, 1 and 2, and the
                    // skip methods can use mPlaylistCurrentIndex or a queue ID as a list index.
                    queueItemList.add(new MediaSessionCompat.QueueItem(item.getDescription(), queueItemList.size()));
                }
                service.mMediaSession.setQueue(queueItemList);

                MediaMetadataCompat metadata = service.mMediaMetadataMap.get(mediaId);
                if (metadata == null) {
                    reportHttpError(404);
                } else {
                    prepareFromMetadata(metadata, extras);
                    applyMetadata(metadata);
                }
            }

            @Override
            public void onFailure(Call<VideoApi.PlaylistItem[]> call, Throwable t) {
                playlistCall = null;

                reportError(t);
            }
        });
    }

    /**
     * Callers publish metadata only after prepareFromMetadata, so controllers see it once the
     * player has been set up.
     */
    private void applyMetadata(MediaMetadataCompat metadata) {
        service.mMediaSession.setMetadata(metadata);
    }

    @Override
    public void onPlayFromUri(Uri uri, Bundle extras) {
        // Resetting before the base call releases the old players and socket before the URI is
        // played.
        resetSession();
        super.onPlayFromUri(uri, extras);

        if (!service.mMediaSession.isActive()) {
            service.mMediaSession.setActive(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        statsReporter.stopTracking();
    }

    @Override
    protected void stopPlayback() {
        super.stopPlayback();

        statsReporter.stopTracking();
    }

    @Override
    public void onStop() {
        // The base onStop is not called here; resetSession releases every player before the
        // session is deactivated.
        resetSession();
        service.mMediaSession.setActive(false);
    }

    private void resetSession() {
        service.stopSelf();

        MediaControllerCompat mediaController = service.mMediaSession.getController();
        service.mShouldPause = false;
        // -1 means no queue item is active, and prepareFromMetadata leaves the active queue ID
        // untouched while the index is -1.
        service.mPlaylistCurrentIndex = -1;
        stateBuilder.setActiveQueueItemId(service.mPlaylistCurrentIndex);
        service.mMediaSession.setQueue(null);

        // Every registered playback is released, not only this one. For this class that also
        // cancels pending requests and drops handler messages.
        for (VideoPlayback videoPlayback : service.mVideoPlaybackMap.values()) {
            videoPlayback.releasePlayer();
        }
        statsReporter.reset();
        if (socket != null) {
            socket.off();
            socket.disconnect();
        }

        // Clearing the extras removes the render type, ad tag, aspect ratio and broadcast keys at
        // once.
        Bundle bundle = mediaController.getExtras();
        bundle.clear();
        service.mMediaSession.setExtras(bundle);
    }

    @Override
    public void onSeekTo(long pos) {
        // The seek is reported to stats before the base class moves the player, with the target
        // position.
        statsReporter.onSeek(pos);
        super.onSeekTo(pos);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        super.onPlayerStateChanged(playWhenReady, playbackState);
        switch (playbackState) {
            // player is ready
            case ExoPlayer.STATE_READY:
                // On READY, the published duration is replaced with the player's whenever they
                // differ, so controllers show the real length once it is known.
                MediaMetadataCompat meta = service.mMediaSession.getController().getMetadata();
                if (meta.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) != player.getDuration()) {
                    service.mMediaSession.setMetadata(new MediaMetadataCompat.Builder(meta).putLong(MediaMetadataCompat.METADATA_KEY_DURATION, player.getDuration()).build());
                }
                break;
            // playback ended
            case ExoPlayer.STATE_ENDED:
                statsReporter.onEnd();
                if (service.mShouldPlaylistAutoSkipToNext) {
                    MediaControllerCompat controller = service.mMediaSession.getController();
                    List<MediaSessionCompat.QueueItem> queueItems = controller.getQueue();

                    // Auto-advance stops at the last item. With three items and index 2 nothing
                    // happens, and after a reset the queue is null.
                    if (queueItems != null && service.mPlaylistCurrentIndex != queueItems.size() - 1) {
                        service.mPlaylistCurrentIndex++;
                        MediaMetadataCompat metadata = service.mMediaMetadataMap.get(queueItems.get(service.mPlaylistCurrentIndex).getDescription().getMediaId());
                        service.mShouldPause = false;
                        prepareFromMetadata(metadata, null);
                        applyMetadata(metadata);
                    }
                }
                break;
        }
    }

    /**
     * Marks the active queue item. If a player exists, it releases every player and resets stats.
     * It blocks metadata whose IS_PUBLIC is false, which is treated as true when absent, with
     * NOT_PUBLIC. It then lets the base prepare, binds stats to the new player, writes the render
     * type and ad tag into session extras, and starts buffered-position polling. Null metadata
     * skips the release and public check.
     */
    @Override
    protected void prepareFromMetadata(MediaMetadataCompat metadata, Bundle extras) {
        if (service.mPlaylistCurrentIndex != -1) {
            stateBuilder.setActiveQueueItemId(service.mPlaylistCurrentIndex);
        }
        if (metadata != null) {
            if (player != null) {
                for (VideoPlayback videoPlayback : service.mVideoPlaybackMap.values()) {
                    videoPlayback.releasePlayer();
                }
                statsReporter.reset();
            }

            if (!metadata.getBundle().getBoolean("IS_PUBLIC", true)) {
                reportHttpError(423);
                return;
            }
        }

        super.prepareFromMetadata(metadata, extras);
        statsReporter.initialize(metadata, player);

        int videoType = PrivobexMediaCore.VIDEO_RENDER_TYPE_NORMAL;
        // Extras take priority over metadata, and both over the normal type. For example, extras
        // with type 2 win even if the metadata says otherwise.
        if (extras != null && extras.containsKey("KEY_VIDEO_RENDER_TYPE")) {
            videoType = extras.getInt("KEY_VIDEO_RENDER_TYPE");
        } else if (metadata != null && metadata.containsKey("KEY_VIDEO_RENDER_TYPE")) {
            videoType = metadata.getBundle().getInt("KEY_VIDEO_RENDER_TYPE");
        }
        MediaControllerCompat mediaController = service.mMediaSession.getController();
        Bundle bundle = mediaController.getExtras();
        bundle.putInt("KEY_VIDEO_RENDER_TYPE", videoType);

        String adTag = null;
        if (metadata != null && metadata.getBundle().containsKey("AD_TAG")) {
            adTag = metadata.getBundle().getString("AD_TAG");
        }
        // Only a non-empty ad tag is written to the extras.
        if (!TextUtils.isEmpty(adTag)) {
            bundle.putString("AD_TAG", adTag);
        }

        service.mMediaSession.setExtras(bundle);

        // Starts the what-1 loop, which reschedules itself every second while a player exists.
        messageHandler.sendEmptyMessageDelayed(1, 1000);

        statsReporter.onStart();
    }

    @Override
    public void releasePlayer() {
        super.releasePlayer();

        if (videoCall != null) {
            videoCall.cancel();
            videoCall = null;
        }
        if (playlistCall != null) {
            playlistCall.cancel();
            playlistCall = null;
        }
        if (liveCall != null) {
            liveCall.cancel();
            liveCall = null;
        }

        service.mShouldPlaylistAutoSkipToNext = true;

        messageHandler.removeCallbacksAndMessages(null);

        Bundle bundle = service.mMediaSession.getController().getExtras();
        bundle.remove("KEY_VIDEO_RENDER_TYPE");
        service.mMediaSession.setExtras(bundle);
    }

    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        MediaControllerCompat controller = service.mMediaSession.getController();
        Bundle bundle = controller.getExtras();
        // Float division gives, for example, 1920/1080 = 1.777…; a zero height yields Infinity, or
        // NaN if the width is also zero.
        bundle.putFloat("KEY_VOD_VIDEO_ASPECT_RATIO", (float) width / height);
        service.mMediaSession.setExtras(bundle);
    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
        if (e.type == ExoPlaybackException.TYPE_SOURCE &&
                e.getSourceException() instanceof HttpDataSource.InvalidResponseCodeException) {
            MediaMetadataCompat meta = service.mMediaSession.getController().getMetadata();
            if (meta != null && meta.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID).startsWith("live:")) {
                Bundle bundle = service.mMediaSession.getController().getExtras();
                if (!bundle.containsKey("broadcastingState")) {
                    return;
                }
            }
        }
        super.onPlayerError(e);
    }

    // what 1: periodic buffered-position update; what 2: live broadcast status from the socket
    private final Handler messageHandler = new Handler() {
        // The no-argument Handler is bound to the Looper of the thread that builds this callback,
        // so socket events and polling are both handled on that thread.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (player != null) {
                        // The state is republished only when the buffered position changed,
                        // keeping the current state code and refreshing the playback position. The
                        // loop ends once the player is null.
                        PlaybackStateCompat currentState = stateBuilder.build();
                        if (player.getBufferedPosition() != currentState.getBufferedPosition()) {
                            service.mMediaSession.setPlaybackStateFor(CmsPlaybackCallback.this,
                                    stateBuilder.setBufferedPosition(player.getBufferedPosition())
                                            .setState(currentState.getState(), player.getCurrentPosition(), 1)
                                            .build());
                        }
                        sendEmptyMessageDelayed(1, 1000);
                    }
                    break;
                case 2:
                    JSONObject jsonObject = (JSONObject) msg.obj;
                    // The metadata was added under the "live:" key by the socket listener.
                    MediaMetadataCompat metadata = msg.getData().getParcelable("live:");
                    try {
                        handleBroadcastStatus(jsonObject, metadata);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    @Override
    public void onSkipToQueueItem(long id) {
        MediaControllerCompat controller = service.mMediaSession.getController();
        List<MediaSessionCompat.QueueItem> queueItems = controller.getQueue();
        if (queueItems != null && queueItems.size() > id) {
            service.mPlaylistCurrentIndex = (int) id;
            MediaMetadataCompat metadata = service.mMediaMetadataMap.get(queueItems.get(service.mPlaylistCurrentIndex).getDescription().getMediaId());
            service.mShouldPause = false;
            prepareFromMetadata(metadata, null);
            applyMetadata(metadata);
        }
    }

    @Override
    public void onSkipToNext() {
        MediaControllerCompat controller = service.mMediaSession.getController();
        List<MediaSessionCompat.QueueItem> queueItems = controller.getQueue();
        // At the last item this does nothing. From index -1 it would move to the first item if a
        // queue exists.
        if (queueItems != null && service.mPlaylistCurrentIndex != queueItems.size() - 1) {
            service.mPlaylistCurrentIndex++;
            MediaMetadataCompat metadata = service.mMediaMetadataMap.get(queueItems.get(service.mPlaylistCurrentIndex).getDescription().getMediaId());
            service.mShouldPause = false;
            prepareFromMetadata(metadata, null);
            applyMetadata(metadata);
        }
    }

    @Override
    public void onSkipToPrevious() {
        MediaControllerCompat controller = service.mMediaSession.getController();
        List<MediaSessionCompat.QueueItem> queueItems = controller.getQueue();
        // At index 0 or -1 this does nothing.
        if (queueItems != null && service.mPlaylistCurrentIndex > 0) {
            service.mPlaylistCurrentIndex--;
            MediaMetadataCompat metadata = service.mMediaMetadataMap.get(queueItems.get(service.mPlaylistCurrentIndex).getDescription().getMediaId());
            service.mShouldPause = false;
            prepareFromMetadata(metadata, null);
            applyMetadata(metadata);
        }
    }
}
