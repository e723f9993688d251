package com.google.android.exoplayer2;

/** Stand-in for ExoPlayer r2.0, which no registry here serves: the constants the SDK uses. */
public final class C {
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
    public static final int TYPE_DASH = 0;
    public static final int TYPE_SS = 1;
    public static final int TYPE_HLS = 2;
    public static final int TYPE_OTHER = 3;
    public static final int TRACK_TYPE_VIDEO = 2;

    private C() {
    }
}
