/*
 * Sends playback statistics for one media item at a time through a Retrofit TrackingApi, queuing
 * each call and ignoring its result. initialize parses the item's metadata, starts a new session
 * id and sends "init"; onStart sends "start" and begins tracking; onEnd stops tracking and sends
 * "end". While tracking is on, viewReporter runs on a Handler every 30 seconds and sends "view"
 * events for the range from lastPosition to the player's position. onSeek and stopTracking flush
 * the open range first. Events are dropped whenever no content ID is set, which is the case before
 * initialize and after reset.
 */
package io.privobex.android.sdk.media;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.media.MediaMetadataCompat;

import com.google.android.exoplayer2.ExoPlayer;

import io.privobex.android.sdk.media.api.TrackingApi;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.moshi.MoshiConverterFactory;

class MediaStatsReporter {

    private static final String TAG = MediaStatsReporter.class.getSimpleName();

    private final TrackingApi statsService;
    private ExoPlayer player;

    private String sessionId;
    private String accountId;
    private String contentId;
    private String groupId;
    private String title;
    private String mediaType;
    private String extraOne;
    private String extraTwo;
    /**
     * Read once in the constructor and sent with every event; reset does not clear it.
     */
    private String revealerUid = null;

    /**
     * Created without a Looper argument, so it posts to the Looper of the thread that constructs
     * this reporter, and viewReporter runs there.
     */
    private Handler handler = new Handler();
    /**
     * Player position in milliseconds where the range not yet reported starts.
     */
    private long lastPosition;
    private boolean tracking = false;
    /**
     * Set by onEnd, so a seek after the end can resume tracking without a new start event.
     */
    private boolean ended = false;

    private final Callback<ResponseBody> noOpCallback = new Callback<ResponseBody>() {
        @Override public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) { }
        @Override public void onFailure(Call<ResponseBody> call, Throwable t) { }
    };

    // Reports the watched range every 30 seconds while tracking.
    private Runnable viewReporter = new Runnable() {
        @Override
        public void run() {
            // Ranges of 30 seconds or less stay open and keep growing. For example, lastPosition
            // 60000 and a position of 95000 send a view from 60 to 95 s, while a position of 70000
            // sends nothing. The runnable always reschedules itself, so the loop ends only through
            // removeCallbacks.
            long start = lastPosition;
            long end = getCurrentPosition();
            if (end - start > 30*1000) {
                sendTimedEvent("view", start, end);
                lastPosition = end;
            }
            scheduleReport();
        }
    };

    public MediaStatsReporter(Context context) {
        statsService = createRetrofit().create(TrackingApi.class);
        ModulePreference preferences = new ModulePreference(context);
        revealerUid = preferences.getString("KEY_REVEALER_UID", null);
    }

    private Retrofit createRetrofit() {
        // The host can be replaced through the privobex.stats.host system property; Moshi handles
        // conversion.
        return new Retrofit.Builder()
                .baseUrl(System.getProperty("privobex.stats.host", "https://stats.example/"))
                .addConverterFactory(MoshiConverterFactory.create())
                .build();
    }

    public void initialize(MediaMetadataCompat data, ExoPlayer player) {
        // A null item is ignored, and the previous item's state stays as it was.
        if (data == null) return;

        // The previous item's report loop ends with its tracking.
        handler.removeCallbacks(viewReporter);
        // No view event is sent for the previous item's open range.
        tracking = false;
        this.player = player;

        parseMetadata(data);
        // Each item gets its own session id, which all of its later events share.
        sessionId = Utils.randomStr(16);
        sendEvent("init");
    }

    public void onStart() {
        sendEvent("start");
        startTracking();
    }

    public void startTracking() {
        // The guard keeps repeated calls from posting viewReporter twice.
        if (tracking) return;

        lastPosition = getCurrentPosition();
        scheduleReport();
        tracking = true;
    }

    public void onSeek(long pos) {
        // Flushes the range up to the current position, then starts a new range at the seek
        // target.
        if (tracking) {
            reportViewTime();
            lastPosition = pos;
            scheduleReport();
        } else if (ended) {
            lastPosition = pos;
            scheduleReport();
            tracking = true;
            ended = false;
        }
    }

    public void stopTracking() {
        if (!tracking) return;

        reportViewTime();
        tracking = false;
    }

    public void onEnd() {
        stopTracking();
        sendEvent("end");
        ended = true;
    }

    public void reset() {
        stopTracking();
        // With contentId null, sendTimedEvent drops every event until the next initialize;
        // sessionId and revealerUid are kept.
        accountId = null;
        contentId = null;
        groupId = null;
        title = null;
        player = null;
        mediaType = null;
    }

    private void reportViewTime() {
        handler.removeCallbacks(viewReporter);

        long start = lastPosition;
        long end = getCurrentPosition();
        // Ranges under one second are dropped; for example, 1500 to 2499 ms sends nothing.
        if (end - start >= 1000) {
            sendTimedEvent("view", start, end);
        }
    }

    private void scheduleReport() {
        // A single delayed run; viewReporter posts the next one itself.
        handler.postDelayed(viewReporter, 30*1000);
    }

    // Media IDs are "group|content", "live:content" or a plain content ID.
    private void parseMetadata(MediaMetadataCompat data) {
        accountId = data.getBundle().getString("ACCOUNT_ID");
        String mediaId = data.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
        mediaType = "vod";
        // The '|' check runs first and splits at the last '|', so "a|b|c" gives group "a|b" and
        // content "c". An ID of "live:7" gives type live and content "7".
        if (mediaId.contains("|")) {
            groupId = mediaId.substring(0, mediaId.lastIndexOf("|"));
            contentId = mediaId.substring(mediaId.lastIndexOf("|") + 1, mediaId.length());
        } else if (mediaId.startsWith("live:")) {
            mediaType = "live";
            contentId = mediaId.substring("live:".length());
        } else {
            contentId = mediaId;
        }
        title = data.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE);
    }

    private long getCurrentPosition() {
        if (player == null) return 0L;

        return player.getCurrentPosition();
    }

    private int toSeconds(long milliSec) {
        // Truncates toward zero, e.g. 95999 ms becomes 95.
        return (int)(milliSec / 1000);
    }

    private void sendEvent(String event) {
        sendTimedEvent(event, null, null);
    }

    private void sendTimedEvent(String event, @Nullable  Long startMs, @Nullable  Long endMs) {
        if (contentId == null) return;

        Integer start = (startMs != null) ? toSeconds(startMs) : null;
        Integer end = (endMs != null) ? toSeconds(endMs) : null;
        long timeStamp = System.currentTimeMillis();
        // No checksum is computed; null is sent.
        String checkSum = null;
        Integer autoPlay = null;
        // autoPlay is sent only with "start", and it needs a player to be set at that point.
        if (event.equals("start")) {
            autoPlay = (player.getPlayWhenReady()) ? 1 : 0;
        }

        Call call = statsService.trackEvent(accountId, contentId, groupId, revealerUid, event,
                start, end, autoPlay, timeStamp, sessionId, mediaType, title, extraOne, extraTwo, checkSum);
        // The call is queued asynchronously, and responses and failures are ignored, so lost
        // events are not retried.
        call.enqueue(noOpCallback);
    }
}
