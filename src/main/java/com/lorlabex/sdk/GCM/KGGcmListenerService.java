/*
 * Receives downstream push messages and passes them on to the SDK's notification display. The
 * message text, an audio file name and the full data bundle go to a shared helper along with the
 * application context.
 */
package com.lorlabex.sdk.GCM;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.lorlabex.sdk.KGLogger;
import com.lorlabex.sdk.Utils.KGUtils;

public class KGGcmListenerService extends GcmListenerService {

    private static final String LOG_TAG = KGGcmListenerService.class.getSimpleName();

    @Override
    public void onMessageReceived(String from, Bundle bundle) {

        KGLogger.d(LOG_TAG, "[KGGcmListenerService] onMessageReceived from = " + from);
        // The whole payload is logged, so every key the sender included shows up in debug output.
        KGLogger.d(LOG_TAG, "[KGGcmListenerService] onMessageReceived data = " + bundle.toString());
        Context context = getApplicationContext();

        // A key absent from the bundle gives null here, so the helper must cope with a missing
        // message or sound.
        KGUtils.displayRemoteNotification(bundle.getString("message"), bundle.getString("audio_file_name"), bundle, context);
    }

}
