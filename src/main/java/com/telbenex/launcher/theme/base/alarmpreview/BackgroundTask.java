/*
 * Subclasses supply the load, apply and recycle steps. execute runs loadBitmap on an executor
 * worker, then tries to post applyBitmap through the same executor. When the post is refused,
 * recycleBitmap runs on the worker instead, so each result goes to exactly one of the two.
 */
package com.telbenex.launcher.theme.base.alarmpreview;

import com.censivn.C3DEngine.coreapi.resource.TaskExecutor;

/**
 * Loads a result on the engine's task executor, then applies it on the engine thread. A result
 * that can no longer be handed to the engine thread is recycled.
 *
 * @param <P> load parameters
 * @param <G> progress type (kept for the shape of the task, unused)
 * @param <R> loaded result
 */
public abstract class BackgroundTask<P, G, R> {
    private final TaskExecutor executor;

    public BackgroundTask(TaskExecutor executor) {
        this.executor = executor;
    }

    protected abstract R loadBitmap(P... params);

    protected abstract void recycleBitmap(R result);

    protected abstract void applyBitmap(R result);

    public void execute(final P... params) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final R result = loadBitmap(params);
                boolean posted = executor.post(new Runnable() {
                    @Override
                    public void run() {
                        applyBitmap(result);
                    }
                });
                if (!posted) {
                    recycleBitmap(result);
                }
            }
        });
    }
}
