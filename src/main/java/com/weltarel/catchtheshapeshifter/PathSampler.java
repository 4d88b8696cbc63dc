package com.weltarel.catchtheshapeshifter;

public class PathSampler {
    public static float evaluatePath(float step, float progress, PathSprite sprite, boolean reversed, float[] target) {
        return 0;
    }

    public static void findClosestSegment(PathSprite sprite, float[] point, float[] out) {
    }
}
