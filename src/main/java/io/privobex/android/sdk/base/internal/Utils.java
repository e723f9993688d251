/*
 * Builds Retrofit instances over a shared OkHttp client. Caller interceptors are added first,
 * then, for an identity with a non-empty token, one that sets a bearer Authorization header.
 * Response callbacks are posted to the main looper through a Handler.
 */
package io.privobex.android.sdk.base.internal;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ikala.android.httptask.iKalaHttpUtils;

import io.privobex.android.sdk.base.identity.Identity;

import java.io.IOException;
import java.util.concurrent.Executor;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.moshi.MoshiConverterFactory;

public class Utils {

    /**
     * A Retrofit for the host on the shared client. A member's requests carry its token as a
     * bearer authorization; a guest's carry none. Callbacks arrive on the main looper.
     */
    public static Retrofit createMemberRetrofit(String host, final Identity identity,
                                                Interceptor[] interceptors) {
        // newBuilder makes a separate client that shares the base client's connection pool and
        // dispatcher, so the added interceptors do not affect the base.
        OkHttpClient.Builder builder = iKalaHttpUtils.getOkHttpClient().newBuilder();
        // interceptors must be a non-null array (it may be empty); they run in array order.
        for (Interceptor interceptor : interceptors) {
            builder.addInterceptor(interceptor);
        }
        // A null identity, or a null or empty token such as Identity.GUEST's, adds no header.
        if (identity != null && !TextUtils.isEmpty(identity.getToken())) {
            builder.addInterceptor(new Interceptor() {
                @Override public Response intercept(Chain chain) throws IOException {
                    // header() replaces any Authorization value that an earlier interceptor set.
                    return chain.proceed(chain.request().newBuilder()
                            .header("Authorization", "Bearer " + identity.getToken()).build());
                }
            });
        }
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder()
                .baseUrl(host)
                .client(builder.build())
                .callbackExecutor(new Executor() {
                    @Override public void execute(Runnable command) {
                        mainHandler.post(command);
                    }
                })
                .addConverterFactory(MoshiConverterFactory.create())
                .build();
    }
}
