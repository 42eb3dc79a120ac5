/*
 * Checks social sign-in started by UnityBridge.socialAuth. Google and VK each start a sign-in
 * activity for a result; the result handed back to the launched activity becomes a
 * socialAuthCallback JSON with an errorCode and, on success, the user's id, name, email and token.
 * Each provider needs its config from initNativeSDK, and types that match no provider start
 * nothing and send no callback.
 */
package com.lorlabex.sdk.Social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.lorlabex.rob.GameHarness;
import com.lorlabex.sdk.UnityBridge;
import com.vk.sdk.VKSdk;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SocialAuthTest {

    private Activity activity;

    @Before
    public void setUp() {
        GameHarness.reset();
        activity = GameHarness.launch().get();
    }

    /**
     * Reads the newest callback; callers only call it after one has been sent.
     */
    private JSONObject lastAuth() throws Exception {
        List<String> sent = GameHarness.sent("socialAuthCallback");
        return new JSONObject(sent.get(sent.size() - 1));
    }

    @Test
    public void googleSignInAnswersUnity() throws Exception {
        // The configured googleClientId is passed to the sign-in screen as the server client id.
        UnityBridge.initNativeSDK("{\"googleClientId\":\"client-7\"}");
        UnityBridge.socialAuth("google");
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        // Google sign-in uses request code 9001, which routes the result back to it.
        assertEquals(9001, signIn.requestCode);
        assertEquals("client-7", signIn.intent.getStringExtra(GoogleSignInApi.EXTRA_SERVER_CLIENT_ID));

        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignInAccount.EXTRA_ID, "g-42")
                .putExtra(GoogleSignInAccount.EXTRA_DISPLAY_NAME, "Ann Lee")
                .putExtra(GoogleSignInAccount.EXTRA_EMAIL, "ann@example.com")
                .putExtra(GoogleSignInAccount.EXTRA_ID_TOKEN, "id-token"));
        JSONObject auth = lastAuth();
        assertEquals(0, auth.getInt("errorCode"));
        assertEquals("g-42", auth.getString("socialId"));
        assertEquals("Ann Lee", auth.getString("socialName"));
        assertEquals("ann@example.com", auth.getString("socialEmail"));
        assertEquals("id-token", auth.getString("socialToken"));

        // The sign-in screen answers without an account.
        UnityBridge.socialAuth("google");
        signIn = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled result with no data yields 42002.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        assertEquals(42002, lastAuth().getInt("errorCode"));
    }

    @Test
    public void vkSignInLooksUpTheUser() throws Exception {
        UnityBridge.initNativeSDK("{}");
        UnityBridge.socialAuth("vk");
        // Without a vkAppId, VK sign-in starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        UnityBridge.initNativeSDK("{\"vkAppId\":\"5123\"}");
        UnityBridge.socialAuth("vk");
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        // The string "5123" from the config becomes the integer client id 5123.
        assertEquals(5123, login.intent.getIntExtra(VKSdk.EXTRA_CLIENT_ID, 0));
        // The requested scope includes email, which supplies socialEmail below.
        assertTrue(login.intent.getStringExtra(VKSdk.EXTRA_SCOPE).contains("email"));

        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, new Intent()
                .putExtra(VKSdk.EXTRA_ACCESS_TOKEN, "vk-token")
                .putExtra(VKSdk.EXTRA_USER_ID, "777")
                .putExtra(VKSdk.EXTRA_EMAIL, "ivan@example.com")
                .putExtra(VKSdk.EXTRA_FIRST_NAME, "Ivan")
                .putExtra(VKSdk.EXTRA_LAST_NAME, "Petrov"));
        // Waits because this callback isn't sent synchronously with the result, unlike Google's.
        GameHarness.await(() -> !GameHarness.sent("socialAuthCallback").isEmpty());
        JSONObject auth = lastAuth();
        assertEquals(0, auth.getInt("errorCode"));
        // getInt accepts either a number or a numeric string, so "777" passes either way.
        assertEquals(777, auth.getInt("socialId"));
        // The name is the first and last names joined by one space.
        assertEquals("Ivan Petrov", auth.getString("socialName"));
        assertEquals("ivan@example.com", auth.getString("socialEmail"));
        assertEquals("vk-token", auth.getString("socialToken"));

        UnityBridge.socialAuth("vk");
        login = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        // A cancelled VK login yields 43001.
        assertEquals(43001, lastAuth().getInt("errorCode"));
    }

    @Test
    public void unknownOrEmptyTypeStartsNothing() {
        // Every provider is configured, so the lack of any start below comes from the type alone.
        UnityBridge.initNativeSDK("{\"googleClientId\":\"c\",\"vkAppId\":\"1\",\"wechatAppId\":\"wx\",\"wechatAppSecret\":\"s\"}");
        // "Google" fails where "google" works, so type matching is case-sensitive; null, empty and
        // unsupported types are ignored too.
        for (String type : new String[]{null, "", "Google", "facebook"}) {
            UnityBridge.socialAuth(type);
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(GameHarness.sent("socialAuthCallback").isEmpty());
    }
}
