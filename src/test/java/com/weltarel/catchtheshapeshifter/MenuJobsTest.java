/*
 * Each test launches MainActivity through GameStart.launch, which first reads any
 * SharedPreferences written beforehand, and waits for the title. It then acts only through the
 * screen: taps at an actor's screen position, drags the map, calls onBackPressed on the activity
 * and selects items from a RoboMenu. After each action it polls with runUntil until the
 * GameThread, the camera, the sound thread or the saved preferences show the result. The one
 * GameStart in s is stopped after every test, so LEVELS start fresh in the next test.
 */
package com.weltarel.catchtheshapeshifter;

import static com.weltarel.catchtheshapeshifter.GameStart.prefs;
import static com.weltarel.catchtheshapeshifter.GameStart.T;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Launch, title and map, choosing a level, pause/back/exit and saved progress, driven from the
 * start: touches go to the GameView at the screen place of an actor, the back key through the
 * activity, menu items through the inflated options menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceSoundPool.class)
public class MenuJobsTest {
    /**
     * Surface size for the launch; the fixed touch points below, such as x 540 or y 1800, are
     * placed for this size.
     */
    private static final int W = 1080;
    private static final int H = 1920;
    private GameStart s;

    @After
    public void stop() {
        // s stays null when a test clears it after its own stop, so the same game is not stopped
        // twice.
        if (s != null) s.stop();
    }

    /** Launches and waits for the title's arrows. */
    private GameThread start() {
        s = GameStart.launch(W, H);
        assertTrue("title", s.awaitTitle());
        return s.game();
    }

    private void back(int group) {
        // Waits for the arrow as well as the group, so the next tap finds an arrow that is ready
        // to be touched.
        s.activity.onBackPressed();
        assertTrue("overlay " + group, s.runUntil(() -> s.game().currentGroup == group
                && s.touchable(ActorKind.kEnterArrowFX) != null, T));
    }

    @Test
    public void launchReadsPrefSetLoadsTheTablesAndOpensTheTitle() {
        // This is committed before the launch so that the game's startup read finds it.
        prefs().edit().putInt("PrefSet", 0x0C050004).commit(); // hints on, tier 5, skill 12
        GameThread g = start();
        assertEquals(0, g.levelIndex);
        assertEquals(5, g.unlockedTier);
        assertTrue(g.hintOn);
        // tglobal.bin's atlases and level 0's background, decoded from drawables and uploaded
        Map textures = (Map) Probe.get(s.activity.gameView.renderer, "textures");
        // The renderer's texture map is keyed by each name's hashCode.
        for (String name : new String[] {"g_white", "g_fx", "g_digits", "l_start_bg"}) {
            assertTrue(name, textures.containsKey(name.hashCode()));
        }
        int arrows = 0;
        int panels = 0;
        for (Actor a : s.list("activeFx")) {
            // Mode 31 is the kind of arrow that closeTitle taps.
            if (a.kind == ActorKind.kEnterArrowFX && a.priority == 31) arrows++;
            if (a.kind == ActorKind.kShapeShifterBgFX && a.priority == 35) panels++;
        }
        assertEquals(2, arrows);
        assertEquals(1, panels);
    }

    @Test
    public void titleClosesToTheMapWhoseDragIsBoundedAndKeptForTheNextVisit() {
        GameThread g = start();
        s.closeTitle();
        assertTrue("menu track", s.runUntil(() -> "m/menu.ogg".equals(s.activity.gameView.soundThread.requestedMusic), T));
        CameraController c = g.camera;
        s.settle();
        // The map view starts at y 0 once the camera is at rest.
        assertEquals(0f, c.position[1], 1e-3f);
        // down and to the right: the view goes up the map; sideways it is held by the limits
        s.drag(300, 700, 800, 1200);
        s.settle();
        float keptY = c.position[1];
        assertTrue("panned " + keptY, keptY > 2);
        assertEquals(0f, c.position[0], 1e-4f);

        s.enterLevel3();
        s.activity.onBackPressed();
        assertTrue("back on the map", s.runUntil(() -> s.onLevel(0), T));
        // The map's scroll survives the trip into level 3 and back, within 0.01.
        assertEquals(keptY, c.position[1], 0.01f);
    }

    @Test
    public void unlockedCirclesOnlyTheCurrentBlinksAndOneOpensItsLevel() {
        prefs().edit().putInt("PrefSet", 0x0C050000).commit(); // tier 5
        GameThread g = start();
        s.closeTitle();
        // Circle codes run from 101 for level 3, so with tier 5 the last open circle is 103, which
        // is level 5.
        assertTrue(s.runUntil(() -> s.circle(103) != null, T));
        s.run(300);
        // levels 3 to 5 are open; the circles of levels 6 to 22 are in view too, but locked
        List<Integer> codes = new ArrayList<>();
        for (Actor a : s.list("activeActors")) {
            if (a.kind == ActorKind.kLevelSelectActor) codes.add(a.priority);
        }
        codes.sort(null);
        assertEquals(List.of(101, 102, 103), codes);
        // the current tier's circle blinks, the others hold still; its number is the blinking
        // kind (mode 51)
        boolean shown = false;
        boolean hidden = false;
        // Circle 101's scale is taken once as the still value. The loop then samples every 5 ms
        // until circle 103 has been seen both shown and at scale 0, and checks that 101 never
        // changes.
        float still = s.circle(101).scale;
        long end = System.currentTimeMillis() + T;
        while (System.currentTimeMillis() < end && !(shown && hidden)) {
            shown |= s.circle(103).scale > 0;
            hidden |= s.circle(103).scale == 0;
            assertEquals(still, s.circle(101).scale, 0);
            s.run(5);
        }
        assertTrue("blinks", shown && hidden);
        int blinking = 0;
        for (Actor a : s.list("activeFx")) {
            if (a.kind == ActorKind.kNumber01FX && a.priority == 51) {
                blinking++;
                // The blinking number sits at the same height as the blinking circle.
                assertEquals(s.circle(103).position[1], a.position[1], 1e-4f);
            }
        }
        assertEquals(1, blinking);

        s.enterLevel3();
        assertTrue("panel", s.list("activeFx").stream().anyMatch(a -> a.kind == ActorKind.kMenuBackgroundFX && a.active));
        // A level starts with three hearts once its intro is up.
        assertEquals(3, g.hearts);
        s.tap(s.touchable(ActorKind.kEnterArrowFX));
        assertTrue("playing", s.runUntil(() -> s.onLevel(3), T));
        assertTrue("level 3's track", s.runUntil(() -> "m/sea.ogg".equals(s.activity.gameView.soundThread.requestedMusic), T));
    }

    @Test
    public void backPausesLeavesOpensTheTitleAndEndsTheGame() {
        GameThread g = start();
        s.closeTitle();
        s.enterLevel3();
        s.tap(s.touchable(ActorKind.kEnterArrowFX));
        assertTrue(s.runUntil(() -> s.onLevel(3), T));

        // The sequence is: back during play opens pause overlay 4, whose arrow resumes play. A
        // second pause and back leave for the map (level 0). Back on the map opens the title (7),
        // and back on the title finishes the activity.
        back(4);
        s.tap(s.touchable(ActorKind.kEnterArrowFX));
        assertTrue("continued", s.runUntil(() -> s.onLevel(3) && g.currentGroup == 0, T));
        back(4);
        s.activity.onBackPressed();
        assertTrue("left", s.runUntil(() -> s.onLevel(0), T));
        back(7);
        s.activity.onBackPressed();
        assertTrue("finished", s.runUntil(() -> s.activity.isFinishing(), T));
        // Finishing the activity also ends the sound and render work, and the sound thread is no
        // longer alive.
        assertEquals(true, Probe.get(g, "soundEnded"));
        assertEquals(true, Probe.get(g, "renderEnded"));
        assertFalse(s.activity.gameView.soundThread.isAlive());
    }

    @Test
    public void progressIsSavedBackedUpAndReadOnTheNextStart() {
        start();
        s.closeTitle();
        s.enterLevel3();
        RoboMenu menu = new RoboMenu(s.activity);
        s.activity.onCreateOptionsMenu(menu);
        s.activity.onOptionsItemSelected(menu.findItem(R.id.easy_skill)); // skill 0, 140 attempts, tier 52
        // Level 3 is saved under key "3", with the attempt count in the upper 16 bits: 140 << 16 =
        // 9175040.
        assertTrue("saved", s.runUntil(() -> prefs().getInt("3", 0) == 140 << 16, T));
        // By the layout used at the top of the test, 52 << 16 puts tier 52 in bits 16 to 23 and
        // leaves skill and flags at zero.
        assertEquals(52 << 16, prefs().getInt("PrefSet", 0));
        assertTrue(shadowOf(s.activity.backupManager).isDataChanged());
        s.stop(); // LEVELS back as they stood: the next start fills them in afresh
        s = null;

        GameThread g = start();
        assertEquals(52, g.unlockedTier);
        assertEquals(0, g.skillLevel);
        s.closeTitle();
        // down the map to level 3's circle
        for (int i = 0; i < 4 && g.camera.position[1] > 4; i++) {
            s.drag(540, 1800, 540, 200);
            s.settle();
        }
        s.enterLevel3();
        // The attempt count is read back from the saved preferences when the level is entered.
        assertTrue("attempts", s.runUntil(() -> g.attemptCount == 140, T));
        assertEquals(140, GameThread.LEVELS[3].attemptCount);
    }
}
