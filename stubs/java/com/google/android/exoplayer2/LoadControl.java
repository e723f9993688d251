package com.google.android.exoplayer2;

/** Stand-in for ExoPlayer r2.0, which no registry here serves: buffering policy, accepted and not used. */
public interface LoadControl {
}
