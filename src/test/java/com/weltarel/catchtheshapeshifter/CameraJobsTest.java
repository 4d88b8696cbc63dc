package com.weltarel.catchtheshapeshifter;

import static com.weltarel.catchtheshapeshifter.GameStart.T;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.function.BooleanSupplier;

/**
 * The map overlay and the path camera through the started game: taps at the screen
 * place of what the game shows, then what the camera, the overlays and the render buffer hold.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceSoundPool.class)
public class CameraJobsTest {
    private GameStart game;
    private GameThread g;

    @After
    public void stop() {
        if (game != null) game.stop();
    }

    private void launch() {
        game = GameStart.launch(1080, 1920);
        assertTrue("title", game.awaitTitle());
        g = game.game();
    }


    private Actor find(ActorKind kind, int priority) {
        for (Object o : game.list(kind.name().endsWith("FX") ? "activeFx" : "activeActors")) {
            Actor a = (Actor) o;
            if (a != null && a.kind == kind && a.priority == priority && a.active && a.visible && a.inView) return a;
        }
        return null;
    }

    @Test
    public void compassOpensTheMapOfThePathOutlinesAndTheCornerButtonClosesIt() {
        launch();
        game.closeTitle();
        Actor[] circle = new Actor[1];
        assertTrue(game.runUntil(() -> (circle[0] = find(ActorKind.kLevelSelectActor, 101)) != null, T));
        game.tapAt(circle[0].position);
        game.tapEffect(31); // the level panel's arrow
        assertTrue(game.runUntil(() -> g.levelIndex == 3 && g.currentGroup == 0, T));
        float[] at = g.tileMap.findSprite("Orb_008").position;
        Actor[] orb = new Actor[1];
        // a busy machine may need more than one pan to bring the orb in
        assertTrue("compass orb", game.runUntil(() -> {
            game.panTo(at[0], at[1]);
            return (orb[0] = find(ActorKind.kOrbActor, 8)) != null;
        }, T));
        game.tapAt(orb[0].position);
        Actor[] compass = new Actor[1];
        assertTrue("compass", game.runUntil(() -> (compass[0] = find(ActorKind.kPowerUpCompassFX, 8)) != null, T));
        game.tapAt(compass[0].position);
        assertTrue("map overlay", game.runUntil(() -> g.currentGroup == 5 && g.camera.mapOpen, T));
        // the two open paths' six segments, outlined on the map's panel
        assertTrue("outlines", game.runUntil(() -> game.quads("white.png", Actor.LAVENDER) == 6, T));
        game.tapEffect(46);
        assertTrue("closed", game.runUntil(() -> g.currentGroup == 0 && !g.camera.mapOpen, T));
        assertTrue(game.runUntil(() -> game.quads("white.png", Actor.LAVENDER) == 0, T));
    }

    /** Taps the actor until cond holds, as a finger would retry one that moved on. */
    private void tapUntil(ActorKind kind, int priority, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + T;
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
            Actor a = find(kind, priority);
            if (a != null) game.tapAt(a.position);
            game.run(100);
        }
        assertTrue(kind + " taken", cond.getAsBoolean());
    }

    @Test
    public void tutorialCameraRunsItsPathAndAKeyOpensTheLockedChoiceAtItsEnd() {
        launch();
        game.closeTitle();
        game.tapEffect(38); // settings
        assertTrue(game.runUntil(() -> g.currentGroup == 6, T));
        game.tapEffect(42); // help
        assertTrue(game.runUntil(() -> g.levelIndex == 2 && g.currentGroup == 1, T));
        game.tapEffect(31);
        assertTrue(game.runUntil(() -> g.currentGroup == 0, T));
        assertEquals(0, g.keyCount);
        // the key orb beside the path, then the key it lets out
        assertTrue("key orb", game.runUntil(() -> find(ActorKind.kOrbActor, 9) != null, T));
        tapUntil(ActorKind.kOrbActor, 9, () -> find(ActorKind.kPowerUpKeyFX, 9) != null);
        tapUntil(ActorKind.kPowerUpKeyFX, 9, () -> g.keyCount == 1);
        // at the path's end (0, 18): the open branch left, the locked one right
        int left = g.tileMap.findSprite("Path_002").id;
        int right = g.tileMap.findSprite("Path_003").id;
        assertTrue("choices", game.runUntil(() -> game.effect(52, left) != null && game.effect(52, right) != null, T));
        assertEquals(18f, g.camera.position[1], 0.1f);
        assertTrue(game.effect(52, left).position[0] < g.camera.position[0]);
        assertTrue(game.effect(52, right).position[0] > g.camera.position[0]);
        assertEquals(ActorKind.kLockFX, game.effect(52, right).kind);
        game.tapAt(game.effect(52, right).position);
        assertTrue("the key is spent", game.runUntil(() -> g.keyCount == 0, T));
        assertTrue("right branch", game.runUntil(() -> g.camera.position[0] > 4, T));
    }
}
