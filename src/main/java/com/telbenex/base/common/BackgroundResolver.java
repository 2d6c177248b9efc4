/*
 * Looks up the drawable named "background" by name at run time through SystemUtils, so a theme
 * without one yields 0 rather than a missing-resource error.
 */
package com.telbenex.base.common;

import android.content.Context;

import com.telbenex.base.util.SystemUtils;

public class BackgroundResolver {
    /**
     * The theme's drawable named "background", or 0 when it ships none.
     */
    public static int getBackgroundResId(Context ctx) {
        return SystemUtils.getResourceId(ctx, "background", "drawable");
    }
}
