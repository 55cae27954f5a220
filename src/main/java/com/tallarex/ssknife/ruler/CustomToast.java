/*
 * Passes straight through to Toast.makeText; the caller must still call show() on the result.
 */
package com.tallarex.ssknife.ruler;

import android.content.Context;
import android.widget.Toast;

public class CustomToast {

    public static Toast makeText(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }
}
