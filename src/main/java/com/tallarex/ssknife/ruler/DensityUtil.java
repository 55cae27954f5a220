/*
 * Converts sizes to pixels with the display metrics of the context's resources; sp also follows
 * the user's font scale, while dp depends on density alone.
 */
package com.tallarex.ssknife.ruler;

import android.content.Context;
import android.util.TypedValue;

public class DensityUtil {

    public static float spToPx(Context context, float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                context.getResources().getDisplayMetrics());
    }

    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }
}
