package com.weltarel.catchtheshapeshifter;

/**
 * Per-vertex colours of a map sprite (r, g, b a point), found through PathSprite.color.
 */
public class Overlay {
    public final float[] values;

    Overlay(float[] values) {
        this.values = values;
    }
}
