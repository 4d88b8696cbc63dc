/*
 * Turns textured geometry into interleaved vertex data of 9 floats per vertex (position xyz, atlas
 * uv, rgb, alpha) plus short index lists, filed per texture id into groups of fixed-size chunks.
 * Each add method asks obtainChunk for a chunk with room, writes vertices at the chunk's float
 * cursor, offsets the caller's local indices by the chunk's base vertex, then advances the chunk's
 * three cursors and the group's used-index count. Between frames, recycle either rewinds every
 * chunk for reuse or drops all groups through clear. Sprite data goes separately into reusable
 * fixed-size blocks, and a synchronized state gate lets a render phase start only after a game
 * phase has ended.
 */
package com.weltarel.catchtheshapeshifter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Collects vertex and index data per texture in {@link TextureBatch} groups of {@link MeshChunk} buffers,
 * and keeps a list of {@link SpriteBlock} instances reused across frames.
 * Only one of the game or render phase may hold the batch at a time via {@link #transitionTo}/{@link #endState}.
 */
public class RenderBatch {
    /**
     * Sprite blocks, grown on demand by loadSprites and never shrunk here.
     */
    private List blocks;
    public int index;
    /**
     * currentKey and currentGroup cache the last texture id looked up, so runs of geometry with
     * one texture skip the map lookup; clear and recycle reset both.
     */
    private int currentKey;
    /**
     * Number of sprites copied by the last loadSprites call; clear and recycle set it back to
     * zero.
     */
    private int spriteCount;
    /**
     * Set when a game phase ends and cleared when a non-render phase begins, so transitionTo
     * admits kRender only while the data written by the last game phase is in place.
     */
    private boolean gameStarted;
    private TextureBatch currentGroup;
    private RenderState state;
    /**
     * Maps an Integer texture id to its TextureBatch.
     */
    private HashMap groups;
    /**
     * Static scratch matrix shared by every instance and every transform method; each call
     * rebuilds it completely before use.
     */
    private static float[] tempMatrix = new float[16];
    private float[] matrix;

    RenderBatch(int index) {
        this.blocks = new ArrayList();
        this.matrix = new float[16];
        this.index = index;
        this.gameStarted = false;
        this.state = RenderState.kNone;
        this.groups = new HashMap();
    }

    /**
     * Picks the chunk the next write goes to, starting at the group's currentChunk (clamped to the
     * last chunk) and moving forward at most one chunk when the request does not fit. Example: a
     * chunk holding 1500 of its 1536 indices has 36 left, so a 42-index request steps to the next
     * chunk, or allocates a new 13824-float, 1536-index chunk if none follows. The chosen position
     * is saved so later calls in the frame do not rescan earlier, fuller chunks.
     */
    private MeshChunk obtainChunk(int textureId, int floatCount, int indexCount) {
        MeshChunk chunk;
        TextureBatch group;
        // Cache hit: same texture as the previous request, so the stored group is reused without a
        // map lookup.
        if (this.currentKey == textureId) {
            group = this.currentGroup;
        } else {
            group = (TextureBatch) this.groups.get(Integer.valueOf(textureId));
            if (group == null) {
                group = new TextureBatch(this, textureId);
                this.groups.put(Integer.valueOf(textureId), group);
            }
            this.currentGroup = group;
            this.currentKey = textureId;
        }
        ArrayList chunks = group.chunks;
        int size = chunks.size();
        int value = group.currentChunk;
        int i2;
        // A group with no chunks yet always gets a fresh one at position 0.
        if (size == 0) {
            chunk = new MeshChunk(this, group, 13824, 1536);
            chunks.add(chunk);
            i2 = 0;
        } else {
            // currentChunk can point past the list end; clamping to size - 1 resumes from the last
            // existing chunk.
            if (size <= value) {
                i2 = size - 1;
            } else {
                i2 = value;
            }
            chunk = (MeshChunk) chunks.get(i2);
            int i3 = chunk.indexCapacity - chunk.indexOffset;
            int i4 = chunk.floatCapacity - chunk.floatOffset;
            if (indexCount > i3 || floatCount > i4) {
                i2++;
                if (size <= i2) {
                    chunk = new MeshChunk(this, group, 13824, 1536);
                    chunks.add(chunk);
                } else {
                    chunk = (MeshChunk) chunks.get(i2);
                }
            }
        }
        group.currentChunk = i2;
        return chunk;
    }


                                /**
                                 * Appends interleaved 9-float vertices for a mesh to the given output buffer,
                                 * applying TRS transform, texture atlas UVs, and uniform color/alpha.
                                 * If the buffer holds fewer than 9*pointCount floats, nothing is written.
                                 */
    public static void appendModelVertices(float[] translation, float[] rotation, float[] scale, float alpha, Texture texture, Shape shape, float[] vertexColors, float[] writeInto) {
        int  pointCount;
        float  u;
        float  v;
        float  mappedU;
        float  mappedV;
        int  i=0;
        float[]  colors;

        pointCount = shape.pointCount;
        if (writeInto.length < pointCount * 9) {
            // Buffer too small to accommodate all vertices — bail out to avoid overflow.
            return;
        }

        if (texture == null) {
            // Look up the atlas texture region for this shape if not provided by the caller.
            texture = GameThread.instance.textureTable.find(shape.nameHash);
            if (texture == null) { return; }
        }

        // The model transform is built as a Z rotation, then Y and X rotations only when nonzero,
        // then a per-column scale and a translation, so transformPoint applies all of them in one
        // pass per point.
        VectorMath.setRotationZ(tempMatrix, rotation[2]);
        if  (rotation[1] != 0.0f) {
            VectorMath.rotateY(tempMatrix, rotation[1]);
        }
        if (rotation[0] != 0.0f) {
            VectorMath.rotateX(tempMatrix, rotation[0]);
        }
        VectorMath.scaleMatrixColumns(tempMatrix, scale);
        VectorMath.addTranslation(tempMatrix, translation);
        // Each point reads 3 position floats and 2 uv floats and writes 9 floats, so after n
        // points outOffset is 9n and writeInto must hold at least 9 * pointCount floats, as
        // checked above.
        int shapeIdx = 0;           // Read index into shape.points (stride 3)
        int outOffset = 0;          // Write index into writeInto (stride 9)
        int uvIdx = 0;              // Read pointer into shape.texCoords (stride 2)
        for (int j = 0; j < pointCount; j++) {
            VectorMath.transformPoint(tempMatrix, shape.points, shapeIdx, writeInto, outOffset);
            shapeIdx += 3;
            outOffset += 3; // skip the transformed position

            // Map raw UV coordinates into the atlas region (u/v are offset + scale).
            u = shape.texCoords[uvIdx++];
            v = shape.texCoords[uvIdx++];
            mappedU = (u * texture.scaleX) + texture.offsetX;
            mappedV = (v * texture.scaleY) + texture.offsetY;
            writeInto[outOffset++] = mappedU;
            writeInto[outOffset++] = mappedV;
            // With vertexColors each point consumes 3 color floats; without them the color is
            // white, and alpha is the same for every point either way.
            if (vertexColors != null) {
                colors = vertexColors;
                writeInto[outOffset++] = colors[i++];
                writeInto[outOffset++] = colors[i++];
                writeInto[outOffset++] = colors[i++];
            } else {
                writeInto[outOffset++] = 1.0f;
                writeInto[outOffset++] = 1.0f;
                writeInto[outOffset++] = 1.0f;
            }
            writeInto[outOffset++] = alpha;
        }
    }

    /**
     * Drops every group and its chunks, and the cached group, so the next frame allocates new
     * chunks; sprite blocks are kept.
     */
    public void clear() {
        // Entries whose value is null are removed; each remaining group has its chunk list emptied
        // before the map itself is cleared.
        Iterator it = this.groups.entrySet().iterator();
        while (it.hasNext()) {
            TextureBatch batch = (TextureBatch) ((Map.Entry) it.next()).getValue();
            if (batch == null) {
                it.remove();
            } else {
                batch.chunks.clear();
            }
        }
        this.groups.clear();
        this.spriteCount = 0;
        this.currentGroup = null;
        this.currentKey = 0;
    }

    /**
     * Copies caller-built vertices as they are, so verts must already use the 9-float layout and
     * indices must count from 0 within this mesh. Example: a 36-float, 6-index mesh written when
     * baseVertex is 8 stores its index 0 as 8, then the chunk's baseVertex becomes 12.
     */
    public void addMesh(int texId, float[] verts, short[] indices) {
        int  floatCount = verts.length;
        int  indexCount = indices.length;
        MeshChunk meshChunk = obtainChunk(texId, floatCount, indexCount);
        if (meshChunk != null) {
            System.arraycopy(verts, 0, meshChunk.vertices, meshChunk.floatOffset, floatCount);
            int baseVertex = meshChunk.baseVertex;
            int i = meshChunk.indexOffset;
            for (int k = 0; k < indexCount; k++) {
                // A chunk holds at most 13824 / 9 = 1536 vertices, so baseVertex plus a mesh-local
                // index stays within short range.
                meshChunk.indices[i] = (short) (indices[k] + baseVertex);
                i++;
            }
            meshChunk.floatOffset += floatCount;
            meshChunk.indexOffset += indexCount;
            // 9 floats per vertex
            meshChunk.baseVertex += floatCount / 9;
            meshChunk.group.usedIndices += indexCount;
        }
    }

    /**
     * Each list entry is a float array whose first 14 floats are copied, so each sprite takes 14
     * floats and a full block of 987 sprites fills exactly 13818 floats.
     */
    public void loadSprites(List list) {
        SpriteBlock b;
        int  spriteNum2;
        int  temp;

        this.spriteCount = 0;
        int spriteNum = list.size();
        if (spriteNum != 0) {
            // Spread sprites across SpriteBlock instances of at most 987 sprites each.
            int targetBlockNum = ((spriteNum - 1) / 987) + 1;
            int blockCount = this.blocks.size();
            int listIndex = 0;
            int blockNum = 0;
            while (blockNum < targetBlockNum) {
                // Existing blocks are reused in order and new ones are appended only when the list
                // runs short; blocks past the needed count keep their old data and count.
                if (blockNum >= blockCount) {
                    b = new SpriteBlock(this);
                    this.blocks.add(b);
                    blockCount++;
                } else {
                    b = (SpriteBlock) this.blocks.get(blockNum);
                }
                // spriteNum2 carries the sprites left over for the next block while this block
                // takes at most 987.
                if (spriteNum > 987) {
                    spriteNum2 = spriteNum - 987;
                    spriteNum = 987;
                } else {
                    spriteNum2 = 0;
                }
                b.count = spriteNum;
                int out = 0;
                temp = 0;
                while (temp < spriteNum) {
                    float[] floats = (float[]) list.get(listIndex++);
                    this.spriteCount++;
                    int i = 0;
                    while (i < 14) {
                        b.vertices[out] = floats[i];
                        i++;
                        out++;
                    }
                    temp++;
                }
                blockNum++;
                spriteNum = spriteNum2;
            }
        }
    }

    /**
     * With clearAll false, chunks stay allocated and tickIdle rewinds each group's cursors, so the
     * next frame overwrites the same arrays instead of allocating new ones.
     */
    public void recycle(boolean clearAll) {
        if (clearAll) {
            clear();
        } else {
            Iterator it = this.groups.entrySet().iterator();
            while (it.hasNext()) {
                TextureBatch batch = (TextureBatch) ((Map.Entry) it.next()).getValue();
                if (batch == null) {
                    it.remove();
                } else {
                    batch.tickIdle();
                }
            }
            this.spriteCount = 0;
            this.currentGroup = null;
            this.currentKey = 0;
        }
    }

    /**
     * localPoints holds quads as 4 corners of 3 floats, 12 floats per quad, each corner offset by
     * position without rotation or scale. Example: 24 floats are 2 quads, giving 24 * 3 = 72
     * output floats, 24 >> 1 = 12 indices, and 24 / 3 = 8 new vertices.
     */
    public void addQuads(float[] position, float[] color, float alpha, Texture texture, float[] localPoints) {
        int  size = localPoints.length;
        int  floatCount = size * 3;
        int  indexCount = size >> 1;
        MeshChunk chunk = obtainChunk(texture.textureId, floatCount, indexCount);
        if (chunk != null) {
            float[] vertices = chunk.vertices;
            int  offset = chunk.floatOffset;
            int  baseVertex = chunk.baseVertex;
            int  indexOffset = chunk.indexOffset;
            int j = 0;
            // Each quad consumes 12 floats (4 corners of 3) from localPoints.
            while (j < size) {
                // k restarts for each quad so every quad maps its four corners to the same atlas
                // texture coordinates from ActorManager.quadTexCoords.
                int k = 0;
                for (int m = 0; m < 4; m++) {
                    vertices[offset++] = localPoints[j++] + position[0];
                    vertices[offset++] = localPoints[j++] + position[1];
                    vertices[offset++] = localPoints[j++] + position[2];
                    float u = ActorManager.quadTexCoords[k++];
                    float v = ActorManager.quadTexCoords[k++];
                    vertices[offset++] = (u * texture.scaleX) + texture.offsetX;
                    vertices[offset++] = (v * texture.scaleY) + texture.offsetY;
                    // offset2 and offset3 only step the cursor, so color[0], color[1], color[2]
                    // and alpha land in four consecutive slots after the uv pair.
                    int offset2 = offset + 1;
                    vertices[offset] = color[0];
                    offset = offset2 + 1;
                    vertices[offset2] = color[1];
                    int offset3 = offset + 1;
                    vertices[offset] = color[2];
                    offset = offset3 + 1;
                    vertices[offset3] = alpha;
                }
                // The six quad indices are offset by the running baseVertex, which moves on by 4
                // per quad, so each quad's triangles address its own four corners.
                int q = indexOffset;
                for (int w = 0; w < 6; w++) {
                    chunk.indices[q] = (short) (ActorManager.quadIndices[w] + baseVertex);
                    q++;
                }
                baseVertex += 4;
                indexOffset = q;
            }
            chunk.baseVertex += size / 3;
            chunk.indexOffset += indexCount;
            chunk.floatOffset += floatCount;
            chunk.group.usedIndices += indexCount;
        }
    }

    /**
     * Writes one quad of 4 vertices (36 floats) and 6 indices, taking its corners from
     * ActorManager.quadVertices through a matrix built from a Z rotation, scale and translation;
     * rotation[0] and rotation[1] are not read.
     */
    public void addQuad(float[] position, float[] rotation, float[] scale, float[] color, float alpha, Texture texture) {
        MeshChunk chunk = obtainChunk(texture.textureId, 36, 6);
        if (chunk != null) {
            VectorMath.setRotationZ(tempMatrix, rotation[2]);
            VectorMath.scaleMatrixColumns(tempMatrix, scale);
            VectorMath.addTranslation(tempMatrix, position);
            float[] vertices = chunk.vertices;
            int  offset = chunk.floatOffset;
            int  baseVertex = chunk.baseVertex;
            int  indexOffset = chunk.indexOffset;
            int k = 0;
            int j = 0;
            for (int i = 0; i < 4; i++) {
                VectorMath.transformPoint(tempMatrix, ActorManager.quadVertices, k, vertices, offset);
                offset += 3;
                k += 3;
                float u = ActorManager.quadTexCoords[j++];
                float v = ActorManager.quadTexCoords[j++];
                vertices[offset++] = (u * texture.scaleX) + texture.offsetX;
                vertices[offset++] = (v * texture.scaleY) + texture.offsetY;
                int offset2 = offset + 1;
                vertices[offset] = color[0];
                offset = offset2 + 1;
                vertices[offset2] = color[1];
                int offset3 = offset + 1;
                vertices[offset] = color[2];
                offset = offset3 + 1;
                vertices[offset3] = alpha;
            }
            int w = indexOffset;
            for (k = 0; k < 6; k++) {
                chunk.indices[w] = (short) (ActorManager.quadIndices[k] + baseVertex);
                w++;
            }
            chunk.baseVertex += 4;
            chunk.indexOffset += 6;
            chunk.floatOffset += 36;
            chunk.group.usedIndices += 6;
        }
    }

    /**
     * vertexCount is counted in floats: it is the size requested from obtainChunk and the amount
     * floatOffset advances, while baseVertex advances by pointCount, so vertexCount should equal 9
     * * pointCount for the cursors to stay consistent.
     */
    public void addModelInstance(float[] position, float[] rotation, float[] scale, float[] tintColor, float alpha, Texture texture, Shape shape, float[] vertexColors, int vertexCount) {
        int  indexBase;
        float[]  vertices;
        float  mappedU;
        float  mappedV;
        int  applyTint;
        int  out;
        int  vIdx;
        int  cIdx;
        int  uvIdx;
        int  j;
        int  len2;

        int  pointCount = shape.pointCount;
        int  indexCount = shape.indices.length;
        MeshChunk chunk = obtainChunk(texture.textureId, vertexCount, indexCount);
        if (chunk != null) {
            indexBase = 0;
            // Tinting is applied only when the tint is not exactly white (1, 1, 1), so untinted
            // models skip the multiplications.
            if (!(tintColor[0] == 1.0f && tintColor[1] == 1.0f && tintColor[2]  ==  1.0f)) {
                indexBase = 1;
            }
            applyTint =  indexBase;
            VectorMath.setRotationZ(tempMatrix, rotation[2]);
            if (rotation[1] != 0.0f) {
                VectorMath.rotateY(tempMatrix, rotation[1]);
            }
            if (rotation[0] != 0.0f) {
                VectorMath.rotateX(tempMatrix, rotation[0]);
            }
            VectorMath.scaleMatrixColumns(tempMatrix, scale);
            VectorMath.addTranslation(tempMatrix, position);
            out = chunk.floatOffset;
            vertices = chunk.vertices;
            vIdx = 0;
            cIdx = 0;
            uvIdx = 0;
            for (int p = 0; p < pointCount; p++) {
                VectorMath.transformPoint(tempMatrix, shape.points, vIdx, vertices, out);
                int out2 = out + 3;
                vIdx += 3;
                float u = shape.texCoords[uvIdx++];
                float v = shape.texCoords[uvIdx++];
                mappedU = (u * texture.scaleX) +  texture.offsetX;
                mappedV = (v * texture.scaleY) +  texture.offsetY;
                j = out2 + 1;
                vertices[out2] = mappedU;
                out2 = j + 1;
                vertices[j] = mappedV;
                // With a tint and vertex colors each channel is their product, e.g. tint (1, 0.5,
                // 0.5) times vertex color (0.8, 0.8, 0.8) gives (0.8, 0.4, 0.4); with a tint alone
                // the tint itself is written.
                if (applyTint != 0) {
                    if (vertexColors != null) {
                        len2 = out2 + 1;
                        vertices[out2] = tintColor[0] * vertexColors[cIdx++];
                        out2 = len2 + 1;
                        vertices[len2] = tintColor[1] * vertexColors[cIdx++];
                        len2 = out2 + 1;
                        vertices[out2] = tintColor[2] * vertexColors[cIdx++];
                        out2 = len2;
                    } else {
                        len2 = out2 + 1;
                        vertices[out2] = tintColor[0];
                        out2 = len2 + 1;
                        vertices[len2] = tintColor[1];
                        len2 = out2 + 1;
                        vertices[out2] = tintColor[2];
                        out2 = len2;
                    }
                    out = out2 + 1;
                    vertices[out2] = alpha;
                } else {
                    if (vertexColors != null) {
                        len2 = out2 + 1;
                        vertices[out2] = vertexColors[cIdx++];
                        out2 = len2 + 1;
                        vertices[len2] = vertexColors[cIdx++];
                        len2 = out2 + 1;
                        vertices[out2] = vertexColors[cIdx++];
                        out2 = len2;
                    } else {
                        len2 = out2 + 1;
                        vertices[out2] = 1.0f;
                        out2 = len2 + 1;
                        vertices[len2] = 1.0f;
                        len2 = out2 + 1;
                        vertices[out2] = 1.0f;
                        out2 = len2;
                    }
                    out = out2 + 1;
                    vertices[out2] = alpha;
                }
            }
            // cIdx and uvIdx are reused here to hold the chunk's base vertex and index cursor,
            // read before the cursors are advanced below, so the shape's indices point at the
            // vertices just written.
            cIdx = chunk.baseVertex;
            uvIdx = chunk.indexOffset;
            int indexOut = uvIdx;
            short[]  indices = shape.indices;
            for (j = 0; j < indexCount; j++) {
                chunk.indices[indexOut] = (short) (indices[j] + cIdx);
                indexOut++;
            }
            chunk.floatOffset += vertexCount;
            chunk.indexOffset += indexCount;
            chunk.baseVertex += pointCount;
            chunk.group.usedIndices += indexCount;
        }
    }

    /**
     * Grants the batch only when no phase holds it. A kRender request is refused until a kGame
     * phase has ended; any other request clears gameStarted, so a render that follows must wait
     * for that game phase to end too.
     */
    public synchronized boolean transitionTo(RenderState renderState) {
        if (this.state == RenderState.kNone) {
            if (renderState == RenderState.kRender) {
                if (!this.gameStarted) {
                    return false;
                }
            } else {
                this.gameStarted = false;
            }
            this.state = renderState;
            return true;
        }
        return false;
    }

    public HashMap getGroups() {
        return this.groups;
    }

    /**
     * Always frees the batch whatever state is passed, and marks game data as ready only when the
     * ending phase is kGame.
     */
    public synchronized void endState(RenderState renderState) {
        if (renderState == RenderState.kGame) {
            this.gameStarted = true;
        }
        this.state = RenderState.kNone;
    }

    public int getSpriteCount() { return this.spriteCount; }
    public List getBlocks() { return this.blocks; }
    /**
     * Returns the instance's own 16-float matrix array itself, so callers that change its contents
     * change it for every other holder of the batch.
     */
    public float[] getMatrix() { return this.matrix; }
}
