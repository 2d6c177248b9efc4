/*
 * Two shared executors: a handler on the main looper for UI work, and a cached pool of daemon
 * threads that adds threads as needed and reuses idle ones.
 */
package com.cmcm.util;

import android.os.Handler;
import android.os.Looper;

import com.cmcm.utils.ad.ThreadFactoryUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadHelper {
    /**
     * Bound to the main looper whichever thread first loads the class.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final ExecutorService background = Executors.newCachedThreadPool(
            ThreadFactoryUtil.newThreadFactory("ThreadHelper: background"));

    public static void runOnMainThread(Runnable r) {
        mainHandler.post(r);
    }

    public static void runInBackground(Runnable r) {
        background.execute(r);
    }
}
