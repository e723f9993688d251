package com.google.android.exoplayer2.source;

/** Stand-in for ExoPlayer r2.0, which no registry here serves: adaptive source events, never sent by the stand-in. */
public interface AdaptiveMediaSourceEventListener {
}
