package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Format;

/** Stand-in for ExoPlayer r2.0, which no registry here serves: tracks of the same content that a player may switch between. */
public final class TrackGroup {

    public final int length;
    private final Format[] formats;

    public TrackGroup(Format... formats) {
        this.formats = formats;
        this.length = formats.length;
    }

    public Format getFormat(int index) {
        return formats[index];
    }
}
