package com.unity3d.player;

import android.app.Activity;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Unity's player (Unity is not rebuilt here): a blank view that records the activity
 * it was made for, and UnitySendMessage, which prints each message and keeps it in sentMessages
 * for the example and the tests to read.
 */
public class UnityPlayer extends FrameLayout {

    public static Activity currentActivity;

    /** Every message sent so far, oldest first, each as {gameObject, method, message}. */
    public static final List<String[]> sentMessages = Collections.synchronizedList(new ArrayList<String[]>());

    public UnityPlayer(Activity activity) {
        super(activity);
        currentActivity = activity;
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + ": " + message);
        sentMessages.add(new String[]{gameObject, method, message});
    }
}
