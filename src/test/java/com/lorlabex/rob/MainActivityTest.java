/*
 * Drives MainActivity under Robolectric and checks what a launch sets up. The launch makes the
 * activity KGSDK's context and starts KGNotificationService. Lifecycle, result, intent and back
 * events reach the IActivityCallback given to KGSDK. UnityBridge.initNativeSDK applies a JSON
 * config or reports why it failed. Deep links reach Unity. RecordingCallback appends to the test's
 * calls list, so that list's order is the order in which KGSDK forwarded each event.
 */
package com.lorlabex.rob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;

import com.lorlabex.sdk.IActivityCallback;
import com.lorlabex.sdk.KGSDK;
import com.lorlabex.sdk.Service.KGNotificationService;
import com.lorlabex.sdk.UnityBridge;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Filled only by RecordingCallback. JUnit builds a new test instance for each test, so every
     * test starts with this list empty.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        // KGSDK is reached through getInstance(), so its state outlives a single test. Resetting
        // the harness first keeps one test's callback, config or sent messages from showing up in
        // the next.
        GameHarness.reset();
    }

    @Test
    public void launchFeedsKGSDKAndItsCallbacks() {
        // The callback is registered before the launch. Registered after it, onCreate, onStart and
        // onResume would already have passed, and the first three entries of the expected list
        // would be missing.
        KGSDK.getInstance().setActivityCallback(new RecordingCallback());
        ActivityController<MainActivity> controller = GameHarness.launch();
        Activity activity = controller.get();

        // KGSDK's context is the launched activity itself, not the application.
        assertSame(activity, KGSDK.getInstance().getContext());
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(KGNotificationService.class.getName(), service.getComponent().getClassName());

        // RESULT_OK is -1 on Android. That is why the expected entry reads "onActivityResult 7 -1
        // answer": 7 is this request code, and "answer" is the action of the result intent, which
        // RecordingCallback records.
        activity.startActivityForResult(new Intent("pick"), 7);
        shadowOf(activity).receiveResult(new Intent("pick"), Activity.RESULT_OK, new Intent("answer"));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("rob://level/2")));
        activity.onBackPressed();
        // These supply the last three expected entries. onRestart and onConfigurationChanged are
        // never triggered here, so they don't appear.
        controller.pause().stop().destroy();

        assertEquals("[onCreate, onStart, onResume, onActivityResult 7 -1 answer, onNewIntent rob://level/2,"
                + " onBackPressed, onPause, onStop, onDestroy]", calls.toString());
    }

    @Test
    public void initNativeSDKAppliesConfigOrReportsTheParseError() {
        GameHarness.launch();
        // The log handler is set before either init call, so both outcomes are captured under
        // nativeSDKLogCallback.
        UnityBridge.setKGSDKLogHandler();

        UnityBridge.initNativeSDK("{\"gcmSenderId\":\"1234\",\"wechatAppId\":\"wx1\"}");
        // Malformed JSON. It adds a second log message that begins with the exception's class
        // name. The config assertions further down run after this call, which shows the failed
        // parse leaves the values from the earlier successful call in place.
        UnityBridge.initNativeSDK("{gcmSenderId:");

        assertEquals("native sdk init success.", GameHarness.sent("nativeSDKLogCallback").get(0));
        // Exactly one log message per initNativeSDK call: the success text, then the exception.
        assertEquals(2, GameHarness.sent("nativeSDKLogCallback").size());
        assertTrue(GameHarness.sent("nativeSDKLogCallback").get(1).startsWith("org.json.JSONException"));
        assertEquals("1234", KGSDK.getInstance().getConfig().getGcmSenderId());
        assertEquals("wx1", KGSDK.getInstance().getConfig().getWechatAppId());
    }

    @Test
    public void deepLinksReachUnityOnResumeReplayAndNewIntent() {
        // The launch intent itself carries the link, so it is present from onCreate on.
        ActivityController<MainActivity> controller =
                GameHarness.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("rob://invite/42")));
        // The handler is set only after the launch has already resumed, yet the launch link still
        // reaches it exactly once.
        UnityBridge.setDeepLinkHandler();
        // A later resume with no new link sends nothing.
        controller.pause().resume();
        assertEquals("[rob://invite/42]", GameHarness.sent("receiveDeepLinkMessage").toString());

        // The new link arrives while the activity is paused. It is checked after the following
        // resume, where it is appended after the launch link.
        controller.pause();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("rob://shop")));
        controller.resume();

        assertEquals("[rob://invite/42, rob://shop]", GameHarness.sent("receiveDeepLinkMessage").toString());
    }

    /**
     * A non-static inner class, so each method can append to the enclosing test's calls list.
     */
    private class RecordingCallback implements IActivityCallback {
        public void onCreate() { calls.add("onCreate"); }
        public void onStart() { calls.add("onStart"); }
        public void onResume() { calls.add("onResume"); }
        public void onPause() { calls.add("onPause"); }
        public void onStop() { calls.add("onStop"); }
        public void onDestroy() { calls.add("onDestroy"); }
        public void onRestart() { calls.add("onRestart"); }
        public void onNewIntent(Intent intent) { calls.add("onNewIntent " + intent.getDataString()); }
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Records the result intent's action rather than its data, which gives the expected
            // list a fixed word to compare.
            calls.add("onActivityResult " + requestCode + " " + resultCode + " " + data.getAction());
        }
        public void onBackPressed() { calls.add("onBackPressed"); }
        public void onConfigurationChanged(Configuration newConfig) { calls.add("onConfigurationChanged"); }
        public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
            calls.add("onRequestPermissionResult");
        }
    }
}
