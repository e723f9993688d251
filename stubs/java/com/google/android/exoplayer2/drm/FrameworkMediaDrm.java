package com.google.android.exoplayer2.drm;

import java.nio.charset.Charset;
import java.util.UUID;

/** Stand-in for ExoPlayer r2.0, which no registry here serves: the device's DRM; its key request is the scheme's UUID, and it decrypts nothing. */
public final class FrameworkMediaDrm {

    private final UUID uuid;

    private FrameworkMediaDrm(UUID uuid) {
        this.uuid = uuid;
    }

    public static FrameworkMediaDrm newInstance(UUID uuid) throws UnsupportedDrmException {
        return new FrameworkMediaDrm(uuid);
    }

    byte[] getKeyRequest() {
        return uuid.toString().getBytes(Charset.forName("UTF-8"));
    }
}
