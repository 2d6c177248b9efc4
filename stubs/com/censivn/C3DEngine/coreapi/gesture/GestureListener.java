// Stand-in for the C3DEngine 3D engine (com.censivn.C3DEngine): the gestures on a node, read from
// the touch events of the engine view through Android's GestureDetector.
package com.censivn.C3DEngine.coreapi.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.censivn.C3DEngine.coreapi.node.Node;

public class GestureListener {
    protected Node target;
    private GestureDetector detector;

    public GestureListener(Node target) {
        this.target = target;
    }

    public void onDown(MotionEvent event) {
    }

    public void onUp(MotionEvent event) {
    }

    public void onTap(MotionEvent event) {
    }

    public void onScroll(MotionEvent from, MotionEvent to, float distanceX, float distanceY) {
    }

    /** Every move of a drag, with the down event and the current one. */
    public void onDrag(MotionEvent from, MotionEvent to) {
    }

    public void onFling(MotionEvent from, MotionEvent to, float velocityX, float velocityY) {
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (detector == null) {
            detector = new GestureDetector(target.getScene().getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    GestureListener.this.onDown(e);
                    return true;
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    onTap(e);
                    return true;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    GestureListener.this.onScroll(e1, e2, distanceX, distanceY);
                    onDrag(e1, e2);
                    return true;
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    GestureListener.this.onFling(e1, e2, velocityX, velocityY);
                    return true;
                }
            });
        }
        detector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            onUp(event);
        }
        return true;
    }
}
