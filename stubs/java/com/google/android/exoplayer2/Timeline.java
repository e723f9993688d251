package com.google.android.exoplayer2;

/** Stand-in for ExoPlayer r2.0, which no registry here serves: the media timeline, never reported by the stand-in player. */
public abstract class Timeline {
}
