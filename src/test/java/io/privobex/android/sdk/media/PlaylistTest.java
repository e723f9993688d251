/*
 * Tests playlist items played with a "playlist|video" media id, which brings a queue with a title,
 * skip actions and automatic advance at the end of each item. The queue item id of the playing
 * entry follows each skip, and the skip actions offered follow the position in the queue. A
 * postroll marked through a custom action holds the advance until all ads are reported complete.
 */
package io.privobex.android.sdk.media;

import static android.support.v4.media.session.PlaybackStateCompat.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class PlaylistTest extends HostedTest {

    /**
     * Playlist p1 holds three items: p1|v1, p1|v5 and p1|v2, in that order.
     */
    private void playFirstItem() throws Exception {
        connect(null);
        controller.getTransportControls().playFromMediaId("p1|v1", null);
        waitForState(STATE_PLAYING);
    }

    private void waitForItem(String mediaId) throws Exception {
        // An item counts as reached only once its media id is shown and it is playing, so a skip
        // is not judged on metadata alone.
        waitFor(mediaId, () -> mediaId.equals(mediaId())
                && controller.getPlaybackState().getState() == STATE_PLAYING);
    }

    @Test
    public void playsAnItemWithItsQueueAndSkips() throws Exception {
        playFirstItem();
        assertEquals("Best of", String.valueOf(controller.getQueueTitle()));
        assertEquals(3, controller.getQueue().size());
        assertEquals("p1|v5", controller.getQueue().get(1).getDescription().getMediaId());
        assertEquals(0, controller.getPlaybackState().getActiveQueueItemId());
        long actions = controller.getPlaybackState().getActions();
        assertTrue((actions & ACTION_SKIP_TO_NEXT) != 0);
        // At the first item, skip to previous is not offered.
        assertTrue((actions & ACTION_SKIP_TO_PREVIOUS) == 0);

        controller.getTransportControls().skipToNext();
        waitForItem("p1|v5");
        assertEquals(1, controller.getPlaybackState().getActiveQueueItemId());
        controller.getTransportControls().skipToPrevious();
        waitForItem("p1|v1");
        // Queue item id 2 is the third entry, p1|v2.
        controller.getTransportControls().skipToQueueItem(2);
        waitForItem("p1|v2");
        actions = controller.getPlaybackState().getActions();
        assertTrue((actions & ACTION_SKIP_TO_NEXT) == 0);
        // At the last item there is no next.
        controller.getTransportControls().skipToNext();
        // idle lets the skip be handled, and the media id staying p1|v2 shows it did nothing.
        idle();
        assertEquals("p1|v2", mediaId());
    }

    @Test
    public void anItemOutsideThePlaylistIsNotFound() throws Exception {
        connect(null);
        // v3 is not in p1, so it cannot be played through that playlist.
        controller.getTransportControls().playFromMediaId("p1|v3", null);
        waitForState(STATE_ERROR);
        assertEquals("NOT_FOUND", errorMessage());
        // No item plays, so there is none before it.
        controller.getTransportControls().skipToPrevious();
        idle();
        assertEquals(STATE_ERROR, controller.getPlaybackState().getState());
    }

    @Test
    public void aPlaylistAnsweredWithNoContentPlaysNothing() throws Exception {
        connect(null);
        controller.getTransportControls().playFromMediaId("p2|v1", null);
        waitForRequest("/playlists/p2/playlist_items");
        // The trailing space matches the request for the playlist itself and not its items path.
        waitForRequest("/playlists/p2 ");
        Thread.sleep(300);
        idle();
        // Both requests were made, yet nothing plays and no queue title is set, so the session
        // stays CONNECTING.
        assertEquals(STATE_CONNECTING, controller.getPlaybackState().getState());
        assertNull(controller.getQueueTitle());
    }

    @Test
    public void advancesAtTheEndUnlessAPostrollPlays() throws Exception {
        playFirstItem();
        // 25000 ms passes the 24500 ms end of v1, so the next item, p1|v5, starts.
        play(25000);
        waitForItem("p1|v5");

        controller.getTransportControls().sendCustomAction(PrivobexMediaService.ACTION_HAS_POSTROLL, null);
        play(25000);
        // With a postroll marked, the end stops playback on v5 instead of advancing.
        waitForState(STATE_STOPPED);
        assertEquals("p1|v5", mediaId());
        controller.getTransportControls().sendCustomAction(PrivobexMediaService.ACTION_ALL_ADS_COMPLETED, null);
        // All ads completed then advances to the item the postroll held back.
        waitForItem("p1|v2");

        // Without a postroll, all ads completed skips nothing.
        controller.getTransportControls().sendCustomAction(PrivobexMediaService.ACTION_ALL_ADS_COMPLETED, null);
        idle();
        assertEquals("p1|v2", mediaId());
    }
}
