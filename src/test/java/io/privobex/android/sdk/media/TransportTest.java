/*
 * Tests the transport controls on a playing video: pause and play, seeks, fast-forward and rewind,
 * stop, a media button, audio focus changes and headphones being unplugged. Positions are read
 * from the player itself and checked against the 24500 ms length of the test video.
 */
package io.privobex.android.sdk.media;

import static android.support.v4.media.session.PlaybackStateCompat.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import org.junit.Test;

public class TransportTest extends HostedTest {

    private void playOcean() throws Exception {
        connect(null);
        controller.getTransportControls().playFromMediaId("v1", null);
        waitForState(STATE_PLAYING);
    }

    /**
     * Reads the position straight from the player, so each check follows the seek just made.
     */
    private long position() {
        return content().player.getCurrentPosition();
    }

    @Test
    public void pausesPlaysSeeksAndStops() throws Exception {
        playOcean();
        controller.getTransportControls().pause();
        waitForState(STATE_PAUSED);
        controller.getTransportControls().play();
        waitForState(STATE_PLAYING);

        controller.getTransportControls().seekTo(10000);
        idle();
        assertEquals(10000, controller.getPlaybackState().getPosition());
        controller.getTransportControls().fastForward();
        idle();
        // Fast-forward moves 5000 ms: 10000 becomes 15000, and rewind takes it back to 10000.
        assertEquals(15000, position());
        controller.getTransportControls().rewind();
        idle();
        assertEquals(10000, position());
        controller.getTransportControls().seekTo(3000);
        controller.getTransportControls().rewind();
        idle();
        // Rewinding from 3000 stops at 0 instead of going negative.
        assertEquals(0, position());
        // Five seconds past the end is not a place to go.
        controller.getTransportControls().seekTo(21000);
        controller.getTransportControls().fastForward();
        idle();
        // 21000 + 5000 = 26000 is past the 24500 ms end, so fast-forward leaves the position at
        // 21000.
        assertEquals(21000, position());

        controller.getTransportControls().stop();
        idle();
        // Stop releases the player and makes the session inactive.
        assertNull(content().player);
        assertFalse(service.mMediaSession.isActive());
    }

    @Test
    public void aMediaButtonPauses() throws Exception {
        playOcean();
        controller.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
        waitForState(STATE_PAUSED);
    }

    @Test
    public void losingAudioFocusOrTheHeadphonesPauses() throws Exception {
        playOcean();
        // The listener is taken from the last audio focus request the service made.
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf(audioManager).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // A transient loss that allows ducking lowers the volume to 0.2 without pausing, and
        // regaining focus sets it back to 1.
        assertEquals(0.2f, content().player.getVolume(), 0.001f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, content().player.getVolume(), 0.001f);

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        waitForState(STATE_PAUSED);
        // Focus that comes back resumes what the loss paused.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        waitForState(STATE_PLAYING);

        // The becoming-noisy broadcast, sent when audio output is about to switch to the speaker,
        // pauses playback.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        waitForState(STATE_PAUSED);
    }
}
