// Stand-in for the C3DEngine 3D engine (com.censivn.C3DEngine): a flat rectangle of a given size.
package com.censivn.C3DEngine.coreapi.objects;

import com.censivn.C3DEngine.EngineContext;

public class Plane extends Object3d {

    public Plane(EngineContext context, float width, float height) {
        super(context);
        setSize(width, height);
    }

    public void setDoubleSided(boolean doubleSided) {
        // no faces are culled without GL, so both sides always show
    }
}
