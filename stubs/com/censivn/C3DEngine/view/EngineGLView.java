// Stand-in for the C3DEngine 3D engine (com.censivn.C3DEngine): the engine's view. A plain View
// (no GL surface) that sizes the screen config, keeps the frame loop going while attached and
// hands touch events to the scene's gesture listeners. It shows each frame's pages flat, as the
// renderers hand them on.
package com.censivn.C3DEngine.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.censivn.C3DEngine.Engine;
import com.censivn.C3DEngine.config.ScreenConfig;

import java.util.ArrayList;
import java.util.List;

public class EngineGLView extends View {
    private final Engine engine;
    private final List<Bitmap> frameBitmaps = new ArrayList<>();
    private final List<RectF> frameRects = new ArrayList<>();

    public EngineGLView(Context context, Engine engine) {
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

    public void startFrame() {
        frameBitmaps.clear();
        frameRects.clear();
        invalidate();
    }

    /** A page of this frame: its bitmap at its size, centred, shifted by its scroll progress. */
    public void drawPage(Bitmap bitmap, int width, int height, float progress) {
        float left = (getWidth() - width) / 2f + progress * getWidth();
        float top = (getHeight() - height) / 2f;
        frameBitmaps.add(bitmap);
        frameRects.add(new RectF(left, top, left + width, top + height));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < frameBitmaps.size(); i++) {
            canvas.drawBitmap(frameBitmaps.get(i), null, frameRects.get(i), null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return engine.getScene() != null && engine.getScene().dispatchTouchEvent(event);
    }
}
