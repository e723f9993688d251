/*
 * Runs an app's whole path through the media SDK as a Robolectric test. It starts a server, puts a
 * credential key into the app's manifest meta-data, creates the media service and registers its
 * binder for binding, then builds a core over an activity's video container and connects its media
 * browser. On connection, browseAndPlay subscribes to the browser root, prints every listed item
 * and asks the controller to play the first one. Meanwhile run drives the main looper until
 * playing reports STATE_PLAYING or 600 rounds pass, then advances the clock ten seconds and prints
 * the extrapolated position and what sits in the container. The field core is assigned before
 * connect() is called, so the connection callback and playing can both read it.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import host.CmsServer;
import io.privobex.android.sdk.base.credential.Credential;
import io.privobex.android.sdk.base.identity.Identity;
import io.privobex.android.sdk.media.PrivobexMediaCore;
import io.privobex.android.sdk.media.PrivobexMediaService;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example: an app on the Robolectric host that connects to the SDK, lists the member's videos
 * and plays the first. Run it with: mvn -q test -Dtest=ExampleApp
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    /**
     * Shared by run, playing and browseAndPlay; set once in run, before the browser connects.
     */
    private PrivobexMediaCore core;

    @Test
    public void run() throws Exception {
        // The host's part: the SDK's servers, the app's credential, and Android binding the service.
        CmsServer server = CmsServer.start().pointSdkHere();
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        // Credential reads the key from meta-data under this name (its META_DATA_CREDENTIAL), so
        // the key has to be in place before anything validates.
        metaData.putString("io.privobex.sdk.CREDENTIAL", "example-app-key");
        // Robolectric's package manager answers getApplicationInfo from this package info, so a
        // later lookup with GET_META_DATA sees the replaced bundle.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
        // The service is created here rather than by Android; its binder is handed to the shadow
        // below, so a bindService call for this component receives it.
        PrivobexMediaService service =
                Robolectric.buildService(PrivobexMediaService.class).create().get();
        ComponentName component = new ComponentName(app, PrivobexMediaService.class);
        // The binder comes from onBind with the MediaBrowserServiceCompat interface action, which
        // is the action a MediaBrowserCompat binds with.
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(
                new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(component)));

        // The app's part: a screen with a video container, and the SDK's core.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final FrameLayout videoContainer = new FrameLayout(activity);
        activity.setContentView(videoContainer);
        // There is no ad container (null), and the connection callbacks only print.
        PrivobexMediaCore.UiContainer container = new PrivobexMediaCore.UiContainer() {
            @Override public ViewGroup getAdContainer() { return null; }
            @Override public ViewGroup getVideoContainer() { return videoContainer; }
            @Override public void onUnbind(PrivobexMediaCore core) { }
            @Override public void onMediaBrowserConnected(PrivobexMediaCore core) {
                System.out.println("container: connected");
            }
            @Override public void onMediaBrowserConnectionSuspended() { }
            @Override public void onMediaBrowserConnectionFailed() {
                System.out.println("container: connection failed");
            }
        };

        // Credential keeps the application context of this activity process-wide; without a
        // context, validate fails with NO_CONTEXT.
        Credential.setContext(activity);
        core = new PrivobexMediaCore(container, Identity.GUEST,
                new MediaBrowserCompat.ConnectionCallback() {
                    @Override public void onConnected() {
                        System.out.println("connected");
                        browseAndPlay();
                    }
                });
        // Connecting is asynchronous: onConnected, and with it browseAndPlay, runs only when the
        // loop below idles the main looper.
        core.getMediaBrowser().connect();

        // Gives up after 600 rounds of idling plus a 10 ms real sleep. The sleeps let work posted
        // from background threads reach the main looper before the next idle.
        for (int i = 0; i < 600 && !playing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Ten seconds of playback on the host's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        MediaControllerCompat controller = core.getMediaController();
        PlaybackStateCompat state = controller.getPlaybackState();
        // A PlaybackStateCompat stores the position at its last update, so the current position is
        // position + speed × elapsed time. Example: position 2000 ms, speed 1.0 and an update
        // 10000 ms ago give 12000 ms.
        long position = state.getPosition() + (long) (state.getPlaybackSpeed()
                * (SystemClock.elapsedRealtime() - state.getLastPositionUpdateTime()));
        System.out.println("position after 10 s: " + position + " ms of " + controller.getMetadata().getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
        // Expects child 0 of the container to be a ViewGroup whose own child 0 is the surface; no
        // child prints "none".
        View frame = videoContainer.getChildAt(0);
        View surface = frame == null ? null : ((ViewGroup) frame).getChildAt(0);
        System.out.println("surface in the container: "
                + (surface == null ? "none" : surface.getClass().getSimpleName()));
        server.stop();
    }

    /**
     * Returns false until a controller exists and has a playback state, since neither exists
     * before the connection completes.
     */
    private boolean playing() {
        MediaControllerCompat controller = core.getMediaController();
        return controller != null && controller.getPlaybackState() != null
                && controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING;
    }

    private void browseAndPlay() {
        // The callback is registered before play is requested, so the state and metadata changes
        // the request causes are printed.
        final MediaControllerCompat controller = core.getMediaController();
        controller.registerCallback(new MediaControllerCompat.Callback() {
            @Override public void onPlaybackStateChanged(PlaybackStateCompat state) {
                System.out.println("playback state: " + state.getState()
                        + (state.getErrorMessage() == null ? "" : " " + state.getErrorMessage()));
            }

            @Override public void onMetadataChanged(MediaMetadataCompat metadata) {
                System.out.println("metadata: " + metadata.getDescription().getTitle() + ", "
                        + metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) + " ms");
            }
        });
        MediaBrowserCompat browser = core.getMediaBrowser();
        // Subscribes to the root; onChildrenLoaded plays items.get(0), so this assumes the root
        // lists at least one item.
        browser.subscribe(browser.getRoot(), new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> items) {
                for (MediaBrowserCompat.MediaItem item : items) {
                    // Each item's duration is read from its description extras under the metadata
                    // duration key.
                    System.out.println("video: " + item.getDescription().getTitle() + " ("
                            + item.getMediaId() + ", " + item.getDescription().getExtras()
                            .getLong(MediaMetadataCompat.METADATA_KEY_DURATION) + " ms)");
                }
                controller.getTransportControls().playFromMediaId(items.get(0).getMediaId(), null);
            }
        });
    }
}
