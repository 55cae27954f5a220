/*
 * Keeps one string in a private SharedPreferences file. The getter gives null until something has
 * been saved. The setter writes with commit(), which is synchronous, so the value is stored by the
 * time it returns.
 */
package com.tallarex.ssknife.ruler;

import android.content.Context;

/**
 * The SDK toggle fetched from the update server, read by the splash on the next launch.
 */
public class PreferenceUtils {
    private static final String NAME = "sdk_config";
    private static final String KEY_SDK_TOGGLE = "jinjusdk";

    public static String getSdkToggle(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(KEY_SDK_TOGGLE, null);
    }

    public static void saveSdkToggle(Context context, String toggle) {
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(KEY_SDK_TOGGLE, toggle).commit();
    }
}
