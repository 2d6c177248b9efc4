/*
 * Builds Play Store view intents. open tries the store app package first and falls back to any
 * handler of the url. setSource keeps a source in a static field that the two-argument openDetails
 * reads, so setSource must be called before it.
 */
package com.telbenex.base.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens Play Store pages: a url, or an app's page with the source as referrer.
 */
public class StoreUtils {
    private static final String DETAILS_URL = "https://play.google.com/store/apps/details?id=";
    private static String source;

    /**
     * Opens the url in the store app, or in the browser when there is no store app.
     */
    public static void open(Context ctx, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setPackage("com.android.vending");
        // NEW_TASK lets this start an activity from a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Clearing the package lets the system pick any app that handles the https url.
            intent.setPackage(null);
            ctx.startActivity(intent);
        }
    }

    public static void openDetails(Context ctx, String packageName, String source) {
        // source is appended as given after the encoded "utm_source=" prefix, e.g. "_themeapk"
        // gives referrer=utm_source%3D_themeapk.
        open(ctx, DETAILS_URL + packageName + "&referrer=utm_source%3D" + source);
    }

    /**
     * Keeps the source for the next openDetails(ctx, packageName).
     */
    public static void setSource(String source) {
        StoreUtils.source = source;
    }

    public static void openDetails(Context ctx, String packageName) {
        openDetails(ctx, packageName, source);
    }
}
