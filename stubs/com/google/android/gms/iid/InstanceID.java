package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for GCM's instance id (GCM is a push server, not rebuilt here): getToken issues one
 * token per sender and scope for this installation, made once and kept in the app's preferences.
 */
public class InstanceID {

    private final Context context;

    private InstanceID(Context context) {
        this.context = context;
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        SharedPreferences preferences = context.getSharedPreferences("gcm_instance_id", Context.MODE_PRIVATE);
        String key = authorizedEntity + "|" + scope;
        String token = preferences.getString(key, null);
        if (token == null) {
            // Made locally, with no network; Play services fetches tokens from the server.
            token = "gcm-" + UUID.randomUUID();
            preferences.edit().putString(key, token).apply();
        }
        return token;
    }
}
