// Stand-in for the C3DEngine 3D engine (com.censivn.C3DEngine): an animation's easing; without
// one an animation runs linearly.
package com.censivn.C3DEngine.coreapi.animation;

public enum Easing {
    EASE_IN_OUT
}
