/*
 * Tests playFromUri, where the caller passes the content type, DRM settings, licence request
 * headers and a start offset in the extras Bundle. The licence is fetched from the test server
 * before the stream, and a licence failure must stop the stream from being requested at all.
 */
package io.privobex.android.sdk.media;

import static android.support.v4.media.session.PlaybackStateCompat.*;
import static org.junit.Assert.*;

import android.net.Uri;
import android.os.Bundle;

import com.google.android.exoplayer2.C;

import org.junit.Test;

public class PlayFromUriTest extends HostedTest {

    @Test
    public void playsAUriWithItsContentTypeDrmAndSeekOption() throws Exception {
        connect(null);
        Bundle extras = new Bundle();
        extras.putInt(PrivobexMediaCore.EXTRA_CONTENT_TYPE, C.TYPE_HLS);
        extras.putString(PrivobexMediaCore.DRM_SCHEME_UUID_EXTRA, "edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");
        // The licence URL points at the test server, so the licence POST shows up in the recorded
        // requests.
        extras.putString(PrivobexMediaCore.DRM_LICENSE_URL, server.url + "/licence");
        // An unpaired trailing key is dropped.
        extras.putStringArray(PrivobexMediaCore.DRM_KEY_REQUEST_PROPERTIES,
                new String[]{"X-Drm-User", "u1", "X-Drm-Session", "s1", "X-Drm-Orphan"});
        // Playback is expected to start at 5000 ms or later.
        extras.putLong(PrivobexMediaCore.PLAY_OPTION_SEEK_TIME, 5000);
        controller.getTransportControls().playFromUri(Uri.parse(server.url + "/media/master.m3u8"), extras);
        waitForState(STATE_PLAYING);
        assertTrue(controller.getPlaybackState().getPosition() >= 5000);
        String licence = find("POST /licence");
        // The recorded request shows header names in this capitalised form with values in
        // brackets.
        assertTrue(licence, licence.contains("X-drm-user=[u1]"));
        assertTrue(licence, licence.contains("X-drm-session=[s1]"));
        assertFalse(licence, licence.contains("Orphan"));
        // The licence comes before the stream.
        assertTrue(requests().indexOf(licence) < requests().indexOf(find("GET /media/master.m3u8")));
        // 24500 ms is the length of the test server's master playlist.
        assertEquals(24500, content().player.getDuration());
    }

    @Test
    public void aLicenceServerFailureIsAPlayerError() throws Exception {
        connect(null);
        Bundle extras = new Bundle();
        extras.putString(PrivobexMediaCore.DRM_SCHEME_UUID_EXTRA, "edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");
        extras.putString(PrivobexMediaCore.DRM_LICENSE_URL, server.url + "/no-licence");
        controller.getTransportControls().playFromUri(Uri.parse(server.url + "/media/master.m3u8"), extras);
        waitForState(STATE_ERROR);
        // The licence server failure is reported as INTERNAL_ERROR.
        assertEquals("INTERNAL_ERROR", errorMessage());
        // No stream request is made once the licence has failed.
        assertNull(find("GET /media/master.m3u8"));
    }
}
