/*
 * Renders video through MDVRLibrary on a GL surface and sizes the view to the video's
 * width-to-height ratio. When the library reports its surface, the view keeps it and passes it to
 * the media session with an ACTION_ATTACH_SURFACE custom action tagged with surfaceTag. The holder
 * callback sends that surface again each time the holder surface is created, and sends
 * ACTION_DETACH_SURFACE when it is destroyed. The ratio is read from the controller's extras under
 * aspectRatioEventName, once at construction and again on each extras change, and onMeasure
 * shrinks one side to match it. Application-level callbacks forward the hosting activity's
 * configuration changes, resume, pause and destroy to the library.
 */
package io.privobex.android.sdk.media;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.asha.vrlib.MDVRLibrary;
import com.ikala.android.utils.iKalaUtils;

class AspectRatioSurfaceView extends GLSurfaceView {
    /**
     * Width divided by height of the video; 0 means unknown, and onMeasure then keeps the size the
     * parent gave.
     */
    private float aspectRatio;
    /**
     * Last surface the library reported, kept so it can be attached again when the holder surface
     * is recreated; null until the library reports one.
     */
    private Surface surface;

    public AspectRatioSurfaceView(Context context, boolean zOrderOverlay,
                                  final String surfaceTag,
                                  final String aspectRatioEventName,
                                  final MediaControllerCompat mediaController) {
        super(context);
        setZOrderMediaOverlay(zOrderOverlay);
        // The activity hosting this view; the library and every callback below are tied to it.
        final Activity thisActivity = iKalaUtils.getActivity(this);
        final MDVRLibrary library = MDVRLibrary.with(thisActivity)
                .asVideo(new MDVRLibrary.IOnSurfaceReadyCallback() {
                    @Override
                    public void onSurfaceReady(Surface inSurface) {
                        // Stored before the null check, so a later surfaceCreated can still send
                        // it even when no controller was given here.
                        surface = inSurface;
                        if (mediaController == null) {
                            return;
                        }
                        Bundle bundle = new Bundle();
                        bundle.putString("SURFACE_TAG", surfaceTag);
                        bundle.putParcelable("PLAYER_SURFACE", inSurface);
                        mediaController.getTransportControls().sendCustomAction("ACTION_ATTACH_SURFACE", bundle);
                    }
                })
                .displayMode(101)
                .interactiveMode(2)
                .projectionMode(209)
                .build(this);
        // Resumed at once, because the lifecycle callbacks registered below only report resumes
        // that happen after registration.
        library.onResume(thisActivity);
        // Applies any ratio already in the controller's extras, so the first layout need not wait
        // for an extras change.
        applyAspectRatio(mediaController.getExtras(), aspectRatioEventName);

        getHolder().addCallback(new SurfaceHolder.Callback() {
            private MediaControllerCompat.Callback extrasCallback;

            public void surfaceCreated(SurfaceHolder holder) {
                // A new callback for each surface lifetime, kept in a field so surfaceDestroyed
                // unregisters the same instance.
                extrasCallback = new MediaControllerCompat.Callback() {
                    @Override
                    public void onExtrasChanged(Bundle extras) {
                        applyAspectRatio(extras, aspectRatioEventName);
                    }
                };
                mediaController.registerCallback(extrasCallback);

                // If the library has not reported a surface yet, attaching is left to
                // onSurfaceReady.
                if (surface == null) return;
                Bundle bundle = new Bundle();
                bundle.putString("SURFACE_TAG", surfaceTag);
                bundle.putParcelable("PLAYER_SURFACE", surface);
                mediaController.getTransportControls().sendCustomAction("ACTION_ATTACH_SURFACE", bundle);
            }
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }
            public void surfaceDestroyed(SurfaceHolder holder) {
                mediaController.unregisterCallback(extrasCallback);
                Bundle bundle = new Bundle();
                bundle.putString("SURFACE_TAG", surfaceTag);
                mediaController.getTransportControls().sendCustomAction("ACTION_DETACH_SURFACE", bundle);
            }
        });

        final ComponentCallbacks componentCallbacks = new ComponentCallbacks() {

            public void onConfigurationChanged(Configuration newConfig) {
                // Any configuration change, not only a rotation, is forwarded as an orientation
                // change.
                library.onOrientationChanged(thisActivity);
            }

            public void onLowMemory() { }
        };
        // Registered on the Application, which outlives the activity; onActivityDestroyed removes
        // it again.
        thisActivity.getApplication().registerComponentCallbacks(componentCallbacks);

        thisActivity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
            public void onActivityStarted(Activity activity) { }
            public void onActivityResumed(Activity activity) {
                // The Application reports every activity, so events from other activities are
                // ignored.
                if (thisActivity != activity) return;

                library.onResume(activity);
            }
            public void onActivityPaused(Activity activity) {
                if (thisActivity != activity) return;

                library.onPause(activity);
            }
            public void onActivityStopped(Activity activity) { }
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
            public void onActivityDestroyed(Activity activity) {
                if (thisActivity != activity) return;

                library.onDestroy();
                // Both registrations are dropped here, so the Application stops holding the
                // library, this view and the activity.
                activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                activity.getApplication().unregisterComponentCallbacks(componentCallbacks);
            }
        });
    }

    /**
     * Bundle.getFloat returns 0 for a missing key, so a missing or zero value leaves the current
     * ratio in place. For example, 1.7778 under the key sets the ratio and requests a new layout.
     */
    private void applyAspectRatio(Bundle extras, String aspectRatioEventName) {
        float aspect = extras.getFloat(aspectRatioEventName);
        if (aspect != 0 && aspect != aspectRatio) {
            setVideoWidthHeightRatio(aspect);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        if (aspectRatio != 0) {
            // Example: the parent gives 1080x1080 and the ratio is 16/9 (1.7778). The surface
            // ratio is 1.0 and the deformation is 0.7778, so height becomes (int)(1080 / 1.7778) =
            // 607.
            final float surfaceAspectRatio = width / (float)height;
            // Positive when the video is wider than the measured area, negative when it is
            // narrower. Within plus or minus 1 percent the measured size is kept.
            final float aspectDeformation = aspectRatio / surfaceAspectRatio - 1;

            if (aspectDeformation > 0.01f) {
                height = (int)(width / aspectRatio);
            } else if (aspectDeformation < -0.01f) {
                // Example: 1920x1080 with a ratio of 4/3 gives 1.3333 / 1.7778 - 1 = -0.25, so
                // width becomes (int)(1080 * 1.3333) = 1440. At most one side shrinks; the other
                // keeps the parent's size.
                width = (int)(height * aspectRatio);
            }
        }
        setMeasuredDimension(width, height);
    }

    void setVideoWidthHeightRatio(float widthHeightRatio) {
        // Only a changed ratio calls requestLayout, which runs onMeasure again with the new value.
        if (aspectRatio != widthHeightRatio) {
            aspectRatio = widthHeightRatio;
            requestLayout();
        }
    }

    /**
     * Returns true for every event, so touches are consumed here and not passed on to the parent.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }
}
