/*
 * Saves the user's consent choice as a boolean under "user_consent" in the app's default shared
 * preferences; apply() writes it asynchronously, so the caller never blocks on disk.
 */
package com.telbenex.base.util;

import android.app.Application;
import android.preference.PreferenceManager;

public class ConsentUtils {
    /**
     * Stores whether the user consents to data collection.
     */
    public static void setUserConsent(Application app, boolean consent) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("user_consent", consent).apply();
    }
}
