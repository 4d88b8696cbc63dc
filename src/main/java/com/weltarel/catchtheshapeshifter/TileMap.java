package com.weltarel.catchtheshapeshifter;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;

public class TileMap {
    public boolean loaded;
    public int bufferSize;
    public HashMap paths = new HashMap();

    public TileMap(Context context) {
    }

    public boolean load(String path) throws IOException {
        return false;
    }

    public String getAssetPath() {
        return null;
    }

    public void render(ActorManager actors, CameraController camera, boolean drawGrids) {
    }

    public int countSpritesOfType(int typeA, int typeB) {
        return 0;
    }

    public Overlay getOverlay(int color) {
        return null;
    }

    public PathSprite getSprite(int level) {
        return null;
    }

    public PathSprite findSprite(String label) {
        return null;
    }

    public PathSprite findPath(int id) {
        return null;
    }

    public void reset() {
    }

    public static int readFully(InputStream stream, ByteBuffer buffer, int length) {
        return 0;
    }
}
