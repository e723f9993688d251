/*
 * Exposes a media session and a browsable video catalogue fetched over HTTP. onCreate builds the
 * session and its playback callbacks. onGetRoot admits only clients whose root hints carry a
 * credential, sets the identity, configures a disk-cached HTTP client and, when the credential is
 * authorized, builds the API endpoint that every load call uses. onLoadChildren pages through the
 * user's videos or lists one playlist, and onLoadItem fetches a playlist, a live video or a plain
 * video depending on the id prefix. Each request runs asynchronously after detaching its result,
 * and a failure sends a null result plus a JSON session event describing the error.
 */
package io.privobex.android.sdk.media;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;

import com.ikala.android.httptask.iKalaHttpUtils;
import com.squareup.moshi.JsonDataException;

import io.privobex.android.sdk.base.credential.Credential;
import io.privobex.android.sdk.base.identity.Identity;
import io.privobex.android.sdk.media.api.VideoApi;
import io.privobex.android.sdk.media.api.VideoApi.LiveVideo;
import io.privobex.android.sdk.media.api.VideoApi.Playlist;
import io.privobex.android.sdk.media.api.VideoApi.PlaylistItem;
import io.privobex.android.sdk.media.api.VideoApi.Video;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;

public final class PrivobexMediaService extends MediaBrowserServiceCompat {

    /**
     * Created in onCreate. Its token is published to browsers, and it carries the error events
     * sent by sendPlayerError and sendBrowserError.
     */
    CustomMediaSession mMediaSession;

    // ACTION command
    static final String ACTION_PLAY_AD             = "ACTION_PLAY_AD";
    static final String ACTION_PLAY_CONTENT        = "ACTION_PLAY_CONTENT";
    static final String ACTION_STOP_AD             = "ACTION_STOP_AD";
    static final String ACTION_STOP_CONTENT        = "ACTION_STOP_CONTENT";
    static final String ACTION_ATTACH_SURFACE      = "ACTION_ATTACH_SURFACE";
    static final String ACTION_DETACH_SURFACE      = "ACTION_DETACH_SURFACE";

    static final String ACTION_HAS_POSTROLL        = "ACTION_HAS_POSTROLL";
    static final String ACTION_ALL_ADS_COMPLETED   = "ACTION_ALL_ADS_COMPLETED";

    // ACTION extras key
    static final String SURFACE_TAG                = "SURFACE_TAG";

    // Keys for customAction extras
    static final String PLAYER_SURFACE             = "PLAYER_SURFACE";

    // Preference key for the generated unique id
    static final String KEY_REVEALER_UID           = "KEY_REVEALER_UID";

    // COMMAND command
    static final String COMMAND_SET_CREDENTIAL     = "KEY_CREDENTIAL";
    static final String COMMAND_SET_IDENTITY       = "KEY_IDENTITY";

    // Keys for BrowserRoot rootHints
    static final String KEY_CREDENTIAL             = COMMAND_SET_CREDENTIAL;
    static final String KEY_IDENTITY               = COMMAND_SET_IDENTITY;

    private static final String X_APP_TOKEN = "X-App-Token";

    /**
     * Only the playlist branch of onLoadChildren writes here, keyed by composite media ids of the
     * form playlistId|videoId.
     */
    HashMap<String, MediaMetadataCompat> mMediaMetadataMap;
    /**
     * Playback callbacks keyed by action string. onCreate adds two entries and installs the one
     * under ACTION_PLAY_CONTENT on the session.
     */
    HashMap<String, VideoPlayback> mVideoPlaybackMap;

    Identity mIdentity;
    /**
     * Null until initCmsService runs, and every load method dereferences it.
     */
    VideoApi mCmsServiceEndPoint;
    /**
     * Separates the client app label from a next-page URL inside a parentId, as in "Player|U2".
     */
    private static final char PAGE_TOKEN_SEPARATOR = '|';

    int mPlaylistCurrentIndex = -1;
    boolean mShouldPause = false;
    boolean mShouldPlaylistAutoSkipToNext = true;

    private String mClientAppName;

    @Override
    public void onCreate() {
        super.onCreate();

        // The uid is generated only when none is stored, so later service creations keep the first
        // value.
        ModulePreference pref = new ModulePreference(this);
        if (pref.getString(KEY_REVEALER_UID, null) == null) {
            pref.put(KEY_REVEALER_UID, Utils.randomStr(16));
        }

        mMediaMetadataMap = new HashMap<>();
        mMediaSession = new CustomMediaSession(this,
                PrivobexMediaService.class.getSimpleName(),
                new ComponentName(getPackageName(), MediaButtonReceiver.class.getName()),
                null);

        mMediaSession.setExtras(new Bundle());
        mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        // Publishing the token here lets connecting browsers reach the session, and
        // MediaBrowserServiceCompat expects it to be set before clients connect.
        setSessionToken(mMediaSession.getSessionToken());

        mMediaSession.setActive(true);
        // Controllers start with an empty metadata object rather than none.
        mMediaSession.setMetadata(new MediaMetadataCompat.Builder().build());
        mVideoPlaybackMap = new HashMap<>();
        // Both callbacks are built eagerly and share this service, but only the
        // ACTION_PLAY_CONTENT entry is installed below.
        mVideoPlaybackMap.put(ACTION_PLAY_CONTENT, new CmsPlaybackCallback(this));
        mVideoPlaybackMap.put(ACTION_PLAY_AD, new ContentPlaybackCallback(this));
        // Set play content as default
        mMediaSession.setCallback(mVideoPlaybackMap.get(ACTION_PLAY_CONTENT));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Playback is stopped through the content callback before release, because the session
        // cannot be used once it is released.
        mVideoPlaybackMap.get(ACTION_PLAY_CONTENT).onStop();
        mMediaSession.release();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A media button key event carried by the start intent is forwarded to the session's
        // callback, and then the default start handling applies.
        MediaButtonReceiver.handleIntent(mMediaSession, intent);
        return super.onStartCommand(intent, flags, startId);
    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid,
            @Nullable Bundle rootHints) {
        // Returning null refuses the connection, so a client without a credential string never
        // reaches onLoadChildren or onLoadItem.
        if (rootHints == null || TextUtils.isEmpty(rootHints.getString(KEY_CREDENTIAL))) {
            return null;
        }

        Credential.setContext(this);

        // A missing or empty identity token falls back to the guest identity.
        String identToken = rootHints.getString(KEY_IDENTITY);
        if (TextUtils.isEmpty(identToken)) {
            mIdentity = Identity.GUEST;
        } else {
            mIdentity = new Identity(identToken);
        }

        // Each free-space figure is halved by a right shift, so the cache never claims more than
        // half of either volume.
        long internalAvailSpace = iKalaHttpUtils.getAvailableSpace(getCacheDir()) >> 1;
        long externalAvailSpace = iKalaHttpUtils.getAvailableSpace(getExternalCacheDir()) >> 1;
        // 50 * 1024 * 1024 * 10 = 524,288,000 bytes (500 MiB), which still fits in an int. The
        // cache gets either this value or the halved free space, whichever is smaller.
        int cacheSize = 50 * 1024 * 1024 * 10;
        OkHttpClient.Builder builder;
        // Picks the volume with more halved free space. For example, 2 GiB free internal gives 1
        // GiB and 800 MiB free external gives 400 MiB, so the internal cache dir is used with a
        // 500 MiB cap. A tie also goes to internal.
        if (externalAvailSpace > internalAvailSpace) {
            builder = iKalaHttpUtils.initCache(
                    new OkHttpClient.Builder(),
                    getExternalCacheDir(),
                    cacheSize > externalAvailSpace ? externalAvailSpace : cacheSize);
        } else {
            builder = iKalaHttpUtils.initCache(
                    new OkHttpClient.Builder(),
                    getCacheDir(),
                    cacheSize > internalAvailSpace ? internalAvailSpace : cacheSize);
        }
        // This installs the cached builder as the shared client, and initCmsService runs only
        // after this point.
        iKalaHttpUtils.initOkHttpClient(builder);
        // A credential this process has already validated serves the browser's first load call.
        if (Credential.isAuthorized()) {
            initCmsService();
        }

        // The app label becomes the root id, and onLoadChildren matches parentId prefixes against
        // it to tell the user's video list apart from playlists.
        mClientAppName = getApplicationInfo().loadLabel(getPackageManager()).toString();
        return new BrowserRoot(mClientAppName, null);
    }

    /**
     * Uses mIdentity and the client that onGetRoot sets, so it runs from the end of onGetRoot or
     * later. It must also run before any load call, or mCmsServiceEndPoint is null. The interceptor
     * reads Credential.getKey() on every request, not once here.
     */
    void initCmsService() {
        // The host comes from the "privobex.cms.host" system property and falls back to the
        // built-in default when the property is unset.
        mCmsServiceEndPoint = io.privobex.android.sdk.base.internal.Utils.createMemberRetrofit(
                /* host */ System.getProperty("privobex.cms.host", "https://cms.streaming.example"), mIdentity,
                new Interceptor[] { new Interceptor() {
                    @Override public Response intercept(Chain chain) throws IOException {
                        Request request = chain.request().newBuilder()
                                        .addHeader(X_APP_TOKEN, Credential.getKey()).build();
                        return chain.proceed(request);
                    }
                } })
                .create(VideoApi.class);
    }

    /**
     * The error travels as a JSON string used as the session event name, with no extras bundle,
     * and clients read EVENT_TYPE to tell events apart.
     */
    void sendPlayerError(String message) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("EVENT_TYPE", "EVENT_PLAYER_ERROR_MESSAGE");
            jsonObject.put("EVENT_PLAYER_ERROR_MESSAGE", message);
            mMediaSession.sendSessionEvent(jsonObject.toString(), null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same event encoding as sendPlayerError but carries a reason code plus a message for
     * browse and load failures.
     */
    private void sendBrowserError(String reason, String message) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("EVENT_TYPE", "EVENT_MEDIA_BROWSER_SERVICE_ERROR");
            jsonObject.put("KEY_MEDIA_BROWSER_ERROR_REASON", reason);
            jsonObject.put("KEY_MEDIA_BROWSER_ERROR_MESSAGE", message);
            mMediaSession.sendSessionEvent(jsonObject.toString(), null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoadChildren(@NonNull final String parentId,
            @NonNull final Result<List<MediaBrowserCompat.MediaItem>> result) {
        // The root id and its paged forms begin with the client app label, and any other parentId
        // is treated as a playlist id.
        if (parentId.startsWith(mClientAppName)) {
            // Load all videos of user.
            Callback<Video[]> listCallback = new Callback<Video[]>() {
                @Override
                public void onResponse(Call<Video[]> call,
                        retrofit2.Response<Video[]> response) {
                    if (response.isSuccessful()) {
                        // A null or empty array ends the listing with a null result and no error
                        // event.
                        if (response.body() == null || response.body().length <= 0) {
                            result.sendResult(null);
                        } else {
                            MediaMetadataCompat metadata;
                            List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
                            for (VideoApi.Video videoInfo : response.body()) {
                                metadata = Utils.videoInfoMediaMetadataHelper(videoInfo);
                                mediaItems.add(Utils.createMediaItem(metadata));
                            }

                            // An empty next URL means this was the last page, so no page token is
                            // attached.
                            String nextUrl = Utils.nextFromPaginationHeaderLinks(response);
                            if (!TextUtils.isEmpty(nextUrl)) {
                                HttpUrl parsedUrl = HttpUrl.parse(nextUrl);
                                String httpScheme = response.raw().request().url().scheme();
                                // Keeps the next URL on the scheme of the request just made. For
                                // example, an https request with an http next link gets the link
                                // rebuilt with https.
                                if (!TextUtils.equals(httpScheme, parsedUrl.scheme())) {
                                    nextUrl = parsedUrl.newBuilder()
                                                    .scheme(httpScheme).build().toString();
                                }
                                String nextToken;
                                // Replaces the previous URL after the last separator so tokens do
                                // not grow. "Player|U2" with next URL "U3" becomes "Player|U3",
                                // and a bare "Player" also becomes "Player|U3".
                                if (parentId.contains(String.valueOf(PAGE_TOKEN_SEPARATOR))) {
                                    int pos = parentId.lastIndexOf(PAGE_TOKEN_SEPARATOR) + 1;
                                    nextToken = parentId.substring(0, pos) + nextUrl;
                                } else {
                                    nextToken = parentId + PAGE_TOKEN_SEPARATOR + nextUrl;
                                }

                                // The token rides on the last item's extras, so the client asks
                                // for the following page by loading children with that token as
                                // parentId.
                                mediaItems.get(mediaItems.size() - 1).getDescription().getExtras()
                                        .putString("KEY_PAGE_TOKEN", nextToken);
                            }

                            result.sendResult(mediaItems);
                        }
                    } else {
                        // The result is settled before the error event is sent, and if the error
                        // body cannot be read, the exception message is used instead.
                        result.sendResult(null);
                        String errorMsg;
                        try {
                            errorMsg = response.errorBody().string();
                        } catch (IOException e) {
                            errorMsg = Utils.message(e);
                        }

                        sendHttpError(response.code(), errorMsg);
                    }
                }

                @Override
                public void onFailure(Call<Video[]> call, Throwable t) {
                    String reason;
                    // Deserialization failures get their own reason, and any other throwable is
                    // reported as a network error.
                    if (t instanceof JsonDataException) {
                        reason = "DATA_DESERIALIZE_ERROR";
                    } else {
                        reason = "NETWORK_ERROR";
                    }

                    result.sendResult(null);
                    sendBrowserError(reason, Utils.message(t));
                }
            };

            if (parentId.contains(String.valueOf(PAGE_TOKEN_SEPARATOR))) {
                // Everything after the first separator is the next-page URL. "Player|" yields an
                // empty token and a null result without any request.
                String pageToken = parentId.substring(parentId.indexOf(
                        String.valueOf(PAGE_TOKEN_SEPARATOR)) + 1);
                if (TextUtils.isEmpty(pageToken)) {
                    result.sendResult(null);
                } else {
                    // Detaching lets the result be sent later from the async callback. Without it,
                    // the framework expects a result before this method returns.
                    result.detach();
                    mCmsServiceEndPoint.listVideosByUrl(pageToken).enqueue(listCallback);
                }
            } else {
                result.detach();
                // A bare root id requests the first page of the user's videos.
                mCmsServiceEndPoint.listVideos().enqueue(listCallback);
            }
        } else {
            // Load all videos in a specific playlist.
            Callback<PlaylistItem[]> listCallback = new Callback<PlaylistItem[]>() {
                @Override
                public void onResponse(Call<PlaylistItem[]> call,
                        retrofit2.Response<PlaylistItem[]> response) {
                    if (response.isSuccessful()) {
                        if (response.body() == null || response.body().length <= 0) {
                            result.sendResult(null);
                        } else {
                            MediaMetadataCompat metadata;
                            List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
                            for (PlaylistItem playlistItem : response.body()) {
                                // Note! Use playlist id and video id to form a new video id
                                playlistItem.video.id =
                                        playlistItem.playlist_id + '|' + playlistItem.video.id;
                                metadata = Utils.videoInfoMediaMetadataHelper(playlistItem.video);

                                // Keying by the composite id gives a video that appears in two
                                // playlists two separate entries.
                                mMediaMetadataMap.put(
                                        metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID),
                                        metadata);

                                mediaItems.add(Utils.createMediaItem(metadata));
                            }

                            result.sendResult(mediaItems);
                        }
                    } else {
                        result.sendResult(null);
                        // In this branch the error event carries parentId as its message instead
                        // of the response body.
                        sendHttpError(response.code(), parentId);
                    }
                }

                @Override public void onFailure(Call<PlaylistItem[]> call, Throwable t) {
                    String reason;
                    if (t instanceof JsonDataException) {
                        reason = "DATA_DESERIALIZE_ERROR";
                    } else {
                        reason = "NETWORK_ERROR";
                    }

                    result.sendResult(null);
                    sendBrowserError(reason, Utils.message(t));
                }
            };

            result.detach();
            // parentId is sent unchanged as the playlist id.
            mCmsServiceEndPoint.getPlaylistItems(parentId).enqueue(listCallback);
        }
    }

    public void onLoadItem(String itemId, final Result<MediaBrowserCompat.MediaItem> result) {
        // Item ids are routed by prefix: "plist:" for a playlist, "live:" for a live video, and
        // anything else for a plain video id.
        if (itemId.startsWith("plist:")) {
            final String playlistId = itemId.substring("plist:".length());
            Callback<Playlist> callback = new Callback<Playlist>() {
                @Override
                public void onResponse(Call<Playlist> call,
                        retrofit2.Response<Playlist> response) {
                    // A successful response with a null body yields null, while a non-null body
                    // becomes a browsable item.
                    if (response.isSuccessful() && response.body() == null) {
                        result.sendResult(null);
                    } else if (response.isSuccessful()) {
                        // The item's media id is the server's playlist id without the "plist:"
                        // prefix. When a browser later loads its children, that id lands in
                        // onLoadChildren's playlist branch unless it begins with the client app
                        // label.
                        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                                .setDescription(response.body().synopsis)
                                .setTitle(response.body().title)
                                .setMediaId(response.body().id)
                                .setIconUri(Uri.parse(response.body().poster_url))
                                .build();

                        MediaBrowserCompat.MediaItem item =
                                new MediaBrowserCompat.MediaItem(description,
                                        MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);

                        result.sendResult(item);
                    } else {
                        result.sendResult(null);
                        String errorMsg;
                        try {
                            errorMsg = response.errorBody().string();
                        } catch (IOException e) {
                            errorMsg = Utils.message(e);
                        }

                        sendHttpError(response.code(), errorMsg);
                    }
                }

                @Override
                public void onFailure(Call<Playlist> call, Throwable t) {
                    String reason;
                    if (t instanceof JsonDataException) {
                        reason = "DATA_DESERIALIZE_ERROR";
                    } else {
                        reason = "NETWORK_ERROR";
                    }

                    result.sendResult(null);
                    sendBrowserError(reason, Utils.message(t));
                }
            };

            result.detach();
            mCmsServiceEndPoint.getPlaylist(playlistId).enqueue(callback);
            return;
        } else if (itemId.startsWith("live:")) {
            String liveId = itemId.substring("live:".length());
            Callback<LiveVideo> callback = new Callback<LiveVideo>() {
                @Override
                public void onResponse(Call<LiveVideo> call, retrofit2.Response<LiveVideo> response) {
                    // Failure is detected by a non-null error body and reported by its status code
                    // through sendHttpError.
                    if (response.errorBody() != null) {
                        result.sendResult(null);
                        String errorMsg;
                        try {
                            errorMsg = response.errorBody().string();
                        } catch (IOException e) {
                            errorMsg = Utils.message(e);
                        }

                        sendHttpError(response.code(), errorMsg);
                    } else if (response.body() == null) {
                        result.sendResult(null);
                    } else {
                        // Adding the "live:" prefix back makes the item's media id route into this
                        // branch again when it is loaded later.
                        response.body().id = "live:" + response.body().id;
                        // No response.isSuccessful()
                        MediaMetadataCompat metadata =
                                Utils.videoInfoMediaMetadataHelper(response.body());
                        MediaBrowserCompat.MediaItem item = Utils.createMediaItem(metadata);
                        result.sendResult(item);
                    }
                }

                @Override
                public void onFailure(Call<LiveVideo> call, Throwable t) {
                    String reason;
                    if (t instanceof JsonDataException) {
                        reason = "DATA_DESERIALIZE_ERROR";
                    } else {
                        reason = "NETWORK_ERROR";
                    }

                    result.sendResult(null);
                    sendBrowserError(reason, Utils.message(t));
                }
            };

            result.detach();
            mCmsServiceEndPoint.getLive(liveId).enqueue(callback);
            return;
        }

        // This is the fallback for ids without a known prefix, and the whole itemId is sent as the
        // video id.
        Callback<VideoApi.Video> callback = new Callback<VideoApi.Video>() {
            @Override
            public void onResponse(Call<VideoApi.Video> call,
                    retrofit2.Response<VideoApi.Video> response) {
                if (response.isSuccessful()) {
                    if (response.body() == null) {
                        result.sendResult(null);
                    } else {
                        MediaMetadataCompat metadata =
                                Utils.videoInfoMediaMetadataHelper(response.body());
                        MediaBrowserCompat.MediaItem item = Utils.createMediaItem(metadata);
                        result.sendResult(item);
                    }
                } else {
                    result.sendResult(null);
                    String errorMsg;
                    try {
                        errorMsg = response.errorBody().string();
                    } catch (IOException e) {
                        errorMsg = Utils.message(e);
                    }

                    sendHttpError(response.code(), errorMsg);
                }
            }

            @Override
            public void onFailure(Call<Video> call, Throwable t) {
                String reason;
                if (t instanceof JsonDataException) {
                    reason = "DATA_DESERIALIZE_ERROR";
                } else {
                    reason = "NETWORK_ERROR";
                }

                result.sendResult(null);
                sendBrowserError(reason, Utils.message(t));
            }
        };

        result.detach();
        mCmsServiceEndPoint.getVideo(itemId).enqueue(callback);
    }

    /**
     * Only 403, 404 and 423 get specific reasons. Any other code, such as 401 or 500, is reported
     * as UNKNOWN with the same message.
     */
    private void sendHttpError(int httpCode, String errorMessage) {
        switch (httpCode) {
            case 403:
                sendBrowserError("MEDIA_PERMISSION_DENIAL", errorMessage);
                break;

            case 404:
                sendBrowserError("NOT_FOUND", errorMessage);
                break;

            case 423:
                sendBrowserError("NOT_PUBLIC", errorMessage);
                break;

            default:
                sendBrowserError("UNKNOWN", errorMessage);
                break;
        }
    }
}
