package com.weltarel.catchtheshapeshifter;

import java.util.ArrayList;

/**
 * Per-texture mesh group storing a list of {@link MeshChunk} nodes and tracking a current-chunk cursor, an idle frame count and a used index counter.
 * Managed by {@link RenderBatch}.
 */
public class TextureBatch {
    public int usedIndices;
    ArrayList chunks;
    public int currentChunk;
    final RenderBatch batch;
    public final int textureId;
    private int idleFrames;

    TextureBatch(RenderBatch render, int key) {
        this.batch = render;
        this.chunks = new ArrayList();
        this.textureId = key;
        this.currentChunk = 0;
        this.usedIndices = 0;
        this.idleFrames = 0;
    }

    /**
     * Called after each frame to reset all chunks for reuse.
     * - If any geometry was written, clear the idle counter and return false.
     * - If no geometry was written for 4 consecutive calls, reset the idle counter and return true.
     */
    public boolean tickIdle() {
        boolean shouldClear;
        // usedIndices is the number of indices written to this group this frame.
        if (this.usedIndices <= 0) {
            this.idleFrames++;
            if (this.idleFrames >= 4) { // Idle for 4 consecutive frames
                this.idleFrames = 0;
                shouldClear = true;
            } else {
                shouldClear = false;
            }
        } else {
            // Geometry was written — reset idle counter
            this.idleFrames = 0;
            shouldClear = false;
        }
        // Every chunk is rewound, so obtainChunk reuses them from the first.
        for (Object chunkObj : this.chunks) {
            MeshChunk chunk = (MeshChunk) chunkObj;
            chunk.resetCounters();
        }
        this.usedIndices = 0; // Resets current-frame geometry counters.
        this.currentChunk = 0;
        return shouldClear;
    }
}
