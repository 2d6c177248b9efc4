/*
 * Static logging helpers that write to the Android log under the tag "UnityLWP", turning any
 * object into text first. logBuildInfo writes one startup line per loaded class, guarded by a
 * static flag. The debug flag is only stored here: the log methods do not check it, so callers
 * test isDebugEnabled themselves before logging.
 */
package com.valmetra.unity.androidintegration;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Locale;

public final class UnityLwpLog {
    /**
     * Set on the first logBuildInfo call so later calls write nothing.
     */
    private static boolean started = false;
    private static boolean debugEnabled = false;

    public static synchronized void logError(Object message) {
        Log.e("UnityLWP", toMessage(message));
    }

    public static synchronized void logVerbose(Object message) {
        Log.v("UnityLWP", toMessage(message));
    }

    public static synchronized void logDebug(Object message) {
        Log.d("UnityLWP", toMessage(message));
    }

    /**
     * Synchronization lets only one caller see started as false. The nested logDebug call takes
     * the same class lock again, which Java allows.
     */
    public static synchronized void logBuildInfo() {
        if (!started) {
            started = true;
            logDebug(String.format(
                    "Starting %1s v%2s %3s%4s (Unity v%5s), built at %6s",
                    "",
                    "1.4.2.0",
                    "",
                    "release",
                    UnityBuildInfo.getInstance().getUnityVersion(),
                    new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US).format(new java.util.Date())
            ));
        }
    }

    public static void setDebugEnabled(boolean debugEnabled) {
        UnityLwpLog.debugEnabled = debugEnabled;
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    /**
     * String.valueOf writes "null" for a null message instead of throwing.
     */
    private static String toMessage(final Object message) {
        return String.valueOf(message);
    }
}
