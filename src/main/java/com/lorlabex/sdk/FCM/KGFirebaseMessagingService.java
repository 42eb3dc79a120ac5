/*
 * Handles each incoming Firebase message in two steps. First, if a push handler is registered on
 * KGSDK, it copies the message's data map into a JSON object and passes that object's string form
 * to the handler. Then it hands the "message" and "audio_file_name" values, with the whole data
 * map, to KGUtils to show a native notification. Errors while building or delivering the JSON are
 * printed and do not skip the display step.
 */
package com.lorlabex.sdk.FCM;

import android.content.Context;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lorlabex.sdk.KGSDK;
import com.lorlabex.sdk.Utils.KGUtils;

import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * 實作 FirebaseMessagingService
 * 接收 Firebase push notification 轉換成 native notification 顯示
 */

public class KGFirebaseMessagingService extends FirebaseMessagingService {

    private static final String LOG_TAG = KGFirebaseMessagingService.class.getSimpleName();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.w(LOG_TAG, "[KGFirebaseMessagingService] From" + " = " + remoteMessage.getFrom());

        super.onMessageReceived(remoteMessage);
        remoteMessage.getNotification();
        Map<String, String> data = remoteMessage.getData();
        JSONObject paramJsonObject;

        try {
            if(KGSDK.getInstance().getPushNotificationHandler() != null && data != null ){
                paramJsonObject = new JSONObject();
                Set<String> dataKeySet = data.keySet();

                // Every data value is a String, so the JSON holds only string values; a data map
                // {message=Hi, id=7} becomes {"message":"Hi","id":"7"}.
                for (String key: dataKeySet){
                    paramJsonObject.put(key,data.get(key));
                }

                KGSDK.getInstance().getPushNotificationHandler().receivePushNotificationMessage(paramJsonObject.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Context context = this.getApplicationContext();

        /* Display Notification */
        String title = data.get("message");
        String audioFileName = data.get("audio_file_name");

        KGUtils.displayRemoteNotification(title,audioFileName,data,context);
    }
}
