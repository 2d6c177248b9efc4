// Stand-in for the C3DEngine 3D engine (com.censivn.C3DEngine): a node with children, drawn and
// offered touches in turn (top child first). Its cache texture takes its size; no GL, so it holds
// no pixels.
package com.censivn.C3DEngine.coreapi.node;

import android.view.MotionEvent;

import com.censivn.C3DEngine.Engine;
import com.censivn.C3DEngine.api.element.CacheTexture;
import com.censivn.C3DEngine.api.element.Texture;

import java.util.ArrayList;
import java.util.List;

public class GroupNode extends Node {
    protected final List<Node> children = new ArrayList<Node>();
    private CacheTexture cache;

    public GroupNode(Engine scene) {
        super(scene);
    }

    public void addChild(Node child) {
        children.add(child);
    }

    @Override
    public void draw() {
        if (isVisible()) {
            update();
            for (Node child : children) {
                child.draw();
            }
        }
    }

    public CacheTexture updateCache() {
        if (cache == null) {
            cache = new CacheTexture(Texture.newId(), false);
        }
        draw();
        cache.width = (int) width;
        cache.height = (int) height;
        return cache;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (!isVisible()) {
            return false;
        }
        for (int i = children.size() - 1; i >= 0; i--) {
            if (children.get(i).dispatchTouchEvent(event)) {
                return true;
            }
        }
        return super.dispatchTouchEvent(event);
    }
}
