package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' ResultCallback (Play services are not rebuilt here): told the result
 * of a finished call.
 */
public interface ResultCallback<R> {
    void onResult(R result);
}
