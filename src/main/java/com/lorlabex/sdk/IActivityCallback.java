package com.lorlabex.sdk;

import android.content.Intent;
import android.content.res.Configuration;

/**
 * The host activity's calls that KGSDK hands on to each helper registered through
 * KGSDK.setActivityCallback.
 */
public interface IActivityCallback {

    /**
     * Unlike KGSDK's own lifecycle calls, these take no Activity, so a helper that needs one must
     * hold it itself.
     */
    void onCreate();

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onRestart();

    void onNewIntent(Intent intent);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onBackPressed();

    void onConfigurationChanged(Configuration newConfig);

    void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults);
}
