package com.google.android.exoplayer2.extractor;

/** Stand-in for ExoPlayer r2.0, which no registry here serves: container extractors, accepted and not used (the stand-in does not demux). */
public final class DefaultExtractorsFactory {
}
