// Stand-in for the GL page renderers of the carousel (theme.base.effect.renderer): draws a cached
// page texture at a size, scroll progress and offset. No GL here: the page is handed flat to the
// engine's view.
package com.telbenex.launcher.theme.base.effect.renderer;

import com.censivn.C3DEngine.Engine;
import com.censivn.C3DEngine.api.element.Texture;

public abstract class PageRenderer {
    private final Engine engine;

    public PageRenderer(Engine engine) {
        this.engine = engine;
    }

    public void draw(int textureId, int width, int height, float progress, float offset, float[] matrix) {
        if (Texture.BITMAPS.get(textureId) != null) {
            engine.getEngineView().drawPage(Texture.BITMAPS.get(textureId), width, height, progress);
        }
    }
}
