/*
 * Holds one process-wide ExitCallback; exit() runs it and then ends the process with
 * System.exit(0), and does nothing if none is registered.
 */
package com.telbenex.launcher.theme.base;

import android.app.Application;

public class AppExitManager implements ExitCallback {
    private static volatile ExitCallback exitCallback;

    public static Application getApplication() {
        // Null unless the registered callback is itself an Application.
        return exitCallback instanceof Application ? (Application) exitCallback : null;
    }

    public static void setExitCallback(ExitCallback exitCallback) {
        AppExitManager.exitCallback = exitCallback;
    }

    @Override
    public void exit() {
        if (exitCallback != null) {
            exitCallback.exit();
            System.exit(0);
        }
    }
}
