package com.google.android.exoplayer2.upstream;

/** Stand-in for ExoPlayer r2.0, which no registry here serves: no bandwidth estimation; only passed on. */
public final class DefaultBandwidthMeter implements TransferListener {
}
