// Stand-in for the C3DEngine 3D engine (com.censivn.C3DEngine): a position, rotation (degrees) or
// scale on three axes.
package com.censivn.C3DEngine.api.element;

public class Number3d {
    public float x, y, z;

    public Number3d(float x, float y, float z) {
        set(x, y, z);
    }

    public void set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setAll(float x, float y, float z) {
        set(x, y, z);
    }
}
