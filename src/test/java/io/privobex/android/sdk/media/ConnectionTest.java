package io.privobex.android.sdk.media;

import static org.junit.Assert.*;

import android.support.v4.media.MediaBrowserCompat;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import io.privobex.android.sdk.base.identity.Identity;

import org.junit.Test;

public class ConnectionTest extends HostedTest {

    @Test
    public void connectsAfterTheRefusalOnceTheCredentialIsValidated() throws Exception {
        assertTrue(connect(null));
        // The first browser, built before validation, carried no key and was refused.
        assertFalse(firstBrowser.isConnected());
        assertNotSame(firstBrowser, core.getMediaBrowser());
        assertNotNull(core.getMediaController());
        children(core.getMediaBrowser().getRoot());
        assertTrue(find("/api/v1/member/videos?").contains("X-App-Token=app-key-1"));
        assertTrue(find("/api/v1/member/videos?").contains("Authorization=null"));
    }

    @Test
    public void withoutAKeyTheContainerAndTheCallerHearTheFailure() throws Exception {
        setAppKey(null);
        final boolean[] containerFailed = new boolean[1];
        final FrameLayout frame = new FrameLayout(app);
        assertFalse(connect(new Container(frame) {
            @Override public void onMediaBrowserConnectionFailed() {
                containerFailed[0] = true;
            }
        }));
        assertTrue(containerFailed[0]);
        assertFalse(core.getMediaBrowser().isConnected());
    }

    @Test
    public void setIdentitySendsTheMembersToken() throws Exception {
        connect(null);
        core.setIdentity(new Identity("member-token"));
        idle();
        children(core.getMediaBrowser().getRoot());
        assertTrue(find("/api/v1/member/videos?").contains("Authorization=Bearer member-token"));
    }

    @Test(expected = IllegalStateException.class)
    public void setIdentityNeedsAConnection() {
        new PrivobexMediaCore(Identity.GUEST, new MediaBrowserCompat.ConnectionCallback())
                .setIdentity(new Identity("member-token"));
    }

    /** A container that records nothing; tests override what they watch. */
    static class Container implements PrivobexMediaCore.UiContainer {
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
