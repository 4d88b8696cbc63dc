package com.weltarel.catchtheshapeshifter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * EntryTable's reader. Tables are written here in the layout readFile reads and served as assets.
 */
@RunWith(RobolectricTestRunner.class)
public class EntryTableTest {
    private GameRenderer renderer;
    private GameThread game;

    @Before
    public void setUp() {
        renderer = new GameRenderer(RuntimeEnvironment.getApplication()); // readFile queues on it
        game = new GameThread("table", null); // readFile counts textures on it
    }

    private static int h(String s) {
        return s.hashCode();
    }

    private static void putString(ByteBuffer b, String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        b.putInt(bytes.length).put(bytes);
    }

    /** records: name, next (null for none), count, texture index, set flag, u0, v0, u1, v1 */
    static byte[] table(String[] first, String[] second, Object[][] records) {
        ByteBuffer body = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
        byte[][] recs = new byte[records.length][];
        for (int i = 0; i < records.length; i++) {
            Object[] r = records[i];
            ByteBuffer b = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
            putString(b, (String) r[0]);
            if (r[1] == null) b.putInt(-1);
            else putString(b, (String) r[1]);
            b.putInt((Integer) r[2]).putInt((Integer) r[3]).putInt((Integer) r[4]);
            for (int f = 5; f < 9; f++) b.putFloat((Float) r[f]);
            recs[i] = Arrays.copyOf(b.array(), b.position());
        }
        ByteBuffer head = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
        head.putInt(records.length).putInt(first.length);
        for (String s : first) putString(head, s);
        head.putInt(second.length);
        for (String s : second) putString(head, s);
        // each record's stated size counts the size of the next one that follows it
        head.putInt(recs[0].length + 4);
        body.putInt(head.position()).put(head.array(), 0, head.position());
        for (int i = 0; i < recs.length; i++) {
            body.put(recs[i]);
            if (i + 1 < recs.length) body.putInt(recs[i + 1].length + 4);
        }
        return Arrays.copyOf(body.array(), body.position());
    }

    private static Context assets(Map<String, byte[]> files) throws IOException {
        AssetManager manager = Probe.assets(files);
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return manager;
            }
        };
    }

    private int queued(EventType type) {
        int n = 0;
        for (Object e : (Queue) Probe.get(renderer, "messageQueue")) {
            if (((GameEvent) e).type == type) n++;
        }
        return n;
    }

    @Test
    public void missingTableFailsAndIsReadAgain() {
        EntryTable t = new EntryTable(RuntimeEnvironment.getApplication());
        assertFalse(t.load("missing.bin", true));
        assertFalse(t.load("missing.bin", true)); // the name was cleared, so it is read again
        assertFalse(t.load("missing.bin", false));
        assertFalse(t.load("missing.bin", false));
        assertEquals(4, queued(EventType.kGLTextureUnload));
        assertEquals(null, t.find(h("white.png")));
    }

    /**
     * minX, maxX, minY, maxY of the map's camera path, then of its greens' start points, then the
     * count of greens drawn: those whose code (bounds[0]) is not 57, hidden.
     */
    private static float[] band(TileMap map) {
        float[] b = {1e9f, -1e9f, 1e9f, -1e9f, 1e9f, -1e9f, 1e9f, -1e9f, 0};
        Shape[] shapes = (Shape[]) Probe.get(map, "shapes");
        for (PathSprite s : (PathSprite[]) Probe.get(map, "sprites")) {
            boolean green = s.type >= 0 && shapes[s.type].nameHash == h("green.jpg");
            float[] p = s.label.equals("Camera") ? s.path : green ? s.position : new float[0];
            int o = green ? 4 : 0;
            if (green && s.bounds[0] != 57) b[8]++;
            for (int i = 0; i + 2 < p.length; i += 3) {
                b[o] = Math.min(b[o], p[i]);
                b[o + 1] = Math.max(b[o + 1], p[i]);
                b[o + 2] = Math.min(b[o + 2], p[i + 1]);
                b[o + 3] = Math.max(b[o + 3], p[i + 1]);
            }
        }
        return b;
    }

    @Test
    public void everyLevelsMapAndTableLoadWithGreensForItsLength() throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        TileMap level3 = new TileMap(app);
        assertTrue(level3.load(GameThread.LEVELS[3].mapFile));
        float[] band = band(level3);
        for (int i = 0; i < GameThread.LEVELS.length; i++) {
            LevelConfig level = GameThread.LEVELS[i];
            EntryTable t = new EntryTable(app);
            assertTrue(level.entryFile, t.load(level.entryFile, true));
            assertTrue(level.imageName, level.imageName.isEmpty() || t.find(h(level.imageName)) != null);
            TileMap map = new TileMap(app);
            assertTrue(level.mapFile, map.load(level.mapFile));
            // a level is won by tapping drawn greens, with two to spare as level 3 has
            float[] b = band(map);
            assertTrue(level.mapFile, b[8] >= level.levelLength + (i > 0 ? 2 : 0));
            // from level 3 on, the camera's range and every green stay within level 3's band
            for (int k = 0; k < 8 && i >= 3; k++) {
                assertTrue(level.mapFile, k % 2 == 0 ? b[k] >= band[k] : b[k] <= band[k]);
            }
        }
    }

    /** Needs TileMap.readFully, which the level-data work provides. */
    @Test
    public void tableIsReadOnceAndLookedUp() throws IOException {
        Float z = 0f;
        Float one = 1f;
        byte[] a = table(new String[] {" atlas.png "}, new String[] {"glow.png"}, new Object[][] {
                {"white.png", null, 1, 0, 0, z, z, one, one},
                {"s1 ", "s2", 2, 0, 0, 0.5f, z, one, 0.25f},
                {"s2", "s3", 1, 0, 1, z, z, one, one},
                {"s3", null, 1, 5, 0, z, z, one, one},
                {"both", null, 1, 0, 0, z, z, one, one}});
        byte[] b = table(new String[0], new String[] {"level.png"}, new Object[][] {
                {"both", null, 1, 0, 1, z, z, one, one}});
        Context files = assets(Map.of("a.bin", a, "b.bin", b, "short.bin", Arrays.copyOf(a, a.length - 10)));
        Object openAssets = Probe.get(files.getAssets(), AssetManager.class, "mNumRefs");
        EntryTable t = new EntryTable(files);

        assertTrue(t.load("a.bin", true));
        assertEquals(2, game.pendingTextureLoads); // one per listed texture
        assertEquals(1, queued(EventType.kGLTextureUnload));
        assertEquals(2, queued(EventType.kGLTextureLoad));
        assertTrue(t.load("a.bin", true)); // the same set: no second read
        assertEquals(1, queued(EventType.kGLTextureUnload));
        assertEquals(2, game.pendingTextureLoads);

        Texture s1 = t.find(h("s1"));
        assertEquals(h("atlas.png"), s1.textureId);
        assertEquals(h("s2"), s1.nextKey);
        assertEquals(2, s1.count);
        assertEquals(0.5f, s1.offsetX, 0);
        assertEquals(0.5f, s1.scaleX, 0);
        assertEquals(0.25f, s1.scaleY, 0);
        assertEquals(h("glow.png"), t.find(h("s2")).textureId);
        assertEquals(0, t.find(h("s3")).textureId); // index beyond its list
        assertEquals(h("white.png"), t.find(h("unknown")).key); // the fallback
        assertEquals(h("atlas.png"), t.find(h("both")).textureId);

        assertTrue(t.load("b.bin", false)); // the second set is looked up first
        assertEquals(h("level.png"), t.find(h("both")).textureId);
        assertEquals(h("s2"), t.find(h("s2")).key);

        // pick takes 1 to count steps along the chain
        Set<Integer> picked = new HashSet<>();
        for (int i = 0; i < 200; i++) picked.add(t.pick(h("s1")).key);
        assertEquals(new HashSet<>(Arrays.asList(h("s2"), h("s3"))), picked);
        assertEquals(h("s3"), t.pick(h("s3")).key);

        assertFalse(t.load("short.bin", true)); // a short file fails and is read again
        assertFalse(t.load("short.bin", true));
        assertEquals(4, queued(EventType.kGLTextureUnload));
        assertEquals(openAssets, Probe.get(files.getAssets(), AssetManager.class, "mNumRefs")); // each read closes its file
    }
}
