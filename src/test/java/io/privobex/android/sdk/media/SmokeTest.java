package io.privobex.android.sdk.media;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import host.CmsServer;
import io.privobex.android.sdk.base.credential.Credential;
import io.privobex.android.sdk.base.identity.Identity;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    static void waitFor(BooleanSupplier c) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!c.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void smoke() throws Exception {
        CmsServer server = CmsServer.start().pointSdkHere();
        Application app = RuntimeEnvironment.getApplication();
        Bundle meta = new Bundle();
        meta.putString("io.privobex.sdk.CREDENTIAL", "key-1");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
        PrivobexMediaService service = Robolectric.buildService(PrivobexMediaService.class).create().get();
        ComponentName cn = new ComponentName(app, PrivobexMediaService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(cn, service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(cn)));
        Credential.setContext(app);
        final boolean[] connected = {false};
        PrivobexMediaCore core = new PrivobexMediaCore(Identity.GUEST, new MediaBrowserCompat.ConnectionCallback() {
            @Override public void onConnected() { connected[0] = true; }
            @Override public void onConnectionFailed() { System.out.println("FAILED"); }
        });
        core.getMediaBrowser().connect();
        waitFor(() -> connected[0]);
        System.out.println("connected");
        final List<MediaBrowserCompat.MediaItem>[] items = new List[1];
        core.getMediaBrowser().subscribe(core.getMediaBrowser().getRoot(), new MediaBrowserCompat.SubscriptionCallback() {
            @Override public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) { items[0] = children; }
        });
        waitFor(() -> items[0] != null);
        System.out.println(items[0]);
        MediaControllerCompat c = core.getMediaController();
        c.getTransportControls().playFromMediaId("v1", null);
        waitFor(() -> c.getPlaybackState() != null && c.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING);
        System.out.println(c.getMetadata().getDescription() + " " + c.getExtras() + " " + c.getPlaybackState());
        System.out.println(server.requests());
    }
}
