package com.weltarel.catchtheshapeshifter;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

/**
 * A level map read from a g*.bin asset: the shapes (meshes), the overlays (per-vertex colours) and
 * the path sprites that place them. All numbers are little-endian.
 *
 * The file starts with the header length (4 bytes), then the header: shape count, overlay count,
 * sprite count. Then come the shape records, the overlay records and the sprite records, in that
 * order, each one as its byte length (4 bytes) and that many bytes:
 * - shape: name length, name (UTF-8; the String hashCode of the trimmed name is the nameHash),
 *   point count, x y z per point, u v per point, index count, the indices as shorts.
 * - overlay: value count, the values (r g b per point of the shapes it colours).
 * - sprite: id, type (index of its shape, -1 for none), color (1 + index of its overlay, 0 for
 *   none), pathId, lane, label length, label (UTF-8), then position, rotation and scale
 *   (each a count and the floats), radius (a float), then bounds, path and pathCopy (each a count
 *   and the floats).
 */
public class TileMap {
    // upper limits that reject an implausible file before arrays are sized from it
    private static final int MAX_SHAPES = 1000;
    private static final int MAX_OVERLAYS = 1000;
    private static final int MAX_SPRITES = 5000;
    private static final int MAX_RECORD = 1 << 20;
    private static final int MAX_NAME = 256;
    // a shape must fit in one RenderBatch chunk (1536 vertices, 1536 indices)
    private static final int MAX_POINTS = 1536;
    private static final int MAX_INDICES = 1536;
    private static final int MAX_FLOATS = 30000;

    private Context context;
    private String assetPath;
    private Shape[] shapes = new Shape[0];
    private Overlay[] overlays = new Overlay[0];
    private PathSprite[] sprites = new PathSprite[0];
    // sprites by id, the link that levels, orbs and numbers follow
    private HashMap spritesById = new HashMap();
    private float[] gridLine = new float[6];
    private static final float[] GRID_COLOR = {0.3f, 0.3f, 0.3f};
    private static final float[] PATH_COLOR = {1.0f, 0.8f, 0.0f};
    private static final float[] NO_OFFSET = {0.0f, 0.0f, 0.0f};

    public boolean loaded;
    // the largest vertex buffer a shape of this map needs: pointCount * 9 floats
    public int bufferSize;
    // path sprites with an outline, by id; PathSprite.buildOutline fills it
    public HashMap paths = new HashMap();

    public TileMap(Context context) {
        this.context = context;
    }

    /**
     * Reads the map. A missing asset throws; a short or implausible file returns false and leaves
     * the map unloaded.
     */
    public boolean load(String path) throws IOException {
        loaded = false;
        InputStream stream = context.getAssets().open(path);
        try {
            if (!readFile(stream)) {
                return false;
            }
        } catch (BufferUnderflowException e) {
            // a record shorter than the counts inside it
            return false;
        } finally {
            stream.close();
        }
        assetPath = path;
        for (int i = 0; i < sprites.length; i++) {
            sprites[i].buildOutline();
        }
        loaded = true;
        return true;
    }

    private boolean readFile(InputStream stream) throws UnsupportedEncodingException {
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        if (readFully(stream, buffer, 4) != 4) {
            return false;
        }
        int headerSize = buffer.getInt();
        if (headerSize < 12 || headerSize > buffer.capacity()) {
            return false;
        }
        if (readFully(stream, buffer, headerSize) != headerSize) {
            return false;
        }
        int shapeCount = buffer.getInt();
        int overlayCount = buffer.getInt();
        int spriteCount = buffer.getInt();
        if (shapeCount < 0 || shapeCount > MAX_SHAPES
                || overlayCount < 0 || overlayCount > MAX_OVERLAYS
                || spriteCount < 0 || spriteCount > MAX_SPRITES) {
            return false;
        }
        Shape[] newShapes = new Shape[shapeCount];
        Overlay[] newOverlays = new Overlay[overlayCount];
        PathSprite[] newSprites = new PathSprite[spriteCount];
        int largest = 0;
        for (int i = 0; i < shapeCount; i++) {
            buffer = readRecord(stream, buffer);
            if (buffer == null) {
                return false;
            }
            String name = readString(buffer);
            int pointCount = buffer.getInt();
            if (name == null || pointCount < 0 || pointCount > MAX_POINTS) {
                return false;
            }
            float[] points = readFloats(buffer, pointCount * 3);
            float[] coords = readFloats(buffer, pointCount * 2);
            int indexCount = buffer.getInt();
            if (indexCount < 0 || indexCount > MAX_INDICES || indexCount % 3 != 0) {
                return false;
            }
            short[] indices = new short[indexCount];
            for (int k = 0; k < indexCount; k++) {
                indices[k] = buffer.getShort();
                if (indices[k] < 0 || indices[k] >= pointCount) {
                    return false;
                }
            }
            if (buffer.hasRemaining()) {
                return false;
            }
            newShapes[i] = new Shape(name.trim().hashCode(), points, coords, indices);
            if (pointCount * 9 > largest) {
                largest = pointCount * 9;
            }
        }
        for (int i = 0; i < overlayCount; i++) {
            buffer = readRecord(stream, buffer);
            if (buffer == null) {
                return false;
            }
            float[] values = readArray(buffer);
            if (values == null || buffer.hasRemaining()) {
                return false;
            }
            newOverlays[i] = new Overlay(values);
        }
        for (int i = 0; i < spriteCount; i++) {
            buffer = readRecord(stream, buffer);
            if (buffer == null) {
                return false;
            }
            int id = buffer.getInt();
            int type = buffer.getInt();
            int color = buffer.getInt();
            int pathId = buffer.getInt();
            int lane = buffer.getInt();
            String label = readString(buffer);
            float[] position = readArray(buffer);
            float[] rotation = readArray(buffer);
            float[] scale = readArray(buffer);
            float radius = buffer.getFloat();
            float[] bounds = readArray(buffer);
            float[] path = readArray(buffer);
            float[] pathCopy = readArray(buffer);
            // Actors read three floats of each point array and walk the path by x, y, z triples.
            if (label == null || position == null || position.length < 3
                    || rotation == null || rotation.length < 3
                    || scale == null || scale.length < 3
                    || bounds == null || path == null || path.length % 3 != 0
                    || pathCopy == null || buffer.hasRemaining()) {
                return false;
            }
            if (type < -1 || type >= shapeCount || color < 0 || color > overlayCount) {
                return false;
            }
            // An overlay colours every point of the shape it is drawn on.
            if (type >= 0 && color > 0 && newOverlays[color - 1].values.length < newShapes[type].pointCount * 3) {
                return false;
            }
            newSprites[i] = new PathSprite(this, id, type, color, pathId, lane, label, position, rotation,
                    scale, radius, bounds, path, pathCopy);
        }
        shapes = newShapes;
        overlays = newOverlays;
        sprites = newSprites;
        bufferSize = largest;
        paths.clear();
        spritesById.clear();
        for (int i = 0; i < spriteCount; i++) {
            spritesById.put(newSprites[i].id, newSprites[i]);
        }
        return true;
    }

    /**
     * Reads one record (its length, then its bytes) into the buffer, growing it when needed.
     * Returns the buffer positioned at the record's start with its limit at the record's end, or
     * null when the file ends early or the length is implausible.
     */
    private static ByteBuffer readRecord(InputStream stream, ByteBuffer buffer) {
        buffer.clear();
        if (readFully(stream, buffer, 4) != 4) {
            return null;
        }
        int size = buffer.getInt();
        if (size < 0 || size > MAX_RECORD) {
            return null;
        }
        if (size > buffer.capacity()) {
            buffer = ByteBuffer.allocate(size);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
        }
        if (readFully(stream, buffer, size) != size) {
            return null;
        }
        buffer.limit(size);
        return buffer;
    }

    private static String readString(ByteBuffer buffer) throws UnsupportedEncodingException {
        int length = buffer.getInt();
        if (length < 0 || length > MAX_NAME || length > buffer.remaining()) {
            return null;
        }
        int position = buffer.position();
        String text = new String(buffer.array(), position, length, "UTF-8");
        buffer.position(position + length);
        return text;
    }

    private static float[] readFloats(ByteBuffer buffer, int count) {
        float[] values = new float[count];
        for (int i = 0; i < count; i++) {
            values[i] = buffer.getFloat();
        }
        return values;
    }

    // a count, then that many floats; null for a count out of range
    private static float[] readArray(ByteBuffer buffer) {
        int count = buffer.getInt();
        if (count < 0 || count > MAX_FLOATS || count * 4 > buffer.remaining()) {
            return null;
        }
        return readFloats(buffer, count);
    }

    public String getAssetPath() {
        return assetPath;
    }

    /**
     * Spawns each sprite that may still be spawned (spawnable not 0) and has not been (visible
     * false) once its position, with its radius, overlaps the camera's extents. A sprite is
     * spawned once until reset; ActorManager sets spawnable 0 on a locked level circle, and actors
     * set it on their sprite when they are destroyed.
     */
    public void render(ActorManager actors, CameraController camera, boolean drawGrids) {
        for (int i = 0; i < sprites.length; i++) {
            PathSprite sprite = sprites[i];
            if (sprite.spawnable != 0 && !sprite.visible
                    && VectorMath.circleOverlapsRect(camera.extents, sprite.position, sprite.radius)) {
                sprite.visible = true;
                actors.spawnActor(sprite, sprite.type >= 0 ? shapes[sprite.type] : null, 0);
            }
        }
        if (drawGrids) {
            drawGrid(camera.extents);
        }
    }

    /**
     * Queues unit grid lines over the camera's extents at z 0, and every sprite's path.
     */
    private void drawGrid(float[] extents) {
        GameThread game = GameThread.instance;
        float minX = (float) Math.floor(extents[0]);
        float maxX = (float) Math.ceil(extents[1]);
        float minY = (float) Math.floor(extents[2]);
        float maxY = (float) Math.ceil(extents[3]);
        // a camera without extents yet, or far too wide ones, gets no grid
        if (maxX - minX > 200.0f || maxY - minY > 200.0f) {
            return;
        }
        float[] line = gridLine;
        for (float x = minX; x <= maxX; x += 1.0f) {
            line[0] = x;
            line[1] = minY;
            line[2] = 0.0f;
            line[3] = x;
            line[4] = maxY;
            line[5] = 0.0f;
            game.addLineSegment(line, 0, line, 3, NO_OFFSET, GRID_COLOR);
        }
        for (float y = minY; y <= maxY; y += 1.0f) {
            line[0] = minX;
            line[1] = y;
            line[2] = 0.0f;
            line[3] = maxX;
            line[4] = y;
            line[5] = 0.0f;
            game.addLineSegment(line, 0, line, 3, NO_OFFSET, GRID_COLOR);
        }
        for (int i = 0; i < sprites.length; i++) {
            float[] path = sprites[i].path;
            for (int k = 0; k + 5 < path.length; k += 3) {
                game.addLineSegment(path, k, path, k + 3, NO_OFFSET, PATH_COLOR);
            }
        }
    }

    /**
     * Counts the sprites drawn with a shape named by either hash.
     */
    public int countSpritesOfType(int typeA, int typeB) {
        int count = 0;
        for (int i = 0; i < sprites.length; i++) {
            int type = sprites[i].type;
            if (type >= 0) {
                int hash = shapes[type].nameHash;
                if (hash == typeA || hash == typeB) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * color is PathSprite.color: 0 is none, n is the n-th overlay of the file.
     */
    public Overlay getOverlay(int color) {
        if (color < 1 || color > overlays.length) {
            return null;
        }
        return overlays[color - 1];
    }

    /**
     * The sprite whose path an actor follows: pathId is that sprite's id.
     */
    public PathSprite getSprite(int pathId) {
        return (PathSprite) spritesById.get(pathId);
    }

    public PathSprite findSprite(String label) {
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i].label.equals(label)) {
                return sprites[i];
            }
        }
        return null;
    }

    public PathSprite findPath(int id) {
        return (PathSprite) spritesById.get(id);
    }

    /**
     * Puts every sprite back to its start, so the next render spawns them again.
     */
    public void reset() {
        for (int i = 0; i < sprites.length; i++) {
            sprites[i].reset();
        }
    }

    /**
     * Reads up to length bytes (no more than the buffer holds) into the buffer from position 0,
     * and leaves the position at 0. Returns the count read, short at the end of the stream or on
     * a read error.
     */
    public static int readFully(InputStream stream, ByteBuffer buffer, int length) {
        byte[] bytes = buffer.array();
        int offset = buffer.arrayOffset();
        if (length > buffer.capacity()) {
            length = buffer.capacity();
        }
        int total = 0;
        try {
            while (total < length) {
                int count = stream.read(bytes, offset + total, length - total);
                if (count < 0) {
                    break;
                }
                total += count;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        buffer.limit(buffer.capacity());
        buffer.position(0);
        return total;
    }
}
