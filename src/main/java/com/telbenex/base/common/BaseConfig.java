/*
 * Keeps process-wide settings in static fields set by init; init stores the application context
 * instead of the caller's context, so an activity passed in is not retained.
 */
package com.telbenex.base.common;

import android.content.Context;

/**
 * The base settings: the application context and whether reporting is allowed.
 */
public class BaseConfig {
    private static Context context;
    private static boolean reportEnabled;

    public static void init(Context ctx, boolean enableReport) {
        context = ctx.getApplicationContext();
        reportEnabled = enableReport;
    }
}
