package com.google.android.exoplayer2.drm;

/** Stand-in for ExoPlayer r2.0, which no registry here serves: a DRM scheme this device cannot use. */
public final class UnsupportedDrmException extends Exception {
}
