package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for GCM's instance-id listener (GCM is a push server, not rebuilt here): GCM creates
 * the app's subclass and calls onTokenRefresh when its tokens must be fetched again.
 */
public class InstanceIDListenerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onTokenRefresh() {
    }
}
