package com.weltarel.catchtheshapeshifter;

/**
 * Fixed-capacity block of sprite data (up to 987 sprites per block), filled by {@link RenderBatch#loadSprites} and reused across frames.
 * Each sprite occupies 14 floats in {@link #vertices}.
 */
public class SpriteBlock {
    float[] vertices;
    int count;
    final RenderBatch batch;

    SpriteBlock(RenderBatch render) {
        this.batch = render;
        // 987 sprites of 14 floats each is 13818 floats.
        this.vertices = new float[13818];
        this.count = 0;
    }
}
