/*
 * Media session that remembers which callback is attached, so a playback object can publish its
 * playback state only while it is the session's active callback. Other callbacks sharing this
 * session have their state updates silently dropped.
 */
package io.privobex.android.sdk.media;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

class CustomMediaSession extends MediaSessionCompat {

    private MediaSessionCompat.Callback callback;

    CustomMediaSession(Context context, String tag, ComponentName mediaButtonEventReceiver,
                       PendingIntent mbrIntent) {
        super(context, tag, mediaButtonEventReceiver, mbrIntent);
    }

    @Override
    public void setCallback(MediaSessionCompat.Callback callback, Handler handler) {
        // The stored reference is the identity that setPlaybackStateFor compares against, so it
        // must be set even when the handler is null.
        this.callback = callback;
        super.setCallback(callback, handler);
    }

    void setPlaybackStateFor(MediaSessionCompat.Callback callback, PlaybackStateCompat state) {
        // Only the callback currently attached to the session may publish its playback state.
        if (this.callback != callback) {
            return;
        }
        super.setPlaybackState(state);
    }
}
