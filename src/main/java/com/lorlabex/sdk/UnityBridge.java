/*
 * Static entry points called from Unity that expose device info, dialogs, notifications, social
 * login and Google Play billing from the native SDK, and send native results back to Unity. Every
 * callback goes through UnityPlayer.UnitySendMessage to the game object named in kGameObject, so
 * setGameObjectName should run before any handler can fire. The set...Handler methods register
 * anonymous handlers on the KGSDK singleton, while socialAuth and paymentInit build a handler for
 * each call. Most getters delegate to KGDevice with the SDK's activity or the default locale.
 */
package com.lorlabex.sdk;

import android.app.Activity;
import android.view.View;

import com.lorlabex.sdk.Payment.KGGooglePlayIAP;
import com.lorlabex.sdk.Social.KGGooglePlusHelper;
import com.lorlabex.sdk.Social.KGVKHelper;
import com.lorlabex.sdk.Social.KGWechatHelper;
import com.lorlabex.sdk.Utils.KGDevice;
import com.lorlabex.sdk.Utils.KGUtils;
import com.unity3d.player.UnityPlayer;

import java.util.Locale;

import me.drakeet.materialdialog.MaterialDialog;

import org.json.JSONArray;
import org.json.JSONObject;

public class UnityBridge {
    private static final String LOG_TAG = UnityBridge.class.getSimpleName();
    /**
     * Name of the Unity game object that receives all callbacks. It is read each time a callback
     * fires, not when a handler is registered, so a later setGameObjectName redirects handlers
     * that already exist.
     */
    private static String kGameObject;

    public static void setGameObjectName(String gameObjectName) {
        kGameObject = gameObjectName;
    }

    public static String getDeviceId() {
        return KGDevice.getDeviceUUID(KGSDK.getInstance().getContext());
    }

    public static String getDeviceName() {
        return KGDevice.getDeviceName();
    }

    public static String getAndroidDevice() {
        return KGDevice.getAndroidDevice();
    }

    public static String getOsName() {
        return KGDevice.getOsName();
    }

    public static String getOsVersion() {
        return KGDevice.getOsVersion();
    }

    /**
     * Locale.getDefault() is read on each call, so the result follows the current default locale
     * rather than the one at startup.
     */
    public static String getDeviceLanguage() {
        return KGDevice.getLanguage(Locale.getDefault());
    }

    public static String getCountryCode() {
        return KGDevice.getCountryCode(Locale.getDefault());
    }

    public static String getAndroidId() {
        return KGDevice.getAndroidId(KGSDK.getInstance().getContext());
    }

    public static String getAndroidIMEI() {
        return KGDevice.getAndroidIMEI(KGSDK.getInstance().getContext());
    }

    public static String getMacAddress() {
        return KGDevice.getMacAddress(KGSDK.getInstance().getContext());
    }

    public static String getAndroidGAID() {
        return KGDevice.getGooglePlayAdId(KGSDK.getInstance().getContext());
    }

    public static String getCurrentTimeZone() {
        return KGDevice.getCurrentTimeZone();
    }

    /**
     * Both buttons dismiss the box; MaterialDialog shows the cancel button only when
     * cancelButtonTitle is neither null nor empty.
     */
    public static void showMessageBox(String title, String message, final String okButtonTitle, String cancelButtonTitle) {
        // The activity is captured on the calling thread and used both to post the work and to
        // build the dialog.
        final Activity activity = KGSDK.getInstance().getContext();

        // The dialog is built and shown inside runOnUiThread because Android views must be created
        // on the main thread, and Unity calls may arrive on another thread.
        KGSDK.getInstance().getContext().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each box's buttons dismiss that box, whatever other boxes are open.
                final MaterialDialog mMaterialDialog = new MaterialDialog(activity);
                // A single listener serves both buttons, so OK and cancel behave the same and only
                // close the box.
                View.OnClickListener dismiss = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mMaterialDialog.dismiss();
                    }
                };
                mMaterialDialog.setTitle(title).setMessage(message).setPositiveButton(okButtonTitle, dismiss).setNegativeButton(cancelButtonTitle, dismiss);
                mMaterialDialog.show();
            }
        });
    }

    public static boolean isNotificationEnable() {
        return KGUtils.isNotificationEnable(KGSDK.getInstance().getContext());
    }

    public static void openNotificationSetting() {
        KGUtils.goToSetting(KGSDK.getInstance().getContext());
    }

    public static String getAssetsJsonConfig(String name) {
        // A null name returns null without calling KGUtils.
        if (name == null) return null;

        return KGUtils.getAssetsJsonConfig(name);
    }

    public static void initNativeSDK(String configJsonString) {
        KGSDK.getInstance().initWithConfig(configJsonString);
    }

    public static void setLogEnable(boolean enabled) {
        KGSDK.getInstance().setLogEnable(enabled);
    }

    /**
     * Registers a handler that forwards each deep link string unchanged to the Unity method
     * "receiveDeepLinkMessage".
     */
    public static void setDeepLinkHandler() {
        KGLogger.i(LOG_TAG, "setDeepLinkHandler");

        KGSDK.getInstance().setDeepLinkHandler(new KGSDK.DeepLinkHandler() {
            @Override
            public void receiveDeepLinkMessage(String deepLinkMessage) {
                KGLogger.i(LOG_TAG, "receiveDeepLinkMessage deepLinkMessage = " + deepLinkMessage);
                UnityPlayer.UnitySendMessage(kGameObject, "receiveDeepLinkMessage", deepLinkMessage);
            }
        });
    }

    /**
     * The Firebase services call this handler. receivePushNotificationMessage gets the JSON built
     * from the message data, and receivePushDeviceToken gets each refreshed token. The Unity-side
     * method names must match these strings exactly.
     */
    public static void setPushNotificationHandler() {
        KGLogger.i(LOG_TAG, "setPushNotificationHandler");

        KGSDK.getInstance().setPushNotificationHandler(new KGSDK.PushNotificationHandler() {
            @Override
            public void receivePushNotificationMessage(String pushMessage) {
                KGLogger.i(LOG_TAG, "receivePushNotificationMessage pushMessage = " + pushMessage);
                UnityPlayer.UnitySendMessage(kGameObject, "receivePushNotificationMessage", pushMessage);
            }

            @Override
            public void receivePushDeviceToken(String deviceToken) {
                KGLogger.i(LOG_TAG, "receivePushDeviceToken deviceToken = " + deviceToken);
                UnityPlayer.UnitySendMessage(kGameObject, "receivePushDeviceToken", deviceToken);
            }
        });
    }

    public static void setKGSDKLogHandler() {
        KGLogger.i(LOG_TAG, "setKGSDKLogHandler");

        KGSDK.getInstance().setKGSDKLogHandler(new KGSDK.KGSDKLogHandler() {
            @Override
            public void sdkLogCallback(String sdkLogMessage) {
                KGLogger.i(LOG_TAG, "sdkLogCallback sdKLogMessage = " + sdkLogMessage);
                // The Unity method is "nativeSDKLogCallback", not the Java method name.
                UnityPlayer.UnitySendMessage(kGameObject, "nativeSDKLogCallback", sdkLogMessage);
            }
        });
    }

    public static void displayLocalNotification(String name, String title, String message, String data, String audioFileName, int delaySecond) {
        KGLogger.i(LOG_TAG, "displayLocalNotification");
        // All arguments, including delaySecond, are passed through unchanged.
        KGUtils.displayLocalNotification(name, title, message, data, audioFileName, delaySecond);
    }

    public static void socialAuth(String socialType) {
        KGLogger.i(LOG_TAG, "socialAuth");

        // A new handler is built on every call, and each login result goes to the Unity method
        // "socialAuthCallback".
        KGSDK.SocialAuthHandler socialAuthHandler = new KGSDK.SocialAuthHandler() {
            @Override
            public void socialAuthFinish(String resultJsonString) {
                UnityPlayer.UnitySendMessage(kGameObject, "socialAuthCallback", resultJsonString);
            }
        };

        // A null or empty type returns before any login starts, so Unity gets no callback.
        if (socialType == null || socialType.isEmpty()) return;

        // The string switch compares with equals, so matching is case-sensitive: "Google" or any
        // unknown type falls to default, and no login or callback happens.
        switch (socialType) {
            case "google":
                KGGooglePlusHelper.getInstance().googleLogin(socialAuthHandler);
                break;
            case "vk":
                KGVKHelper.getInstance().vkLogin(socialAuthHandler);
                break;
            case "wechat":
                KGWechatHelper.getInstance().wechatLogin(socialAuthHandler);
                break;
            default:
                break;
        }

    }

    public static void paymentInit(String itemIdsJsonString) {
        KGLogger.i(LOG_TAG, "paymentInit");

        // A null or empty list returns at once, so no init callback reaches Unity.
        if (itemIdsJsonString == null || itemIdsJsonString.isEmpty()) return;

        // The three results map to Unity methods "paymentInitFinishCallback", "payFinishCallback"
        // and "consumePuchaseFinishCallback"; the Unity side must use these names as written.
        KGSDK.PaymentHandler paymentHandler = new KGSDK.PaymentHandler() {
            @Override
            public void initFinish(String resultJsonString) {
                KGLogger.i(LOG_TAG, "payment initFinish resultJsonString = " + resultJsonString);
                UnityPlayer.UnitySendMessage(kGameObject, "paymentInitFinishCallback", resultJsonString);
            }

            @Override
            public void payFinish(String resultJsonString) {
                KGLogger.i(LOG_TAG, "payment payFinish resultJsonString = " + resultJsonString);
                UnityPlayer.UnitySendMessage(kGameObject, "payFinishCallback", resultJsonString);
            }

            @Override
            public void consumePuchaseFinish(String resultJsonString) {
                KGLogger.i(LOG_TAG, "payment consumePuchaseFinish resultJsonString = " + resultJsonString);
                UnityPlayer.UnitySendMessage(kGameObject, "consumePuchaseFinishCallback", resultJsonString);
            }
        };

        try {
            // The argument must be a JSON array of product ids. For example,
            // ["coin_100","coin_500"] becomes a two-element array. If parsing fails, the helper is
            // never called and no callback is sent.
            JSONArray itemIdsJsonArray = new JSONArray(itemIdsJsonString);
            KGGooglePlayIAP.getInstance().googlePlayIAPInit(itemIdsJsonArray, paymentHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void pay(String productId, String developerPayload) {
        KGLogger.i(LOG_TAG, "pay");
        // pay takes no handler; this file gives the IAP helper a handler only in paymentInit.
        KGGooglePlayIAP.getInstance().pay(productId, developerPayload);
    }

    public static void consumePurchase(String purchaseJsonString) {
        KGLogger.i(LOG_TAG, "consumePurchase");

        try {
            // The argument must be a JSON object string; invalid JSON is printed and
            // consumePurchase is not called.
            JSONObject purchaseJson = new JSONObject(purchaseJsonString);
            KGGooglePlayIAP.getInstance().consumePurchase(purchaseJson);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
