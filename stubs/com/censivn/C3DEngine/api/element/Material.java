// Stand-in for the C3DEngine 3D engine (com.censivn.C3DEngine): a sprite's material, a texture.
package com.censivn.C3DEngine.api.element;

public class Material extends Texture {

    public Material(int textureId, boolean mipmap) {
        super(textureId, mipmap);
    }
}
