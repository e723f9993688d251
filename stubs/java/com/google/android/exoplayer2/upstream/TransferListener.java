package com.google.android.exoplayer2.upstream;

/** Stand-in for ExoPlayer r2.0, which no registry here serves: told of transfers; the stand-in reports none. */
public interface TransferListener {
}
