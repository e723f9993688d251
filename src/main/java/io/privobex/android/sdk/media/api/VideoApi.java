/*
 * Declares Retrofit GET endpoints for listing videos, fetching one video or live stream, and
 * reading a playlist and its items, together with the plain field classes the JSON responses are
 * mapped onto. Field names match the JSON keys exactly, and each model class keeps its members
 * through shrinking so reflective mapping can still find them.
 */
package io.privobex.android.sdk.media.api;

import proguard.annotation.KeepClassMembers;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Url;

public interface VideoApi {

    /**
     * The fixed query returns newest videos first and only those that are both listed and
     * available.
     */
    @GET("/api/v1/member/videos?sort=-created_at&listed=true&available=true")
    Call<Video[]> listVideos();

    @GET()
    Call<Video[]> listVideosByUrl(@Url String url);

    /**
     * The includes parameter asks for the ad tag and monetization data to be embedded, which is
     * what fills Video.ad_tag.
     */
    @GET("/api/v1/member/videos/{id}?includes=ad_tag,monetizable_info")
    Call<Video> getVideo(@Path("id") String videoId);

    @GET("/api/v1/member/lives/{id}?includes=ad_tag,monetizable_info")
    Call<LiveVideo> getLive(@Path("id") String videoId);

    @GET("/api/v1/member/playlists/{id}")
    Call<Playlist> getPlaylist(@Path("id") String playlistId);

    /**
     * per_page=100 caps a single call at one hundred items.
     */
    @GET("/api/v1/member/playlists/{id}/playlist_items?per_page=100")
    Call<PlaylistItem[]> getPlaylistItems(@Path("id") String playlistId);

    @KeepClassMembers
    class Video {
        public String id;
        public String account_id;
        public String title;
        public String synopsis;
        public String duration;
        public boolean available;
        public String stream_url;
        public String poster_url;
        public AdTag ad_tag;
        public String created_at;
        public String projection;
        public StatisticSummary statistic_summary;
    }

    @KeepClassMembers
    class AdTag {
        public String name;
        public String url;
    }

    @KeepClassMembers
    class StatisticSummary {
        public long views_count_sum;
        public long viewers_count_sum;
        public long time_watched_sum;
        public String updated_at;
    }

    @KeepClassMembers
    class LiveVideo extends Video {
        public SyncStatusUrl sync_status_url_anatomy;
    }

    @KeepClassMembers
    class SyncStatusUrl {
        public String host;
        public String path;
        public String query;
    }

    @KeepClassMembers
    class Playlist {
        public int videos_count;
        public String synopsis;
        public String title;
        public String poster_url;
        public String id;
    }

    @KeepClassMembers
    class PlaylistItem {
        public Video video;
        public String playlist_id;
    }
}
