/*
 * Runs a service that turns each local broadcast with the action registered in onCreate into a
 * posted notification. The receiver reads the "data", "message" and "soundName" extras, builds the
 * app's launch intent carrying any data, and works out an icon and a title before handing off to
 * CreateNotification. CreateNotification picks a sound, builds the notification for the running
 * Android version, creates the package-named channel on O and later, and posts it. On O and later
 * the service also runs in the foreground under its own minimal-importance channel. The receiver
 * is registered in onCreate and unregistered in onDestroy, so broadcasts are only handled while
 * the service exists.
 */
package com.lorlabex.sdk.Service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.Calendar;

public class KGNotificationService extends Service {
    /**
     * Process id of the running app, used only as the id of the foreground notification.
     */
    private final int PID = android.os.Process.myPid();

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so clients can only start this service.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        IntentFilter filter = new IntentFilter();
        // Senders must broadcast exactly this action string, or the receiver never fires.
        filter.addAction("com.lorlabex.local.notification.action");
        // Only senders holding the app's signature permission (the app's own alarms) reach it.
        registerReceiver(receiver, filter, getPackageName() + ".permission.LOCAL_NOTIFICATION", null);

        // Below O no channel is created and startForeground is not called, so the service runs as
        // an ordinary background service.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The foreground notification needs a channel and an icon; a quiet channel of its own.
            NotificationChannel channel = new NotificationChannel(getPackageName() + ".service", getApplicationInfo().loadLabel(getPackageManager()), NotificationManager.IMPORTANCE_MIN);
            ((NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            startForeground(PID, new NotificationCompat.Builder(this, channel.getId()).setSmallIcon(getApplicationInfo().icon).build());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        // The inherited result is START_STICKY for apps targeting API 5 or later, so the system
        // may recreate the service after killing it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();


        // Pairs with the registration in onCreate; the receiver is a field, so the same object is
        // registered and unregistered.
        unregisterReceiver(receiver);
    }


    /**
     * Anonymous inner receiver; it calls CreateNotification, which uses this service's
     * getSystemService and getApplicationInfo, so it only works while the service is alive.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // With no extras, an empty bundle makes each later lookup return null instead of
            // failing.
            Bundle bundle = intent.getExtras() != null ? intent.getExtras() : new Bundle();


            PackageManager pm = context.getPackageManager();
            ApplicationInfo applicationInfo;
            try {
                applicationInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            }
            catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // When the app's own package cannot be read, nothing is posted.
                return;
            }

            int icon = context.getResources().getIdentifier("kg_gcm_icon", "drawable", context.getPackageName());
            // getIdentifier returns 0 when no drawable named kg_gcm_icon exists, so the app icon
            // is used instead.
            if(icon==0)
                icon = applicationInfo.icon;
            Intent mainIntent = pm.getLaunchIntentForPackage(applicationInfo.packageName);


            String data = (String) bundle.get("data");
            // The "data" extra is copied into the launch intent only when the broadcast carried
            // one.
            if(data!=null){
                mainIntent.putExtra("data", data);
            }

            // The notification's id is its tap's request code, so each tap carries its own data.
            int notificationId = (int) Calendar.getInstance().getTimeInMillis();
            // FLAG_ONE_SHOT lets this PendingIntent fire only once. The id is the current time in
            // milliseconds cast to int, which keeps only its low 32 bits, so it can be negative.
            // Two broadcasts in the same millisecond get the same id, and the second notification
            // replaces the first.
            PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, mainIntent, PendingIntent.FLAG_ONE_SHOT);

            // A labelRes of 0 means the label is a literal string rather than a resource.
            int labelRes = context.getApplicationInfo().labelRes;

            // Resource ids are positive, so this default title is kept only if labelRes is
            // negative.
            String title = "GCM Message";
            if(labelRes==0){
                PackageManager manager = context.getPackageManager();
                ApplicationInfo info = context.getApplicationInfo();
                title = manager.getApplicationLabel(info).toString();
            }
            else if(labelRes>0) {
                title = context.getString(labelRes);
            }

            String msg = (String) bundle.get("message");
            // soundName names a raw resource of this app; CreateNotification turns it into a URI.
            String soundName = (String) bundle.get("soundName");



            CreateNotification(context, icon, contentIntent, title, msg, soundName, notificationId);
        }
    };


    /**
     * Sound, builder and channel setup all run inside one try, so any exception is printed and no
     * notification is posted. The large icon always comes from this service's application icon,
     * whatever small icon was passed.
     */
    private void CreateNotification(Context context, int icon, PendingIntent contentIntent , String title, String msg, String soundName, int notificationId){
        try{

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if(soundName != null && !soundName.equalsIgnoreCase(""))
                defaultSoundUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + soundName);

            Log.i(KGNotificationService.class.getSimpleName(), "CreateNotification defaultSoundUri = " + defaultSoundUri);
            NotificationCompat.Builder notificationCompat;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
          	  // The channel id is the package name, the same id createChannelId creates below.
          	  notificationCompat = new NotificationCompat.Builder(context, context.getPackageName())
                        .setSmallIcon(icon)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),getApplicationInfo().icon))
                        .setContentTitle(title)
                        .setContentText(msg)
                        .setAutoCancel(true)
                        .setWhen(System.currentTimeMillis())
                        .setSound(defaultSoundUri)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)

                        .setContentIntent(contentIntent)
                        .setDefaults(NotificationCompat.DEFAULT_LIGHTS | NotificationCompat.DEFAULT_VIBRATE);
            }
            else{
                // Before O notifications have no channel, so the builder takes only a context.
                notificationCompat =  new NotificationCompat.Builder(this)
                        .setSmallIcon(icon)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),getApplicationInfo().icon))
                        .setContentTitle(title)
                        .setContentText(msg)
                        .setAutoCancel(true)
                        .setWhen(System.currentTimeMillis())
                        .setSound(defaultSoundUri)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setContentIntent(contentIntent)
                        .setDefaults(NotificationCompat.DEFAULT_LIGHTS | NotificationCompat.DEFAULT_VIBRATE);
            }

            NotificationManager notificationManager =  (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel is created before each notify. Once a channel exists, the platform
                // keeps its original sound and importance, and on O and later the channel's sound
                // is what plays. A different soundName sent later therefore does not change the
                // sound.
                createChannelId(notificationManager, defaultSoundUri);
            }
            // notify with an id that is already shown replaces that notification.
            notificationManager.notify(notificationId,  notificationCompat.build());

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds the package-named channel used by CreateNotification; it must exist before notify on
     * O and later.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createChannelId(NotificationManager notificationManager,Uri defaultSoundUri) throws PackageManager.NameNotFoundException {
        String id = getPackageName();

        // The label may be a resource or a literal string; the package manager reads either.
        CharSequence name = getApplicationInfo().loadLabel(getPackageManager());
        String description = "LorlaBex Games";
        // High importance lets these notifications appear as heads-up alerts, unlike the minimal
        // foreground channel.
        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel mChannel = new NotificationChannel(id,name,importance);
        mChannel.setDescription(description);
        mChannel.enableLights(true);
        mChannel.setLightColor(Color.WHITE);
        // Null audio attributes leave the channel's sound at the default attributes.
        mChannel.setSound(defaultSoundUri,null);
        // The values alternate off and on durations in milliseconds, starting with a 100 ms wait,
        // then 200 ms of vibration, and so on.
        mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

        notificationManager.createNotificationChannel(mChannel);
    }


}
