// Stand-in for the C3DEngine 3D engine (com.censivn.C3DEngine): an animation run by the
// AnimationManager. With a target set it turns its node about the y axis to that angle; its
// callbacks get the (eased) progress from 0 to 1.
package com.censivn.C3DEngine.coreapi.animation;

import com.censivn.C3DEngine.coreapi.node.Node;

public class Animation {
    private int duration;
    private Easing easing;
    private float target = Float.NaN;
    private Node node;
    private float from;

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setEasing(Easing easing) {
        this.easing = easing;
    }

    public void setTarget(float target) {
        this.target = target;
    }

    public void onStart() {
    }

    public void onUpdate(float t) {
    }

    public void onComplete() {
    }

    int getDuration() {
        return duration;
    }

    Easing getEasing() {
        return easing;
    }

    void begin(Object object) {
        if (object instanceof Node && !Float.isNaN(target)) {
            node = (Node) object;
            from = node.getRotation().y;
        }
    }

    void step(float t) {
        if (node != null) {
            node.getRotation().y = from + (target - from) * t;
            node.requestRender();
        }
        onUpdate(t);
    }
}
