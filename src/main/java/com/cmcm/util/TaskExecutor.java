/*
 * Runs an AsyncTask on the shared thread pool, so tasks can run in parallel rather than one after
 * another.
 */
package com.cmcm.util;

import android.os.AsyncTask;

public class TaskExecutor {
    public static <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
