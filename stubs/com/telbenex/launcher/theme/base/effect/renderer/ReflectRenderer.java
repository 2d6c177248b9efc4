// Stand-in for the carousel's page renderer with a reflection (theme.base.effect.renderer); see
// PageRenderer.
package com.telbenex.launcher.theme.base.effect.renderer;

import com.censivn.C3DEngine.Engine;

public class ReflectRenderer extends PageRenderer {

    public ReflectRenderer(Engine engine) {
        super(engine);
    }
}
