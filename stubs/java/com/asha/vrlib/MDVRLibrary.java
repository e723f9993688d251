/*
 * Draws nothing: the mode setters ignore their values, and build calls the surface-ready callback
 * at once on the calling thread, with a Surface over texture 0.
 */
package com.asha.vrlib;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.view.Surface;

/**
 * Stand-in for the MD360 player library, a renderer that no registry here serves. It draws
 * nothing: build makes the video Surface (from a SurfaceTexture) and hands it to the callback.
 */
public class MDVRLibrary {

    public interface IOnSurfaceReadyCallback {
        void onSurfaceReady(Surface surface);
    }

    public static Builder with(Activity activity) {
        return new Builder();
    }

    public static class Builder {
        private IOnSurfaceReadyCallback surfaceReadyCallback;

        public Builder asVideo(IOnSurfaceReadyCallback callback) {
            surfaceReadyCallback = callback;
            return this;
        }

        public Builder displayMode(int displayMode) {
            return this;
        }

        public Builder interactiveMode(int interactiveMode) {
            return this;
        }

        public Builder projectionMode(int projectionMode) {
            return this;
        }

        public Builder pinchEnabled(boolean enabled) {
            return this;
        }

        public MDVRLibrary build(GLSurfaceView view) {
            if (surfaceReadyCallback != null) {
                surfaceReadyCallback.onSurfaceReady(new Surface(new SurfaceTexture(0)));
            }
            return new MDVRLibrary();
        }
    }

    public void onResume(Context context) {
    }

    public void onPause(Context context) {
    }

    public void onDestroy() {
    }

    public void onOrientationChanged(Activity activity) {
    }
}
