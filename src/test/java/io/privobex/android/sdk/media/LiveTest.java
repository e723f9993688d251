/*
 * Tests live broadcasts started from a "live:" media id against the hosted test server, checking
 * the status pushed over the socket and what the session shows for each case. The status arrives
 * in the session extras as a broadcast state and a start time, and later pushes can change or
 * clear it. A live item with no stream, no content or no status shows its metadata without playing
 * or fails with NOT_FOUND.
 */
package io.privobex.android.sdk.media;

import static android.support.v4.media.session.PlaybackStateCompat.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class LiveTest extends HostedTest {

    @Test
    public void aLiveBroadcastPlaysWithItsStatus() throws Exception {
        connect(null);
        controller.getTransportControls().playFromMediaId("live:l1", null);
        waitForState(STATE_PLAYING);
        assertEquals("live:l1", mediaId());
        // The l1 status the server serves says live and carries a fixed start time in epoch
        // milliseconds, both copied into the extras.
        assertEquals(PrivobexMediaCore.LIVE_EXTRA_BROADCAST_STATE_LIVE,
                controller.getExtras().getString(PrivobexMediaCore.LIVE_EXTRA_BROADCAST_STATE));
        assertEquals(1767772800000L,
                controller.getExtras().getLong(PrivobexMediaCore.LIVE_EXTRA_BROADCAST_START_TIME));
        assertNotNull(find("SOCKET join l1"));
        // A live stream has no end: what is buffered grows with playback and is published.
        play(3000);
        // Three seconds of play must publish a buffered position of at least 3000 ms.
        assertTrue(controller.getPlaybackState().getBufferedPosition() >= 3000);

        // Another data event is no status, even with three arguments.
        server.push("l1", "viewers", "l1", java.util.Collections.emptyMap());
        // The sleep and idle give the pushed event time to be delivered, so the key still being
        // present means it was ignored, not merely not yet seen.
        Thread.sleep(300);
        idle();
        assertTrue(controller.getExtras().containsKey("broadcastingState"));

        // An empty status clears the broadcast keys and leaves the playback alone.
        server.pushStatus("l1", java.util.Collections.<String, Object>emptyMap());
        waitFor("cleared keys", () -> !controller.getExtras().containsKey("broadcastingState"));
        assertFalse(controller.getExtras().containsKey("broadcastStartTime"));
        // Clearing the status must not stop or pause playback.
        assertEquals(STATE_PLAYING, controller.getPlaybackState().getState());
    }

    @Test
    public void aLiveWaitingForItsStreamShowsOnlyItsMetadata() throws Exception {
        connect(null);
        controller.getTransportControls().playFromMediaId("live:l2", null);
        waitFor("metadata", () -> "live:l2".equals(mediaId()));
        // STATE_NONE together with the null player below means nothing was prepared while the
        // stream is awaited.
        waitForState(STATE_NONE);
        assertEquals(PrivobexMediaCore.LIVE_EXTRA_BROADCAST_STATE_WAIT_STREAM,
                controller.getExtras().getString(PrivobexMediaCore.LIVE_EXTRA_BROADCAST_STATE));
        assertNull(content().player);
    }

    @Test
    public void aLiveAnsweredWithNoContentIsNotFound() throws Exception {
        connect(null);
        // The item lookup already finds nothing for l4, and playing it gives the same NOT_FOUND.
        assertNull(item("live:l4"));
        controller.getTransportControls().playFromMediaId("live:l4", null);
        waitForState(STATE_ERROR);
        assertEquals("NOT_FOUND", errorMessage());
    }

    @Test
    public void aLiveWithoutStatusShowsOnlyItsMetadata() throws Exception {
        connect(null);
        controller.getTransportControls().playFromMediaId("live:l3", null);
        waitFor("metadata", () -> "live:l3".equals(mediaId()));
        waitForState(STATE_NONE);
        // With no status pushed, the broadcast keys are never added.
        assertFalse(controller.getExtras().containsKey("broadcastingState"));
    }
}
