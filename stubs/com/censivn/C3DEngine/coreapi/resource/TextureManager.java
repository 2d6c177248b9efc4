// Stand-in for the C3DEngine 3D engine (com.censivn.C3DEngine): loads bitmaps into textures. No GL:
// the texture keeps a copy of the bitmap (the callers recycle theirs) and gets a fresh id.
package com.censivn.C3DEngine.coreapi.resource;

import android.graphics.Bitmap;

import com.censivn.C3DEngine.api.element.CacheTexture;
import com.censivn.C3DEngine.api.element.Material;
import com.censivn.C3DEngine.api.element.Texture;

public class TextureManager {

    public Texture createTexture(Bitmap bitmap, boolean mipmap) {
        Texture texture = new Texture(0, mipmap);
        load(texture, bitmap);
        return texture;
    }

    public void loadTexture(CacheTexture texture, Bitmap bitmap) {
        load(texture, bitmap);
    }

    public void bindBitmap(Material material, Bitmap bitmap) {
        load(material, bitmap);
    }

    private void load(Texture texture, Bitmap bitmap) {
        texture.bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        texture.width = bitmap.getWidth();
        texture.height = bitmap.getHeight();
        texture.textureId = Texture.newId();
        Texture.BITMAPS.put(texture.textureId, texture.bitmap);
    }
}
