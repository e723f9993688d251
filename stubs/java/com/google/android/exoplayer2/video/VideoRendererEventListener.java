package com.google.android.exoplayer2.video;

/** Stand-in for ExoPlayer r2.0, which no registry here serves: video renderer debug events, never sent by the stand-in. */
public interface VideoRendererEventListener {
}
