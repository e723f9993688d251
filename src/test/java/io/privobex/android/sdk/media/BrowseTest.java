/*
 * Tests browsing through a connected guest core against the server: paged root listings, playlist
 * children, item lookups for videos, playlists and lives, and the session events sent when a
 * listing fails. A page's next-page token rides in the extras of its last item; it is the root id,
 * '|', and the next page's URL. Each test connects first, and the HostedTest helpers subscribe,
 * wait and unsubscribe, turning errors into null.
 */
package io.privobex.android.sdk.media;

import static org.junit.Assert.*;

import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaMetadataCompat;

import java.util.List;

import org.junit.Test;

public class BrowseTest extends HostedTest {

    /**
     * Reads the next-page token from the last item of a page; on the last page it is null.
     */
    private static String token(List<MediaItem> page) {
        return page.get(page.size() - 1).getDescription().getExtras()
                .getString(PrivobexMediaCore.KEY_PAGE_TOKEN);
    }

    @Test
    public void listsTheMembersVideosPageByPageWithTokensThatNeverNest() throws Exception {
        connect(null);
        String root = core.getMediaBrowser().getRoot();
        List<MediaItem> first = children(root);
        assertEquals("v5", first.get(0).getMediaId());
        assertEquals("v1", first.get(1).getMediaId());
        assertEquals(30000L, first.get(1).getDescription().getExtras()
                .getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
        // Only the last item carries a token; the first one has none.
        assertNull(first.get(0).getDescription().getExtras()
                .getString(PrivobexMediaCore.KEY_PAGE_TOKEN));
        String second = token(first);
        // Token 2 is the root id plus '|' plus an absolute URL on the local server.
        assertTrue(second, second.startsWith(root + "|http://127.0.0.1:"));

        List<MediaItem> page2 = children(second);
        assertEquals("v2", page2.get(0).getMediaId());
        assertEquals("v4", page2.get(1).getMediaId());
        String third = token(page2);
        // Token 3 is built from the root again, not from token 2, so tokens never nest; it holds
        // the full next-page URL.
        assertEquals(root + "|" + server.url
                + "/api/v1/member/videos?sort=-created_at&listed=true&available=true&page=3", third);

        List<MediaItem> page3 = children(third);
        assertEquals(1, page3.size());
        assertEquals("v6", page3.get(0).getMediaId());
        assertNull(token(page3));
        // An empty page URL ends the list at once.
        assertNull(children(root + "|"));
    }

    @Test
    public void listsAPlaylistsItemsUnderPlaylistAndVideoIds() throws Exception {
        connect(null);
        // A playlist's children have the id playlist, '|', video, and are playable.
        List<MediaItem> items = children("p1");
        assertEquals(3, items.size());
        assertEquals("p1|v1", items.get(0).getMediaId());
        assertEquals("p1|v2", items.get(2).getMediaId());
        assertTrue(items.get(0).isPlayable());
    }

    @Test
    public void answersWithNoContentListNothing() throws Exception {
        connect(null);
        // A playlist, an item lookup and a page that answer with no content each come back as
        // null.
        assertNull(children("p2"));
        assertNull(item("plist:p2"));
        assertNull(children(core.getMediaBrowser().getRoot() + "|" + server.url + "/api/v1/member/lives/l4"));
    }

    @Test
    public void anUnknownPlaylistIsANotFoundEvent() throws Exception {
        connect(null);
        // An unknown playlist gives no listing and a NOT_FOUND browser-error session event.
        assertNull(children("nope"));
        waitFor("an event", () -> !events.isEmpty());
        assertTrue(events.get(0), events.get(0).contains("\"EVENT_TYPE\":\"EVENT_MEDIA_BROWSER_SERVICE_ERROR\""));
        assertTrue(events.get(0), events.get(0).contains("\"KEY_MEDIA_BROWSER_ERROR_REASON\":\"NOT_FOUND\""));
    }

    @Test
    public void failedPagesBecomeBrowserErrorEvents() throws Exception {
        connect(null);
        String root = core.getMediaBrowser().getRoot() + "|";
        // Each case pairs a server path with the reason expected in its event; the last path
        // answers with a body that the listing cannot deserialize.
        String[][] cases = {{"/status/403", "MEDIA_PERMISSION_DENIAL"}, {"/status/423", "NOT_PUBLIC"},
                {"/status/500", "UNKNOWN"}, {"/api/v1/member/videos/v1", "DATA_DESERIALIZE_ERROR"}};
        for (int i = 0; i < cases.length; i++) {
            assertNull(children(root + server.url + cases[i][0]));
            // Events accumulate in order, so the i-th case must raise the count to i + 1, and its
            // event is events.get(i).
            final int count = i + 1;
            waitFor(cases[i][1], () -> events.size() == count);
            assertTrue(events.get(i), events.get(i).contains("\"KEY_MEDIA_BROWSER_ERROR_REASON\":\"" + cases[i][1] + "\""));
        }
        // A URL on a port that refuses the connection must surface as NETWORK_ERROR, as the next
        // event.
        assertNull(children(root + "http://127.0.0.1:1/"));
        waitFor("NETWORK_ERROR", () -> events.size() == cases.length + 1 && events.get(cases.length).contains("NETWORK_ERROR"));
    }

    @Test
    public void loadsAVideoAPlaylistAndALive() throws Exception {
        connect(null);
        MediaItem video = item("v2");
        assertEquals("City 360", video.getDescription().getTitle());
        assertEquals(server.url + "/media/master.m3u8", video.getDescription().getMediaUri().toString());
        assertEquals(2, video.getDescription().getExtras().getInt(PrivobexMediaCore.KEY_VIDEO_RENDER_TYPE));
        assertEquals(server.url + "/media/low.m3u8",
                video.getDescription().getExtras().getString(PrivobexMediaCore.ImaHelperBase.KEY_AD_TAG));

        // Lookups with the "plist:" prefix return browsable playlists; "live:" lookups keep the
        // prefixed id.
        MediaItem playlist = item("plist:p1");
        assertEquals("Best of", playlist.getDescription().getTitle());
        assertTrue(playlist.isBrowsable());

        MediaItem live = item("live:l1");
        assertEquals("live:l1", live.getMediaId());
        assertEquals("Morning show", live.getDescription().getTitle());

        // A missing video gives a null item and a NOT_FOUND event.
        assertNull(item("v404"));
        waitFor("an event", () -> !events.isEmpty());
        assertTrue(events.get(0), events.get(0).contains("NOT_FOUND"));
    }
}
