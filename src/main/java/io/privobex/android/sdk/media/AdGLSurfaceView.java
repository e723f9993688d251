package io.privobex.android.sdk.media;

import android.content.Context;
import android.support.v4.media.session.MediaControllerCompat;

/**
 * A {@code GLSurfaceView} used to display ad video.
 */
public class AdGLSurfaceView extends AspectRatioSurfaceView {

    /**
     * Constructor.
     *
     * @param context         the context of the view.
     * @param mediaController media controller of media service
     */
    public AdGLSurfaceView(Context context, MediaControllerCompat mediaController) {
        // Only the flag and the two key strings passed here set this view apart from the other
        // surfaces built on AspectRatioSurfaceView, so the keys must match the names the media
        // service sends.
        super(context, true, "ACTION_PLAY_AD",
                "KEY_AD_VIDEO_ASPECT_RATIO", mediaController);
    }
}
