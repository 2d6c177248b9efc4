// Stand-in for the C3DEngine 3D engine (com.censivn.C3DEngine): the root node the engine draws
// every frame and hands touches to.
package com.censivn.C3DEngine.coreapi.scene;

import com.censivn.C3DEngine.Engine;
import com.censivn.C3DEngine.coreapi.node.GroupNode;

public class EngineScene extends GroupNode {

    public EngineScene(Engine engine) {
        super(engine);
    }
}
