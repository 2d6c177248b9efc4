// Stand-in for the C3DEngine 3D engine (com.censivn.C3DEngine): one frame of a sprite sheet, sized
// to the region of the sheet it shows (no GL: the region's place is not used).
package com.censivn.C3DEngine.coreapi.objects.sprite;

import com.censivn.C3DEngine.EngineContext;
import com.censivn.C3DEngine.coreapi.objects.Object3d;

public class Sprite extends Object3d {

    public Sprite(EngineContext context) {
        super(context);
    }

    public void setRegion(int x, int y, int width, int height) {
        setSize(width, height);
    }
}
