package com.google.android.gms.gcm;

/**
 * Stand-in for GCM's GoogleCloudMessaging (GCM is a push server, not rebuilt here): the scope of a
 * GCM token.
 */
public class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";
}
