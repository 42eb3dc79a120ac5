/*
 * Receives Firebase instance ID token refreshes, stores the new token in the KGSDK singleton, and
 * passes it on to the registered push handler if there is one. The token is stored before the
 * handler check, so KGSDK keeps it even when no handler is set yet.
 */
package com.lorlabex.sdk.FCM;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.lorlabex.sdk.KGSDK;

/**
 * 實作 FirebaseInstanceIDService
 * 註冊 Firebase 服務 token 更新 callback
 */

public class KGFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String LOG_TAG = KGFirebaseInstanceIDService.class.getSimpleName();

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();

        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(LOG_TAG, "[KGFirebaseInstanceIDService] refreshedToken = " + refreshedToken);

        //set device token to KGSDK
        KGSDK.getInstance().setPushDeviceToken(refreshedToken);

        // The handler is told only when one is registered and KGSDK reports a non-null token. A
        // refresh that yields null is still stored but not forwarded.
        if(KGSDK.getInstance().getPushNotificationHandler() != null && KGSDK.getInstance().getPushDeviceToken() != null){
            KGSDK.getInstance().getPushNotificationHandler().receivePushDeviceToken(refreshedToken);
        }
    }
}
