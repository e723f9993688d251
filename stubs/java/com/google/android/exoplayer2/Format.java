package com.google.android.exoplayer2;

import android.os.Parcel;
import android.os.Parcelable;

/** Stand-in for ExoPlayer r2.0, which no registry here serves: one track's format, as a master playlist describes it. */
public final class Format implements Parcelable {
    public static final int NO_VALUE = -1;

    public final String id;
    public final String sampleMimeType;
    public final String codecs;
    public final int bitrate;
    public final int width;
    public final int height;
    public final int selectionFlags;
    public final String language;

    private Format(String id, String sampleMimeType, String codecs, int bitrate, int width,
            int height, int selectionFlags, String language) {
        this.id = id;
        this.sampleMimeType = sampleMimeType;
        this.codecs = codecs;
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
        this.selectionFlags = selectionFlags;
        this.language = language;
    }

    /** The sample type follows from the codecs: H.264 ("avc1...") is video/avc, else unknown. */
    public static Format createVideoFormat(String id, String codecs, int bitrate, int width,
            int height) {
        // ExoPlayer's createVideoFormat takes the sample MIME type from its caller, but here it is
        // derived: codecs starting with avc1 give video/avc, any others give null.
        String mimeType = codecs != null && codecs.startsWith("avc1") ? "video/avc" : null;
        return new Format(id, mimeType, codecs, bitrate, width, height, 0, null);
    }

    public Format copyWithContainerInfo(String id, String codecs, int bitrate, int width,
            int height, int selectionFlags, String language) {
        return new Format(id, sampleMimeType, codecs, bitrate, width, height, selectionFlags,
                language);
    }

    @Override
    public String toString() {
        return "Format(" + id + ", " + sampleMimeType + ", " + codecs + ", " + bitrate + ", "
                + width + "x" + height + ")";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only these eight fields are parcelled, far fewer than ExoPlayer's Format. The order must
        // match createFromParcel below.
        dest.writeString(id);
        dest.writeString(sampleMimeType);
        dest.writeString(codecs);
        dest.writeInt(bitrate);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(selectionFlags);
        dest.writeString(language);
    }

    public static final Creator<Format> CREATOR = new Creator<Format>() {
        @Override
        public Format createFromParcel(Parcel in) {
            return new Format(in.readString(), in.readString(), in.readString(), in.readInt(),
                    in.readInt(), in.readInt(), in.readInt(), in.readString());
        }

        @Override
        public Format[] newArray(int size) {
            return new Format[size];
        }
    };
}
