package com.weltarel.catchtheshapeshifter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Jobs 6 and 7 (the map overlay, the path camera) through the started game: taps at the screen
 * place of what the game shows, then what the camera, the overlays and the render buffer hold.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceSoundPool.class)
public class CameraJobsTest {
    // waits are long: the machine's cores are shared
    private static final long T = 30000;
    private GameStart game;
    private GameThread g;

    @After
    public void stop() {
        if (game != null) game.stop();
    }

    private void launch() {
        game = GameStart.launch(1080, 1920);
        assertTrue("title", game.runUntil(() -> game.game().currentGroup == 7 && game.game().gameplayActive
                && game.game().loadingFrames == 0, T));
        g = game.game();
    }

    private Object[] spawned(String list) {
        return ((List) GameStart.field(g.touchController, list)).toArray();
    }

    /** The shown, touchable effect of the given mode (and path link, or any when -1), or null. */
    private Creature effect(int mode, int link) {
        for (Object o : spawned("activeFx")) {
            Creature c = (Creature) o;
            if (c != null && c.priority == mode && (link < 0 || c.linkId == link) && c.active && c.hit
                    && c.frameReady && c.visible && !c.removing) return c;
        }
        return null;
    }

    /** Taps the world point on the level plane where the camera shows it. */
    private void tapAt(float[] p) {
        float[] e = g.camera.extents;
        // a finger is never on the exact centre, which ActorManager.handleTouch counts as a miss
        float x = (p[0] + 0.05f - e[0]) / (e[1] - e[0]) * g.surfaceWidth;
        float y = (e[3] - p[1]) / (e[3] - e[2]) * g.surfaceHeight;
        game.tap(x, y);
    }

    private void tapEffect(int mode) {
        assertTrue("effect " + mode + " shown", game.runUntil(() -> effect(mode, -1) != null, T));
        game.run(100);
        tapAt(effect(mode, -1).position);
    }

    private void closeTitle() {
        tapEffect(31);
        assertTrue(game.runUntil(() -> g.currentGroup == 0, T));
    }


    /** Drags the free-drag view toward the world point (x, y); the view moves against the finger. */
    private void panTo(float x, float y) {
        for (int i = 0; i < 6; i++) {
            float units = (g.camera.extents[1] - g.camera.extents[0]) / g.surfaceWidth;
            float dx = Math.max(-800, Math.min(800, -(x - g.camera.position[0]) / units));
            float dy = Math.max(-800, Math.min(800, (y - g.camera.position[1]) / units));
            if (Math.abs(dx) < 40 && Math.abs(dy) < 40) return;
            game.touch(MotionEvent.ACTION_DOWN, 540 - dx / 2, 960 - dy / 2);
            for (int k = 1; k <= 8; k++) {
                game.run(20);
                game.touch(MotionEvent.ACTION_MOVE, 540 - dx / 2 + dx * k / 8, 960 - dy / 2 + dy * k / 8);
            }
            game.touch(MotionEvent.ACTION_UP, 540 + dx / 2, 960 + dy / 2);
            // the camera coasts on after the finger lifts; measure again once it is at rest
            game.runUntil(() -> g.camera.offsetX == 0 && g.camera.offsetY == 0, 3000);
        }
    }

    private Actor find(ActorKind kind, int priority) {
        for (Object o : spawned(kind.name().endsWith("FX") ? "activeFx" : "activeActors")) {
            Actor a = (Actor) o;
            if (a != null && a.kind == kind && a.priority == priority && a.active && a.visible && a.hit) return a;
        }
        return null;
    }

    @Test
    public void compassOpensTheMapOfThePathOutlinesAndTheCornerButtonClosesIt() {
        launch();
        closeTitle();
        Actor[] circle = new Actor[1];
        assertTrue(game.runUntil(() -> (circle[0] = find(ActorKind.kLevelSelectActor, 101)) != null, T));
        tapAt(circle[0].position);
        tapEffect(31); // the level panel's arrow
        assertTrue(game.runUntil(() -> g.levelIndex == 3 && g.currentGroup == 0, T));
        float[] at = g.musicTrack.findSprite("Orb_008").startPoints;
        Actor[] orb = new Actor[1];
        // a busy machine may need more than one pan to bring the orb in
        assertTrue("compass orb", game.runUntil(() -> {
            panTo(at[0], at[1]);
            return (orb[0] = find(ActorKind.kOrbActor, 8)) != null;
        }, T));
        tapAt(orb[0].position);
        Actor[] compass = new Actor[1];
        assertTrue("compass", game.runUntil(() -> (compass[0] = find(ActorKind.kPowerUpCompassFX, 8)) != null, T));
        tapAt(compass[0].position);
        assertTrue("map overlay", game.runUntil(() -> g.currentGroup == 5 && g.camera.active, T));
        // the two open paths' six segments, outlined on the map's panel
        assertTrue("outlines", game.runUntil(() -> game.quads("white.png", Actor.LAVENDER) == 6, T));
        tapEffect(46);
        assertTrue("closed", game.runUntil(() -> g.currentGroup == 0 && !g.camera.active, T));
        assertTrue(game.runUntil(() -> game.quads("white.png", Actor.LAVENDER) == 0, T));
    }

    /** Taps the actor until cond holds, as a finger would retry one that moved on. */
    private void tapUntil(ActorKind kind, int priority, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + T;
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
            Actor a = find(kind, priority);
            if (a != null) tapAt(a.position);
            game.run(100);
        }
        assertTrue(kind + " taken", cond.getAsBoolean());
    }

    @Test
    public void tutorialCameraRunsItsPathAndAKeyOpensTheLockedChoiceAtItsEnd() {
        launch();
        closeTitle();
        tapEffect(38); // settings
        assertTrue(game.runUntil(() -> g.currentGroup == 6, T));
        tapEffect(42); // help
        assertTrue(game.runUntil(() -> g.levelIndex == 2 && g.currentGroup == 1, T));
        tapEffect(31);
        assertTrue(game.runUntil(() -> g.currentGroup == 0, T));
        assertEquals(0, g.comboLevel);
        // the key orb beside the path, then the key it lets out
        assertTrue("key orb", game.runUntil(() -> find(ActorKind.kOrbActor, 9) != null, T));
        tapUntil(ActorKind.kOrbActor, 9, () -> find(ActorKind.kPowerUpKeyFX, 9) != null);
        tapUntil(ActorKind.kPowerUpKeyFX, 9, () -> g.comboLevel == 1);
        // at the path's end (0, 18): the open branch left, the locked one right
        int left = g.musicTrack.findSprite("Path_002").id;
        int right = g.musicTrack.findSprite("Path_003").id;
        assertTrue("choices", game.runUntil(() -> effect(52, left) != null && effect(52, right) != null, T));
        assertEquals(18f, g.camera.position[1], 0.1f);
        assertTrue(effect(52, left).position[0] < g.camera.position[0]);
        assertTrue(effect(52, right).position[0] > g.camera.position[0]);
        assertEquals(ActorKind.kLockFX, effect(52, right).kind);
        tapAt(effect(52, right).position);
        assertTrue("the key is spent", game.runUntil(() -> g.comboLevel == 0, T));
        assertTrue("right branch", game.runUntil(() -> g.camera.position[0] > 4, T));
    }
}
