/*
 * Stores the wall-clock time of the first launch under "first_launch_time" in the default
 * preferences; the contains check makes later calls keep the original value.
 */
package com.telbenex.launcher.cmbase.utils;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class FirstLaunchHelper {
    /**
     * Records the time of the first launch, once.
     */
    public static void initialize(Application app) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        if (!prefs.contains("first_launch_time")) {
            prefs.edit().putLong("first_launch_time", System.currentTimeMillis()).apply();
        }
    }
}
