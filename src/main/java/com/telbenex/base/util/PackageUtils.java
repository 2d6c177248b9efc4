/*
 * Checks whether a package is installed by asking PackageManager for its info;
 * NameNotFoundException means it is absent, so false is returned.
 */
package com.telbenex.base.util;

import android.content.pm.PackageManager;

public class PackageUtils {
    public static boolean isInstalled(PackageManager pm, String packageName) {
        try {
            pm.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
