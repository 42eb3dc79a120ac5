/*
 * Checks how push messages and device tokens reach Unity. An FCM message goes to Unity while the
 * game is in front, is shown as a notification while it is paused, and its tap delivers the data
 * on resume. A gcm_message extra on the launch intent is replayed once the handler is set. Each
 * resume checked here delivers a given message only once. Tokens come from Firebase at handler
 * registration and on refresh, and from GCM through KGInstanceIDListenerService starting
 * KGRegisterIntentService.
 */
package com.lorlabex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.lorlabex.rob.GameHarness;
import com.lorlabex.rob.MainActivity;
import com.lorlabex.sdk.FCM.KGFirebaseInstanceIDService;
import com.lorlabex.sdk.FCM.KGFirebaseMessagingService;
import com.lorlabex.sdk.GCM.KGInstanceIDListenerService;
import com.lorlabex.sdk.GCM.KGRegisterIntentService;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private Application app;

    @Before
    public void setUp() {
        GameHarness.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void fcmMessageReachesUnityAndItsNotificationOpensTheGameOnce() throws Exception {
        // A cold start from an earlier push's notification: its message reaches Unity once, through
        // the handler's replay, and not again on the next resume.
        ActivityController<MainActivity> game = GameHarness.launch(new Intent(Intent.ACTION_MAIN).putExtra("gcm_message", "{\"event\":\"gift\"}"));
        UnityBridge.setPushNotificationHandler();
        // Only one entry follows, so a later resume does not deliver the launch message again.
        game.pause().resume();
        assertEquals(Arrays.asList("{\"event\":\"gift\"}"), GameHarness.sent("receivePushNotificationMessage"));
        Bundle message = new Bundle();
        message.putString("from", "1234");
        message.putString("message", "Double coins today");
        message.putString("event", "coins");
        KGFirebaseMessagingService service = Robolectric.setupService(KGFirebaseMessagingService.class);

        // In the foreground Unity gets the data and no notification shows.
        service.onMessageReceived(new RemoteMessage(message));
        List<String> received = GameHarness.sent("receivePushNotificationMessage");
        assertEquals(2, received.size());
        // Index 1, because index 0 holds the cold-start message.
        JSONObject data = new JSONObject(received.get(1));
        assertEquals("Double coins today", data.getString("message"));
        assertEquals("coins", data.getString("event"));
        assertTrue(NotificationTest.notifications().isEmpty());

        game.pause();
        // Paused, so this same message is shown as a notification.
        service.onMessageReceived(new RemoteMessage(message));
        Notification shown = NotificationTest.notifications().get(0);
        assertEquals("Double coins today", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        shown.contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        game.newIntent(tap).resume();
        received = GameHarness.sent("receivePushNotificationMessage");
        // Between the foreground check and this resume the list grows from two entries to four.
        assertEquals(4, received.size());
        // Compares re-serialised JSON, so the fourth entry must carry the same fields as the
        // foreground delivery, independent of how the raw string was written.
        assertEquals(data.toString(), new JSONObject(received.get(3)).toString());
        game.pause().resume();
        // A further resume adds nothing; the tap's message was delivered only once.
        assertEquals(4, GameHarness.sent("receivePushNotificationMessage").size());
    }

    @Test
    public void tokensReachThePushHandler() throws Exception {
        GameHarness.launch();
        // Sets the sender id that the register service asks GCM for a token with, matching the
        // getToken call below.
        UnityBridge.initNativeSDK("{\"gcmSenderId\":\"1234\"}");
        UnityBridge.setPushNotificationHandler();
        String firebaseToken = FirebaseInstanceId.getInstance().getToken();
        // Setting the handler sends the current Firebase token once.
        assertEquals(Arrays.asList(firebaseToken), GameHarness.sent("receivePushDeviceToken"));

        Robolectric.setupService(KGFirebaseInstanceIDService.class).onTokenRefresh();
        // A Firebase refresh sends the same token again rather than nothing.
        assertEquals(Arrays.asList(firebaseToken, firebaseToken), GameHarness.sent("receivePushDeviceToken"));

        // GCM's refresh starts the register service, which asks for the configured sender's token.
        shadowOf(app).clearStartedServices();
        Robolectric.setupService(KGInstanceIDListenerService.class).onTokenRefresh();
        Intent register = shadowOf(app).getNextStartedService();
        // Runs the register service with the intent the refresh started it with; its token reaches
        // Unity asynchronously, hence the wait.
        Robolectric.buildService(KGRegisterIntentService.class, register).create().startCommand(0, 1);
        GameHarness.await(() -> GameHarness.sent("receivePushDeviceToken").size() == 3);
        String gcmToken = InstanceID.getInstance(app).getToken("1234", GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
        // The two tokens differ, so the third entry can only have come from GCM.
        assertNotEquals(firebaseToken, gcmToken);
        assertEquals(gcmToken, GameHarness.sent("receivePushDeviceToken").get(2));
        // The GCM token also becomes KGSDK's stored device token.
        assertEquals(gcmToken, KGSDK.getInstance().getPushDeviceToken());
    }
}
