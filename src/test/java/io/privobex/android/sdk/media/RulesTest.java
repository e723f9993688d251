/*
 * Unit tests under Robolectric for the Utils helpers, without a service or server. One part reads
 * the next page URL from a Link header, the other turns a video into metadata and a media item and
 * checks which keys come through.
 */
package io.privobex.android.sdk.media;

import static org.junit.Assert.*;

import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;

import io.privobex.android.sdk.media.api.VideoApi;

import okhttp3.Headers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Builds a successful response with no Link header when called without arguments, otherwise
     * with the first argument as its Link header.
     */
    private static String next(String... link) {
        Headers headers = link.length == 0 ? Headers.of() : Headers.of("Link", link[0]);
        return Utils.nextFromPaginationHeaderLinks(Response.success("", headers));
    }

    @Test
    public void theNextPageIsTheLinkMarkedNext() {
        // Only the entry with rel="next" counts; a blank header, a missing header or a URL without
        // angle brackets gives null.
        assertEquals("https://h/p3", next("<https://h/p1>; rel=\"prev\", <https://h/p3>; rel=\"next\""));
        assertNull(next("<https://h/p1>; rel=\"prev\""));
        assertNull(next(" "));
        assertNull(next());
        assertNull(next("https://h/p3 rel=\"next\""));
    }

    /**
     * Builds an available video named v9 that has an ad tag only when adTagUrl is not null.
     */
    private static VideoApi.Video video(String projection, String adTagUrl, String duration) {
        VideoApi.Video video = new VideoApi.Video();
        video.id = "v9";
        video.title = "Nine";
        video.projection = projection;
        video.duration = duration;
        video.available = true;
        if (adTagUrl != null) {
            video.ad_tag = new VideoApi.AdTag();
            video.ad_tag.url = adTagUrl;
        }
        return video;
    }

    @Test
    public void metadataKeepsTheProjectionAdTagAndDurationThroughTheMediaItem() {
        MediaMetadataCompat flat = Utils.videoInfoMediaMetadataHelper(video("flat", "https://ads/tag", "90"));
        MediaBrowserCompat.MediaItem item = Utils.createMediaItem(flat);
        // A "flat" projection gives render type 1, and the 90-second duration becomes 90000 ms in
        // the item's extras.
        assertEquals(1, item.getDescription().getExtras().getInt(PrivobexMediaCore.KEY_VIDEO_RENDER_TYPE));
        assertEquals("https://ads/tag", item.getDescription().getExtras().getString("AD_TAG"));
        assertEquals(90000L, item.getDescription().getExtras().getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
        // The media item carries no media URI.
        assertNull(item.getDescription().getMediaUri());

        // A "cubemap" projection, an empty ad tag URL and a null duration each leave their key
        // out.
        MediaMetadataCompat other = Utils.videoInfoMediaMetadataHelper(video("cubemap", "", null));
        assertFalse(other.getBundle().containsKey(PrivobexMediaCore.KEY_VIDEO_RENDER_TYPE));
        assertFalse(other.getBundle().containsKey("AD_TAG"));
        assertFalse(other.containsKey(MediaMetadataCompat.METADATA_KEY_DURATION));
        // The available flag is published as the public custom metadata flag.
        assertTrue(other.getBundle().getBoolean(VideoCustomMetadata.CUSTOM_METADATA_IS_PUBLIC));
    }
}
