// Stand-in for the C3DEngine 3D engine (com.censivn.C3DEngine): what the engine hands its objects,
// the Android context, the texture manager and the background task executor.
package com.censivn.C3DEngine;

import android.content.Context;

import com.censivn.C3DEngine.coreapi.resource.TaskExecutor;
import com.censivn.C3DEngine.coreapi.resource.TextureManager;

public class EngineContext {
    private final Context context;
    private final TextureManager textureManager = new TextureManager();
    private final TaskExecutor taskExecutor = new TaskExecutor();

    public EngineContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public TaskExecutor getTaskExecutor() {
        return taskExecutor;
    }
}
