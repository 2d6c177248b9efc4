/*
 * Creates the main-thread handler and one background HandlerThread lazily on first use. post and
 * postDelayed get their handler through handler(), which initialises first, so calling initialize
 * explicitly is optional.
 */
package com.telbenex.launcher.cmbase.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * Posts work to a queue: queue 0 is the main looper, any other queue the one background worker.
 * Work is always posted, never run inline.
 */
public class TaskQueue {
    private static Handler mainHandler;
    private static Handler workHandler;

    /**
     * The synchronized null check ensures that only one worker thread is started, even when the
     * first calls come from several threads.
     */
    public static synchronized void initialize() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
            HandlerThread worker = new HandlerThread("CmInitializer");
            // The thread must be started before getLooper, which waits until the thread's looper
            // exists.
            worker.start();
            workHandler = new Handler(worker.getLooper());
        }
    }

    private static Handler handler(int queue) {
        initialize();
        return queue == 0 ? mainHandler : workHandler;
    }

    public static void post(int queue, Runnable r) {
        handler(queue).post(r);
    }

    public static void postDelayed(int queue, Runnable r, long delay) {
        handler(queue).postDelayed(r, delay);
    }
}
