package com.weltarel.catchtheshapeshifter;

import static com.weltarel.catchtheshapeshifter.GameStart.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.media.SoundPool;
import android.opengl.Matrix;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSoundPool;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** Playing a level. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceSoundPool.class)
public class PlayJobsTest {
    private GameStart s;

    @Before
    public void start() {
        s = GameStart.launch(1080, 1920);
    }

    @After
    public void stop() {
        s.stop();
    }

    private GameThread g() {
        return s.game();
    }

    /** A snapshot of one of ActorManager's lists, taken while the game thread runs. */
    private List<Actor> list(String name) {
        List<Actor> out = new ArrayList<>();
        for (Object o : ((List) Probe.get(g().touchController, name)).toArray()) {
            if (o != null) out.add((Actor) o);
        }
        return out;
    }

    private Actor find(String name, Predicate<Actor> p) {
        for (Actor a : list(name)) {
            if (a.active && p.test(a)) return a;
        }
        return null;
    }

    private Actor fx(ActorKind kind) {
        return find("activeFx", a -> a.kind == kind && a.inView);
    }

    /** A tap on the screen point where the camera shows world point p. */
    private void tapWorld(float[] p) {
        float[] vp = new float[16];
        float[] c = new float[4];
        Matrix.invertM(vp, 0, g().camera.inverseViewProjection, 0);
        Matrix.multiplyMV(c, 0, vp, 0, new float[] {p[0], p[1], p[2], 1}, 0);
        s.tap((c[0] / c[3] + 1) * 0.5f * g().surfaceWidth, (1 - c[1] / c[3]) * 0.5f * g().surfaceHeight);
        s.run(120);
    }

    /** Drags the free-drag camera, as a finger would, until it stands at x, y (within its limits). */
    private void panTo(float x, float y) {
        CameraController c = g().camera;
        float tx = Math.max(c.bounds[0], Math.min(c.bounds[1], x));
        float ty = Math.max(c.bounds[2], Math.min(c.bounds[3], y));
        float units = (c.extents[1] - c.extents[0]) / g().surfaceWidth;
        for (int i = 0; i < 5 && Math.abs(tx - c.position[0]) + Math.abs(ty - c.position[1]) > 0.4f; i++) {
            float dx = -(tx - c.position[0]) / units;
            float dy = (ty - c.position[1]) / units;
            int n = (int) (Math.max(Math.abs(dx), Math.abs(dy)) / 60) + 1;
            s.touch(MotionEvent.ACTION_DOWN, 540, 960);
            for (int k = 1; k <= n; k++) {
                s.run(16);
                s.touch(MotionEvent.ACTION_MOVE, 540 + dx * k / n, 960 + dy * k / n);
            }
            s.touch(MotionEvent.ACTION_UP, 540 + dx, 960 + dy);
            s.run(1200);
        }
    }

    /** Sound effect slot i of the sound thread reached the SoundPool. */
    private boolean played(int i) {
        AudioThread audio = s.activity.gameView.soundThread;
        int key = ((PlaybackSlot[]) Probe.get(audio, "soundEffects"))[i].sampleId;
        Object shadow = Shadow.extract((SoundPool) Probe.get(audio, "soundPool"));
        for (Object p : ((List) Probe.get(shadow, ShadowSoundPool.class, "playedSounds")).toArray()) {
            if (((ShadowSoundPool.Playback) p).soundId == key) return true;
        }
        return false;
    }

    /** The player's way in: the title's arrow, the level circle of level 3, the intro's arrow. */
    private void enterLevel3() {
        assertTrue(s.runUntil(() -> g().currentGroup == 7 && fx(ActorKind.kEnterArrowFX) != null, 20000));
        tapWorld(fx(ActorKind.kEnterArrowFX).position);
        assertTrue(s.runUntil(() -> find("activeActors", a -> a.priority == 101 && a.inView) != null, 5000));
        tapWorld(find("activeActors", a -> a.priority == 101).position);
        assertTrue(s.runUntil(() -> g().levelIndex == 3 && g().currentGroup == 1 && fx(ActorKind.kEnterArrowFX) != null, 10000));
        tapWorld(fx(ActorKind.kEnterArrowFX).position);
        assertTrue(s.runUntil(() -> g().currentGroup == 0 && g().gameplayActive, 3000));
    }

    /** Taps the shape, unless a spike or an orb close by would take the tap. */
    private boolean tapShape(Actor a) {
        for (Actor o : list("activeActors")) {
            if (o != a && o.inView && (o.kind == ActorKind.kSpikeActor || o.kind == ActorKind.kOrbActor)
                    && Math.abs(o.position[0] - a.position[0]) < 1.2f && Math.abs(o.position[1] - a.position[1]) < 1.2f) {
                return false;
            }
        }
        tapWorld(a.position);
        return true;
    }

    private void retry() {
        assertTrue(s.runUntil(() -> g().currentGroup == 2 && fx(ActorKind.kRetryArrowFX) != null, 8000));
        tapWorld(fx(ActorKind.kRetryArrowFX).position);
        assertTrue(s.runUntil(() -> g().currentGroup == 0 && g().gameplayActive && g().slotsFilled == 0, 8000));
    }

    @Test
    public void aTapOnAGreenAndANearerRedShapeTakesTheGreen() {
        s.stop();
        s = GameStart.launch(1600, 900); // both in the first view: the green one is spawned first
        enterLevel3();
        // Green_005 (-7.39, -6.91) and Red_004 (-5.84, -5.59) both hold the point
        assertTrue(s.runUntil(() -> find("activeActors", a -> a.template.id == 9 && a.inView && a.frameReady) != null
                && find("activeActors", a -> a.template.id == 35 && a.inView && a.frameReady) != null, 5000));
        tapWorld(new float[] {-6.40f, -6.00f, 0});
        assertTrue(s.runUntil(() -> g().slotsFilled == 1, 2000));
        assertEquals(3, g().hearts);
    }

    @Test
    public void playALevel() {
        // an earlier best time of 500 minutes (30000 units of 60 frames), no attempts
        prefs().edit().putInt("3", 30000).commit();
        enterLevel3();
        GameThread g = g();
        assertEquals(24, g.levelLength);
        assertEquals(3, g.hearts);
        // the shapes fade, drift and swap to the level image's second frame
        int swapped = "setc02.png".hashCode();
        assertTrue(s.runUntil(() -> find("activeActors", a -> a.kind == ActorKind.kFakeActor && a.frame.key == swapped) != null
                && find("activeActors", a -> a.kind == ActorKind.kActor && a.scale < 1) != null
                && find("activeActors", a -> a.rotation[2] != a.template.rotation[2]) != null, 8000));

        // red shapes and spikes cost a heart each; without hearts overlay 2 offers a retry
        tapWorld(new float[] {-5.84f, -5.59f, 0});
        assertTrue(s.runUntil(() -> g.hearts == 2, 2000));
        tapWorld(new float[] {3.37f, -2.92f, 0});
        assertTrue(s.runUntil(() -> g.hearts == 1, 2000));
        tapWorld(new float[] {-2.31f, 6.57f, 0});
        assertTrue(s.runUntil(() -> g.hearts == 0 && !g.gameplayActive, 2000));
        retry();
        assertEquals(3, g.hearts);
        assertEquals(1, GameThread.LEVELS[3].attemptCount);

        // the level clock: its end closes the level as well (waiting out 54000 frames is cut short)
        Creature clock = (Creature) find("activeFx", a -> a.serial == g.camera.clockSerial);
        assertEquals(25, clock.priority);
        clock.countdown = 60;
        retry();
        assertEquals(2, GameThread.LEVELS[3].attemptCount);

        // green shapes fill the slots, each with a number and a sound
        Actor green = find("activeActors", a -> a.kind == ActorKind.kFakeActor && a.inView && a.template.id == 5);
        assertTrue(tapShape(green));
        assertTrue(s.runUntil(() -> g.slotsFilled == 1, 2000));
        assertNotNull(find("activeFx", a -> a.kind == ActorKind.kNumber01FX && a.priority == 21));
        assertTrue(s.runUntil(() -> played(3), 2000));
        float[][] spots = {{-4, 0}, {4, 0}, {4, 15}, {-4, 15}, {-4, 30}, {4, 30}};
        for (int k = 0; k < spots.length * 3 && g.currentGroup == 0; k++) {
            panTo(spots[k % spots.length][0], spots[k % spots.length][1]);
            for (Actor a : list("activeActors")) {
                if (a.kind == ActorKind.kFakeActor && a.inView && a.active && g.currentGroup == 0) tapShape(a);
            }
        }
        // the last slot wins: overlay 3 with the time marked as a record, progress saved, tier up
        assertEquals(24, g.slotsFilled);
        assertEquals(3, g.currentGroup);
        assertEquals(3, g.hearts);
        assertTrue(g.newRecord);
        assertTrue(g.bestTime < 30000 * 60);
        assertEquals(4, g.unlockedTier);
        assertTrue(s.runUntil(() -> prefs().getInt("3", -1) == (int) (g.bestTime * 0.016666668f)
                && (prefs().getInt("PrefSet", 0) >> 16 & 0xff) == 4, 3000));
        assertTrue(s.runUntil(() -> find("activeFx", a -> a.priority == 47) != null, 5000));
        assertTrue(played(11));
    }
}
