package com.weltarel.catchtheshapeshifter;

/**
 * Walks a PathSprite's path, x, y, z triples joined by straight segments.
 */
public class PathSampler {
    /**
     * Moves progress by step (backward when reversed) and clamps it to 0..sprite.length. Progress
     * 0 is the first point and length the last; in between it runs along the path at an even
     * pace, so a progress of length / 2 is halfway along the path's total distance. Writes the
     * point into target and returns the new progress. A sprite without points leaves target as
     * it was.
     */
    public static float evaluatePath(float step, float progress, PathSprite sprite, boolean reversed, float[] target) {
        float length = sprite.length;
        float next = reversed ? progress - step : progress + step;
        if (next > length) {
            next = length;
        }
        if (next < 0.0f) {
            next = 0.0f;
        }
        float[] path = sprite.path;
        if (path == null || path.length < 3) {
            return next;
        }
        int last = path.length - 3;
        float total = 0.0f;
        for (int i = 0; i < last; i += 3) {
            total += segmentLength(path, i);
        }
        if (total <= 0.0f || length <= 0.0f) {
            // a single point, or points all in one place
            target[0] = path[0];
            target[1] = path[1];
            target[2] = path[2];
            return next;
        }
        float distance = next / length * total;
        for (int i = 0; i < last; i += 3) {
            float segment = segmentLength(path, i);
            if (distance <= segment || i + 3 >= last) {
                float t = segment > 0.0f ? distance / segment : 0.0f;
                if (t > 1.0f) {
                    t = 1.0f;
                }
                target[0] = path[i] + (path[i + 3] - path[i]) * t;
                target[1] = path[i + 1] + (path[i + 4] - path[i + 1]) * t;
                target[2] = path[i + 2] + (path[i + 5] - path[i + 2]) * t;
                break;
            }
            distance -= segment;
        }
        return next;
    }

    /**
     * Writes into out the point of the sprite's path nearest to point, measured on x and y only
     * (a camera path runs above the map it looks at); z comes from the path. A sprite without
     * points leaves out as it was.
     */
    public static void findClosestSegment(PathSprite sprite, float[] point, float[] out) {
        float[] path = sprite.path;
        if (path == null || path.length < 3) {
            return;
        }
        float bestX = path[0];
        float bestY = path[1];
        float bestZ = path[2];
        float dx = point[0] - bestX;
        float dy = point[1] - bestY;
        float best = dx * dx + dy * dy;
        for (int i = 0, last = path.length - 3; i < last; i += 3) {
            float ax = path[i];
            float ay = path[i + 1];
            float sx = path[i + 3] - ax;
            float sy = path[i + 4] - ay;
            float sq = sx * sx + sy * sy;
            float t = 0.0f;
            if (sq > 0.0f) {
                t = ((point[0] - ax) * sx + (point[1] - ay) * sy) / sq;
                if (t < 0.0f) {
                    t = 0.0f;
                } else if (t > 1.0f) {
                    t = 1.0f;
                }
            }
            float x = ax + sx * t;
            float y = ay + sy * t;
            dx = point[0] - x;
            dy = point[1] - y;
            float d = dx * dx + dy * dy;
            if (d < best) {
                best = d;
                bestX = x;
                bestY = y;
                bestZ = path[i + 2] + (path[i + 5] - path[i + 2]) * t;
            }
        }
        out[0] = bestX;
        out[1] = bestY;
        out[2] = bestZ;
    }

    private static float segmentLength(float[] path, int i) {
        float dx = path[i + 3] - path[i];
        float dy = path[i + 4] - path[i + 1];
        float dz = path[i + 5] - path[i + 2];
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
