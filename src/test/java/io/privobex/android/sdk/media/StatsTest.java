/*
 * Tests the viewing statistics sent as GET requests to the test server's tracking pixel, each
 * carrying its event name and details in the query string. A video sends init, start and view
 * events and end at its close, and a live stream sends a view for each span longer than thirty
 * seconds. Every request carries the unique id kept in the module's preferences, and that id
 * survives the service being destroyed and created again.
 */
package io.privobex.android.sdk.media;

import static android.support.v4.media.session.PlaybackStateCompat.*;
import static org.junit.Assert.*;

import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;

import com.google.android.exoplayer2.ExoPlayer;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StatsTest extends HostedTest {

    /**
     * Keeps the recorded requests for the tracking pixel whose event parameter is exactly the
     * given name; the & on both sides keeps one name from matching inside another.
     */
    private List<String> statsEvents(String event) {
        List<String> found = new ArrayList<>();
        for (String request : requests()) {
            if (request.startsWith("GET /v1/t/1.gif?") && request.contains("&event=" + event + "&")) {
                found.add(request);
            }
        }
        return found;
    }

    private void waitForEvents(String event, int count) throws InterruptedException {
        // Waits until at least count such events have been recorded.
        waitFor(count + " " + event, () -> statsEvents(event).size() >= count);
    }

    @Test
    public void reportsAPlaylistItemsInitStartViewsAndEndWithTheStoredUniqueId() throws Exception {
        // The unique id is read before connecting, since the events are expected to carry this
        // stored value.
        String uid = new ModulePreference(app).getString(PrivobexMediaService.KEY_REVEALER_UID, null);
        connect(null);
        controller.getTransportControls().playFromMediaId("p1|v1", null);
        waitForState(STATE_PLAYING);
        waitForEvents("start", 1);
        String init = statsEvents("init").get(0);
        // The init event names the account, video, playlist and unique id, and marks it as video
        // on demand with its title.
        assertTrue(init, init.contains("account=acc1&video=v1&plist=p1&uid=" + uid + "&"));
        assertTrue(init, init.contains("&mode=vod&videoname=Ocean"));
        // Playing from the media id counts as an automatic start.
        assertTrue(statsEvents("start").get(0).contains("&auto=1&"));

        play(12000);
        controller.getTransportControls().pause();
        waitForEvents("view", 1);
        // Positions are reported in whole seconds: 12000 ms of play gives a view from 0 to 12.
        assertTrue(statsEvents("view").get(0).contains("&start=0&end=12&"));
        // Under a second watched is not a view.
        controller.getTransportControls().play();
        // A 500 ms play between pauses is too short to be reported as a view.
        play(500);
        controller.getTransportControls().pause();
        controller.getTransportControls().play();
        play(15000);
        waitForEvents("end", 1);
        waitForEvents("view", 2);
        assertEquals(2, statsEvents("view").size());
        // The play then runs to the 24.5 s end, giving end and a second view from 12 to 24, so
        // only two views exist.
        assertTrue(statsEvents("view").get(1).contains("&start=12&end=24&"));
    }

    @Test
    public void reportsALiveViewEveryThirtySeconds() throws Exception {
        connect(null);
        controller.getTransportControls().playFromMediaId("live:l1", null);
        waitForState(STATE_PLAYING);
        waitForEvents("init", 1);
        assertTrue(statsEvents("init").get(0).contains("video=l1&"));
        assertTrue(statsEvents("init").get(0).contains("&mode=live&"));
        // The check every thirty seconds sends only spans of more than thirty seconds.
        play(30000);
        Thread.sleep(200);
        // Exactly 30 seconds is not more than thirty, so no view is sent yet.
        assertTrue(statsEvents("view").isEmpty());
        play(30000);
        waitForEvents("view", 1);
        // At 60 seconds the span is long enough and one view covers 0 to 60.
        assertTrue(statsEvents("view").get(0), statsEvents("view").get(0).contains("&start=0&end=60&"));
        play(20000);
        Thread.sleep(200);
        // Twenty more seconds makes a span too short for a second view.
        assertEquals(1, statsEvents("view").size());
    }

    @Test
    public void aNewItemEndsThePreviousItemsViewReports() throws Exception {
        // A player whose position is the host's clock.
        ExoPlayer player = (ExoPlayer) Proxy.newProxyInstance(ExoPlayer.class.getClassLoader(),
                new Class<?>[] {ExoPlayer.class}, (proxy, method, args) ->
                        method.getName().equals("getCurrentPosition") ? SystemClock.uptimeMillis() : false);
        // The reporter is driven directly with the proxy player, without a session.
        MediaStatsReporter reporter = new MediaStatsReporter(app);
        reporter.initialize(new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, "v1").build(), player);
        reporter.onStart();
        reporter.initialize(new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, "v5").build(), player);
        // Initializing a second item after the first has started sends a second init.
        waitForEvents("init", 2);
        play(61000);
        Thread.sleep(300);
        // 61 seconds later no view has been sent, so the new item stopped the earlier one's view
        // reports.
        assertTrue(statsEvents("view").isEmpty());
    }

    @Test
    public void theUniqueIdOutlivesTheServiceAndStaysInItsModule() {
        String uid = new ModulePreference(app).getString(PrivobexMediaService.KEY_REVEALER_UID, null);
        // The stored id is 16 characters long.
        assertEquals(16, uid.length());
        Robolectric.buildService(PrivobexMediaService.class).create().destroy();
        Robolectric.buildService(PrivobexMediaService.class).create();
        assertEquals(uid, new ModulePreference(app).getString(PrivobexMediaService.KEY_REVEALER_UID, null));
        // A ModulePreference with another name and version does not see the default module's id,
        // and writing there leaves that id unchanged.
        ModulePreference other = new ModulePreference(app, "other", 1);
        assertNull(other.getString(PrivobexMediaService.KEY_REVEALER_UID, null));
        other.put(PrivobexMediaService.KEY_REVEALER_UID, "x");
        assertEquals(uid, new ModulePreference(app).getString(PrivobexMediaService.KEY_REVEALER_UID, null));
    }
}
