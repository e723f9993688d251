package com.google.android.exoplayer2.audio;

/** Stand-in for ExoPlayer r2.0, which no registry here serves: audio renderer debug events, never sent by the stand-in. */
public interface AudioRendererEventListener {
}
