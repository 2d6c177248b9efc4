// Stand-in for the C3DEngine 3D engine (com.censivn.C3DEngine): the engine's view. A plain View
// (no GL surface) that sizes the screen config, keeps the frame loop going while attached and
// hands touch events to the scene's gesture listeners.
package com.censivn.C3DEngine.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.censivn.C3DEngine.NativeAd2;
import com.censivn.C3DEngine.config.ScreenConfig;

public class EngineGLView extends View {
    private final NativeAd2 engine;

    public EngineGLView(Context context, NativeAd2 engine) {
        super(context);
        this.engine = engine;
    }

    public void setZOrderOnTop(boolean onTop) {
        setTranslationZ(onTop ? 1f : 0f);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        ScreenConfig.width = ScreenConfig.viewportWidth = w;
        ScreenConfig.height = h;
        engine.requestRender();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        engine.requestRender();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return engine.getScene() != null && engine.getScene().dispatchTouchEvent(event);
    }
}
