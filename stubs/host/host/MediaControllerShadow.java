package host;

import android.media.session.MediaController;

import org.robolectric.annotation.Implements;

/**
 * Part of the media-session service stand-in: shadows nothing, so that the real MediaController
 * runs against {@link SessionServiceShadow} instead of Robolectric's own fake controller.
 */
@Implements(MediaController.class)
public class MediaControllerShadow {
}
