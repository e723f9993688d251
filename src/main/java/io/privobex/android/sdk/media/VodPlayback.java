/*
 * Aspect-ratio surface view for on-demand content, bound to the "ACTION_PLAY_CONTENT" playback and
 * KEY_VOD_VIDEO_ASPECT_RATIO through the given controller.
 */
package io.privobex.android.sdk.media;

import android.content.Context;
import android.support.v4.media.session.MediaControllerCompat;

class VodPlayback extends AspectRatioSurfaceView {

    public VodPlayback(Context context, MediaControllerCompat mediaController) {
        super(context, false, "ACTION_PLAY_CONTENT", "KEY_VOD_VIDEO_ASPECT_RATIO",
                mediaController);
    }
}
