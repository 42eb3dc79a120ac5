package com.lorlabex.sdk.Utils;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import com.lorlabex.sdk.KGLogger;
import com.lorlabex.sdk.KGSDK;
import com.lorlabex.sdk.Service.KGNotificationService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Helpers that UnityBridge, KGSDK and KGDevice share: ids, notification settings, asset text and
 * notifications.
 */
public class KGUtils {

    private static final String LOG_TAG = KGUtils.class.getSimpleName();

    public static String createUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Lower-case hex of the MD5 of the string's UTF-8 bytes.
     */
    public static String md5(String string) {
        try {
            // A null string or a checked encoding exception ends in the catch, so callers get null
            // rather than an exception.
            byte[] digest = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff turns the signed byte into 0..255, e.g. byte -1 becomes 255 and prints
                // "ff", and 10 prints "0a".
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean isNotificationEnable(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // areNotificationsEnabled needs API level 24 or later.
        return notificationManager.areNotificationsEnabled();
    }

    /**
     * Opens the system's notification settings of this app; before Android 8 its details screen.
     */
    public static void goToSetting(Context context) {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
        }
        // Needed because the context need not be an Activity; starting an activity from another
        // context without this flag throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The text of the APK asset of that name, or null when there is none.
     */
    public static String getAssetsJsonConfig(String name) {
        try {
            // Any failure, a missing asset included, ends in the catch and returns null.
            InputStream inputStream = KGSDK.getInstance().getContext().getAssets().open(name);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int readCount;
            while ((readCount = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, readCount);
            }
            inputStream.close();
            // Decoded as UTF-8 whatever the asset's own encoding.
            return outputStream.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static final String LOCAL_NOTIFICATION_ACTION = "com.lorlabex.local.notification.action";
    private static final String ALARM_PREFERENCES = "kg_local_notification";
    private static final String ALARM_NAMES_KEY = "alarm_names";

    /**
     * Starts KGNotificationService, whose receiver shows the local notifications that the alarms
     * broadcast.
     */
    public static void startLocalNotificationSerivce() {
        Context context = KGSDK.getInstance().getContext();
        context.startService(new Intent(context, KGNotificationService.class));
    }

    /**
     * Sets an alarm delaySecond seconds on that broadcasts the notification to
     * KGNotificationService. The name is the alarm's request code, so a second call with the same
     * name replaces the first; the names are kept in preferences for clearAllNotificationAlarm.
     * The title is not sent: the service titles the notification with the app's label.
     */
    public static void displayLocalNotification(String name, String title, String message, String data, String audioFileName, int delaySecond) {
        Context context = KGSDK.getInstance().getContext();
        Intent intent = localNotificationIntent(context)
                .putExtra("message", message)
                .putExtra("data", data)
                .putExtra("soundName", audioFileName);
        // name.hashCode() is the request code, so names with the same hash share one alarm and the
        // later replaces the earlier. Extras take no part in matching; FLAG_UPDATE_CURRENT puts
        // the new ones into the existing PendingIntent.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, name.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The 1000L makes the product a long, so large delays do not overflow int, e.g. 86400
        // gives 86,400,000 ms. A time already past fires at once, and from API 19 set() is
        // inexact.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delaySecond * 1000L, alarmIntent);

        SharedPreferences preferences = context.getSharedPreferences(ALARM_PREFERENCES, Context.MODE_PRIVATE);
        // Copied because the set getStringSet returns must not be modified; a name already present
        // is kept once.
        Set<String> names = new HashSet<>(preferences.getStringSet(ALARM_NAMES_KEY, new HashSet<String>()));
        names.add(name);
        // apply writes in the background; the name is in memory at once.
        preferences.edit().putStringSet(ALARM_NAMES_KEY, names).apply();
        KGLogger.i(LOG_TAG, "displayLocalNotification name = " + name + " delaySecond = " + delaySecond);
    }

    /**
     * Cancels the alarm of every name displayLocalNotification kept, including alarms set before
     * the process restarted, and forgets the names.
     */
    public static void clearAllNotificationAlarm() {
        Context context = KGSDK.getInstance().getContext();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        SharedPreferences preferences = context.getSharedPreferences(ALARM_PREFERENCES, Context.MODE_PRIVATE);
        for (String name : preferences.getStringSet(ALARM_NAMES_KEY, new HashSet<String>())) {
            // FLAG_NO_CREATE returns the pending one or null and creates nothing. The intent needs
            // only the same action and package, since extras do not count in matching.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, name.hashCode(), localNotificationIntent(context), PendingIntent.FLAG_NO_CREATE);
            if (alarmIntent != null) {
                alarmManager.cancel(alarmIntent);
                // Cancelling the PendingIntent itself too means a later FLAG_NO_CREATE lookup
                // finds nothing.
                alarmIntent.cancel();
            }
        }
        // All names go, including those whose alarm already fired.
        preferences.edit().remove(ALARM_NAMES_KEY).apply();
    }

    public static void cancelAllNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes notifications already shown; alarms still pending stay, see
        // clearAllNotificationAlarm.
        notificationManager.cancelAll();
    }

    /**
     * FCM: shows the message text; a tap opens the game with the data map as JSON in "gcm_message".
     */
    public static void displayRemoteNotification(String title, String audioFileName, Map<String, String> data, Context context) {
        // The title argument becomes the notification's text; its title is always the app label.
        showRemoteNotification(title, audioFileName, new JSONObject(data).toString(), context);
    }

    /**
     * GCM: shows the message text; a tap opens the game with the bundle as JSON in "gcm_message".
     */
    public static void displayRemoteNotification(String title, String audioFileName, Bundle data, Context context) {
        JSONObject payload = new JSONObject();
        try {
            for (String key : data.keySet()) {
                // A failing put stops the loop; the keys put before it are still sent.
                payload.put(key, data.get(key));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        showRemoteNotification(title, audioFileName, payload.toString(), context);
    }

    // The broadcast KGNotificationService's receiver listens for, addressed to this app only.
    private static Intent localNotificationIntent(Context context) {
        return new Intent(LOCAL_NOTIFICATION_ACTION).setPackage(context.getPackageName());
    }

    /**
     * Posts the notification at once, titled with the app's label, with the raw sound named by
     * audioFileName when given; nothing shows while the game is in the foreground.
     */
    private static void showRemoteNotification(String text, String audioFileName, String payload, Context context) {
        if (KGSDK.getInstance().isAppInForeground()) {
            KGLogger.i(LOG_TAG, "showRemoteNotification skipped: app in foreground");
            return;
        }
        String packageName = context.getPackageName();
        PackageManager packageManager = context.getPackageManager();
        CharSequence label = context.getApplicationInfo().loadLabel(packageManager);
        // getIdentifier returns 0 when the app has no drawable kg_gcm_icon; then the app's icon is
        // used.
        int icon = context.getResources().getIdentifier("kg_gcm_icon", "drawable", packageName);
        if (icon == 0) {
            icon = context.getApplicationInfo().icon;
        }
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (audioFileName != null && !audioFileName.isEmpty()) {
            // Raw resources are addressed by name, as res/raw names are, without a file extension.
            soundUri = Uri.parse("android.resource://" + packageName + "/raw/" + audioFileName);
        }

        // Each notification has its own id and request code, so each tap carries its own payload.
        int notificationId = (int) System.currentTimeMillis();
        Intent mainIntent = packageManager.getLaunchIntentForPackage(packageName);
        mainIntent.putExtra("gcm_message", payload);
        // The cast keeps the low 32 bits of the milliseconds; two calls in the same millisecond
        // share an id, and the later replaces the earlier. FLAG_ONE_SHOT lets the tap work once.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, mainIntent, PendingIntent.FLAG_ONE_SHOT);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id is the package name, the same one the builder uses. Creating an
            // existing channel again keeps the user's settings and its first sound.
            NotificationChannel channel = new NotificationChannel(packageName, label, NotificationManager.IMPORTANCE_HIGH);
            channel.setSound(soundUri, null);
            notificationManager.createNotificationChannel(channel);
        }
        // DEFAULT_SOUND is left out of setDefaults so it does not override setSound. Below Android
        // 8 sound and priority come from here; from 8 on, from the channel.
        Notification notification = new NotificationCompat.Builder(context, packageName)
                .setSmallIcon(icon)
                .setContentTitle(label)
                .setContentText(text)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setSound(soundUri)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(contentIntent)
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS | NotificationCompat.DEFAULT_VIBRATE)
                .build();
        notificationManager.notify(notificationId, notification);
    }
}
