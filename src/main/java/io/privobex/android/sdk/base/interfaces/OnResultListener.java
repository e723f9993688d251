package io.privobex.android.sdk.base.interfaces;

/**
 * Receives the outcome of an asynchronous or checked operation.
 */
public interface OnResultListener<T, E> {

    void onSuccess(T result);

    void onFailure(E error);
}
