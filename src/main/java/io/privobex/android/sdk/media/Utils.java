/*
 * Holds static helpers for the media package. One group turns API video records into
 * MediaMetadataCompat, then into playable MediaBrowserCompat items; values travel between them
 * through extra bundle keys such as "AD_TAG" and "KEY_VIDEO_RENDER_TYPE". Other helpers build
 * parent-specific LayoutParams, read the next page from a Link header, format a throwable chain,
 * and make random strings. The last group inspects and changes ExoPlayer's video track selection.
 * buildVideoFormatsBundle lists the selectable formats, and applyVideoFormatSelection calls it
 * again to turn a chosen list index into a selection override.
 */
package io.privobex.android.sdk.media;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.FixedTrackSelection;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelections;

import io.privobex.android.sdk.media.api.VideoApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import retrofit2.Response;

public class Utils {

    /**
     * Standard fields go through the builder; the custom keys are then put into the built
     * metadata's bundle.
     */
    public static MediaMetadataCompat videoInfoMediaMetadataHelper(VideoApi.Video info) {
        final MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
        builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, info.title)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, info.synopsis)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, info.poster_url)
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, info.id)
                .putString(MediaMetadataCompat.METADATA_KEY_DATE, info.created_at);
        if (!TextUtils.isEmpty(info.duration)) {
            // Duration arrives as a string of seconds and is stored in milliseconds, so "90"
            // becomes 90000; a non-numeric string makes parseLong throw NumberFormatException.
            builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, (Long.parseLong(info.duration) * 1000));
        }
        if (!TextUtils.isEmpty(info.stream_url)) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, info.stream_url);
        }
        final MediaMetadataCompat mediaMetadata = builder.build();

        mediaMetadata.getBundle().putString(VideoCustomMetadata.CUSTOM_METADATA_ACCOUNT, info.account_id);

        mediaMetadata.getBundle().putBoolean(VideoCustomMetadata.CUSTOM_METADATA_IS_PUBLIC, info.available);

        if (info.ad_tag != null && !TextUtils.isEmpty(info.ad_tag.url)) {
            mediaMetadata.getBundle().putString("AD_TAG", info.ad_tag.url);
        }

        if (info.statistic_summary != null) {
            mediaMetadata.getBundle().putLong(VideoCustomMetadata.CUSTOM_METADATA_VIEWS_COUNT, info.statistic_summary.views_count_sum);
            mediaMetadata.getBundle().putLong(VideoCustomMetadata.CUSTOM_METADATA_VIEWERS_COUNT, info.statistic_summary.viewers_count_sum);
        }

        // "flat" maps to the normal render type and "equirectangular" to the 360 type; any other
        // projection leaves the key unset.
        if (!TextUtils.isEmpty(info.projection)) {
            switch(info.projection) {
                case "flat":
                    mediaMetadata.getBundle().putInt("KEY_VIDEO_RENDER_TYPE", PrivobexMediaCore.VIDEO_RENDER_TYPE_NORMAL);
                    break;
                case "equirectangular":
                    mediaMetadata.getBundle().putInt("KEY_VIDEO_RENDER_TYPE", PrivobexMediaCore.VIDEO_RENDER_TYPE_360);
                    break;
            }
        }

        return mediaMetadata;
    }

    /**
     * Each extra is copied only if the metadata contains it, so keys that are absent stay absent
     * instead of turning into zero or null defaults.
     */
    public static MediaBrowserCompat.MediaItem createMediaItem(MediaMetadataCompat metadata) {
        Bundle bundle = new Bundle();
        if (metadata.containsKey(MediaMetadataCompat.METADATA_KEY_AUTHOR)) {
            bundle.putString(MediaMetadataCompat.METADATA_KEY_AUTHOR, metadata.getString(MediaMetadataCompat.METADATA_KEY_AUTHOR));
        }
        if (metadata.containsKey("AD_TAG")) {
            bundle.putString("AD_TAG", metadata.getBundle().getString("AD_TAG"));
        }
        if (metadata.containsKey(VideoCustomMetadata.CUSTOM_METADATA_VIEWS_COUNT)) {
            bundle.putLong(VideoCustomMetadata.CUSTOM_METADATA_VIEWS_COUNT, metadata.getBundle().getLong(VideoCustomMetadata.CUSTOM_METADATA_VIEWS_COUNT));
        }
        if (metadata.containsKey(VideoCustomMetadata.CUSTOM_METADATA_VIEWERS_COUNT)) {
            bundle.putLong(VideoCustomMetadata.CUSTOM_METADATA_VIEWERS_COUNT, metadata.getBundle().getLong(VideoCustomMetadata.CUSTOM_METADATA_VIEWERS_COUNT));
        }
        if (metadata.containsKey(MediaMetadataCompat.METADATA_KEY_DURATION)) {
            bundle.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
        }
        if (metadata.containsKey("KEY_VIDEO_RENDER_TYPE")) {
            bundle.putInt("KEY_VIDEO_RENDER_TYPE", metadata.getBundle().getInt("KEY_VIDEO_RENDER_TYPE"));
        }

        String artUri = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI);
        // TextUtils.isEmpty covers both null and "", so a missing or empty URI becomes a null Uri
        // instead of being parsed.
        Uri iconUri = TextUtils.isEmpty(artUri) ? null : Uri.parse(artUri);
        String mediaUri = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI);
        Uri contentUri = TextUtils.isEmpty(mediaUri) ? null : Uri.parse(mediaUri);

        return new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder()
                .setTitle(metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE))
                .setDescription(metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION))
                .setMediaId(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))
                .setIconUri(iconUri)
                .setMediaUri(contentUri)
                .setExtras(bundle)
                .build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
    }

    /**
     * The LayoutParams subclass must match the parent's type for that parent to accept it. A view
     * with no parent falls through to the exception, because null is not an instance of any of
     * these types.
     */
    public static ViewGroup.LayoutParams getLayoutParamsBasedOnParent(View view, int width, int height) throws IllegalArgumentException {
        ViewParent viewParentRef = view.getParent();

        if (viewParentRef instanceof FrameLayout) {
            return new FrameLayout.LayoutParams(width, height);
        } else if (viewParentRef instanceof RelativeLayout) {
            return new RelativeLayout.LayoutParams(width, height);
        } else if (viewParentRef instanceof LinearLayout) {
            return new LinearLayout.LayoutParams(width, height);
        } else {
            throw new IllegalArgumentException("The PARENT of a FrameLayout container used by the GoogleMediaFramework must be a LinearLayout, FrameLayout, or RelativeLayout. Please ensure that the container is inside one of these three supported view groups.");
        }
    }

    /**
     * Expects Link entries in the form <url>; rel="next", separated by commas. For
     * </videos?page=2>; rel="next" it returns /videos?page=2, taking the text between "<" and the
     * last ">;". A missing header makes trim() throw, and that exception, like any other, ends in
     * null.
     */
    public static String nextFromPaginationHeaderLinks(final Response response) {
        try {
            String headerLinks = response.headers().get("Link");
            // Reached only when the header is present; a header that is blank once trimmed means
            // there is no next page.
            if (TextUtils.isEmpty(headerLinks.trim())) {
                return null;
            }
            String[] links = headerLinks.split(",");

            for (String link : links) {
                if (link.contains("rel=\"next\"")) {
                    return link.substring(link.indexOf("<") + 1, link.lastIndexOf(">;"));
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Starts with the top-level message, which is appended as "null" when absent, then adds each
     * cause's toString() on its own line down to the root cause.
     */
    public static String message(Throwable throwable) {
        StringBuilder sb = new StringBuilder();
        sb.append(throwable.getMessage());

        Throwable cause = throwable.getCause();
        while (cause != null) {
            sb.append("\nCaused by: ").append(cause.toString());
            cause = cause.getCause();
        }

        return sb.toString();
    }

    /**
     * A length of zero or less returns the empty string.
     */
    public static String randomStr(int length) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i=0 ; i < length ; i++) {
            stringBuilder.append(randomChar());
        }
        return stringBuilder.toString();
    }

    /**
     * Draws each character from the 36 digits and lowercase letters, creating a new Random on
     * every call.
     */
    private static char randomChar() {
        final String randomStrSpace = "0123456789abcdefghijklmnopqrstuvwxyz";
        Random random = new Random();
        int value = random.nextInt(randomStrSpace.length());
        return randomStrSpace.charAt(value);
    }

    /**
     * Shared by every override that applyVideoFormatSelection creates, so each chosen track is
     * pinned as a fixed selection.
     */
    private static final TrackSelection.Factory fixedTrackSelectionFactory =
            new FixedTrackSelection.Factory();

    /**
     * Scans renderers in order and returns the first one that has track groups and is of the video
     * type. It returns 0 when there is no selector, no selection has been made yet, or no renderer
     * matches, so 0 cannot be told apart from a real match at renderer 0.
     */
    static int findVideoRendererIndex(SimpleExoPlayer simpleExoPlayer, MappingTrackSelector selector) {
        if (selector == null) {
            return 0;
        }
        final TrackSelections trackSelections = selector.getCurrentSelections();
        if (trackSelections == null) {
            return 0;
        }
        final MappingTrackSelector.MappedTrackInfo mappedTrackInfo = (MappingTrackSelector.MappedTrackInfo) trackSelections.info;

        for (int rendererIndex = 0; rendererIndex < trackSelections.length; rendererIndex++) {
            TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex);
            if (trackGroups.length != 0) {
                int renderType = simpleExoPlayer.getRendererType(rendererIndex);
                if (renderType == C.TRACK_TYPE_VIDEO) {
                    return rendererIndex;
                }
            }
        }
        return 0;
    }

    /**
     * Lists the video renderer's formats for a picker. When a group can adapt, its list starts
     * with a copy of the playing format whose bitrate is set to NO_VALUE, and that entry stands
     * for adaptive selection. CURRENT_VIDEO_FORMAT_INDEX stays 0, the adaptive entry, unless an
     * override on this renderer names a listed track.
     */
    static Bundle buildVideoFormatsBundle(SimpleExoPlayer simpleExoPlayer, MappingTrackSelector trackSelector) {
        final int renderIndex = findVideoRendererIndex(simpleExoPlayer, trackSelector);
        Bundle bundle = new Bundle();
        // Before the first track selection there are no formats to list.
        if (trackSelector == null || trackSelector.getCurrentSelections() == null) {
            return bundle;
        }

        final MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentSelections().info;
        final TrackGroupArray groups = mappedTrackInfo.getTrackGroups(renderIndex);
        final List<Format> formatList = new ArrayList<>(groups.length);

        MappingTrackSelector.SelectionOverride override = trackSelector.getSelectionOverride(renderIndex, groups);
        boolean canAdaptive = false;
        int groupIndex;
        int trackIndex;
        int currentSelectIndex = 0;

        bundle.putInt("renderIndex", renderIndex);
        groupLoop:
        for (groupIndex = 0; groupIndex < groups.length; groupIndex++) {
            final TrackGroup group = groups.get(groupIndex);
            int adaptiveSupport = mappedTrackInfo.getAdaptiveSupport(renderIndex, groupIndex, false);
            // Adaptive selection needs both some adaptive support from the renderer and more than
            // one track in the group.
            canAdaptive = (adaptiveSupport != 0) && group.length > 1;
            if (canAdaptive) {
                Format originalFormat = simpleExoPlayer.getVideoFormat();
                formatList.add(originalFormat.copyWithContainerInfo(null, originalFormat.codecs, Format.NO_VALUE, originalFormat.width, originalFormat.height, originalFormat.selectionFlags, originalFormat.language));
            }
            for (trackIndex = 0; trackIndex < group.length; trackIndex++) {
                Format format = group.getFormat(trackIndex);
                // mime type differs from the playing format: drop the adaptive entry and stop
                if (!TextUtils.equals(format.sampleMimeType, simpleExoPlayer.getVideoFormat().sampleMimeType) && canAdaptive) {
                    // At this point the list holds this group's adaptive entry followed by
                    // trackIndex tracks, so size-1-trackIndex points at the adaptive entry. For
                    // example, in group 0 after tracks 0 and 1 the size is 3, and track 2 removes
                    // index 0.
                    formatList.remove(formatList.size() - 1 - trackIndex);
                    break groupLoop;
                }
                // These keys are overwritten for every listed track, so the bundle ends with the
                // group and adaptive flag of the last group that listed a track.
                bundle.putInt("groupIndex", groupIndex);
                bundle.putBoolean("canAdaptive", canAdaptive);
                formatList.add(group.getFormat(trackIndex));

                if (null != override && override.groupIndex == groupIndex && override.containsTrack(trackIndex)) {
                    // the overridden track's place in the list; for group 0, track 2 gives 3,
                    // after the adaptive entry at 0.
                    currentSelectIndex = formatList.size() - 1;
                }
            }
        }
        // The cast holds because formatList was created as an ArrayList.
        bundle.putParcelableArrayList("ALL_VIDEO_FORMATS", (ArrayList<Format>) formatList);
        bundle.putInt("CURRENT_VIDEO_FORMAT_INDEX", currentSelectIndex);

        return bundle;
    }

    /**
     * Rebuilds the current list and compares its selected index with the one requested in args.
     * Nothing changes unless the group can adapt and the index differs. Index 0 clears the
     * selector's overrides, which returns to adaptive selection. Any other index, less one for the
     * adaptive entry, names a track in the group, so index 3 pins track 2.
     */
    static void applyVideoFormatSelection(Bundle args, SimpleExoPlayer simpleExoPlayer, MappingTrackSelector trackSelector) {
        Bundle result = buildVideoFormatsBundle(simpleExoPlayer, trackSelector);
        // If args lack the key, getInt returns 0, which is treated as a request for adaptive
        // selection.
        int newSelectIndex = args.getInt("CURRENT_VIDEO_FORMAT_INDEX");
        boolean canAdaptive = result.getBoolean("canAdaptive");
        int oldSelectIndex = result.getInt("CURRENT_VIDEO_FORMAT_INDEX");
        int groupIndex = result.getInt("groupIndex");
        int renderIndex = result.getInt("renderIndex");

        if (canAdaptive && newSelectIndex != oldSelectIndex) {
            if (newSelectIndex == 0) {
                trackSelector.clearSelectionOverrides();
            } else {
                MappingTrackSelector.SelectionOverride selectionOverride = new MappingTrackSelector.SelectionOverride(fixedTrackSelectionFactory,
                        groupIndex,
                        new int[]{newSelectIndex - 1});
                final MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentSelections().info;
                // The override is set on the renderer and track groups found by the rebuild, which
                // is the same place the list indices were computed from.
                trackSelector.setSelectionOverride(renderIndex, mappedTrackInfo.getTrackGroups(renderIndex), selectionOverride);
            }
        }
    }

}
