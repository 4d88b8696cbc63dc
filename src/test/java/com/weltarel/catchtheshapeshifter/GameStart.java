package com.weltarel.catchtheshapeshifter;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import device.GlDevice;

/**
 * The start: runs MainActivity in Robolectric, lets the GL stand-in drive GameRenderer at the
 * surface size given by -Dsurface=WxH (1080x1920 unless given), idles the main looper and prints
 * what the game shows once the title overlay is up. Tests start the game through launch().
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceSoundPool.class)
public class GameStart {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    GlDevice device;
    // LEVELS as they stood before the launch; stop() puts them back, as a fresh process holds them
    private Object[] levels;

    static GameStart launch(int width, int height) {
        // ShadowMediaPlayer restarts a looping track twice at each loop end, so the main looper's
        // messages double every loop; a track longer than any run never loops.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0));
        GameStart game = new GameStart();
        game.levels = Probe.saveLevels();
        game.controller = Robolectric.buildActivity(MainActivity.class).setup();
        game.activity = game.controller.get();
        game.device = new GlDevice(GameRenderer.getInstance(), width, height);
        game.device.start();
        return game;
    }

    /** Idles the main looper until the condition holds; false after timeoutMs. */
    boolean runUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            SystemClock.sleep(10);
        }
        return false;
    }

    void run(long ms) {
        runUntil(() -> false, ms);
    }

    GameThread game() {
        return activity.gameView.gameThread;
    }

    void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        activity.gameView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /** A copy of one of ActorManager's lists, taken while the game thread may change it. */
    List<Actor> list(String name) {
        while (true) {
            try {
                return new ArrayList<Actor>((List) field(game().touchController, name));
            } catch (ConcurrentModificationException e) {
                // the game thread changed the list while it was copied
            }
        }
    }

    /** An actor or effect of the kind that can be touched now, or null. */
    Actor touchable(ActorKind kind) {
        for (Actor a : list(kind.name().endsWith("FX") ? "activeFx" : "activeActors")) {
            if (a.kind == kind && a.active && a.visible && a.hit && a.frameReady) return a;
        }
        return null;
    }

    /** Where the world point p shows on the screen, by the camera's own frustum. */
    float[] screen(float[] p) {
        CameraController c = game().camera;
        float hw = (Float) field(c, "halfWidth");
        float hh = (Float) field(c, "halfHeight");
        float depth = c.position[2] - p[2];
        float nx = (p[0] - c.position[0]) / hw / depth;
        float ny = (p[1] - c.position[1]) / hh / depth;
        return new float[] {(nx + 1) * 0.5f * game().surfaceWidth, (1 - ny) * 0.5f * game().surfaceHeight};
    }

    static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    int texturesUploaded() {
        return ((Map) field(activity.gameView.renderer, "textures")).size();
    }

    int count(String list) {
        return ((List) field(game().touchController, list)).size();
    }

    /** Quads of the named image in the colour given, in the buffer last filled; -1 when none can be held. */
    int quads(String image, float[] color) {
        Texture t = game().soundBank.find(image.hashCode());
        RenderBatch b = game().currentBuffer();
        if (t == null || b == null || !b.transitionTo(RenderState.kRender)) return -1;
        int n = 0;
        try {
            TextureBatch group = (TextureBatch) b.getGroups().get(t.textureId);
            for (Object o : group == null ? Collections.emptyList() : group.chunks) {
                MeshChunk c = (MeshChunk) o;
                float[] v = c.vertices;
                for (int i = 0; i + 27 <= c.floatOffset; i += 9) {
                    if (v[i + 3] == t.offsetX && v[i + 4] == t.offsetY && v[i + 21] == t.scaleX + t.offsetX
                            && v[i + 22] == t.scaleY + t.offsetY && v[i + 5] == color[0] && v[i + 6] == color[1]
                            && v[i + 7] == color[2]) n++;
                }
            }
        } finally {
            b.endState(RenderState.kRender);
        }
        return n;
    }

    void stop() {
        controller.pause().stop().destroy();
        device.finish();
        Probe.restoreLevels(levels);
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(
                "com.weltarel.catchtheshapeshifter.PREFERENCES_FILE_KEY", Context.MODE_PRIVATE);
    }

    @Test
    public void start() {
        String[] size = System.getProperty("surface", "1080x1920").split("x");
        GameStart game = launch(Integer.parseInt(size[0]), Integer.parseInt(size[1]));
        // The title opens while the level's textures still upload; wait for them too.
        boolean title = game.runUntil(() -> game.game().currentGroup == 7 && game.game().gameplayActive
                && game.game().loadingFrames == 0, 20000);
        GameThread g = game.game();
        System.out.println("title overlay up: " + title);
        System.out.println("level: " + g.levelIndex + ", overlay group: " + g.currentGroup);
        System.out.println("textures uploaded: " + game.texturesUploaded());
        System.out.println("actors: " + game.count("activeActors") + ", backgrounds: " + game.count("activeBackgrounds")
                + ", effects: " + game.count("activeFx"));
        System.out.println("music track asked for: " + game.activity.gameView.soundThread.requestedMusic);
        game.stop();
    }
}
