// Stand-in for the C3DEngine 3D engine (com.censivn.C3DEngine): a texture a node or a page image
// is cached in.
package com.censivn.C3DEngine.api.element;

public class CacheTexture extends Texture {

    public CacheTexture(int textureId, boolean mipmap) {
        super(textureId, mipmap);
    }
}
