/*
 * Static checks: the format of a position id, and whether the device has the WebView feature.
 */
package com.cmcm.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public class CheckUtil {
    /** A position id is a non-empty string of digits. */
    public static boolean isValidPosId(String posId) {
        // "1001" passes, while null, "", "-1" and "10a" fail.
        return !TextUtils.isEmpty(posId) && TextUtils.isDigitsOnly(posId);
    }

    /** True when the device has no WebView to run pages in. */
    public static boolean isWebViewDisabled(Context context) {
        return !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WEBVIEW);
    }
}
