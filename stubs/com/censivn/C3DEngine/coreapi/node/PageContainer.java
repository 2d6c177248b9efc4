// Stand-in for the C3DEngine 3D engine (com.censivn.C3DEngine): a scene whose children are pages
// laid side by side, one screen width apart from the current page.
package com.censivn.C3DEngine.coreapi.node;

import com.censivn.C3DEngine.Engine;
import com.censivn.C3DEngine.config.ScreenConfig;
import com.censivn.C3DEngine.coreapi.scene.EngineScene;

public class PageContainer extends EngineScene {

    public PageContainer(Engine engine) {
        super(engine);
    }

    public Engine getEngine() {
        return getScene();
    }

    public int getPageCount() {
        return children.size();
    }

    public void setCurrentPage(int page) {
        for (int i = 0; i < children.size(); i++) {
            children.get(i).getTranslation().x = (i - page) * ScreenConfig.width;
        }
        requestRender();
    }
}
