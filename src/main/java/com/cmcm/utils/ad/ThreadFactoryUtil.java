/*
 * Builds thread factories that give each pool recognizable thread names.
 */
package com.cmcm.utils.ad;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadFactoryUtil {
    /** Daemon threads named after the pool, numbered from 1. */
    public static ThreadFactory newThreadFactory(final String name) {
        return new ThreadFactory() {
            // Each factory has its own counter, atomic because a pool may create threads from
            // several threads at once.
            private final AtomicInteger count = new AtomicInteger();

            @Override
            public Thread newThread(Runnable r) {
                // The first thread is "<name> #1", the next "<name> #2".
                Thread thread = new Thread(r, name + " #" + count.incrementAndGet());
                // Daemon threads do not keep the JVM running at exit.
                thread.setDaemon(true);
                return thread;
            }
        };
    }
}
