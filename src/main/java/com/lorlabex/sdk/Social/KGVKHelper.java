/*
 * Signs the user in with VK and reports the outcome as a JSON string to the most recent login's
 * handler. vkHelperInit registers the helper as the SDK's activity callback and initializes the VK
 * SDK with the configured app id. vkLogin logs out and starts a fresh login with the listed
 * scopes. The activity result then goes to VKSdk.onActivityResult. On a token it runs a users.get
 * request and reports errorCode 0 with id, name, email and token. Authorization failures report
 * 43001 and profile request failures report 43002. Init must succeed first, or vkLogin reports
 * 43001 at once.
 */
package com.lorlabex.sdk.Social;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.Log;

import com.lorlabex.sdk.IActivityCallback;
import com.lorlabex.sdk.KGLogger;
import com.lorlabex.sdk.KGSDK;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiUserFull;
import com.vk.sdk.api.model.VKList;

import org.json.JSONObject;

public class KGVKHelper implements IActivityCallback {

    private static final String LOG_TAG = KGVKHelper.class.getSimpleName();
    /**
     * Permissions requested from the user at login.
     */
    private static final String[] SCOPES = new String[]{
            "friends",
            "wall",
            "email",
            "photos"
    };


    /**
     * Profile fields requested by users.get; only id, first_name and last_name are read from the
     * reply.
     */
    private static final String PROFILE_FIELDS = "id,email,last_name,first_name,sex,photo_50";


    /**
     * Static, so it is shared by the VK callbacks below; vkLogin replaces it on each call.
     */
    private static KGSDK.SocialAuthHandler socialAuthHandler = null;
    private boolean isVKHelperInit = false;

    private static  KGVKHelper instance;
    public static KGVKHelper getInstance()
    {
        if(instance == null)
        {
            instance = new KGVKHelper();
        }

        return instance;
    }


    private String vkAppId = null;

    /**
     * Runs once: the flag is set only after customInitialize, so a missing app id leaves init open
     * to retry. A non-numeric app id makes Integer.valueOf throw out of this method before the
     * flag is set.
     */
    public void vkHelperInit(Activity context) {
        if (!isVKHelperInit) {
        KGSDK.getInstance().setActivityCallback(this);

        vkAppId = KGSDK.getInstance().getConfig().getVkAppId();

        if (vkAppId != null && !TextUtils.isEmpty(vkAppId)) {
            // The app id is parsed from the config string; the third argument fixes the VK API
            // version used for requests.
            VKSdk.customInitialize(context,  Integer.valueOf(vkAppId), "5.21");
            isVKHelperInit = true;

        } else {
            Log.e(LOG_TAG, "[KGVKHelper]: this.vkAppId not been init, please check your config !");
        }
    }
}



    public void vkLogin(KGSDK.SocialAuthHandler socialAuthHandler)
    {
        KGLogger.i(LOG_TAG, "[KGVKHelper]: vkLogin");
        // Without init, the caller's handler gets 43001 directly and is not stored.
        if(!isVKHelperInit) {
            Log.e(LOG_TAG, "[KGVKHelper]: VKSDK not been init !");
            socialAuthHandler.socialAuthFinish("{\"errorCode\":43001,\"errorMessage\":\"VK auth error\"}");
            return;
        }

        // Logging out first forces a fresh login, so the user is asked to authorize again.
        VKSdk.logout();
        // Stored before login starts, so the callbacks in onActivityResult can reach it.
        KGVKHelper.socialAuthHandler = socialAuthHandler;
        VKSdk.login(KGSDK.getInstance().getContext(), SCOPES);
    }



    @Override
    public void onCreate() {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onBackPressed() {

    }

    @Override
    public void onNewIntent(Intent newIntent) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // VKSdk decides whether this result belongs to its login and calls onResult or onError.
        // The empty block makes the returned boolean irrelevant.
        if (VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken res) {
                // User passed Authorization

                VKRequest vkRequest = VKApi.users().get(VKParameters.from("fields", PROFILE_FIELDS));
                // The profile fetch starts only after a token is issued, so its errors are
                // reported as 43002, not 43001.
                vkRequest.secure = true;
                vkRequest.executeWithListener(new VKRequest.VKRequestListener() {

                    @Override
                    public void onError(VKError error) {
                        try {

                            JSONObject vkAuthResultJObj = new JSONObject();
                            vkAuthResultJObj.put("errorCode", 43002);
                            // The message does not carry the VK error's details; it only shows
                            // whether an error object was passed.
                            if(error != null) {
                                vkAuthResultJObj.put("errorMessage", "VK auth error");
                            }
                            else {
                                vkAuthResultJObj.put("errorMessage", "unknown error message");
                            }
                            KGVKHelper.socialAuthHandler.socialAuthFinish(vkAuthResultJObj.toString());

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onComplete(VKResponse response) {
                        VKList list = (VKList) response.parsedModel;
                        // users.get without user ids returns the signed-in user, so the first list
                        // element is that user.
                        VKApiUserFull vkApiUserFull = (VKApiUserFull) list.get(0);

                        KGLogger.i(LOG_TAG, "[KGVKHelper]: onActivityResult user.id = " + vkApiUserFull.id );
                        KGLogger.i(LOG_TAG, "[KGVKHelper]: onActivityResult user.name = " + vkApiUserFull.first_name + " " + vkApiUserFull.last_name);
                        // The email comes from the current access token, not from the profile
                        // response.
                        KGLogger.i(LOG_TAG, "[KGVKHelper]: onActivityResult user.email = " + VKAccessToken.currentToken().email );
                        try {

                            JSONObject vkAuthResultJObj = new JSONObject();
                            vkAuthResultJObj.put("errorCode", 0);
                            // socialId is always added; the name, email and token follow only when
                            // non-empty.
                            vkAuthResultJObj.put("socialId", vkApiUserFull.id);
                            if(vkApiUserFull.first_name != null && !vkApiUserFull.first_name.isEmpty()) {
                                // The name is first and last name joined by a space, added only
                                // when first_name is present.
                                vkAuthResultJObj.put("socialName", vkApiUserFull.first_name + " " + vkApiUserFull.last_name);
                            }
                            if(VKAccessToken.currentToken().email != null && !VKAccessToken.currentToken().email.isEmpty()) {
                                vkAuthResultJObj.put("socialEmail", VKAccessToken.currentToken().email);
                            }
                            if(VKAccessToken.currentToken().accessToken != null && !VKAccessToken.currentToken().accessToken.isEmpty()) {
                                vkAuthResultJObj.put("socialToken", VKAccessToken.currentToken().accessToken);
                            }
                            KGVKHelper.socialAuthHandler.socialAuthFinish(vkAuthResultJObj.toString());

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            @Override
            public void onError(VKError error) {
                try {

                    JSONObject vkAuthResultJObj = new JSONObject();
                    // 43001 marks a failure of the login itself, before any profile request is
                    // made.
                    vkAuthResultJObj.put("errorCode", 43001);
                    if(error != null) {
                        vkAuthResultJObj.put("errorMessage", "VK auth error");
                    }
                    else {
                        vkAuthResultJObj.put("errorMessage", "unknown error message");
                    }
                    KGVKHelper.socialAuthHandler.socialAuthFinish(vkAuthResultJObj.toString());

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }))
        {

        }
    }



    @Override
    public void onStop() {

    }


    @Override
    public void onDestroy() {

    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {

    }


}
