package com.vk.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.model.VKApiUserFull;

/**
 * Stand-in for the VK SDK's entry point (VK sign-in is not rebuilt here). login starts VK's login
 * screen for result (the host's part); that screen answers, as the result Intent of the activity
 * that called login, with the access token, user id, email and the user's name in the EXTRA_*
 * extras. onActivityResult turns the answer into the current token, and the VK API's user lookup
 * answers from what the login delivered (the VK API server is not rebuilt).
 */
public class VKSdk {

    public static final String ACTION_LOGIN = "com.vk.sdk.action.LOGIN";
    public static final int LOGIN_REQUEST_CODE = 0x564B;

    public static final String EXTRA_CLIENT_ID = "client_id";
    public static final String EXTRA_SCOPE = "scope";
    public static final String EXTRA_VERSION = "version";
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_FIRST_NAME = "first_name";
    public static final String EXTRA_LAST_NAME = "last_name";

    private static int appId;
    private static String apiVersion;
    private static VKApiUserFull currentUser;

    public static void customInitialize(Context context, int vkAppId, String vkApiVersion) {
        appId = vkAppId;
        apiVersion = vkApiVersion;
    }

    /** Starts VK's login screen for result, asking for the given scopes. */
    public static void login(Activity activity, String... scopes) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putExtra(EXTRA_CLIENT_ID, appId);
        intent.putExtra(EXTRA_SCOPE, TextUtils.join(",", scopes));
        intent.putExtra(EXTRA_VERSION, apiVersion);
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    /** Forgets the current token and user. */
    public static void logout() {
        // The real SDK also erases the saved token; this stub keeps nothing beyond these fields.
        VKAccessToken.setCurrentToken(null);
        currentUser = null;
    }

    /**
     * Reads the login screen's answer: false when the request code is not the login's; otherwise
     * the callback gets the new token, or an error when the login was canceled or gave no token
     * or user id.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data, VKCallback<VKAccessToken> callback) {
        if (requestCode != LOGIN_REQUEST_CODE) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK || data == null || data.getStringExtra(EXTRA_ACCESS_TOKEN) == null
                || data.getStringExtra(EXTRA_USER_ID) == null) {
            callback.onError(new VKError(VKError.VK_CANCELED));
            return true;
        }
        VKAccessToken token = new VKAccessToken();
        token.accessToken = data.getStringExtra(EXTRA_ACCESS_TOKEN);
        token.userId = data.getStringExtra(EXTRA_USER_ID);
        token.email = data.getStringExtra(EXTRA_EMAIL);
        VKAccessToken.setCurrentToken(token);

        VKApiUserFull user = new VKApiUserFull();
        user.id = Integer.parseInt(token.userId);
        user.first_name = data.getStringExtra(EXTRA_FIRST_NAME);
        user.last_name = data.getStringExtra(EXTRA_LAST_NAME);
        currentUser = user;

        callback.onResult(token);
        return true;
    }

    /** The user the last login answered for, or null. */
    public static VKApiUserFull getCurrentUser() {
        return currentUser;
    }
}
