package com.vk.sdk.api;

import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.model.VKApiUserFull;
import com.vk.sdk.api.model.VKList;

/**
 * Stand-in for the VK SDK's VKRequest (the VK API server is not rebuilt here): users.get answers,
 * on the main thread as the SDK does, with the user of the last login; without a login, or for
 * any other method, the listener gets an error.
 */
public class VKRequest {

    public final String methodName;
    public final VKParameters methodParameters;
    public boolean secure = true;

    public VKRequest(String methodName, VKParameters methodParameters) {
        this.methodName = methodName;
        this.methodParameters = methodParameters;
    }

    public void executeWithListener(final VKRequestListener listener) {
        final VKApiUserFull user = VKSdk.getCurrentUser();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Parameters such as user_ids are ignored here; the real users.get answers with
                // the users they name.
                if (!"users.get".equals(methodName) || user == null || VKAccessToken.currentToken() == null) {
                    listener.onError(new VKError(VKError.VK_API_ERROR));
                    return;
                }
                VKList<VKApiUserFull> users = new VKList<VKApiUserFull>();
                users.add(user);
                VKResponse response = new VKResponse();
                response.parsedModel = users;
                listener.onComplete(response);
            }
        });
    }

    public static abstract class VKRequestListener {
        public void onComplete(VKResponse response) {
        }

        public void onError(VKError error) {
        }
    }
}
