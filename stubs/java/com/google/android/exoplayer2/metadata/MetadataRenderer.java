package com.google.android.exoplayer2.metadata;

/** Stand-in for ExoPlayer r2.0, which no registry here serves: only the metadata output type, which the stand-in never feeds. */
public final class MetadataRenderer {

    public interface Output {
    }

    private MetadataRenderer() {
    }
}
