// Stand-in for the C3DEngine 3D engine (com.censivn.C3DEngine): the model matrix stack of a draw.
// No GL: the matrix is only computed.
package com.censivn.C3DEngine.common.gl;

import android.opengl.Matrix;

import com.censivn.C3DEngine.api.element.Number3d;

import java.util.ArrayDeque;

public class GLState {
    public static float[] matrix = new float[16];
    private static final ArrayDeque<float[]> stack = new ArrayDeque<float[]>();

    static {
        Matrix.setIdentityM(matrix, 0);
    }

    public static void begin() {
        stack.push(matrix.clone());
    }

    public static void setTransform(Number3d translation, Number3d rotation) {
        Matrix.translateM(matrix, 0, translation.x, translation.y, translation.z);
        Matrix.rotateM(matrix, 0, rotation.x, 1, 0, 0);
        Matrix.rotateM(matrix, 0, rotation.y, 0, 1, 0);
        Matrix.rotateM(matrix, 0, rotation.z, 0, 0, 1);
    }

    public static void end() {
        matrix = stack.pop();
    }
}
