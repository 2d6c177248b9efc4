/*
 * Converts density-independent pixels to pixels and reads the screen width, both from the
 * context's display metrics.
 */
package com.cm.util;

import android.content.Context;

public class DimenUtils {
    public static int getScreenWidth(Context ctx) {
        return ctx.getResources().getDisplayMetrics().widthPixels;
    }

    public static int dp2px(Context ctx, float dp) {
        // Adding 0.5 before the cast rounds to nearest: 3 dp at density 1.5 gives 4.5 + 0.5 = 5.0,
        // so 5.
        return (int) (dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }
}
