/*
 * Tests how a core connects to the service under the credential rules. A browser built before
 * validation is refused, and the core rebuilds it with the key; a manifest without a key fails
 * both the container and the callback. A browser that brings the validated key in its root hints
 * connects at once, and an unbindable service fails only once. setIdentity changes the
 * Authorization of later requests and requires a connection.
 */
package io.privobex.android.sdk.media;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import io.privobex.android.sdk.base.credential.Credential;
import io.privobex.android.sdk.base.identity.Identity;

import org.junit.Test;

public class ConnectionTest extends HostedTest {

    @Test
    public void connectsAfterTheRefusalOnceTheCredentialIsValidated() throws Exception {
        // startHost validated against an empty manifest, so the core's first browser carried no
        // key.
        assertTrue(connect(null));
        // The first browser, built before validation, carried no key and was refused.
        assertFalse(firstBrowser.isConnected());
        assertNotSame(firstBrowser, core.getMediaBrowser());
        assertNotNull(core.getMediaController());
        children(core.getMediaBrowser().getRoot());
        // The recorded listing request shows the manifest key under X-App-Token and no member
        // Authorization.
        assertTrue(find("/api/v1/member/videos?").contains("X-App-Token=app-key-1"));
        assertTrue(find("/api/v1/member/videos?").contains("Authorization=null"));
    }

    @Test
    public void withoutAKeyTheContainerAndTheCallerHearTheFailure() throws Exception {
        // Empties the manifest that startHost had set to app-key-1.
        setAppKey(null);
        final boolean[] containerFailed = new boolean[1];
        final FrameLayout frame = new FrameLayout(app);
        // A Container subclass that records the container-side failure.
        assertFalse(connect(new Container(frame) {
            @Override public void onMediaBrowserConnectionFailed() {
                containerFailed[0] = true;
            }
        }));
        assertTrue(containerFailed[0]);
        assertFalse(core.getMediaBrowser().isConnected());
    }

    @Test
    public void aBrowserThatBringsTheValidatedKeyListsAtOnce() throws Exception {
        // Validating directly makes Credential.getKey return the manifest key, for the hints.
        validate();
        Bundle hints = new Bundle();
        hints.putString(PrivobexMediaService.KEY_CREDENTIAL, Credential.getKey());
        final boolean[] connected = new boolean[1];
        // A plain MediaBrowserCompat, not one from a core, whose root hints carry the key under
        // KEY_CREDENTIAL.
        MediaBrowserCompat browser = new MediaBrowserCompat(app,
                new ComponentName(app, PrivobexMediaService.class),
                new MediaBrowserCompat.ConnectionCallback() {
                    @Override public void onConnected() { connected[0] = true; }
                }, hints);
        browser.connect();
        waitFor("connection", () -> connected[0]);
        assertEquals("v5", children(browser, browser.getRoot()).get(0).getMediaId());
        // stopHost only disconnects a core's browser, and this test built none.
        browser.disconnect();
    }

    @Test
    public void aServiceThatCannotBeBoundFailsOnceTheKeyWasSent() {
        // Binding this component now fails, so each browser's connect fails.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, PrivobexMediaService.class));
        final int[] failures = new int[1];
        core = new PrivobexMediaCore(Identity.GUEST, new MediaBrowserCompat.ConnectionCallback() {
            @Override public void onConnectionFailed() { failures[0]++; }
        });
        MediaBrowserCompat first = core.getMediaBrowser();
        first.connect();
        // Step by step: a core that rebuilds its browser on every failure never lets the looper idle.
        for (int i = 0; i < 100 && failures[0] == 0; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Exactly one failure reaches the caller, even though the core rebuilt its browser.
        assertEquals(1, failures[0]);
        // The key-less first browser was rebuilt once, with the key.
        assertNotSame(first, core.getMediaBrowser());
    }

    @Test
    public void setIdentitySendsTheMembersToken() throws Exception {
        connect(null);
        // Idling lets the new identity reach the service before the next listing.
        core.setIdentity(new Identity("member-token"));
        idle();
        children(core.getMediaBrowser().getRoot());
        assertTrue(find("/api/v1/member/videos?").contains("Authorization=Bearer member-token"));
    }

    @Test(expected = IllegalStateException.class)
    public void setIdentityNeedsAConnection() {
        // This core was never connected, so setIdentity throws.
        new PrivobexMediaCore(Identity.GUEST, new MediaBrowserCompat.ConnectionCallback())
                .setIdentity(new Identity("member-token"));
    }

    /** A container that records nothing; tests override what they watch. */
    static class Container implements PrivobexMediaCore.UiContainer {
        /**
         * Returned by getVideoContainer; the other members are no-ops.
         */
        final ViewGroup videoContainer;

        Container(ViewGroup videoContainer) {
            this.videoContainer = videoContainer;
        }

        @Override public ViewGroup getAdContainer() { return null; }
        @Override public ViewGroup getVideoContainer() { return videoContainer; }
        @Override public void onUnbind(PrivobexMediaCore core) { }
        @Override public void onMediaBrowserConnected(PrivobexMediaCore core) { }
        @Override public void onMediaBrowserConnectionSuspended() { }
        @Override public void onMediaBrowserConnectionFailed() { }
    }
}
