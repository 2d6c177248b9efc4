// Stand-in for the C3DEngine 3D engine (com.censivn.C3DEngine): a group of 3D objects.
package com.censivn.C3DEngine.coreapi.objects;

import com.censivn.C3DEngine.EngineContext;

public class ObjectContainer extends Object3d {

    public ObjectContainer(EngineContext context) {
        super(context);
    }
}
