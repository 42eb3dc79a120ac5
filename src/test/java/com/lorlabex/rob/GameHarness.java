package com.lorlabex.rob;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.lorlabex.sdk.KGSDK;
import com.lorlabex.sdk.Payment.KGGooglePlayIAP;
import com.lorlabex.sdk.Social.KGGooglePlusHelper;
import com.lorlabex.sdk.Social.KGVKHelper;
import com.lorlabex.sdk.Social.KGWechatHelper;
import com.lorlabex.sdk.UnityBridge;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * What the tests share: a fresh SDK (its singletons live as long as the test JVM), the game's
 * launcher activity started as Android starts it, and the messages Unity received.
 */
public final class GameHarness {

    public static final String GAME_OBJECT = "KGSDKObject";

    private GameHarness() {
    }

    /** Drops the SDK's singletons and Unity's messages, and names the game object. */
    public static void reset() {
        // Each class keeps its singleton in a static field named "instance"; renaming that field
        // makes this reset fail with an AssertionError.
        for (Class<?> singleton : new Class<?>[]{KGSDK.class, KGGooglePlayIAP.class, KGGooglePlusHelper.class,
                KGVKHelper.class, KGWechatHelper.class}) {
            try {
                Field field = singleton.getDeclaredField("instance");
                field.setAccessible(true);
                // null target for a static field; null value drops the singleton.
                field.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        UnityPlayer.sentMessages.clear();
        // No game activity exists until a test launches one.
        UnityPlayer.currentActivity = null;
        // Set here so the name matches GAME_OBJECT, which sent() filters on.
        UnityBridge.setGameObjectName(GAME_OBJECT);
    }

    /** Starts the launcher activity through create, start and resume. */
    public static ActivityController<MainActivity> launch() {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    public static ActivityController<MainActivity> launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** The messages sent to the game object's method, oldest first. */
    public static List<String> sent(String method) {
        List<String> messages = new ArrayList<>();
        synchronized (UnityPlayer.sentMessages) {
            for (String[] message : UnityPlayer.sentMessages) {
                if (GAME_OBJECT.equals(message[0]) && method.equals(message[1])) {
                    messages.add(message[2]);
                }
            }
        }
        return messages;
    }

    /**
     * Runs the main looper until the condition holds, for work that background threads post
     * there; fails after five seconds.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        // 5_000_000_000 ns is 5 s; nanoTime does not jump when the wall clock changes.
        long end = System.nanoTime() + 5_000_000_000L;
        while (true) {
            // Runs everything posted to the main looper so far, including work posted from
            // background threads.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out waiting");
            }
            // Gives background threads time to post before the looper runs again.
            Thread.sleep(10);
        }
    }
}
