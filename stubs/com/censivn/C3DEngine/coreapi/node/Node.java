// Stand-in for the C3DEngine 3D engine (com.censivn.C3DEngine): a scene node holding its
// translation, rotation, scale, size, visibility and gesture listener. No GL: drawing a node
// updates it, and the GL state hooks have nothing to set.
package com.censivn.C3DEngine.coreapi.node;

import android.view.MotionEvent;

import com.censivn.C3DEngine.Engine;
import com.censivn.C3DEngine.api.element.Number3d;
import com.censivn.C3DEngine.coreapi.gesture.GestureListener;

public class Node {
    private final Engine scene;
    private final Number3d translation = new Number3d(0, 0, 0);
    private final Number3d rotation = new Number3d(0, 0, 0);
    private final Number3d scale = new Number3d(1, 1, 1);
    protected float width, height;
    private boolean visible = true;
    private boolean enabled = true;
    private GestureListener gestureListener;

    public Node(Engine scene) {
        this.scene = scene;
    }

    public Engine getScene() {
        return scene;
    }

    public Number3d getTranslation() {
        return translation;
    }

    public Number3d getRotation() {
        return rotation;
    }

    public Number3d getScale() {
        return scale;
    }

    public void setSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void initialize() {
        visible = true;
        enabled = true;
        requestRender();
    }

    public void setGestureListener(GestureListener listener) {
        gestureListener = listener;
    }

    public void requestRender() {
        scene.requestRender();
    }

    public void update() {
        onUpdate();
    }

    public void onUpdate() {
    }

    public void draw() {
        if (visible) {
            update();
        }
    }

    public void preTransform() {
    }

    public void postTransform() {
    }

    public void preDraw() {
    }

    public void postDraw() {
    }

    /** The node takes the event when it is visible, enabled and has a gesture listener. */
    public boolean dispatchTouchEvent(MotionEvent event) {
        return visible && enabled && gestureListener != null && gestureListener.onTouchEvent(event);
    }
}
