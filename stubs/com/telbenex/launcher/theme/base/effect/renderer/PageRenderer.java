// Stand-in for the GL page renderers of the carousel (theme.base.effect.renderer): draws a cached
// page texture at a size, scroll progress and offset. No GL here, so nothing is drawn.
package com.telbenex.launcher.theme.base.effect.renderer;

import com.censivn.C3DEngine.NativeAd2;

public abstract class PageRenderer {
    /** The engine would give the GL context; unused without GL. */
    public PageRenderer(NativeAd2 engine) {
    }

    public void draw(int textureId, int width, int height, float progress, float offset, float[] matrix) {
    }
}
