package com.lorlabex.sdk;

import static org.junit.Assert.assertEquals;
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
import java.util.List;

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
    public void localNotificationFiresShowsAndOpensTheGameWithItsData() throws Exception {
        ActivityController<MainActivity> game = GameHarness.launch();
        UnityBridge.setPushNotificationHandler();
        // KGSDK.onStart started the service that shows the alarms' broadcasts.
        Intent serviceIntent = shadowOf(app).getNextStartedService();
        assertEquals(KGNotificationService.class.getName(), serviceIntent.getComponent().getClassName());
        Robolectric.buildService(KGNotificationService.class, serviceIntent).create().startCommand(0, 1);

        long now = System.currentTimeMillis();
        UnityBridge.displayLocalNotification("daily", "Title", "Old text", "old", null, 30);
        UnityBridge.displayLocalNotification("daily", "Title", "Your gift is ready", "gift=1", null, 60);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertTrue(alarm.triggerAtTime >= now + 60_000 && alarm.triggerAtTime < now + 70_000);

        game.pause().stop();
        alarm.operation.send();
        GameHarness.await(() -> notifications().size() == 1);
        Notification shown = notifications().get(0);
        assertEquals("Rob", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your gift is ready", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // A pending alarm is cancelled, and the shown notification removed, when the game resumes
        // from the tap.
        UnityBridge.displayLocalNotification("weekly", "Title", "Later", "w", null, 600);
        shown.contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        game.newIntent(tap).restart().start().resume();
        assertEquals(Arrays.asList("gift=1"), GameHarness.sent("receivePushNotificationMessage"));
        assertTrue(notifications().isEmpty());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void gcmMessageShowsItsTextWithItsSound() {
        GameHarness.launch().pause();
        Bundle message = new Bundle();
        message.putString("message", "Energy is full");
        message.putString("audio_file_name", "bell");
        Robolectric.setupService(KGGcmListenerService.class).onMessageReceived("1234", message);

        Notification shown = notifications().get(0);
        assertEquals("Energy is full", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("android.resource://com.lorlabex.rob/raw/bell", shown.sound.toString());
    }

    /** The notifications shown to the user, without KGNotificationService's foreground one. */
    static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = new ArrayList<>();
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if ((notification.flags & Notification.FLAG_FOREGROUND_SERVICE) == 0) {
                shown.add(notification);
            }
        }
        return shown;
    }
}
