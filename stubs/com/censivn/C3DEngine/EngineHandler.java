// Stand-in for the C3DEngine 3D engine (com.censivn.C3DEngine): the engine thread, its event
// dispatcher and its handler. The engine thread is the main looper here.
package com.censivn.C3DEngine;

import android.os.Handler;
import android.os.Looper;

public class EngineHandler extends Handler {

    public EngineHandler() {
        super(Looper.getMainLooper());
    }

    public void queueEvent(Runnable event) {
        post(event);
    }

    public void runDelayed(Runnable task, long delayMillis) {
        postDelayed(task, delayMillis);
    }
}
