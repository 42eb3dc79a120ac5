package com.lorlabex.rob;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.lorlabex.sdk.UnityBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example (not part of the default test run): does Unity's part. Android (Robolectric) launches
 * the game's launcher activity from a deep link, then the calls a game's C# script makes go to
 * UnityBridge; the Unity stand-in prints every message it receives.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() {
        // A real device always has an ANDROID_ID; Robolectric's starts without one.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5c1f0e2a9b7d4e63");
        // Launched with a deep link before the bridge is set up, as when a link starts the game.
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("rob://invite/42"))).setup();

        // Set first: the messages to Unity go to this game object.
        UnityBridge.setGameObjectName("KGSDKObject");
        UnityBridge.setKGSDKLogHandler();
        // initNativeSDK takes its whole config as one JSON string.
        UnityBridge.initNativeSDK("{\"gcmSenderId\":\"1234567890\",\"wechatAppId\":\"wx0000\"}");
        UnityBridge.setDeepLinkHandler();
        // The results are printed, not asserted.
        System.out.println("getDeviceId() = " + UnityBridge.getDeviceId());
        System.out.println("getDeviceName() = " + UnityBridge.getDeviceName());
        System.out.println("getCurrentTimeZone() = " + UnityBridge.getCurrentTimeZone());
    }
}
