/*
 * Loads tables of texture-region records from asset files into two keyed sets, primary and
 * secondary, and looks records up by the hash code of a trimmed name. Loading a set queues an
 * unload event and then one load event per listed texture on the GameRenderer, and it adds to
 * GameThread's pending load count. A lookup tries the secondary set first, then the primary set,
 * then a fallback record. Records with a count above 1 form a chain through nextKey, which pick
 * walks a random number of steps.
 */
package com.weltarel.catchtheshapeshifter;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

public class EntryTable {
    private Context context;
    /**
     * Hash of "white.png"; find returns the primary record under this key when a key is in neither
     * set.
     */
    private final int fallbackKey;
    /**
     * Primary records keyed by name hash; cleared and refilled by load(name, true).
     */
    private HashMap primaryEntries;
    private HashMap secondaryEntries;
    /**
     * Name of the loaded primary set; load skips reading when asked for the same name again.
     */
    private String primarySetName = "";
    private String secondarySetName = "";

    public EntryTable(Context context) {
        this.context = context;
        this.secondaryEntries = new HashMap();
        this.primaryEntries = new HashMap();
        this.fallbackKey = "white.png".hashCode();
    }

    /**
     * Reads one set file. The layout is a 4-byte header size, a header, two texture-name lists of
     * at most 20 each, then entryCount records (at most 5000). Ints and floats are little-endian.
     * Returns false if the renderer is absent, the asset cannot be opened, a count is over its
     * limit or a read comes up short.
     */
    private boolean readFile(String path, HashMap entries, boolean primary) throws IOException {
        GameRenderer renderer = GameRenderer.getInstance();
        if (renderer == null) {
            return false;
        }
        // The unload event is queued before any load event, so on the renderer's queue the old
        // textures go before the new ones arrive.
        GameEvent unloadEvent = GameEvent.obtain();
        unloadEvent.type = EventType.kGLTextureUnload;
        unloadEvent.flag = primary;
        renderer.enqueue(unloadEvent);
        InputStream stream;
        try {
            stream = this.context.getAssets().open(path);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        if (TileMap.readFully(stream, buffer, 4) != 4) {
            stream.close();
            return false;
        }
        buffer.position(0);
        // The first int is the header length; the header is then read again from position 0 into
        // the same buffer.
        int headerSize = buffer.getInt();
        buffer.position(0);
        if (TileMap.readFully(stream, buffer, headerSize) != headerSize) {
            stream.close();
            return false;
        }
        int entryCount = buffer.getInt();
        if (entryCount > 5000) {
            stream.close();
            return false;
        }
        int firstTextureCount = buffer.getInt();
        if (firstTextureCount > 20) {
            stream.close();
            return false;
        }
        int[] firstTextureKeys = new int[firstTextureCount];
        GameThread gameThread = GameThread.instance;
        // Each listed texture adds one to pendingTextureLoads before its load event is queued.
        gameThread.pendingTextureLoads += firstTextureCount;
        for (int index = 0; index < firstTextureCount; index++) {
            int length = buffer.getInt();
            int position = buffer.position();
            // Each name is an int byte length followed by that many UTF-8 bytes, and the position
            // is moved past the bytes by hand.
            String rawName = new String(buffer.array(), position, length, "UTF-8");
            buffer.position(length + position);
            String textureName = rawName.trim();
            // Records name their texture by index into this array, so the order of names in the
            // file fixes which key an index gives.
            firstTextureKeys[index] = textureName.hashCode();
            GameEvent loadEvent = GameEvent.obtain();
            loadEvent.type = EventType.kGLTextureLoad;
            loadEvent.text = textureName;
            loadEvent.flag = primary;
            loadEvent.isHandled = false;
            renderer.enqueue(loadEvent);
        }
        int secondTextureCount = buffer.getInt();
        if (secondTextureCount > 20) {
            stream.close();
            return false;
        }
        int[] secondTextureKeys = new int[secondTextureCount];
        GameThread otherGameThread = GameThread.instance;
        otherGameThread.pendingTextureLoads += secondTextureCount;
        for (int index = 0; index < secondTextureCount; index++) {
            int length = buffer.getInt();
            int position = buffer.position();
            String rawName = new String(buffer.array(), position, length, "UTF-8");
            buffer.position(length + position);
            String textureName = rawName.trim();
            secondTextureKeys[index] = textureName.hashCode();
            GameEvent loadEvent = GameEvent.obtain();
            loadEvent.type = EventType.kGLTextureLoad;
            loadEvent.text = textureName;
            loadEvent.flag = primary;
            loadEvent.isHandled = true;
            renderer.enqueue(loadEvent);
        }
        // Records reuse the buffer from position 0. The size read at the top of each pass is the
        // trailing int of the header or of the previous record.
        int readCount = 0;
        for (int index = 0; index < entryCount; index++) {
            // Each record ends with the size of the next one; the last record has no trailing size.
            int recordSize = buffer.getInt();
            if (index >= entryCount - 1) {
                // Example: a final size of 60 reads 56 bytes, because that record carries no
                // 4-byte size of a following record.
                recordSize -= 4;
            }
            buffer.position(0);
            if (TileMap.readFully(stream, buffer, recordSize) != recordSize) {
                stream.close();
                return false;
            }
            int nameLength = buffer.getInt();
            int namePosition = buffer.position();
            String rawName = new String(buffer.array(), namePosition, nameLength, "UTF-8");
            buffer.position(nameLength + namePosition);
            int key = rawName.trim().hashCode();
            int nextLength = buffer.getInt();
            int nextKey = 0;
            // A negative length means the record has no next name, so nextKey stays 0.
            if (nextLength >= 0) {
                int nextPosition = buffer.position();
                String nextName = new String(buffer.array(), nextPosition, nextLength, "UTF-8");
                buffer.position(nextLength + nextPosition);
                nextKey = nextName.trim().hashCode();
            }
            int count = buffer.getInt();
            int textureIndex = buffer.getInt();
            int setFlag = buffer.getInt();
            boolean inSecondSet = false;
            // Any non-zero flag places the record's texture in the second list.
            if (setFlag != 0) {
                inSecondSet = true;
            }
            float u0 = buffer.getFloat();
            float v0 = buffer.getFloat();
            float u1 = buffer.getFloat();
            float v1 = buffer.getFloat();
            int textureKey = 0;
            if (!inSecondSet) {
                // An index past the chosen list leaves textureKey at 0.
                if (textureIndex < firstTextureCount) {
                    textureKey = firstTextureKeys[textureIndex];
                }
            } else if (textureIndex < secondTextureCount) {
                textureKey = secondTextureKeys[textureIndex];
            }
            // A duplicate name hash replaces the earlier record in the map.
            entries.put(key, new Texture(this, key, nextKey, count, textureKey, inSecondSet, u0, v0, u1, v1));
            readCount++;
        }
        stream.close();
        return readCount == entryCount;
    }

    /**
     * Returns the record for key, or, when its count exceeds 1, a record reached by following
     * nextKey links a random number of steps.
     */
    public Texture pick(int key) {
        Texture entry = find(key);
        if (entry == null || entry.count <= 1) {
            return entry;
        }
        int count = entry.count;
        // Math.random is in [0,1), so diceRoll is 1 to count. For example, count 3 and a draw of
        // 0.5 give (int)(1.5 + 1) = 2 steps.
        int diceRoll = (int) ((Math.random() * count) + 1);
        Texture current = entry;
        for (int step = 0; step < diceRoll; step++) {
            Texture next = find(current.nextKey);
            // Because find falls back to the white.png record, a null here only happens when that
            // fallback is also missing from the primary set.
            if (next == null) {
                return current;
            }
            current = next;
        }
        return current;
    }

    /**
     * Loads the named asset as the primary or secondary set and returns whether every record was
     * read. Asking again for the name already loaded in that slot returns true without touching
     * the map.
     */
    public boolean load(String name, boolean primary) {
        if (primary) {
            if (name.equals(this.primarySetName)) {
                return true;
            }
            this.primarySetName = name;
            // The map is cleared before reading, so on failure it holds only the records stored
            // before the read stopped.
            this.primaryEntries.clear();
        } else if (name.equals(this.secondarySetName)) {
            return true;
        } else {
            this.secondarySetName = name;
            this.secondaryEntries.clear();
        }
        boolean readFile;
        try {
            readFile = readFile(name, primary ? this.primaryEntries : this.secondaryEntries, primary);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // Clearing the stored name on a false result makes the next call with this name read the
        // file again.
        if (!readFile) {
            if (primary) {
                this.primarySetName = "";
            } else {
                this.secondarySetName = "";
            }
        }
        return readFile;
    }

    /**
     * Secondary entries shadow primary ones with the same key; the fallback is looked up only in
     * the primary map.
     */
    public Texture find(int key) {
        Texture entry = (Texture) this.secondaryEntries.get(key);
        if (entry == null && (entry = (Texture) this.primaryEntries.get(key)) == null) {
            entry = (Texture) this.primaryEntries.get(this.fallbackKey);
        }
        return entry;
    }
}
