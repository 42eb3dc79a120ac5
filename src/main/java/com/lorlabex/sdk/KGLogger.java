package com.lorlabex.sdk;

import android.util.Log;

/**
 * The SDK's log: writes through android.util.Log only while logging is on. Off until
 * setLogEnable(true).
 */
public class KGLogger {

    /**
     * Messages logged while this is false are dropped, not kept, so anything logged before
     * setLogEnable(true) is lost.
     */
    private static boolean isLogEnable = false;

    public static void setLogEnable(boolean logEnable) {
        isLogEnable = logEnable;
    }

    public static void i(String tag, String message) {
        if (isLogEnable) {
            Log.i(tag, message);
        }
    }

    public static void d(String tag, String message) {
        if (isLogEnable) {
            Log.d(tag, message);
        }
    }

    /**
     * Errors are dropped too while logging is off.
     */
    public static void e(String tag, String message) {
        if (isLogEnable) {
            Log.e(tag, message);
        }
    }
}
