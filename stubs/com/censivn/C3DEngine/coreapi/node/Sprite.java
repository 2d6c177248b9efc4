// Stand-in for the C3DEngine 3D engine (com.censivn.C3DEngine): a flat node of a given size
// showing its materials.
package com.censivn.C3DEngine.coreapi.node;

import com.censivn.C3DEngine.Engine;
import com.censivn.C3DEngine.api.element.Material;

import java.util.ArrayList;
import java.util.List;

public class Sprite extends Node {
    private final List<Material> materials = new ArrayList<Material>();

    public Sprite(Engine scene, float width, float height) {
        super(scene);
        setSize(width, height);
    }

    public List<Material> getMaterials() {
        return materials;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setHeight(float height) {
        this.height = height;
    }
}
