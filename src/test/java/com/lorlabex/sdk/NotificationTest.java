/*
 * Follows local notifications from UnityBridge.displayLocalNotification through to the user. The
 * call schedules an AlarmManager alarm; the alarm's broadcast is shown by KGNotificationService; a
 * tap opens MainActivity with the notification's data; and the next resume clears pending alarms
 * and shown notifications. Other tests check that the app label, not the passed title, titles a
 * notification, and that a GCM message is shown with its sound. notifications() leaves out the
 * service's own foreground notification, so every count reflects only what the user sees. PushTest
 * reuses that helper.
 */
package com.lorlabex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lorlabex.rob.GameHarness;
import com.lorlabex.rob.MainActivity;
import com.lorlabex.sdk.GCM.KGGcmListenerService;
import com.lorlabex.sdk.Service.KGNotificationService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    private Application app;

    @Before
    public void setUp() {
        GameHarness.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void localNotificationsFireShowAndOpenTheGameWithTheirOwnData() throws Exception {
        ActivityController<MainActivity> game = GameHarness.launch();
        UnityBridge.setPushNotificationHandler();
        // KGSDK.onStart started the service that shows the alarms' broadcasts.
        Intent serviceIntent = shadowOf(app).getNextStartedService();
        assertEquals(KGNotificationService.class.getName(), serviceIntent.getComponent().getClassName());
        // The service is built from the same intent that KGSDK.onStart used to start it, then
        // given one start command, so it runs the way the launch asked for.
        KGNotificationService service = Robolectric.buildService(KGNotificationService.class, serviceIntent).create().startCommand(0, 1).get();
        // Its foreground notification has a channel.
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // getNotificationChannel returns null for an id that was never created, so a non-null
        // result shows the foreground notification's channel exists.
        assertNotNull(manager.getNotificationChannel(shadowOf(service).getLastForegroundNotification().getChannelId()));

        // Taken before scheduling, so it is the lower bound of the window that the trigger time is
        // checked against.
        long now = System.currentTimeMillis();
        UnityBridge.displayLocalNotification("daily", "Title", "Old text", "old", null, 30);
        // This reuses the id "daily", so it replaces the 30-second alarm instead of adding a
        // second one. The delay is in seconds: 60 gives a trigger between now+60000 and now+70000
        // ms, which allows up to 10 s of test run time.
        UnityBridge.displayLocalNotification("daily", "Title", "Your gift is ready", "gift=1", null, 60);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertTrue(alarm.triggerAtTime >= now + 60_000 && alarm.triggerAtTime < now + 70_000);
        // A different id, so this adds a second alarm, 90 s out.
        UnityBridge.displayLocalNotification("chest", "Title", "Your chest is open", "chest=1", null, 90);

        // Both alarms fire, in their order, while the game is away; each shows its notification.
        game.pause().stop();
        // Sends the next scheduled alarm's PendingIntent, as AlarmManager would at trigger time.
        alarms.getNextScheduledAlarm().operation.send();
        // Waits for the first notification before firing the second alarm, so the two are shown in
        // their alarms' order.
        GameHarness.await(() -> notifications().size() == 1);
        Thread.sleep(2); // a notification is shown under the time it shows at, in milliseconds
        alarms.getNextScheduledAlarm().operation.send();
        GameHarness.await(() -> notifications().size() == 2);
        // Keyed by text so that each lookup below doesn't depend on the order getAllNotifications
        // returns.
        Map<String, Notification> shown = new HashMap<>();
        for (Notification notification : notifications()) {
            shown.put(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString(), notification);
        }
        // The notification's title is "Rob" although "Title" was passed. The shown title comes
        // from the app's label, which the next test changes.
        assertEquals("Rob", shown.get("Your gift is ready").extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // Each tap opens the game with its own notification's data.
        shown.get("Your gift is ready").contentIntent.send();
        // Only the gift notification's data is checked here. The chest tap below is the one used
        // to resume the game.
        assertEquals("gift=1", shadowOf(app).getNextStartedActivity().getStringExtra("data"));
        shown.get("Your chest is open").contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("chest=1", tap.getStringExtra("data"));

        // A pending alarm is cancelled, and the shown notifications removed, when the game resumes
        // from the tap; its data reaches Unity once.
        UnityBridge.displayLocalNotification("weekly", "Title", "Later", "w", null, 600);
        // The game is brought back through the chest tap's intent. Because of that, the only
        // message Unity gets is that notification's data, "chest=1"; the gift tap's data is never
        // delivered.
        game.newIntent(tap).restart().start().resume();
        // A second resume with no new tap doesn't resend, which keeps the list at one entry.
        game.pause().resume();
        assertEquals(Arrays.asList("chest=1"), GameHarness.sent("receivePushNotificationMessage"));
        assertTrue(notifications().isEmpty());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void anAppLabelGivenAsTextTitlesTheLocalNotification() throws Exception {
        // With labelRes set to 0, the label must come from nonLocalizedLabel, the text form of the
        // label.
        app.getApplicationInfo().labelRes = 0;
        app.getApplicationInfo().nonLocalizedLabel = "Rob Game";
        GameHarness.launch().pause().stop();
        // Creating the service lets it handle the alarm's broadcast when the alarm is fired below.
        Robolectric.buildService(KGNotificationService.class, shadowOf(app).getNextStartedService()).create();
        UnityBridge.displayLocalNotification("daily", "Title", "Your gift is ready", "gift=1", null, 60);
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
        GameHarness.await(() -> notifications().size() == 1);
        assertEquals("Rob Game", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void gcmMessageShowsItsTextWithItsSound() {
        // Paused, so the game is not in front when the message arrives. PushTest shows that a
        // foreground FCM message produces no notification.
        GameHarness.launch().pause();
        Bundle message = new Bundle();
        message.putString("message", "Energy is full");
        message.putString("audio_file_name", "bell");
        // "1234" is the sender that onMessageReceived is given, matching the sender id used
        // elsewhere in these tests.
        Robolectric.setupService(KGGcmListenerService.class).onMessageReceived("1234", message);

        Notification shown = notifications().get(0);
        assertEquals("Energy is full", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The sound URI is built from the app's package and the raw resource named by
        // audio_file_name: "bell" becomes .../raw/bell.
        assertEquals("android.resource://com.lorlabex.rob/raw/bell", shown.sound.toString());
    }

    /** The notifications shown to the user, without KGNotificationService's foreground one. */
    static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = new ArrayList<>();
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // KGNotificationService's foreground notification carries FLAG_FOREGROUND_SERVICE.
            // Filtering it out means that, for example, one fired alarm counts as one
            // notification, not two.
            if ((notification.flags & Notification.FLAG_FOREGROUND_SERVICE) == 0) {
                shown.add(notification);
            }
        }
        return shown;
    }
}
