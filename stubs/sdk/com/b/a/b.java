/*
 * Stand-in for an outside analytics library (com.b.a.b) that no registry serves. RulerActivity
 * calls a(Context) on pause and b(Context) on resume; this stand-in only logs them.
 */
package com.b.a;

import android.content.Context;
import android.util.Log;

public class b {
    private static final String TAG = "Analytics";

    public static void a(Context context) {
        Log.d(TAG, "pause " + context.getClass().getSimpleName());
    }

    public static void b(Context context) {
        Log.d(TAG, "resume " + context.getClass().getSimpleName());
    }
}
