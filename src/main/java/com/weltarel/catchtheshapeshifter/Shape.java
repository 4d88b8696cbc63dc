package com.weltarel.catchtheshapeshifter;

/**
 * A mesh of a level map: points (x, y, z), their texture coordinates (u, v) and the triangle
 * indices. nameHash names the texture entry drawn on it and, in ActorManager, the actor kind.
 */
public class Shape {
    public final int nameHash;
    public final int pointCount;
    public final float[] points;
    // texture coordinates, two floats a point
    public final float[] texCoords;
    public final short[] indices;

    Shape(int nameHash, float[] points, float[] texCoords, short[] indices) {
        this.nameHash = nameHash;
        this.pointCount = points.length / 3;
        this.points = points;
        this.texCoords = texCoords;
        this.indices = indices;
    }
}
