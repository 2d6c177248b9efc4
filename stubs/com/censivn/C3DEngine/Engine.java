// Stand-in for the C3DEngine 3D engine (com.censivn.C3DEngine): the engine itself, one per
// process, with its view, its scene and its frame loop. No GL: a frame steps the scene on the main
// looper, every 16 ms while the view is attached or a render is requested.
package com.censivn.C3DEngine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;

import com.censivn.C3DEngine.config.ScreenConfig;
import com.censivn.C3DEngine.coreapi.scene.EngineScene;
import com.censivn.C3DEngine.view.EngineGLView;

public class Engine extends EngineContext {
    private static Engine instance;

    private final EngineHandler handler = new EngineHandler();
    private final EngineGLView engineView;
    private EngineScene scene;

    private final Handler frames = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (scene != null) {
                engineView.startFrame();
                scene.draw();
            }
            if (engineView.isAttachedToWindow()) {
                requestRender();
            }
        }
    };

    public Engine(Context context) {
        super(context);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        ScreenConfig.screenWidth = ScreenConfig.width = ScreenConfig.viewportWidth = metrics.widthPixels;
        ScreenConfig.screenHeight = ScreenConfig.height = metrics.heightPixels;
        engineView = new EngineGLView(context, this);
        instance = this;
    }

    public static Engine getInstance() {
        return instance;
    }

    public Engine getEngine() {
        return this;
    }

    public EngineGLView getEngineView() {
        return engineView;
    }

    public EngineHandler getHandler() {
        return handler;
    }

    public EngineHandler getRenderThread() {
        return handler;
    }

    public EngineHandler getDispatcher() {
        return handler;
    }

    public EngineScene getScene() {
        return scene;
    }

    public void setScene(EngineScene scene) {
        this.scene = scene;
        requestRender();
    }

    public void requestRender() {
        if (!frames.hasMessages(0)) {
            frames.sendEmptyMessageDelayed(0, 16);
        }
    }
}
