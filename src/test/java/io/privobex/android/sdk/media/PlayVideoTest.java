/*
 * Tests playing videos by id, where the service fetches video details from the CMS, publishes
 * metadata and extras, and then loads the stream from the test server. Each failure case maps to
 * its own error message in the playback state: a private video, an unknown id, an unreachable CMS
 * and a stream that answers 404. The error cases also expect a player error event whose text
 * carries the reason.
 */
package io.privobex.android.sdk.media;

import static android.support.v4.media.session.PlaybackStateCompat.*;
import static org.junit.Assert.*;

import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;

import org.junit.Test;

public class PlayVideoTest extends HostedTest {

    @Test
    public void playsAVideoById() throws Exception {
        connect(null);
        controller.getTransportControls().playFromMediaId("v1", null);
        waitForState(STATE_PLAYING);
        // The recorded states begin with CONNECTING and pass through BUFFERING before PLAYING.
        assertEquals(STATE_CONNECTING, (int) states.get(0));
        assertTrue(states.contains(STATE_BUFFERING));
        assertEquals("Ocean", controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE));
        // The duration comes from the stream once it is ready: 10 + 10 + 4.5 seconds.
        assertEquals(24500L, controller.getMetadata().getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
        Bundle extras = controller.getExtras();
        assertEquals(PrivobexMediaCore.VIDEO_RENDER_TYPE_NORMAL, extras.getInt(PrivobexMediaCore.KEY_VIDEO_RENDER_TYPE));
        assertFalse(extras.containsKey("AD_TAG"));
        // The aspect ratio comes from the 640x360 stream, 640/360 ≈ 1.778.
        assertEquals(640f / 360f, extras.getFloat("KEY_VOD_VIDEO_ASPECT_RATIO"), 0.001f);
        assertNotNull(find("GET /media/master.m3u8"));
    }

    @Test
    public void a360VideoWithAnAdTagSaysSoInTheExtras() throws Exception {
        connect(null);
        controller.getTransportControls().playFromMediaId("v2", null);
        waitForState(STATE_PLAYING);
        Bundle extras = controller.getExtras();
        assertEquals(PrivobexMediaCore.VIDEO_RENDER_TYPE_360, extras.getInt(PrivobexMediaCore.KEY_VIDEO_RENDER_TYPE));
        // v2's ad tag is a URL on the test server and is passed through unchanged under AD_TAG.
        assertEquals(server.url + "/media/low.m3u8", extras.getString("AD_TAG"));
    }

    @Test
    public void aPrivateVideoIsNotPublic() throws Exception {
        connect(null);
        controller.getTransportControls().playFromMediaId("v3", null);
        waitForState(STATE_ERROR);
        assertEquals("NOT_PUBLIC", errorMessage());
        // A video that is not public never gets a player.
        assertNull(content().player);
    }

    @Test
    public void anUnknownVideoIsNotFound() throws Exception {
        connect(null);
        controller.getTransportControls().playFromMediaId("v404", null);
        waitForState(STATE_ERROR);
        assertEquals("NOT_FOUND", errorMessage());
        waitFor("an event", () -> !events.isEmpty());
        // The first event sent after the error is a player error message.
        assertTrue(events.get(0).contains("EVENT_PLAYER_ERROR_MESSAGE"));
    }

    @Test
    public void anUnreachableCmsIsANetworkError() throws Exception {
        connect(null);
        // The CMS host is set to a loopback port before initCmsService is called, and the test
        // expects the play request to fail with NETWORK_ERROR.
        System.setProperty("privobex.cms.host", "http://127.0.0.1:1");
        service.initCmsService();
        controller.getTransportControls().playFromMediaId("v1", null);
        waitForState(STATE_ERROR);
        assertEquals("NETWORK_ERROR", errorMessage());
    }

    @Test
    public void aStreamThatAnswers404IsAPlayerErrorWithTheShortReason() throws Exception {
        connect(null);
        controller.getTransportControls().playFromMediaId("v4", null);
        waitForState(STATE_ERROR);
        assertEquals("TEMPORARILY_UNAVAILABLE", errorMessage());
        waitFor("an event", () -> !events.isEmpty());
        // The event is JSON text with an EVENT_TYPE field, and the HTTP status 404 appears in it.
        assertTrue(events.get(0), events.get(0).contains("\"EVENT_TYPE\":\"EVENT_PLAYER_ERROR_MESSAGE\""));
        assertTrue(events.get(0), events.get(0).contains("404"));
    }
}
