/*
 * Reacts to an Instance ID token refresh by starting the registration service to fetch a new
 * token.
 */
package com.lorlabex.sdk.GCM;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class KGInstanceIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {

        // The intent carries no retry count, so registration starts again from zero.
        Intent intent = new Intent(this, KGRegisterIntentService.class);
        startService(intent);

    }

}
