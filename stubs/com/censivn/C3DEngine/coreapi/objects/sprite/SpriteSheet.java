// Stand-in for the C3DEngine 3D engine (com.censivn.C3DEngine): a sheet texture of the given size
// cut into rows x columns frames, one child sprite per frame.
package com.censivn.C3DEngine.coreapi.objects.sprite;

import com.censivn.C3DEngine.EngineContext;
import com.censivn.C3DEngine.coreapi.objects.ObjectContainer;

public class SpriteSheet extends ObjectContainer {
    private final Sprite[] sprites;

    public SpriteSheet(EngineContext context, int rows, int columns, int sheetWidth, int sheetHeight) {
        super(context);
        setSize(sheetWidth, sheetHeight);
        int frameWidth = sheetWidth / columns, frameHeight = sheetHeight / rows;
        sprites = new Sprite[rows * columns];
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = new Sprite(context);
            sprites[i].setRegion(i % columns * frameWidth, i / columns * frameHeight, frameWidth, frameHeight);
            addChild(sprites[i]);
        }
    }

    public Sprite getSprite(int index) {
        return sprites[index];
    }
}
