/*
 * Robolectric tests of UnityBridge's static calls, run against a game activity that GameHarness
 * launches for each test. They cover device and locale info, message boxes, notification settings
 * and config text read from assets. setUp resets the harness before launching. tearDown restores
 * the default time zone captured when the test instance was made, because one test changes that
 * process-wide default.
 */
package com.lorlabex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.lorlabex.rob.GameHarness;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import me.drakeet.materialdialog.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {

    /**
     * This is captured at construction, before any test changes the zone. JUnit 4 makes a new
     * instance for each test method, so each test restores the zone it started with.
     */
    private final TimeZone timeZone = TimeZone.getDefault();
    private Activity activity;

    @Before
    public void setUp() {
        GameHarness.reset();
        activity = GameHarness.launch().get();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(timeZone);
    }

    @Test
    public void deviceInfoComesFromTheDevice() throws Exception {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "abc");
        String deviceId = UnityBridge.getDeviceId();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "other");

        assertEquals("900150983cd24fb0d6963f7d28e17f72", deviceId);
        assertEquals(deviceId, UnityBridge.getDeviceId());
        assertEquals("other", UnityBridge.getAndroidId());
        assertEquals(Build.MODEL, UnityBridge.getDeviceName());
        assertEquals(Build.DEVICE, UnityBridge.getAndroidDevice());
        assertEquals("android", UnityBridge.getOsName());
        assertEquals(Build.VERSION.RELEASE, UnityBridge.getOsVersion());
        assertEquals(Locale.getDefault().getLanguage(), UnityBridge.getDeviceLanguage());
        assertEquals(Locale.getDefault().getCountry(), UnityBridge.getCountryCode());
        assertEquals("unknown", UnityBridge.getAndroidIMEI());
        // The advertising id is read in the background on each lifecycle call.
        String advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(activity).getId();
        // This waits through the harness until the background read gives the same id, before the
        // plain assertion below checks it.
        GameHarness.await(() -> advertisingId.equals(UnityBridge.getAndroidGAID()));
        assertEquals(advertisingId, UnityBridge.getAndroidGAID());

        // The offset of the default zone comes back as a sign, two-digit hours, a colon and
        // two-digit minutes. GMT+08:00 gives "+08:00" and the negative half-hour GMT-03:30 gives
        // "-03:30". tearDown puts the original zone back.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
        assertEquals("+08:00", UnityBridge.getCurrentTimeZone());
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-03:30"));
        assertEquals("-03:30", UnityBridge.getCurrentTimeZone());
    }

    @Test
    public void theBrokenEmulatorAndroidIdGetsARandomDeviceId() {
        // With this ANDROID_ID the test only fixes the id's length at 32 and requires it to differ
        // from one set value.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");

        String deviceId = UnityBridge.getDeviceId();

        assertEquals(32, deviceId.length());
        assertNotEquals("cf95dc53f383f9a836fd749f3ef439cd", deviceId);
    }

    @Test
    public void messageBoxButtonsDismissTheirOwnBox() {
        UnityBridge.showMessageBox("Daily reward", "You got 100 coins", "OK", "Cancel");
        UnityBridge.showMessageBox("Shop closed", "Come back at 18:00", "Got it", "Later");
        // This runs the pending main-looper work, which the test needs before both boxes show up
        // in ShadowDialog's list.
        shadowOf(Looper.getMainLooper()).idle();

        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // A second box does not replace the first: both stay listed, in the order they were shown.
        assertEquals(2, dialogs.size());
        AlertDialog first = (AlertDialog) dialogs.get(0);
        AlertDialog second = (AlertDialog) dialogs.get(1);
        // Views are found by ids from the material dialog library's R, so the boxes use that
        // library's layout for title, message and buttons.
        assertEquals("Daily reward", ((TextView) first.findViewById(R.id.title)).getText().toString());
        assertEquals("You got 100 coins", ((TextView) first.findViewById(R.id.message)).getText().toString());
        TextView ok = first.findViewById(R.id.btn_p);
        assertEquals("OK", ok.getText().toString());

        // Clicking the first box's positive button closes only that box, while the second stays
        // open, so each button is tied to its own box.
        ok.performClick();
        assertFalse(first.isShowing());
        assertTrue(second.isShowing());

        TextView cancel = second.findViewById(R.id.btn_n);
        // The negative button is shown with its label when one is passed.
        assertEquals(View.VISIBLE, cancel.getVisibility());
        assertEquals("Later", cancel.getText().toString());
        cancel.performClick();
        assertFalse(second.isShowing());
    }

    @Test
    public void notificationSettingsFollowTheSystem() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The shadow flips the system's notifications-enabled flag, and isNotificationEnable must
        // follow it both ways.
        shadowOf(manager).setNotificationsEnabled(false);
        assertFalse(UnityBridge.isNotificationEnable());
        shadowOf(manager).setNotificationsEnabled(true);
        assertTrue(UnityBridge.isNotificationEnable());

        UnityBridge.openNotificationSetting();

        // openNotificationSetting starts the app notification settings screen from this activity,
        // naming the game's package in EXTRA_APP_PACKAGE.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("com.lorlabex.rob", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void assetsJsonConfigIsTheAssetsText() {
        // The asset's text comes back whole, trailing newline included. A missing asset and a null
        // name both give null rather than throwing.
        assertEquals("{\"coins\":100,\"music\":\"on\"}\n", UnityBridge.getAssetsJsonConfig("kgsdk_config.json"));
        assertNull(UnityBridge.getAssetsJsonConfig("missing.json"));
        assertNull(UnityBridge.getAssetsJsonConfig(null));
    }
}
