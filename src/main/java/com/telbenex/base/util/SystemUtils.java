/*
 * Wraps two system lookups: the per-app memory class from ActivityManager, and a resource id found
 * by name in the app's own package.
 */
package com.telbenex.base.util;

import android.app.ActivityManager;
import android.content.Context;

public class SystemUtils {
    /**
     * The per-app memory class in MB, or 0 on a low-RAM device.
     */
    public static int getMemoryLevel(Context ctx) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // Returning 0 on low-RAM devices lets callers treat a value of 0 or less as low end, which
        // is what CmUtils.isLowEndDevice does.
        return am.isLowRamDevice() ? 0 : am.getMemoryClass();
    }

    /**
     * The id of the app's resource of this name and type, or 0 when there is none.
     */
    public static int getResourceId(Context ctx, String name, String type) {
        return ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
    }
}
