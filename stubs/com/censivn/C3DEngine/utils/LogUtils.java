// Stand-in for the C3DEngine 3D engine (com.censivn.C3DEngine): debug logging.
package com.censivn.C3DEngine.utils;

import android.util.Log;

public class LogUtils {

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
