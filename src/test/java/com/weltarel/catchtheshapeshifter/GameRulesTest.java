/*
 * Tests GameThread's rule methods one at a time, each on a fresh thread: packing of preferences
 * and progress, cheat codes, difficulty, level advance, hearts, slots, keys, ad timing, path
 * delays and render batches. Fields are set directly and private state is read or called by name
 * through Probe, so no frame loop runs. The static GameThread.LEVELS table is shared by every test
 * and several tests write into it, so each test snapshots it first and restores it afterwards.
 */
package com.weltarel.catchtheshapeshifter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

/** GameThread's rules on a thread built without a host (nothing is sent or saved). */
@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {
    /**
     * Tolerance for float comparisons whose values come from scaling and division.
     */
    private static final float E = 1e-5f;
    /**
     * Origin passed wherever a method needs a screen position for the number effect it spawns.
     */
    private static final float[] POS = {0, 0, 0};
    private Object[] levels;

    /**
     * LEVELS is static, and tests write bestTime, attemptCount and dirty into its entries, so a
     * snapshot is taken before each test.
     */
    @Before
    public void keepLevels() {
        levels = Probe.saveLevels();
    }

    /**
     * Puts the snapshot back so a later test never sees another test's level data.
     */
    @After
    public void restoreLevels() {
        Probe.restoreLevels(levels);
    }

    private static GameThread game() {
        return new GameThread("rules", null);
    }

    /**
     * Wraps a packed flag int in the kPreferenceSettings event form that applyPreferences reads.
     */
    private static GameEvent prefs(int code) {
        return Probe.event(EventType.kPreferenceSettings, code, "PrefSet");
    }

    @Test
    public void preferenceFlagsRoundTrip() {
        GameThread a = game();
        a.musicOn = false;
        a.hintOn = true;
        a.unlockedTier = 27;
        a.skillLevel = 200; // top byte set: the packed int is negative
        GameThread b = game();
        b.applyPreferences(prefs(a.packPreferenceFlags()));
        assertFalse(b.musicOn);
        assertTrue(b.sfxOn);
        assertTrue(b.hintOn);
        assertEquals(27, b.unlockedTier);
        assertEquals(200, b.skillLevel);

        // values past 255 are capped and do not spill into other fields
        a.musicOn = true;
        a.sfxOn = false;
        a.hintOn = false;
        a.unlockedTier = 300;
        a.skillLevel = 999;
        // Skill sits in the top byte and tier in the next, each capped to 0xFF, and the flag bits
        // sit in the low bytes.
        assertEquals(0xFFFF0002, a.packPreferenceFlags());
        b.applyPreferences(prefs(a.packPreferenceFlags()));
        assertTrue(b.musicOn);
        assertFalse(b.sfxOn);
        assertFalse(b.hintOn);
        assertEquals(255, b.unlockedTier);
        assertEquals(255, b.skillLevel);

        // a stored tier below 3 keeps the current tier
        b.applyPreferences(prefs(0x0C010000));
        assertEquals(255, b.unlockedTier);
    }

    @Test
    public void progressPackingAndLevelPreference() {
        GameThread a = game();
        a.attemptCount = 12;
        // Attempts go in the high half and bestTime/60 in the low half: 12 is 0x000C, and 3059/60
        // = 50.98 truncates to 50, which is 0x32.
        a.bestTime = 3059; // truncated to whole 60-frame units
        assertEquals(0x000C0032, a.packProgress());
        a.attemptCount = 40000;
        // Both halves cap at 0x7FFF: 40000 attempts and 40000 units each exceed 32767.
        a.bestTime = 60f * 40000;
        assertEquals(0x7FFF7FFF, a.packProgress());

        GameThread b = game();
        b.levelIndex = 5;
        // The text names level 5, which matches levelIndex, so the thread's own fields are filled
        // as well: 0x32 = 50 units × 60 gives 3000 frames.
        b.applyLevelPreference(Probe.event(EventType.kPreferenceLevel, 0x000C0032, "5"));
        assertEquals(3000f, b.bestTime, E);
        assertEquals(12, b.attemptCount);
        LevelConfig five = GameThread.LEVELS[5];
        assertEquals(3000f, five.bestTime, E);
        assertEquals(12, five.attemptCount);
        assertTrue(five.dirty);

        // another level's data fills its entry only
        GameThread.LEVELS[7].dirty = false;
        // 0x00030064 unpacks to 3 attempts and 100 units, which is 6000 frames. Level 7 is not the
        // current level, so b keeps 3000 and 12.
        b.applyLevelPreference(Probe.event(EventType.kPreferenceLevel, 0x00030064, "7"));
        assertEquals(3000f, b.bestTime, E);
        assertEquals(12, b.attemptCount);
        assertEquals(6000f, GameThread.LEVELS[7].bestTime, E);
        assertEquals(3, GameThread.LEVELS[7].attemptCount);
        assertTrue(GameThread.LEVELS[7].dirty);

        // text that does not parse counts as level 0
        b.applyLevelPreference(Probe.event(EventType.kPreferenceLevel, 0x00090001, "x"));
        assertEquals(9, GameThread.LEVELS[0].attemptCount);
        assertEquals(60f, GameThread.LEVELS[0].bestTime, E);
    }

    /**
     * Feeds eight digits. Each of the first seven must report no match, and the eighth's result is
     * returned.
     */
    private static boolean enter(GameThread g, int[] code) {
        g.cheatCount = 0; // the keypad overlay resets it when it opens
        for (int i = 0; i < 7; i++) {
            assertFalse(g.checkCheatCode(code[i]));
        }
        return g.checkCheatCode(code[7]);
    }

    @Test
    public void cheatCodes() {
        int[] wrong = {1, 2, 3, 4, 5, 6, 7, 8};
        GameThread g = game();
        assertTrue(enter(g, GameThread.CHEAT_CODE_A));
        assertEquals(27, g.unlockedTier);
        assertFalse(g.checkCheatCode(7)); // nothing more until the keypad reopens
        assertTrue(enter(g, GameThread.CHEAT_CODE_B));
        assertEquals(52, g.unlockedTier);
        assertTrue(enter(g, GameThread.CHEAT_CODE_A));
        assertEquals(52, g.unlockedTier); // a match never lowers the tier

        // Five wrong codes on a fresh thread leave its tier at 3.
        GameThread h = game();
        for (int i = 0; i < 5; i++) {
            assertFalse(enter(h, wrong));
        }
        assertEquals(3, h.unlockedTier);
        assertTrue(enter(h, GameThread.CHEAT_CODE_B)); // five failures do not lock
        assertFalse(enter(h, wrong));
        // The tier is lowered again so that an accepted code would show as a raise.
        h.unlockedTier = 3;
        assertFalse(enter(h, GameThread.CHEAT_CODE_A)); // the sixth does
        assertEquals(3, h.unlockedTier);
    }

    /**
     * previousLevel differs from levelIndex, so adjustDifficulty takes the new-level path, sets
     * both scales from skill alone and scales maxShowWait by 1 + A.
     */
    private static void newLevel(GameThread g, int skill) {
        g.levelIndex = 5;
        g.previousLevel = 4;
        g.skillLevel = skill;
        g.maxShowWait = 100;
        g.adjustDifficulty();
    }

    @Test
    public void difficultyFollowsSkillOnANewLevel() {
        GameThread g = game();
        // Each row holds skill, A and B. Skill 12 is neutral. At skill 5, for example, maxShowWait
        // becomes 100 × (1 − 0.25) = 75.
        float[][] expected = {{0, -0.5f, -0.2f}, {5, -0.25f, -0.1f}, {12, 0, 0}, {19, 0.15f, 0.085f}, {30, 0.3f, 0.17f}};
        for (float[] row : expected) {
            newLevel(g, (int) row[0]);
            assertEquals("A at skill " + row[0], row[1], g.difficultyScaleA, E);
            assertEquals("B at skill " + row[0], row[2], g.difficultyScaleB, E);
            assertEquals("speed at skill " + row[0], 100 * (1 + row[1]), g.maxShowWait, 1e-3f);
        }
        // levels below 3 are left alone
        g.levelIndex = 2;
        g.previousLevel = 1;
        g.skillLevel = 0;
        g.maxShowWait = 100;
        g.adjustDifficulty();
        assertEquals(0.3f, g.difficultyScaleA, E);
        assertEquals(100f, g.maxShowWait, E);
    }

    /**
     * previousLevel equals levelIndex, so adjustDifficulty treats the call as a replay and works
     * from the counts, not from skill.
     */
    private static void replay(GameThread g, int moves, int successes, int survivals) {
        g.previousLevel = g.levelIndex = 5;
        g.attemptCount = moves;
        g.lossCount = successes;
        g.survivalCount = survivals;
        g.levelLength = 30;
        g.maxShowWait = 100;
        g.adjustDifficulty();
    }

    @Test
    public void difficultyOnReplayAndAfterManyAttempts() {
        GameThread g = game();
        g.difficultyScaleA = -0.2f;
        g.difficultyScaleB = -0.1f;
        // With 10 attempts neither scale moves, and speed still follows A: 100 × (1 − 0.2) = 80.
        replay(g, 10, 0, 0); // a replay keeps its scales
        assertEquals(-0.2f, g.difficultyScaleA, E);
        assertEquals(-0.1f, g.difficultyScaleB, E);
        assertEquals(80f, g.maxShowWait, 1e-3f);
        assertEquals(30, g.levelLength);

        // At 11 attempts one scale eases by 0.05 per call, and which one depends on the loss and
        // survival counts.
        replay(g, 11, 2, 1); // more losses than survivals: A eases
        assertEquals(-0.25f, g.difficultyScaleA, E);
        assertEquals(-0.1f, g.difficultyScaleB, E);
        replay(g, 11, 0, 1); // otherwise B eases first
        assertEquals(-0.25f, g.difficultyScaleA, E);
        assertEquals(-0.15f, g.difficultyScaleB, E);
        g.difficultyScaleB = -0.2f;
        replay(g, 11, 0, 1); // B at its floor: A eases
        assertEquals(-0.3f, g.difficultyScaleA, E);
        assertEquals(-0.2f, g.difficultyScaleB, E);
        g.difficultyScaleA = -0.5f;
        g.difficultyScaleB = -0.1f;
        replay(g, 11, 2, 1); // A at its floor: B eases
        assertEquals(-0.5f, g.difficultyScaleA, E);
        assertEquals(-0.15f, g.difficultyScaleB, E);

        // Up to 90 attempts levelLength stays at 30. Past that it shrinks: 27 at 91 attempts, 23
        // at 140.
        replay(g, 90, 0, 1);
        assertEquals(30, g.levelLength);
        replay(g, 91, 0, 1);
        assertEquals(27, g.levelLength);
        replay(g, 140, 0, 1);
        assertEquals(23, g.levelLength);
    }

    @Test
    public void advanceLevelAndAdvanceAfterWin() {
        GameThread g = game();
        g.levelIndex = 5;
        g.unlockedTier = 5;
        g.attemptCount = 2;
        g.elapsed = 900;
        // Level 5 equals the unlocked tier, so clearing it raises the tier to 6. Two attempts take
        // skill to 13, and the first time becomes the record.
        g.advanceLevel(); // first clear: record set, not flagged
        assertEquals(6, g.unlockedTier);
        assertEquals(13, g.skillLevel);
        assertEquals(900f, g.bestTime, E);
        assertFalse(g.newRecord);
        assertEquals(0, g.attemptCount);
        LevelConfig five = GameThread.LEVELS[5];
        assertEquals(900f, five.bestTime, E);
        assertEquals(0, five.attemptCount);
        assertTrue(five.dirty);

        g.attemptCount = 11;
        g.elapsed = 600;
        // Eleven attempts lower skill to 12, and 600 beats 900, so it is flagged as a new record.
        g.advanceLevel();
        assertEquals(12, g.skillLevel);
        assertEquals(600f, g.bestTime, E);
        assertTrue(g.newRecord);
        assertEquals(6, g.unlockedTier);
        g.newRecord = false;
        g.attemptCount = 5;
        g.elapsed = 700; // slower: no record
        g.advanceLevel();
        assertEquals(12, g.skillLevel);
        assertEquals(600f, g.bestTime, E);
        assertFalse(g.newRecord);
        // A 5-attempt clear does not raise skill past 24, and a 20-attempt clear does not lower it
        // below 0.
        g.skillLevel = 24;
        g.advanceLevel();
        assertEquals(24, g.skillLevel);
        g.skillLevel = 0;
        g.attemptCount = 20;
        g.advanceLevel();
        assertEquals(0, g.skillLevel);
        g.levelIndex = 2; // below 3: nothing
        g.attemptCount = 20;
        g.advanceLevel();
        assertEquals(20, g.attemptCount);

        // recordAttempt counts a loss at 0 hearts and a survival otherwise. It returns true only
        // when it unlocks the next tier, which happens here once attempts on the top tier pass
        // 200.
        GameThread w = game();
        w.levelIndex = 5;
        w.unlockedTier = 5;
        w.hearts = 0;
        w.attemptCount = 199;
        assertFalse(w.recordAttempt());
        assertEquals(1, w.lossCount);
        assertEquals(200, w.attemptCount);
        w.hearts = 2;
        assertTrue(w.recordAttempt()); // past 200 attempts on the top tier
        assertEquals(1, w.survivalCount);
        assertEquals(6, w.unlockedTier);
        // The attempt is also written into the level's LEVELS entry, which advanceLevel reset to 0
        // earlier.
        assertEquals(201, five.attemptCount);
        assertFalse(w.recordAttempt());
        assertEquals(6, w.unlockedTier);
        w.levelIndex = w.unlockedTier = 44; // beyond 43 never unlocks
        w.recordAttempt();
        assertEquals(44, w.unlockedTier);
    }

    /**
     * Counts number effects waiting in the touch controller's list.
     */
    private static int fxCount(GameThread g) {
        return ((List) Probe.get(g.touchController, "activeFx")).size();
    }

    @Test
    public void heartsSlotsAndCombo() {
        GameThread g = game();
        g.textureTable = new EntryTable(RuntimeEnvironment.getApplication()); // empty: digits find no art
        g.levelIndex = 5;
        g.gameplayActive = true;
        g.hearts = 10;
        // At 10 hearts a gain leaves the count unchanged, but the step still shows its number.
        g.stepHearts(POS, true);
        assertEquals(10, g.hearts);
        assertEquals(1, fxCount(g)); // each step shows a number
        g.hearts = 3;
        g.stepHearts(POS, true);
        assertEquals(4, g.hearts);
        g.hearts = 2;
        g.stepHearts(POS, false);
        assertEquals(1, g.hearts);
        assertTrue(g.lostHeart);
        assertTrue(g.gameplayActive);
        assertEquals(0, g.currentGroup);
        g.stepHearts(POS, false); // out of hearts: attempt counted, overlay 2 retries this level
        assertEquals(0, g.hearts);
        assertFalse(g.gameplayActive);
        assertEquals(2, g.currentGroup);
        assertEquals(5, g.topOverlayNextLevel());
        assertEquals(1, g.attemptCount);
        assertEquals(1, g.lossCount);

        GameThread s = game();
        s.textureTable = g.textureTable;
        s.levelIndex = 5;
        s.unlockedTier = 5;
        s.levelLength = 3;
        s.gameplayActive = true;
        // advanceSlot returns the slots filled so far, and the third reaches levelLength 3.
        assertEquals(1, s.advanceSlot(POS));
        assertEquals(2, s.advanceSlot(POS));
        assertTrue(s.gameplayActive);
        assertEquals(0, s.currentGroup);
        assertEquals(3, s.advanceSlot(POS)); // levelLength reached: win overlay 3, level advanced
        assertFalse(s.gameplayActive);
        assertEquals(3, s.currentGroup);
        assertEquals(6, s.unlockedTier);
        assertTrue(GameThread.LEVELS[5].dirty);

        // Two gains and one loss net a single key.
        s.stepKeys(POS, true);
        s.stepKeys(POS, true);
        s.stepKeys(POS, false);
        assertEquals(1, s.keyCount);
    }

    private static Object state(GameThread g) {
        return Probe.get(g, "state");
    }

    /**
     * Queues kAdReady and runs the private message pump so the flag is set at once.
     */
    private static void adReady(GameThread g) {
        g.enqueueMessage(Probe.event(EventType.kAdReady, 0, null));
        Probe.call(g, "processMessages");
    }

    @Test
    public void adThreshold() {
        GameThread g = game();
        g.unlockedTier = 6;
        adReady(g);
        g.maybeShowAd(GameState.kRun); // not enough play yet
        assertEquals(GameState.kInit, state(g));
        // Adds 25200 frames of play through the attempt, enough to pass the first threshold.
        g.elapsed = 25200; // play time counts on each attempt
        g.recordAttempt();
        g.maybeShowAd(GameState.kReset); // only when leaving play
        assertEquals(GameState.kInit, state(g));
        g.unlockedTier = 5; // only from tier 6
        g.maybeShowAd(GameState.kRun);
        assertEquals(GameState.kInit, state(g));
        g.unlockedTier = 6;
        g.maybeShowAd(GameState.kRun);
        assertEquals(GameState.kAdvertise, state(g));
        // The threshold rises by 10800 after the ad, and the play counter and the ready flag are
        // reset.
        assertEquals(36000f, (Float) Probe.get(g, "adThreshold"), E);
        assertEquals(0f, (Float) Probe.get(g, "playTimeSinceAd"), E);
        assertEquals(2, Probe.get(g, "adCountdown"));
        assertEquals(false, Probe.get(g, "adReady"));

        // the ad's end reloads the chosen level
        g.enqueueMessage(Probe.event(EventType.kAdDone, 0, null));
        Probe.call(g, "processMessages");
        assertEquals(GameState.kReset, state(g));

        adReady(g);
        // 35999 falls one frame short of 36000, and the next single frame reaches it, after which
        // the threshold rises to 46800.
        g.elapsed = 35999;
        g.recordAttempt();
        g.maybeShowAd(GameState.kRun); // the threshold has risen
        assertEquals(GameState.kReset, state(g));
        g.elapsed = 1;
        g.recordAttempt();
        g.maybeShowAd(GameState.kRun);
        assertEquals(GameState.kAdvertise, state(g));
        assertEquals(46800f, (Float) Probe.get(g, "adThreshold"), E);

        // no ad without one ready
        g.enqueueMessage(Probe.event(EventType.kAdDone, 0, null));
        Probe.call(g, "processMessages");
        g.elapsed = 50000;
        g.recordAttempt();
        g.maybeShowAd(GameState.kRun);
        assertEquals(GameState.kReset, state(g));
    }

    @Test
    public void aStartDelayHoldsAPathActorStillUntilItEnds() {
        GameThread g = game();
        // One frame per call, so each unblocked movePath advances progress by currentSpeed, which
        // is 1.
        g.scaledDelta = 1;
        Actor a = new Actor(ActorKind.kActor, null, null, 0) {
        };
        float[] line = {0, 0, 0, 10, 0, 0};
        // A two-point path from (0, 0, 0) to (10, 0, 0), given as both of its point arrays.
        a.path = new PathSprite(null, 1, 0, 0, 0, 0, "path", POS, POS, POS, 1, null, line, line);
        a.moving = true;
        a.motionType = 12;
        a.maxSpeed = a.currentSpeed = 1;
        a.savedSpeed = a.delayTimer = 3; // as startPath() leaves types 12 to 15, speed at 0
        for (int i = 0; i < 3; i++) a.movePath(); // the third call ends the delay
        assertEquals(0f, a.progress, 0);
        a.movePath();
        assertEquals(1f, a.progress, E);
    }

    @Test
    public void aClearedBatchDrawsItsTextureAgainAndRotationsCarryNoTranslation() {
        game();
        // Quads are grouped by texture. After clear, the second quad must create its group again
        // instead of finding a stale one.
        RenderBatch b = new RenderBatch(0);
        Texture t = new Texture(null, 1, 0, 1, 7, false, 0, 0, 1, 1);
        float[] one = {1, 1, 1};
        b.addQuad(POS, POS, one, one, 1, t);
        b.clear(); // as a level change leaves the buffers
        b.addQuad(POS, POS, one, one, 1, t);
        // One quad takes 6 indices, so the count shows that only the quad added after clear is
        // held.
        assertEquals(6, ((TextureBatch) ((Map) Probe.get(b, "groups")).get(7)).usedIndices);

        float[] m = new float[16];
        // setRotationX must write the whole matrix: the stale translation in slot 13 has to read 0
        // afterwards.
        m[13] = 5; // a y translation from an earlier use
        VectorMath.setRotationX(m, 90);
        assertEquals(0f, m[13], 0);
    }
}
