// Stand-in for the C3DEngine 3D engine (com.censivn.C3DEngine): runs loading tasks on one
// background thread and posts their results back to the engine thread (the main looper).
package com.censivn.C3DEngine.coreapi.resource;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class TaskExecutor {
    private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "engine-tasks");
            thread.setDaemon(true);
            return thread;
        }
    });
    private final Handler engineThread = new Handler(Looper.getMainLooper());

    public void execute(Runnable task) {
        worker.execute(task);
    }

    /** False when the engine thread no longer takes tasks. */
    public boolean post(Runnable task) {
        return engineThread.post(task);
    }
}
