/*
 * Base class for the media tests. Before each test it points the SDK at a server started once per
 * JVM, notes how many requests came earlier, and clears the credential by validating against an
 * empty manifest. It then writes app-key-1 back into the manifest, creates the service and
 * registers its binder for binding. connect builds a core, waits for the outcome and, on success,
 * registers a controller callback that appends session events and playback states. waitFor blocks
 * by idling the main looper and sleeping until a condition holds or 15 s pass. After each test the
 * core's browser is disconnected and the service destroyed.
 */
package io.privobex.android.sdk.media;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import host.CmsServer;
import io.privobex.android.sdk.base.credential.Credential;
import io.privobex.android.sdk.base.credential.CredentialFailReason;
import io.privobex.android.sdk.base.identity.Identity;
import io.privobex.android.sdk.base.interfaces.OnResultListener;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Hosts the SDK as Android and an app do: the stand-in servers, the app's credential, the service
 * created and bound, and a core connected to it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostedTest {

    /**
     * Static, so one server serves every test; its request log is cumulative, hence firstRequest.
     */
    static CmsServer server;
    Application app;
    ServiceController<PrivobexMediaService> serviceController;
    PrivobexMediaService service;
    PrivobexMediaCore core;
    MediaControllerCompat controller;
    MediaBrowserCompat firstBrowser;
    /**
     * Appended on the main looper by the callback that connect registers, in arrival order.
     */
    final List<String> events = new ArrayList<>();
    final List<Integer> states = new ArrayList<>();
    /**
     * The size of the server's request log at test start; requests() returns only the later
     * entries.
     */
    private int firstRequest;

    @Before
    public void startHost() throws Exception {
        if (server == null) {
            server = CmsServer.start();
        }
        server.pointSdkHere();
        firstRequest = server.requests().size();
        app = RuntimeEnvironment.getApplication();
        // A new process: no credential has been validated yet.
        setAppKey(null);
        Credential.setContext(app);
        validate();
        // The key is written after validation, so it sits in the manifest while Credential stays
        // unvalidated.
        setAppKey("app-key-1");
        serviceController = Robolectric.buildService(PrivobexMediaService.class).create();
        service = serviceController.get();
        ComponentName component = new ComponentName(app, PrivobexMediaService.class);
        // Binding to this component now returns this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(
                new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(component)));
    }

    /** Android destroys the service once its clients are gone; its players go with it. */
    @After
    public void stopHost() {
        // core is null when a test never built one.
        if (core != null) {
            core.getMediaBrowser().disconnect();
        }
        // destroy runs onDestroy, and idling runs whatever that posted.
        serviceController.destroy();
        idle();
    }

    /** Validates the app's credential, as an app does before it connects. */
    static void validate() {
        // The outcome is ignored; only Credential's static state matters.
        Credential.validate(new OnResultListener<Void, CredentialFailReason>() {
            @Override public void onSuccess(Void result) { }
            @Override public void onFailure(CredentialFailReason error) { }
        });
    }

    void setAppKey(String key) {
        Bundle metaData = new Bundle();
        // A null key leaves the bundle empty, which validate treats as no credential.
        if (key != null) {
            metaData.putString("io.privobex.sdk.CREDENTIAL", key);
        }
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
    }

    /** Creates a core (with the container, if any), connects it and waits for the outcome. */
    boolean connect(PrivobexMediaCore.UiContainer container) throws Exception {
        // outcome[0] means finished and outcome[1] means connected: success sets both, failure
        // only [0].
        final boolean[] outcome = new boolean[2];
        MediaBrowserCompat.ConnectionCallback callback = new MediaBrowserCompat.ConnectionCallback() {
            @Override public void onConnected() { outcome[0] = outcome[1] = true; }
            @Override public void onConnectionFailed() { outcome[0] = true; }
        };
        core = container == null ? new PrivobexMediaCore(Identity.GUEST, callback)
                : new PrivobexMediaCore(container, Identity.GUEST, callback);
        firstBrowser = core.getMediaBrowser();
        firstBrowser.connect();
        waitFor("connection", () -> outcome[0]);
        // A controller exists only after a successful connection.
        if (outcome[1]) {
            controller = core.getMediaController();
            controller.registerCallback(new MediaControllerCompat.Callback() {
                @Override public void onSessionEvent(String event, Bundle extras) {
                    events.add(event);
                }

                @Override public void onPlaybackStateChanged(PlaybackStateCompat state) {
                    states.add(state.getState());
                }
            });
            // Idles so that the registration and the first state updates are delivered before the
            // test continues.
            idle();
        }
        return outcome[1];
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the host's clock run, as playback time passes. */
    static void play(long millis) {
        // idleFor advances SystemClock by millis and runs every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // A wall-clock deadline of 15000 ms; each round idles, then sleeps 5 ms so posts from
        // background threads can land.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            // Fails the test once the deadline has passed and the condition still does not hold.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idle();
            Thread.sleep(5);
        }
    }

    void waitForState(int state) throws InterruptedException {
        waitFor("state " + state, () -> controller.getPlaybackState() != null
                && controller.getPlaybackState().getState() == state);
    }

    String errorMessage() {
        // String.valueOf turns a missing message into "null" rather than null.
        return String.valueOf(controller.getPlaybackState().getErrorMessage());
    }

    String mediaId() {
        MediaMetadataCompat metadata = controller.getMetadata();
        return metadata == null ? null : metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
    }

    List<MediaBrowserCompat.MediaItem> children(String parentId) throws InterruptedException {
        return children(core.getMediaBrowser(), parentId);
    }

    static List<MediaBrowserCompat.MediaItem> children(MediaBrowserCompat browser, String parentId)
            throws InterruptedException {
        // onError adds null, so a failed subscription returns null to the caller.
        final List<List<MediaBrowserCompat.MediaItem>> result = new ArrayList<>();
        MediaBrowserCompat.SubscriptionCallback callback = new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaBrowserCompat.MediaItem> children) {
                result.add(children);
            }

            @Override
            public void onError(String id) {
                result.add(null);
            }
        };
        browser.subscribe(parentId, callback);
        waitFor("children of " + parentId, () -> !result.isEmpty());
        // Unsubscribes so that a later call for the same parent subscribes anew and this callback
        // gets nothing more.
        browser.unsubscribe(parentId);
        return result.get(0);
    }

    MediaBrowserCompat.MediaItem item(String itemId) throws InterruptedException {
        final List<MediaBrowserCompat.MediaItem> result = new ArrayList<>();
        final boolean[] done = new boolean[1];
        core.getMediaBrowser().getItem(itemId, new MediaBrowserCompat.ItemCallback() {
            @Override public void onItemLoaded(MediaBrowserCompat.MediaItem item) {
                result.add(item);
                done[0] = true;
            }

            @Override public void onError(String id) {
                done[0] = true;
            }
        });
        waitFor("item " + itemId, () -> done[0]);
        // An error leaves result empty, giving null.
        return result.isEmpty() ? null : result.get(0);
    }

    /** The requests this test made to the stand-in servers. */
    List<String> requests() {
        List<String> all = server.requests();
        // A view of the server's log from this test's first request on.
        return all.subList(firstRequest, all.size());
    }

    void waitForRequest(String part) throws InterruptedException {
        waitFor("a request with " + part, () -> find(part) != null);
    }

    String find(String part) {
        for (String request : requests()) {
            if (request.contains(part)) {
                return request;
            }
        }
        return null;
    }

    VideoPlayback content() {
        // The content playback is kept in the service's map under the "ACTION_PLAY_CONTENT" key.
        return service.mVideoPlaybackMap.get("ACTION_PLAY_CONTENT");
    }
}
