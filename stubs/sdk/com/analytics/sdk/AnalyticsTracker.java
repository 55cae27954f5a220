/*
 * Stand-in for an outside analytics SDK that no registry serves. SplashActivity reports its
 * resume, pause and events here; this stand-in only logs them.
 */
package com.analytics.sdk;

import android.content.Context;
import android.util.Log;

public class AnalyticsTracker {
    private static final String TAG = "AnalyticsTracker";

    public static void onResume(Context context) {
        Log.d(TAG, "resume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Log.d(TAG, "pause " + context.getClass().getSimpleName());
    }

    public static void onEvent(Context context, String event) {
        Log.d(TAG, "event " + event);
    }
}
