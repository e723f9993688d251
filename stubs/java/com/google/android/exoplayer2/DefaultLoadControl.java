package com.google.android.exoplayer2;

/** Stand-in for ExoPlayer r2.0, which no registry here serves: the default buffering policy, accepted and not used. */
public final class DefaultLoadControl implements LoadControl {
}
