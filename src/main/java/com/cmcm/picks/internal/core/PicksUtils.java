/*
 * Helpers for the picks code, all reached through the SDK's global context from CMAdManager. They
 * cover long values kept in the private cmcm_picks preferences, the system's HTTP user agent and
 * the server base url.
 */
package com.cmcm.picks.internal.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.cmcm.adsdk.CMAdManager;
import com.cmcm.adsdk.R;

public class PicksUtils {
    private static SharedPreferences prefs() {
        return CMAdManager.getContext().getSharedPreferences("cmcm_picks", Context.MODE_PRIVATE);
    }

    public static long getPref(String key, long defValue) {
        return prefs().getLong(key, defValue);
    }

    public static void putPref(String key, long value) {
        // apply writes to disk in the background, but getPref sees the new value at once.
        prefs().edit().putLong(key, value).apply();
    }

    public static String getUserAgent() {
        // System.getProperty returns null when the property is not set.
        return System.getProperty("http.agent");
    }

    /** The picks server: the default preference picks_server_url, else the string resource. */
    public static String getServerUrl() {
        Context context = CMAdManager.getContext();
        String url = PreferenceManager.getDefaultSharedPreferences(context).getString("picks_server_url", null);
        // An empty preference counts as absent, so "" also falls back to the resource.
        return TextUtils.isEmpty(url) ? context.getString(R.string.picks_server_url) : url;
    }
}
