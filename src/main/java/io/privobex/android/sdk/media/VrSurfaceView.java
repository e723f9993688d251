/*
 * Renders video through MDVRLibrary on a GL surface for the content player, using the fixed tag
 * ACTION_PLAY_CONTENT. When the library reports its surface, the view passes it to the media
 * session with an ACTION_ATTACH_SURFACE custom action. Application lifecycle callbacks forward the
 * hosting activity's resume and pause to the library. When that activity is destroyed, the library
 * is destroyed, the callbacks are unregistered and ACTION_DETACH_SURFACE is sent.
 */
package io.privobex.android.sdk.media;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.MotionEvent;
import android.view.Surface;

import com.asha.vrlib.MDVRLibrary;
import com.ikala.android.utils.iKalaUtils;

class VrSurfaceView extends GLSurfaceView {
    /**
     * Null until setupVrLibrary builds it, which is why the lifecycle callbacks check it.
     */
    private MDVRLibrary vrLibrary;

    public VrSurfaceView(Context context, final MediaControllerCompat mediaController) {
        super(context);
        setupVrLibrary(mediaController);
    }

    /**
     * Returns true for every event, so touches are consumed here and not passed on to the parent.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    private void setupVrLibrary(final MediaControllerCompat mediaController) {
        final Activity thisActivity = iKalaUtils.getActivity(this);
        // Registered before vrLibrary exists, so the callbacks guard against null. The Application
        // reports every activity, so other activities are filtered out.
        thisActivity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityResumed(Activity activity) {
                if (thisActivity != activity || vrLibrary == null) return;
                vrLibrary.onResume(activity);
            }
            @Override public void onActivityPaused(Activity activity) {
                if (thisActivity != activity || vrLibrary == null) return;
                vrLibrary.onPause(activity);
            }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
            @Override public void onActivityDestroyed(Activity activity) {
                if (thisActivity != activity) return;

                if (vrLibrary != null) {
                    vrLibrary.onDestroy();
                }
                // Unregistered here so the Application stops holding this view. The detach follows
                // only when a controller was given.
                activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                if (mediaController == null) return;
                Bundle bundle = new Bundle();
                bundle.putString("SURFACE_TAG", "ACTION_PLAY_CONTENT");
                mediaController.getTransportControls().sendCustomAction("ACTION_DETACH_SURFACE", bundle);
            }
        });

        setZOrderMediaOverlay(false);

        vrLibrary = MDVRLibrary.with(thisActivity)
                .asVideo(new MDVRLibrary.IOnSurfaceReadyCallback() {
                    @Override
                    public void onSurfaceReady(Surface surface) {
                        // Without a controller, the surface is not passed on.
                        if (mediaController == null) return;
                        Bundle bundle = new Bundle();
                        bundle.putString("SURFACE_TAG", "ACTION_PLAY_CONTENT");
                        bundle.putParcelable("PLAYER_SURFACE", surface);
                        mediaController.getTransportControls().sendCustomAction("ACTION_ATTACH_SURFACE", bundle);
                    }
                })
                .displayMode(101)
                .interactiveMode(3)
                .pinchEnabled(true)
                .build(this);
        // Resumed at once, since the lifecycle callbacks only report resumes that happen after
        // registration.
        vrLibrary.onResume(thisActivity);
    }
}
