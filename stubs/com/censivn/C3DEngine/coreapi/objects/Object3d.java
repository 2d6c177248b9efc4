// Stand-in for the C3DEngine 3D engine (com.censivn.C3DEngine): a 3D object, a node with a
// position, rotation and scale and the textures laid on it; it may hold child objects.
package com.censivn.C3DEngine.coreapi.objects;

import com.censivn.C3DEngine.EngineContext;
import com.censivn.C3DEngine.Engine;
import com.censivn.C3DEngine.api.element.Number3d;
import com.censivn.C3DEngine.api.element.Texture;
import com.censivn.C3DEngine.coreapi.node.GroupNode;

import java.util.ArrayList;
import java.util.List;

public class Object3d extends GroupNode {
    private final List<Texture> textures = new ArrayList<Texture>();

    public Object3d(EngineContext context) {
        super((Engine) context);
    }

    public EngineContext getEngineContext() {
        return getScene();
    }

    public Number3d position() {
        return getTranslation();
    }

    public Number3d rotation() {
        return getRotation();
    }

    public Number3d scale() {
        return getScale();
    }

    public List<Texture> textures() {
        return textures;
    }
}
