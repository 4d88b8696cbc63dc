package com.weltarel.catchtheshapeshifter;

import static com.weltarel.catchtheshapeshifter.GameStart.T;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Orbs and power-ups on level 3, driven from the start: touches go to the GameView at
 * the screen place of an orb and then of the power-up it released.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceSoundPool.class)
public class OrbJobsTest {
    private static final int W = 1080;
    private static final int H = 1920;
    private GameStart s;

    @After
    public void stop() {
        if (s != null) s.stop();
    }

    /** Launches and waits for the title's arrows. */
    private GameThread start() {
        s = GameStart.launch(W, H);
        assertTrue("title", s.awaitTitle());
        return s.game();
    }

    /** The orb whose power-up id (or 1000 + id in a bubble) is code, shown and touchable. */
    private ShapeshifterActor orb(int code) {
        for (Actor a : s.list("activeActors")) {
            if (a.kind == ActorKind.kOrbActor && a.priority == code && a.active && a.inView && a.visible && a.frameReady) {
                return (ShapeshifterActor) a;
            }
        }
        return null;
    }

    /** Drags the free camera until the map sprites' start points are inside the view. */
    private void bringIntoView(String... labels) {
        CameraController c = s.game().camera;
        for (int i = 0; i < 8; i++) {
            float[] e = c.extents;
            float dx = 0;
            float dy = 0;
            boolean in = true;
            for (String label : labels) {
                float[] p = s.game().tileMap.findSprite(label).position;
                dx += (p[0] - c.position[0]) / labels.length;
                dy += (p[1] - c.position[1]) / labels.length;
                in &= p[0] > e[0] + 0.6f && p[0] < e[1] - 0.6f && p[1] > e[2] + 0.6f && p[1] < e[3] - 0.6f;
            }
            if (in && Math.abs(dx) < (e[1] - e[0]) * 0.3f && Math.abs(dy) < (e[3] - e[2]) * 0.3f) return;
            // the map follows the finger: the finger goes the other way on x, down the screen for up
            float sx = Math.max(-900, Math.min(900, -dx / (e[1] - e[0]) * W));
            float sy = Math.max(-1400, Math.min(1400, dy / (e[3] - e[2]) * H));
            s.drag(W / 2 - sx / 2, H / 2 - sy / 2, W / 2 + sx / 2, H / 2 + sy / 2);
            s.settle();
        }
    }

    /** Taps the orb, then the power-up it released, until the game reports the effect. */
    private void release(int code, ActorKind power, java.util.function.BooleanSupplier applied) {
        assertTrue("orb " + code, s.runUntil(() -> orb(code) != null, T));
        s.tap(orb(code));
        assertTrue(power + " released", s.runUntil(() -> s.touchable(power) != null, T));
        // the power-up circles the view's centre: it is tapped where it has got to
        for (int i = 0; i < 3 && !applied.getAsBoolean(); i++) {
            Actor fx = s.touchable(power);
            if (fx != null) s.tap(fx);
            s.runUntil(applied::getAsBoolean, 1500);
        }
        assertTrue(power + " applied", applied.getAsBoolean());
    }

    @Test
    public void orbsReleasePowerUpsWhoseTapsTakeEffect() {
        GameThread g = start();
        s.closeTitle();
        s.enterLevel3();
        s.tap(s.touchable(ActorKind.kEnterArrowFX));
        assertTrue("playing", s.runUntil(() -> s.onLevel(3), T));
        s.run(300);

        // the bubbled orb (a bomb) only pops at the first tap
        ShapeshifterActor bubbled = orb(1003);
        assertTrue(bubbled.inBubble);
        s.tap(bubbled);
        assertTrue("popped", s.runUntil(() -> !bubbled.inBubble, T));
        s.run(300);
        assertNull(s.touchable(ActorKind.kPowerUpBombFX));
        assertTrue(bubbled.active);
        // the bomb destroys the red shapes and spikes in view; bubbled ones only lose the bubble
        List<Actor> bad = new ArrayList<>();
        for (Actor a : s.list("activeActors")) {
            if ((a.kind == ActorKind.kActor || a.kind == ActorKind.kSpikeActor) && a.visible && a.inView
                    && !((ShapeshifterActor) a).inBubble) bad.add(a);
        }
        assertTrue(bad.size() >= 3);
        release(1003, ActorKind.kPowerUpBombFX, () -> bad.stream().noneMatch(a -> a.active));

        release(2, ActorKind.kPowerUpCircleFX, () -> g.showCircleMarks);
        release(5, ActorKind.kPowerUpAvoidFX, () -> g.showAvoidMarks);
        int slot = g.slotsFilled;
        release(7, ActorKind.kPowerUpBonusFX, () -> g.slotsFilled == slot + 1);

        bringIntoView("Orb_009");
        int combo = g.keyCount;
        release(9, ActorKind.kPowerUpKeyFX, () -> g.keyCount == combo + 1);

        bringIntoView("Orb_006");
        int hearts = g.hearts;
        release(6, ActorKind.kPowerUpLifeFX, () -> g.hearts == hearts + 1);

        bringIntoView("Orb_013");
        List<ShapeshifterActor> hidden = new ArrayList<>();
        for (Actor a : s.list("activeActors")) {
            if (a instanceof ShapeshifterActor && ((ShapeshifterActor) a).hidden) hidden.add((ShapeshifterActor) a);
        }
        assertFalse(hidden.isEmpty());
        release(13, ActorKind.kPowerUpEyeFX, () -> hidden.stream().allMatch(a -> !a.hidden && a.visible));

        // the stop holds the camera, so the compass orb must be in the same view
        bringIntoView("Orb_004", "Orb_008");
        release(4, ActorKind.kPowerUpPauseCameraFX, () -> g.camera.frozen);
        release(8, ActorKind.kPowerUpCompassFX, () -> g.currentGroup == 5);
    }
}
