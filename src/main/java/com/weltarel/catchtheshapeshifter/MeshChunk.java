package com.weltarel.catchtheshapeshifter;

/**
 * A contiguous slice of vertex/index arrays belonging to one {@link TextureBatch}. Each chunk uses a cursor
 *  (floatOffset, baseVertex, indexOffset) for appending. {@link RenderBatch#obtainChunk} selects or creates a chunk of sufficient capacity.
 * <ul>
 *   <li>Capacity = floatCapacity floats / indexCapacity indices per chunk</li>
 *   <li>floatOffset = write cursor for vertex data</li>
 *   <li>baseVertex = vertex index base for index buffer</li>
 *   <li>indexOffset = write cursor for index data</li>
 * </ul>
 */
public class MeshChunk {
    public short[] indices;
    public int floatOffset;
    final RenderBatch owner;
    public float[] vertices;
    /**
     * With 9-float vertices, floatOffset stays at 9 times baseVertex.
     */
    public int baseVertex;
    public int indexOffset;
    public int indexCapacity;
    public int floatCapacity;
    public TextureBatch group;

    /**
     * Array sizes follow the arguments, so the capacity fields equal the array lengths and
     * obtainChunk's free-space test bounds every write.
     */
    public MeshChunk(RenderBatch render, TextureBatch batch, int floatCount, int indexCount) {
        this.owner = render;
        this.vertices = new float[13824];
        this.indices = new short[1536];
        this.group = batch;
        this.baseVertex = 0;
        this.indexOffset = 0;
        this.floatOffset = 0;
        this.floatCapacity = floatCount;
        this.indexCapacity = indexCount;
        this.vertices = new float[floatCount];
        this.indices = new short[indexCount];
    }

    /** Resets all cursors to zero so the chunk can be reused without shrinking. */
    public void resetCounters() {
        this.floatOffset = 0;
        this.baseVertex = 0;
        this.indexOffset = 0;
    }
}
