package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' PendingResult (Play services are not rebuilt here): a result that is
 * already there, handed to the callback as soon as one is set.
 */
public class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<R> callback) {
        // Calls back at once, unlike Play services, which posts it.
        callback.onResult(result);
    }
}
