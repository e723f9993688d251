/*
 * Declares a Retrofit endpoint that reports one playback event as a GET of a tracking image,
 * sending every event detail as a query parameter and returning the raw response body unparsed.
 */
package io.privobex.android.sdk.media.api;

import android.support.annotation.NonNull;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface TrackingApi {

    /**
     * Retrofit leaves out any query parameter whose value is null, so the nullable playlist, uid,
     * start, end, auto, category and tag values are simply not sent when absent, while the
     * primitive timestamp is always sent.
     */
    @GET("v1/t/1.gif")
    Call<ResponseBody> trackEvent(@Query("account") @NonNull String account,
                                  @Query("video") @NonNull String video,
                                  @Query("plist") String playlist,
                                  @Query("uid") String uid,
                                  @Query("event") @NonNull String event,
                                  @Query("start") Integer start,
                                  @Query("end") Integer end,
                                  @Query("auto") Integer auto,
                                  @Query("ts") @NonNull long timestamp,
                                  @Query("session") @NonNull String sessionId,
                                  @Query("mode") @NonNull String mode,
                                  @Query("videoname") @NonNull String videoName,
                                  @Query("category") String category,
                                  @Query("tag") String tag,
                                  @Query("c") @NonNull String client);
}
