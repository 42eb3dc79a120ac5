package com.google.android.gms.common.api;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Play services' GoogleApiClient (Play services are not rebuilt here): keeps the
 * APIs and options it was built with; connecting succeeds at once.
 */
public class GoogleApiClient {

    private final Map<Api<?>, Object> apiOptions;

    private GoogleApiClient(Map<Api<?>, Object> apiOptions) {
        this.apiOptions = apiOptions;
    }

    /** Connects at once: there is no Play services process to reach here. */
    public void connect() {
    }

    /** Forgets the signed-in account (none is kept here) and connects again. */
    public void clearDefaultAccountAndReconnect() {
        connect();
    }

    /** The options this client was built with for that API, or null. */
    @SuppressWarnings("unchecked")
    public <O> O getOptions(Api<O> api) {
        return (O) apiOptions.get(api);
    }

    public static class Builder {

        private final Map<Api<?>, Object> apiOptions = new HashMap<Api<?>, Object>();

        public Builder(Context context) {
        }

        public <O> Builder addApi(Api<O> api, O options) {
            apiOptions.put(api, options);
            return this;
        }

        /**
         * Builds even with no API added; Play services throws then.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(apiOptions);
        }
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
