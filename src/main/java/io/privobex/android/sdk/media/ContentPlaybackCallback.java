/*
 * Serves as the media-session callback while an ad plays. It hands most commands back to the
 * playback stored under "ACTION_PLAY_CONTENT" in the service's map: it installs that playback as
 * the session callback, then forwards the call to it. Seek, fast-forward, rewind and skip to next
 * or previous are ignored here. Play-from-URI stays in this playback only when its extras carry an
 * "AD_TAG".
 */
package io.privobex.android.sdk.media;

import android.net.Uri;
import android.os.Bundle;

class ContentPlaybackCallback extends VideoPlayback {
    ContentPlaybackCallback(PrivobexMediaService videoService) {
        super(videoService);
        // The ad playback's state always names the ad queue item id, -2.
        stateBuilder.setActiveQueueItemId(PrivobexMediaCore.AD_PLAYBACK_ID);
    }

    @Override
    public void onPlayFromMediaId(String mediaId, Bundle extras) {
        // The content playback is made the session callback before the call is forwarded, so any
        // later session commands also reach it rather than this ad callback.
        VideoPlayback videoPlayback = service.mVideoPlaybackMap.get("ACTION_PLAY_CONTENT");
        service.mMediaSession.setCallback(videoPlayback);
        videoPlayback.onPlayFromMediaId(mediaId, extras);
    }

    @Override
    public void onPlayFromUri(Uri uri, Bundle extras) {
        // Only a request whose extras hold an "AD_TAG" key is played here as an ad; null extras or
        // extras without that key go to the content playback.
        if (null != extras && extras.containsKey("AD_TAG")) {
            super.onPlayFromUri(uri, extras);
        } else {
            VideoPlayback videoPlayback = service.mVideoPlaybackMap.get("ACTION_PLAY_CONTENT");
            service.mMediaSession.setCallback(videoPlayback);
            // The content playback gets null extras, so nothing passed in extras is carried over.
            videoPlayback.onPlayFromUri(uri, null);
        }
    }

    @Override
    public void onSeekTo(long pos) {
        // no-op
    }

    @Override
    public void onFastForward() {
        // no-op
    }

    @Override
    public void onRewind() {
        // no-op
    }

    @Override
    public void onStop() {
        VideoPlayback videoPlayback = service.mVideoPlaybackMap.get("ACTION_PLAY_CONTENT");
        service.mMediaSession.setCallback(videoPlayback);
        videoPlayback.onStop();
    }

    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        // The session's current extras are read and written back with the ratio added, so keys
        // already in them are kept.
        Bundle bundle = service.mMediaSession.getController().getExtras();
        // Uses float division, so 1280 by 720 gives about 1.78; a height of 0 yields Infinity or
        // NaN rather than an exception.
        bundle.putFloat("KEY_AD_VIDEO_ASPECT_RATIO", (float) width / height);
        service.mMediaSession.setExtras(bundle);
    }

    @Override
    public void onSkipToQueueItem(long queueItemId) {
        VideoPlayback videoPlayback = service.mVideoPlaybackMap.get("ACTION_PLAY_CONTENT");
        service.mMediaSession.setCallback(videoPlayback);
        videoPlayback.onSkipToQueueItem(queueItemId);
    }

    @Override
    public void onSkipToNext() {
        // no-op
    }

    public void onSkipToPrevious() {
        // no-op
    }
}
