/*
 * Keeps one process-wide SDK object that the host activity drives. The host forwards its lifecycle
 * events. KGSDK records the current Activity, the foreground state and the launch data, then
 * passes each event to every registered IActivityCallback in registration order. initWithConfig
 * parses a JSON string into a KGSDKConfig and starts the Google, VK and WeChat helpers with the
 * Activity stored last, which is null if no Activity has been passed yet. Deep-link and push
 * payloads read from intents are kept in fields, so a handler registered later still receives the
 * latest values.
 */
package com.lorlabex.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import com.google.firebase.iid.FirebaseInstanceId;
import com.lorlabex.sdk.Social.KGGooglePlusHelper;
import com.lorlabex.sdk.Social.KGVKHelper;
import com.lorlabex.sdk.Social.KGWechatHelper;
import com.lorlabex.sdk.Utils.KGDevice;
import com.lorlabex.sdk.Utils.KGUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class KGSDK {

    private static final String LOG_TAG = KGSDK.class.getSimpleName();
    /**
     * Null until initWithConfig succeeds or setConfig is called.
     */
    private KGSDKConfig config;
    private static KGSDK instance;
    /**
     * Replaced by every method that takes an Activity, so it holds the latest activity seen.
     */
    private Activity context;
    private DeepLinkHandler deepLinkHandler = null;
    private PushNotificationHandler pushNotificationHandler = null;
    private KGSDKLogHandler kgsdkLogHandler = null;

    /**
     * Latest deep-link string, replayed by setDeepLinkHandler. onResume only overwrites it with a
     * non-null value, while onNewIntent also sets it to null.
     */
    private String currentIntentDataString = null;

    /**
     * Volatile so a token written on one thread is seen by later reads on another without locking.
     */
    private volatile String pushDeviceToken = null;
    /**
     * Push payloads from the "data" and "gcm_message" extras. They are kept after delivery and
     * handed again to each handler set later.
     */
    private String launchIntentData = null;
    private String gcmPushMessage = null;
    /**
     * True from onResume until the next onPause, and false before the first resume.
     */
    private boolean isAppInForeground = false;

    /**
     * Filled only by setActivityCallback, which rejects null and duplicates. Nothing removes
     * entries.
     */
    private List<IActivityCallback> activityCallbacks = new ArrayList<>(1);

    private KGSDK() {
    }

    /**
     * Lazy singleton, synchronized so that the push services' worker threads and the main thread
     * share one instance.
     */
    public static synchronized KGSDK getInstance() {
        if (instance == null) {
            instance = new KGSDK();
        }
        return instance;
    }

    /**
     * Each key is optional, and a missing one leaves that setting as the new KGSDKConfig has it.
     * If the string fails to parse, the whole setup is skipped, including the helper init. In that
     * case this.config keeps its earlier value and the error text goes to the log handler.
     */
    public void initWithConfig(String configInfo) {
        try {
            KGSDKConfig config = new KGSDKConfig();
            JSONObject configJObj = new JSONObject(configInfo);
            if (configJObj.has("gcmSenderId")) {
                config.setGcmSenderId(configJObj.getString("gcmSenderId"));
            }
            if (configJObj.has("googleClientId")) {
                config.setGoogleClientId(configJObj.getString("googleClientId"));
            }
            if (configJObj.has("googlePlayIAPBase64Key")) {
                config.setGooglePlayIAPBase64Key(configJObj.getString("googlePlayIAPBase64Key"));
            }
            if (configJObj.has("vkAppId")) {
                config.setVkAppId(configJObj.getString("vkAppId"));
            }
            if (configJObj.has("wechatAppId")) {
                config.setWechatAppId(configJObj.getString("wechatAppId"));
            }
            if (configJObj.has("wechatAppSecret")) {
                config.setWechatAppSecret(configJObj.getString("wechatAppSecret"));
            }

            // logEnable is read as an int, with 1 meaning on. A value that is not an int is caught
            // here, so it does not abort the rest of init.
            try {
                if (configJObj.has("logEnable")) {
                    boolean isLogEnable = configJObj.getInt("logEnable") == 1;
                    KGLogger.setLogEnable(isLogEnable);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Assigned only after every key has been read, so a failed parse never leaves a
            // half-filled config in place.
            this.config = config;
            KGGooglePlusHelper.getInstance().googlePlusHelperInit(this.context);
            KGVKHelper.getInstance().vkHelperInit(this.context);
            KGWechatHelper.getInstance().wechatHelperInit(this.context);
            KGLogger.i(LOG_TAG, "[KGSDK] initWithConfig this.config = " + this.config.toString());

            // Success is reported only once all three helpers have been set up without throwing.
            if (kgsdkLogHandler != null) {
                kgsdkLogHandler.sdkLogCallback("native sdk init success.");
            }

        } catch (Exception e) {
            e.printStackTrace();

            if (kgsdkLogHandler != null) {
                kgsdkLogHandler.sdkLogCallback(e.toString());
            }
        }
    }

    public void setLogEnable(boolean isLogEnable) {
        KGLogger.setLogEnable(isLogEnable);
    }

    /**
     * Calls KGDevice.initializeGooglePlayAdId every time, including on each lifecycle call that
     * passes an Activity.
     */
    public void setContext(Activity context) {
        this.context = context;
        KGDevice.initializeGooglePlayAdId(context);
    }

    public Activity getContext() {
        return this.context;
    }

    /**
     * Duplicates are found with contains, so by equals. A callback added twice is still called
     * once per event.
     */
    public void setActivityCallback(IActivityCallback activityCallback) {
        if (!activityCallbacks.contains(activityCallback) && activityCallback != null) {
            this.activityCallbacks.add(activityCallback);
        }
    }

    public void setConfig(KGSDKConfig config) {
        this.config = config;
    }

    public KGSDKConfig getConfig() {
        return this.config;
    }

    public void setPushDeviceToken(String token) {
        this.pushDeviceToken = token;
    }

    public String getPushDeviceToken() {
        return this.pushDeviceToken;
    }

    public boolean isAppInForeground(){
        return this.isAppInForeground;
    }

    /**
     * A deep link that arrived before any handler existed is delivered at once to the new handler.
     */
    public void setDeepLinkHandler(DeepLinkHandler handler) {
        this.deepLinkHandler = handler;

        if (deepLinkHandler != null && currentIntentDataString != null){
            deepLinkHandler.receiveDeepLinkMessage(currentIntentDataString);
        }
    }

    public DeepLinkHandler getDeepLinkHandler() {
        return deepLinkHandler;
    }

    /**
     * The token is read again from FirebaseInstanceId, replacing any value from
     * setPushDeviceToken. When it is null, no token is delivered here. Replay order is token, then
     * launch data, then GCM message, and the fields are not cleared, so each new handler gets them
     * again.
     */
    public void setPushNotificationHandler(PushNotificationHandler handler) {
        this.pushDeviceToken = FirebaseInstanceId.getInstance().getToken();
        this.pushNotificationHandler = handler;

        if (this.pushNotificationHandler != null && this.pushDeviceToken != null) {
            this.pushNotificationHandler.receivePushDeviceToken(this.pushDeviceToken);
        }

        if (this.pushNotificationHandler != null && this.launchIntentData != null) {
            this.pushNotificationHandler.receivePushNotificationMessage(this.launchIntentData);
        }

        if (this.pushNotificationHandler != null && this.gcmPushMessage != null) {
            this.pushNotificationHandler.receivePushNotificationMessage(this.gcmPushMessage);
        }
    }

    public void setKGSDKLogHandler(KGSDKLogHandler handler) {
        this.kgsdkLogHandler = handler;
    }

    public KGSDKLogHandler getKGSDKLogHandler() {
        return kgsdkLogHandler;
    }

    public PushNotificationHandler getPushNotificationHandler() {
        return pushNotificationHandler;
    }

    /**
     * Forwards to each callback in order. Like onBackPressed, onConfigurationChanged and
     * onRequestPermissionResult, it takes no Activity and leaves context unchanged.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (activityCallbacks != null) {
            for (IActivityCallback activityCallback : activityCallbacks) {
                activityCallback.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    public void onBackPressed() {
        if (activityCallbacks != null) {
            for (IActivityCallback activityCallback : activityCallbacks) {
                activityCallback.onBackPressed();
            }
        }
    }

    public void onCreate(Activity context) {
        setContext(context);
        if (activityCallbacks != null) {
            for (IActivityCallback activityCallback : activityCallbacks) {
                activityCallback.onCreate();
            }
        }
    }

    public void onStart(Activity context) {
        setContext(context);
        if (activityCallbacks != null) {
            for (IActivityCallback activityCallback : activityCallbacks) {
                activityCallback.onStart();
            }
        }

        // NOTE: begin sending all local notifications
        KGUtils.startLocalNotificationSerivce();

        KGLogger.i(LOG_TAG, "onStart activity intentAction = " + context.getIntent().getAction());
    }

    public void onPause(Activity context) {
        setContext(context);
        // Cleared before the callbacks run, so they already see the app as in the background.
        isAppInForeground = false;
        if (activityCallbacks != null) {
            for (IActivityCallback activityCallback : activityCallbacks) {
                activityCallback.onPause();
            }
        }
    }

    /**
     * Notifications are cleared and their alarms cancelled on every resume while the app is in the
     * foreground. Each launch value (the intent's data, "data" and "gcm_message") is taken out of
     * the intent once read, so a later resume neither hands it on again nor changes what the
     * fields keep for the handlers' replay.
     */
    public void onResume(Activity context) {
        setContext(context);
        // Set before the handlers and callbacks below run, so they see the app as in the
        // foreground.
        isAppInForeground = true;

        // NOTE: do not allow any notifications to appear if app is in foreground
        KGUtils.cancelAllNotification(context);
        KGUtils.clearAllNotificationAlarm();

        // check deep link data
        String dataString = context.getIntent().getDataString();
        if (dataString != null) {
            currentIntentDataString = dataString;
            context.getIntent().setData(null);
        }
        // Tests the local value, not the field, so only a link found on this resume is delivered
        // now. A stored older link waits for a handler replay.
        if (deepLinkHandler != null && dataString != null){
            deepLinkHandler.receiveDeepLinkMessage(currentIntentDataString);
        }

        // check push notification data
        String intentData = context.getIntent().getStringExtra("data");
        KGLogger.i(LOG_TAG, "onStart activity intentData = " + intentData);
        if (intentData != null) {
            this.launchIntentData = intentData;
            context.getIntent().removeExtra("data");
        }
        // Same rule as the deep link: only a payload read on this resume is delivered, not one
        // kept from earlier.
        if (pushNotificationHandler != null && intentData != null) {
            pushNotificationHandler.receivePushNotificationMessage(this.launchIntentData);
        }

        String gcmMessage = context.getIntent().getStringExtra("gcm_message");
        KGLogger.i(LOG_TAG, "onStart activity gcmMessage = " + gcmMessage);
        if (gcmMessage != null) {
            gcmPushMessage = gcmMessage;
            context.getIntent().removeExtra("gcm_message");
        }
        if (pushNotificationHandler != null && gcmMessage != null) {
            pushNotificationHandler.receivePushNotificationMessage(this.gcmPushMessage);
        }

        // Callbacks run after the deep-link and push handlers, so they see updated fields.
        if (activityCallbacks != null) {
            for (IActivityCallback activityCallback : activityCallbacks) {
                activityCallback.onResume();
            }
        }
    }

    /**
     * The SDK does not call setIntent, so onResume still reads the host's old intent unless the
     * host calls setIntent itself. The link is taken out of the intent once the callbacks have
     * seen it, so the onResume that follows does not hand it on again.
     */
    public void onNewIntent(Intent intent) {
        // Unlike onResume, a null data string here clears the stored link, so a later
        // setDeepLinkHandler replays nothing.
        currentIntentDataString = intent.getDataString();
        if (deepLinkHandler != null && currentIntentDataString != null){
            deepLinkHandler.receiveDeepLinkMessage(currentIntentDataString);
        }
        if (activityCallbacks != null) {
            for (IActivityCallback activityCallback : activityCallbacks) {
                activityCallback.onNewIntent(intent);
            }
        }
        intent.setData(null);
    }

    public void onStop(Activity context) {
        setContext(context);
        if (activityCallbacks != null) {
            for (IActivityCallback activityCallback : activityCallbacks) {
                activityCallback.onStop();
            }
        }
    }

    public void onDestroy(Activity context) {
        // Even here context is set to the activity being destroyed, and it stays stored until the
        // next call that passes one.
        setContext(context);
        if (activityCallbacks != null) {
            for (IActivityCallback activityCallback : activityCallbacks) {
                activityCallback.onDestroy();
            }
        }
    }

    public void onRestart(Activity context) {
        setContext(context);
        if (activityCallbacks != null) {
            for (IActivityCallback activityCallback : activityCallbacks) {
                activityCallback.onRestart();
            }
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        if (activityCallbacks != null) {
            for (IActivityCallback activityCallback : activityCallbacks) {
                activityCallback.onConfigurationChanged(newConfig);
            }
        }
    }

    public void onRequestPermissionResult(int requestCode, String permissions[], int[] grantResults) {
        if (activityCallbacks != null) {
            for (IActivityCallback activityCallback : activityCallbacks) {
                activityCallback.onRequestPermissionResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Receives the intent's data string, as read by onResume or onNewIntent.
     */
    public interface DeepLinkHandler {
        void receiveDeepLinkMessage(String message);
    }

    /**
     * Gets the push token, and payloads from the "data" or "gcm_message" extras, as plain strings.
     */
    public interface PushNotificationHandler {
        void receivePushDeviceToken(String token);

        void receivePushNotificationMessage(String message);
    }

    /**
     * Receives "native sdk init success." or the toString of the exception that stopped
     * initWithConfig.
     */
    public interface KGSDKLogHandler {
        void sdkLogCallback(String message);
    }

    public interface SocialAuthHandler {
        void socialAuthFinish(String message);
    }

    public interface PaymentHandler {
        void initFinish(String message);

        void payFinish(String message);

        void consumePuchaseFinish(String message);
    }

}
