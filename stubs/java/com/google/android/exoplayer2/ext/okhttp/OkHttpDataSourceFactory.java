/*
 * Builds OkHttp data sources that fetch a whole response in one load call, unlike ExoPlayer, whose
 * data sources stream through open, read and close. The transfer listener is dropped here, though
 * ExoPlayer reports transfers to it.
 */
package com.google.android.exoplayer2.ext.okhttp;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Stand-in for ExoPlayer r2.0, which no registry here serves: the OkHttp data source factory. */
public final class OkHttpDataSourceFactory implements HttpDataSource.Factory {

    private final Call.Factory callFactory;
    private final String userAgent;

    public OkHttpDataSourceFactory(Call.Factory callFactory, String userAgent, TransferListener listener) {
        this.callFactory = callFactory;
        this.userAgent = userAgent;
    }

    @Override
    public HttpDataSource createDataSource() {
        return new HttpDataSource() {
            @Override
            public byte[] load(Uri uri, byte[] postBody, Map<String, String> headers)
                    throws IOException {
                Request.Builder request = new Request.Builder().url(uri.toString())
                        .header("User-Agent", userAgent);
                if (headers != null) {
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        request.header(header.getKey(), header.getValue());
                    }
                }
                if (postBody != null) {
                    request.post(RequestBody.create(
                            MediaType.parse("application/octet-stream"), postBody));
                }
                try (Response response = callFactory.newCall(request.build()).execute()) {
                    if (!response.isSuccessful()) {
                        throw new InvalidResponseCodeException(response.code(), uri.toString());
                    }
                    return response.body().bytes();
                } catch (InvalidResponseCodeException e) {
                    throw e;
                } catch (IOException e) {
                    throw new HttpDataSourceException("Unable to connect to " + uri, e);
                }
            }
        };
    }
}
