// Stand-in for the launcher app that applies themes (package com.telbenex.launcher): its theme
// service, bound by action android.service.theme.ManagerService. It applies the theme package it is
// handed, remembers it as the current theme and calls back onApplyResult with the host's answer.
package com.telbenex.stubs.launcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.telbenex.launcher.theme.apply.IThemeApplyCallback;
import com.telbenex.launcher.theme.apply.ThemeApplyController;

import org.json.JSONException;
import org.json.JSONObject;

public class LauncherThemeService extends Service {

    public static final int NO_ANSWER = -1;

    /**
     * Set by whoever plays the host: 0 applied, 1 failed, 2 needs install or update, NO_ANSWER none.
     */
    public static int answer = 0;

    /**
     * The package of the theme applied last.
     */
    public static String currentTheme;

    private final ThemeApplyController.Stub binder = new ThemeApplyController.Stub() {

        @Override
        public String getCurrentTheme() {
            return currentTheme;
        }

        @Override
        public void applyTheme(String packageName, IThemeApplyCallback callback) throws RemoteException {
            // From launcher version 10800 on the theme comes as {"PACKAGE_NAME": <package>}
            if (packageName != null && packageName.startsWith("{")) {
                try {
                    packageName = new JSONObject(packageName).getString("PACKAGE_NAME");
                } catch (JSONException e) {
                    packageName = null;
                }
            }
            int code = packageName == null ? 1 : answer;
            if (code == 0) {
                currentTheme = packageName;
            }
            if (code != NO_ANSWER && callback != null) {
                callback.onApplyResult(code);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
