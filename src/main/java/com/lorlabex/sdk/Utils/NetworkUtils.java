package com.lorlabex.sdk.Utils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.lorlabex.sdk.KGSDK;

/**
 * The app's one Volley request queue, made on first use from the application context of the
 * KGSDK context. Call it from the main thread.
 */
public class NetworkUtils {

    private static RequestQueue requestQueue;

    public static void add(Request<?> request) {
        if (requestQueue == null) {
            // The application context keeps no activity alive. The null check is unsynchronized,
            // hence the main-thread rule.
            requestQueue = Volley.newRequestQueue(KGSDK.getInstance().getContext().getApplicationContext());
        }
        requestQueue.add(request);
    }
}
