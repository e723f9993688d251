/*
 * Tests the video-format commands and ad playback through the session controller. formats sends
 * COMMAND_GET_VIDEO_FORMATS and waits for its Bundle reply. The tests cover a stream that failed,
 * listing the variants and switching between them with the COMMAND_SET_FORMAT_INDEX custom action,
 * and the empty reply when no player exists. They also cover an ad played over paused content
 * through ACTION_STOP_CONTENT, ACTION_PLAY_AD, ACTION_STOP_AD and ACTION_PLAY_CONTENT, in that
 * order.
 */
package io.privobex.android.sdk.media;

import static android.support.v4.media.session.PlaybackStateCompat.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.google.android.exoplayer2.Format;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FormatsAndAdsTest extends HostedTest {

    private Bundle formats() throws Exception {
        // Filled by the ResultReceiver on the main looper, which waitFor idles.
        final List<Bundle> result = new ArrayList<>();
        controller.sendCommand(PrivobexMediaCore.COMMAND_GET_VIDEO_FORMATS, null,
                new ResultReceiver(new Handler(Looper.getMainLooper())) {
                    @Override protected void onReceiveResult(int resultCode, Bundle resultData) {
                        result.add(resultData);
                    }
                });
        waitFor("formats", () -> !result.isEmpty());
        // The reply was unparceled with no app class loader; setting Format's loader lets
        // getParcelableArrayList rebuild the Format objects.
        result.get(0).setClassLoader(Format.class.getClassLoader());
        return result.get(0);
    }

    @Test
    public void aStreamThatNeverLoadedHasNoFormats() throws Exception {
        connect(null);
        // The test expects v4 to end in STATE_ERROR, with no format list in the reply.
        controller.getTransportControls().playFromMediaId("v4", null);
        waitForState(STATE_ERROR);
        assertNull(formats().getParcelableArrayList(PrivobexMediaCore.KEY_ALL_VIDEO_FORMATS));
    }

    @Test
    public void listsTheVariantsAndSwitchesBetweenThem() throws Exception {
        connect(null);
        controller.getTransportControls().playFromMediaId("v1", null);
        waitForState(STATE_PLAYING);
        Bundle bundle = formats();
        ArrayList<Format> all = bundle.getParcelableArrayList(PrivobexMediaCore.KEY_ALL_VIDEO_FORMATS);
        // The adaptive entry, then the three variants.
        assertEquals(4, all.size());
        assertEquals(Format.NO_VALUE, all.get(0).bitrate);
        assertEquals(2400000, all.get(2).bitrate);
        assertEquals(1080, all.get(3).height);
        // Index 0 is the adaptive entry, so a current index of 0 means adaptive selection.
        assertEquals(0, bundle.getInt(PrivobexMediaCore.KEY_CURRENT_VIDEO_FORMAT_INDEX));

        Bundle select = new Bundle();
        // Index 3 is the 1080-high variant; the player then reports a width of 1920.
        select.putInt(PrivobexMediaCore.KEY_CURRENT_VIDEO_FORMAT_INDEX, 3);
        controller.getTransportControls().sendCustomAction(PrivobexMediaCore.COMMAND_SET_FORMAT_INDEX, select);
        idle();
        assertEquals(3, formats().getInt(PrivobexMediaCore.KEY_CURRENT_VIDEO_FORMAT_INDEX));
        assertEquals(1920, content().player.getVideoFormat().width);

        // Back to index 0 (adaptive); the test expects the player to settle on the 640-wide
        // variant.
        select.putInt(PrivobexMediaCore.KEY_CURRENT_VIDEO_FORMAT_INDEX, 0);
        controller.getTransportControls().sendCustomAction(PrivobexMediaCore.COMMAND_SET_FORMAT_INDEX, select);
        idle();
        assertEquals(0, formats().getInt(PrivobexMediaCore.KEY_CURRENT_VIDEO_FORMAT_INDEX));
        assertEquals(640, content().player.getVideoFormat().width);
    }

    @Test
    public void withoutAPlayerTheFormatsAreEmpty() throws Exception {
        connect(null);
        // Before anything plays, the reply bundle has no keys at all.
        assertTrue(formats().isEmpty());
    }

    @Test
    public void playsAnAdThenTheContent() throws Exception {
        connect(null);
        controller.getTransportControls().playFromMediaId("v1", null);
        waitForState(STATE_PLAYING);
        // The ad playback is kept in the service's map under the ACTION_PLAY_AD key.
        VideoPlayback ad = service.mVideoPlaybackMap.get(PrivobexMediaService.ACTION_PLAY_AD);
        // The ad helper shows ads on this view; it hands its surface to the ad playback.
        new AdGLSurfaceView(Robolectric.buildActivity(Activity.class).setup().get(), controller);
        idle();

        Bundle adTag = new Bundle();
        adTag.putString(PrivobexMediaCore.ImaHelperBase.KEY_AD_TAG, server.url + "/media/master.m3u8");
        // Content is stopped before the ad starts, and the checks below see content's
        // playWhenReady as false.
        controller.getTransportControls().sendCustomAction(PrivobexMediaService.ACTION_STOP_CONTENT, null);
        controller.getTransportControls().sendCustomAction(PrivobexMediaService.ACTION_PLAY_AD, adTag);
        waitFor("the ad", () -> controller.getPlaybackState().getState() == STATE_PLAYING
                && controller.getPlaybackState().getActiveQueueItemId() == PrivobexMediaCore.AD_PLAYBACK_ID);
        assertFalse(content().player.getPlayWhenReady());
        // Checks the ad's aspect ratio: 640/360 ≈ 1.778, within 0.001.
        assertEquals(640f / 360f, controller.getExtras().getFloat("KEY_AD_VIDEO_ASPECT_RATIO"), 0.001f);
        assertNotNull(ad.player.getVideoSurface());
        // The ad playback does not seek.
        controller.getTransportControls().seekTo(5000);
        idle();
        // The seek to 5000 ms is ignored, so the ad's position stays below it.
        assertTrue(ad.player.getCurrentPosition() < 5000);

        controller.getTransportControls().sendCustomAction(PrivobexMediaService.ACTION_STOP_AD, null);
        idle();
        // Stopping the ad clears its playback's player.
        assertNull(ad.player);
        controller.getTransportControls().sendCustomAction(PrivobexMediaService.ACTION_PLAY_CONTENT, null);
        waitFor("the content", () -> content().player.getPlayWhenReady());
        waitForState(STATE_PLAYING);
        // Once content resumes, no queue item is active (-1, QueueItem.UNKNOWN_ID).
        assertEquals(-1, controller.getPlaybackState().getActiveQueueItemId());
    }
}
