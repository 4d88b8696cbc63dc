package com.weltarel.catchtheshapeshifter;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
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
    // waits are long: the machine's cores are shared
    static final long T = 30000;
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
                return new ArrayList<Actor>((List) Probe.get(game().touchController, name));
            } catch (ConcurrentModificationException e) {
                // the game thread changed the list while it was copied
            }
        }
    }

    /** Waits for the title's arrows, once the level's textures are uploaded. */
    boolean awaitTitle() {
        return runUntil(() -> game().currentGroup == 7 && game().gameplayActive && game().pendingTextureLoads == 0
                && touchable(ActorKind.kEnterArrowFX) != null, T);
    }

    /** Taps where the world point p shows. */
    void tapAt(float[] p) {
        float[] xy = screen(p);
        // a finger is never on the exact centre, which ActorManager.handleTouch counts as a miss
        tap(xy[0] + 10, xy[1]);
    }

    void tap(Actor a) {
        assertNotNull(a);
        tapAt(a.position);
    }

    void drag(float x0, float y0, float x1, float y1) {
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 10; i++) {
            run(20);
            touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
        }
        touch(MotionEvent.ACTION_UP, x1, y1);
    }

    /** Drags the free-drag view toward the world point (x, y); the view moves against the finger. */
    void panTo(float x, float y) {
        GameThread g = game();
        for (int i = 0; i < 6; i++) {
            float units = (g.camera.extents[1] - g.camera.extents[0]) / g.surfaceWidth;
            float dx = Math.max(-800, Math.min(800, -(x - g.camera.position[0]) / units));
            float dy = Math.max(-800, Math.min(800, (y - g.camera.position[1]) / units));
            if (Math.abs(dx) < 40 && Math.abs(dy) < 40) return;
            touch(MotionEvent.ACTION_DOWN, 540 - dx / 2, 960 - dy / 2);
            for (int k = 1; k <= 8; k++) {
                run(20);
                touch(MotionEvent.ACTION_MOVE, 540 - dx / 2 + dx * k / 8, 960 - dy / 2 + dy * k / 8);
            }
            touch(MotionEvent.ACTION_UP, 540 + dx / 2, 960 + dy / 2);
            // the camera coasts on after the finger lifts; measure again once it is at rest
            runUntil(() -> g.camera.velocityX == 0 && g.camera.velocityY == 0, 3000);
        }
    }

    /** Waits until the free-drag camera has come to rest. */
    void settle() {
        CameraController c = game().camera;
        assertTrue("camera at rest", runUntil(() -> !game().touchHeld && c.velocityY == 0 && c.velocityX == 0
                && Math.abs(c.position[1] - c.baseY) < 1e-4f && Math.abs(c.position[0] - c.baseX) < 1e-4f, T));
        run(100);
    }

    /** The shown, touchable effect of the given mode (and path link, or any when -1), or null. */
    Creature effect(int mode, int link) {
        for (Actor a : list("activeFx")) {
            Creature c = (Creature) a;
            if (c != null && c.priority == mode && (link < 0 || c.linkId == link) && c.active && c.inView
                    && c.frameReady && c.visible && !c.removing) return c;
        }
        return null;
    }

    void tapEffect(int mode) {
        assertTrue("effect " + mode + " shown", runUntil(() -> effect(mode, -1) != null, T));
        run(100);
        tapAt(effect(mode, -1).position);
    }

    void closeTitle() {
        tapEffect(31); // one of the title's arrows
        assertTrue("title closed", runUntil(() -> game().currentGroup == 0, T));
    }

    /** The level map's circle whose code is given (101 opens level 3), or null. */
    ShapeshifterActor circle(int code) {
        for (Actor a : list("activeActors")) {
            if (a.kind == ActorKind.kLevelSelectActor && a.priority == code && a.inView) return (ShapeshifterActor) a;
        }
        return null;
    }

    /** Taps level 3's circle and waits for the intro overlay's arrows. */
    void enterLevel3() {
        assertTrue(runUntil(() -> circle(101) != null, T));
        tap(circle(101));
        assertTrue("intro", runUntil(() -> game().levelIndex == 3 && game().currentGroup == 1
                && game().pendingTextureLoads == 0 && touchable(ActorKind.kEnterArrowFX) != null, T));
    }

    boolean onLevel(int level) {
        GameThread g = game();
        return g.levelIndex == level && g.gameplayActive && g.pendingTextureLoads == 0
                && (Integer) Probe.get(g, "openOverlayCount") == 0;
    }

    /** An actor or effect of the kind that can be touched now, or null. */
    Actor touchable(ActorKind kind) {
        for (Actor a : list(kind.name().endsWith("FX") ? "activeFx" : "activeActors")) {
            if (a.kind == kind && a.active && a.visible && a.inView && a.frameReady) return a;
        }
        return null;
    }

    /** Where the world point p shows on the screen, by the camera's own frustum. */
    float[] screen(float[] p) {
        CameraController c = game().camera;
        float hw = (Float) Probe.get(c, "halfWidth");
        float hh = (Float) Probe.get(c, "halfHeight");
        float depth = c.position[2] - p[2];
        float nx = (p[0] - c.position[0]) / hw / depth;
        float ny = (p[1] - c.position[1]) / hh / depth;
        return new float[] {(nx + 1) * 0.5f * game().surfaceWidth, (1 - ny) * 0.5f * game().surfaceHeight};
    }

    int texturesUploaded() {
        return ((Map) Probe.get(activity.gameView.renderer, "textures")).size();
    }

    int count(String list) {
        return ((List) Probe.get(game().touchController, list)).size();
    }

    /** Quads of the named image in the colour given, in the buffer last filled; -1 when none can be held. */
    int quads(String image, float[] color) {
        Texture t = game().textureTable.find(image.hashCode());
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
        boolean title = game.awaitTitle();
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
