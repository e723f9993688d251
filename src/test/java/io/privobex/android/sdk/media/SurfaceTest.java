/*
 * Tests the views that show video inside a caller's container, run in a Robolectric activity. The
 * view type follows the video: a plain video gets a VodPlayback and a 360 video a VrSurfaceView,
 * each placed as the first child of the container's first child. The player's video surface is
 * attached while the view's surface exists and released when the surface or the activity goes
 * away, and a container set later receives the current view. The surface also sizes itself to keep
 * the video's aspect ratio.
 */
package io.privobex.android.sdk.media;

import static android.support.v4.media.session.PlaybackStateCompat.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SurfaceTest extends HostedTest {

    /**
     * Set up by connectInActivity before a test plays anything.
     */
    private ActivityController<Activity> activity;
    private FrameLayout videoContainer;

    /**
     * Plays the media id, waits until it is shown and playing, and returns the view placed in the
     * container.
     */
    private View surfaceFor(String mediaId) throws Exception {
        controller.getTransportControls().playFromMediaId(mediaId, null);
        waitFor(mediaId, () -> mediaId.equals(mediaId())
                && controller.getPlaybackState().getState() == STATE_PLAYING);
        return ((ViewGroup) videoContainer.getChildAt(0)).getChildAt(0);
    }

    /** What Android does when the view's surface is created or destroyed; GL has no thread here. */
    private static void surfaceCallbacks(View view, boolean created) {
        SurfaceView surfaceView = (SurfaceView) view;
        for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            // The SurfaceView's own registered callback is skipped; only the other listeners are
            // called.
            if (callback == surfaceView) {
                continue;
            }
            if (created) {
                callback.surfaceCreated(surfaceView.getHolder());
            } else {
                callback.surfaceDestroyed(surfaceView.getHolder());
            }
        }
    }

    private void connectInActivity() throws Exception {
        // setup drives the activity through create, start and resume so views can be added to it.
        activity = Robolectric.buildActivity(Activity.class).setup();
        videoContainer = new FrameLayout(activity.get());
        activity.get().setContentView(videoContainer);
        connect(new ConnectionTest.Container(videoContainer));
    }

    @Test
    public void aFlatVideoGetsAVodPlaybackThatAttachesAndDetachesItsSurface() throws Exception {
        connectInActivity();
        View surface = surfaceFor("v1");
        assertTrue(surface instanceof VodPlayback);
        assertNotNull(content().player.getVideoSurface());

        // The created and destroyed callbacks run in order, and afterwards the player has neither
        // a surface nor a video format.
        surfaceCallbacks(surface, true);
        surfaceCallbacks(surface, false);
        idle();
        assertNull(content().player.getVideoSurface());
        assertNull(content().player.getVideoFormat());
    }

    @Test
    public void a360VideoGetsAVrSurfaceViewThatDetachesWithItsActivity() throws Exception {
        connectInActivity();
        assertTrue(surfaceFor("v2") instanceof VrSurfaceView);
        assertNotNull(content().player.getVideoSurface());
        // Destroying the activity is enough to release the player's surface.
        activity.pause().stop().destroy();
        idle();
        assertNull(content().player.getVideoSurface());
    }

    @Test
    public void aNewContainerGetsTheCurrentSurface() throws Exception {
        connectInActivity();
        surfaceFor("v1");
        FrameLayout other = new FrameLayout(activity.get());
        ((ViewGroup) videoContainer.getParent()).addView(other);
        // Setting a new container places the current playback view inside it.
        core.setUiContainer(new ConnectionTest.Container(other));
        assertTrue(((ViewGroup) other.getChildAt(0)).getChildAt(0) instanceof VodPlayback);
    }

    @Test
    public void theSurfaceKeepsTheVideosAspectRatio() throws Exception {
        connectInActivity();
        AspectRatioSurfaceView surface = (AspectRatioSurfaceView) surfaceFor("v1");
        surfaceCallbacks(surface, true);
        // The 960x720 variant: a 4:3 picture.
        Bundle select = new Bundle();
        // Format index 2 is chosen here as the 960x720 variant, which gives a 4:3 ratio.
        select.putInt(PrivobexMediaCore.KEY_CURRENT_VIDEO_FORMAT_INDEX, 2);
        controller.getTransportControls().sendCustomAction(PrivobexMediaCore.COMMAND_SET_FORMAT_INDEX, select);
        idle();
        // In a 1080x1080 square the width is kept and the height becomes 1080 × 3/4 = 810.
        assertMeasures(surface, 1080, 1080, 1080, 810);
        // In a 1920x540 space the height is kept and the width becomes 540 × 4/3 = 720.
        assertMeasures(surface, 1920, 540, 720, 540);
        // Within one percent the size is left alone.
        assertMeasures(surface, 1600, 1205, 1600, 1205);
    }

    /**
     * Measures the view with exact width and height specs and checks the size it settles on.
     */
    private static void assertMeasures(View view, int width, int height, int measuredWidth,
                                       int measuredHeight) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        assertEquals(measuredWidth, view.getMeasuredWidth());
        assertEquals(measuredHeight, view.getMeasuredHeight());
    }
}
