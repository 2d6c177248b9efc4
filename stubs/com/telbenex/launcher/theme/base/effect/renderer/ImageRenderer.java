// Stand-in for the carousel's plain page renderer (theme.base.effect.renderer); see PageRenderer.
package com.telbenex.launcher.theme.base.effect.renderer;

import com.censivn.C3DEngine.Engine;

public class ImageRenderer extends PageRenderer {

    public ImageRenderer(Engine engine) {
        super(engine);
    }
}
