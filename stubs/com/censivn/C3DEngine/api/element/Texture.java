// Stand-in for the C3DEngine 3D engine (com.censivn.C3DEngine): a texture. No GL: it holds its own
// copy of the bitmap, its size and an id (0 = nothing loaded yet).
package com.censivn.C3DEngine.api.element;

import android.graphics.Bitmap;
import android.util.SparseArray;

public class Texture {
    private static int lastId;
    /** The bitmaps loaded, by texture id, for the renderers. */
    public static final SparseArray<Bitmap> BITMAPS = new SparseArray<>();

    public int textureId;
    public int width, height;
    public Bitmap bitmap;

    /** mipmap has no meaning without GL. */
    public Texture(int textureId, boolean mipmap) {
        this.textureId = textureId;
    }

    public static synchronized int newId() {
        return ++lastId;
    }
}
