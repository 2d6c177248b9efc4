// Stand-in for the C3DEngine 3D engine (com.censivn.C3DEngine): bitmap decoding.
package com.censivn.C3DEngine.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtils {

    public static Bitmap decodeResource(Context context, int resId) {
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }
}
