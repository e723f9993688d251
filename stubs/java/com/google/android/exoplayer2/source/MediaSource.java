/*
 * Unlike ExoPlayer, where MediaSource is an interface whose sources parse their manifests and
 * report a Timeline, this class reads the URI text itself and returns the tracks and the duration
 * directly. DASH and SmoothStreaming manifests are not parsed here and give one track of unknown
 * size.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for ExoPlayer r2.0, which no registry here serves. Every source reads its URI through its data source: an HLS master playlist gives one video
 * track group of its variants, anything else one video track of unknown size. A media playlist that
 * ends with #EXT-X-ENDLIST gives the duration, the sum of its #EXTINF; else it is unknown.
 */
public abstract class MediaSource {

    private static final Pattern BANDWIDTH = Pattern.compile("BANDWIDTH=(\\d+)");
    private static final Pattern RESOLUTION = Pattern.compile("RESOLUTION=(\\d+)x(\\d+)");
    private static final Pattern CODECS = Pattern.compile("CODECS=\"([^\"]*)\"");
    private static final Pattern EXTINF = Pattern.compile("#EXTINF:([\\d.]+)");

    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;
    private volatile long durationMs = C.TIME_UNSET;

    protected MediaSource(Uri uri, DataSource.Factory dataSourceFactory) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    /** Runs on the player's loading thread. */
    public TrackGroupArray load() throws IOException {
        String text = read(uri);
        List<Format> formats = new ArrayList<>();
        Uri mediaPlaylist = uri;
        if (text.startsWith("#EXTM3U")) {
            String[] lines = text.split("\\r?\\n");
            for (int i = 0; i < lines.length; i++) {
                if (!lines[i].startsWith("#EXT-X-STREAM-INF:")) {
                    continue;
                }
                Matcher resolution = RESOLUTION.matcher(lines[i]);
                boolean sized = resolution.find();
                formats.add(Format.createVideoFormat(String.valueOf(formats.size()),
                        group(CODECS, lines[i]),
                        intOrNoValue(group(BANDWIDTH, lines[i])),
                        sized ? Integer.parseInt(resolution.group(1)) : Format.NO_VALUE,
                        sized ? Integer.parseInt(resolution.group(2)) : Format.NO_VALUE));
                if (formats.size() == 1 && i + 1 < lines.length) {
                    mediaPlaylist = Uri.parse(URI.create(uri.toString())
                            .resolve(lines[i + 1].trim()).toString());
                }
            }
            String media = formats.isEmpty() ? text : read(mediaPlaylist);
            if (media.contains("#EXT-X-ENDLIST")) {
                double seconds = 0;
                Matcher extinf = EXTINF.matcher(media);
                while (extinf.find()) {
                    seconds += Double.parseDouble(extinf.group(1));
                }
                durationMs = (long) (seconds * 1000);
            }
        }
        if (formats.isEmpty()) {
            formats.add(Format.createVideoFormat("0", null, Format.NO_VALUE, Format.NO_VALUE,
                    Format.NO_VALUE));
        }
        return new TrackGroupArray(new TrackGroup(formats.toArray(new Format[0])));
    }

    public long getDurationMs() {
        return durationMs;
    }

    private String read(Uri resource) throws IOException {
        return new String(dataSourceFactory.createDataSource().load(resource, null, null),
                Charset.forName("UTF-8"));
    }

    private static String group(Pattern pattern, String line) {
        Matcher matcher = pattern.matcher(line);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static int intOrNoValue(String value) {
        return value == null ? Format.NO_VALUE : Integer.parseInt(value);
    }
}
