/*
 * Fetches the push device token in the background and stores it in the shared SDK instance. If the
 * token is missing or is a placeholder, the service restarts itself with a growing delay. When a
 * real token arrives and a handler is set, the handler is notified.
 */
package com.lorlabex.sdk.GCM;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.lorlabex.sdk.KGSDK;

import java.util.Arrays;
import java.util.List;

public class KGRegisterIntentService extends IntentService {

    private static final String LOG_TAG = KGRegisterIntentService.class.getSimpleName();

    // Tokens that are not real device tokens and trigger a new registration attempt
    private final static List<String> GCM_PUSH_EXCEPTION_TOKEN = Arrays.asList(new String[]{"MESSENGER", "BLACKLISTED"});
    private static String gcmSenderId = "YOUR_GCM_SENDER_ID";
    private static final String EXTRA_RETRIES = "retries";
    private static final int MAX_RETRIES = 5;

    public KGRegisterIntentService() {
        super(LOG_TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            // The sender ID comes from the SDK configuration, so KGSDK must be set up before this
            // service runs.
            String pushDeviceToken = instanceID.getToken(KGSDK.getInstance().getConfig().getGcmSenderId(), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            // A null token or one of the listed placeholder values starts this service again after
            // a wait that doubles each time (1 s, 2 s, 4 s ...), at most MAX_RETRIES times.
            if (pushDeviceToken == null || GCM_PUSH_EXCEPTION_TOKEN.contains(pushDeviceToken)){
                // A fresh start has no extra, so it counts as attempt zero.
                int retries = intent.getIntExtra(EXTRA_RETRIES, 0);
                if (retries < MAX_RETRIES) {
                    // This sleep blocks the service's worker thread. Since retries is at most 4
                    // here, the longest single wait is 16 s, and all five retries together wait 31
                    // s.
                    Thread.sleep(1000L << retries);
                    Context context = getApplicationContext();
                    Intent mIntent = new Intent(context,KGRegisterIntentService.class);
                    // The incremented count rides on the new intent, and that is what ends the
                    // chain after MAX_RETRIES.
                    mIntent.putExtra(EXTRA_RETRIES, retries + 1);
                    context.startService(mIntent);
                }
            }else{
                // The token is stored before the handler is told, so the handler can already read
                // it from the SDK.
                KGSDK.getInstance().setPushDeviceToken(pushDeviceToken);
                if (KGSDK.getInstance().getPushNotificationHandler() != null && KGSDK.getInstance().getPushDeviceToken() != null){
                    KGSDK.getInstance().getPushNotificationHandler().receivePushDeviceToken(pushDeviceToken);
                }
            }

        } catch (Exception e){
            // Any failure, such as a token request error or an interrupted sleep, is only printed.
            // No retry is scheduled.
            e.printStackTrace();
        }
    }
}
