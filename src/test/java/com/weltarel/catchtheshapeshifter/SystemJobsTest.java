/*
 * Drives the launched game end to end under Robolectric. Each test launches at 1080 by 1920 and
 * taps screen points where the game shows things, or calls activity and menu methods. It then
 * waits with runUntil on game-thread fields, stored preferences, the sound thread's state, or GL
 * calls. RecordingGles20 logs six GLES20 calls as short strings while recording is set, and frame
 * turns that log into the last whole frame. holdGl and resumeGl stop the GL device thread and
 * start a fresh one, so a level can be caught in kLoading.
 */
package com.weltarel.catchtheshapeshifter;

import static com.weltarel.catchtheshapeshifter.GameStart.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.opengl.GLES20;
import android.view.Menu;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowSoundPool;

import java.nio.Buffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import device.GlDevice;

/**
 * Settings, help and tutorial, keypad, difficulty, music, sound effects, the interstitial ad,
 * rendering and the options menu through the started game: taps at the screen place of what the
 * game shows, the activity's lifecycle and options menu, stored preferences, and what reached the
 * sound thread, the render buffers and GL.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceSoundPool.class, SystemJobsTest.RecordingGles20.class})
public class SystemJobsTest {
    /** Host set-up: GLES20 as Robolectric stands it in, noting the draw calls while asked to. */
    @Implements(GLES20.class)
    public static class RecordingGles20 extends ShadowGLES20 {
        /**
         * Synchronized because the GL thread appends while the test thread clears and copies;
         * frame copies under the list's own lock.
         */
        static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
        /**
         * Volatile so the GL thread sees the test thread's switch without locking; calls made
         * while it is false are dropped.
         */
        static volatile boolean recording;

        private static void note(String call) {
            if (recording) calls.add(call);
        }

        @Implementation
        protected static void glClear(int mask) {
            note("clear");
        }

        @Implementation
        protected static void glEnable(int cap) {
            note("enable " + cap);
        }

        @Implementation
        protected static void glDisable(int cap) {
            note("disable " + cap);
        }

        @Implementation
        protected static void glBindTexture(int target, int texture) {
            // The texture name is logged so the blend check can match it against
            // LoadedTexture.textureId.
            note("bind " + texture);
        }

        /**
         * Each indexed draw is logged with its index count; every glDrawArrays, whatever its mode,
         * is logged as lines.
         */
        @Implementation
        protected static void glDrawElements(int mode, int count, int type, Buffer indices) {
            note("elements " + count);
        }

        @Implementation
        protected static void glDrawArrays(int mode, int first, int count) {
            note("lines " + count);
        }
    }

    private GameStart game;
    private GameThread g;

    // game stays null when a test fails before launch assigns it.
    @After
    public void stop() {
        if (game != null) game.stop();
    }

    // g is read only after the title is up.
    private void launch() {
        game = GameStart.launch(1080, 1920);
        assertTrue("title", game.awaitTitle());
        g = game.game();
    }

    // A private field read by reflection and compared by identity with GameState constants.
    private Object state() {
        return Probe.get(g, "state");
    }

    /** Taps the level map's circle that opens level code - 98. */
    private void tapLevel(int code) {
        // A one-element array, so the polling lambda can hand the found actor out.
        Actor[] found = new Actor[1];
        assertTrue(game.runUntil(() -> {
            for (Object o : game.list("activeActors")) {
                Actor a = (Actor) o;
                // bounds[0] holds the code, so 101 picks level 3 (101 - 98); when several match,
                // the last one in the list is kept.
                if (a != null && a.kind == ActorKind.kLevelSelectActor && a.template.bounds[0] == code && a.inView && a.visible) found[0] = a;
            }
            return found[0] != null;
        }, 3000));
        game.tapAt(found[0].position);
    }

    // Effect 38 is the settings button; group 6 is the settings overlay.
    private void openSettings() {
        game.tapEffect(38);
        assertTrue(game.runUntil(() -> g.currentGroup == 6, 3000));
    }

    /** Stops the GL thread: the images a level asks for wait, and the level stays in kLoading. */
    private void holdGl() throws InterruptedException {
        // join waits at most one second; resumeGl starts a new device rather than restarting this
        // one.
        game.device.finish();
        game.device.join(1000);
    }

    private void resumeGl() {
        // The new device renders the shared GameRenderer instance at the same surface size.
        game.device = new GlDevice(GameRenderer.getInstance(), 1080, 1920);
        game.device.start();
    }


    @Test
    public void settingsToggleMusicSoundAndHintsThenClosingSavesAndTellsTheSoundThread() {
        launch();
        game.closeTitle();
        openSettings();
        // One red cross before any toggle; after music and sound go off and hints go on, two are
        // expected.
        assertTrue(game.runUntil(() -> game.quads("xx.png", Actor.RED) == 1, 2000));
        game.tap(game.touchable(ActorKind.kMusicFX)); // the switch that shows music.png
        assertTrue(game.runUntil(() -> !g.musicOn && g.sfxOn, 2000));
        game.tap(game.touchable(ActorKind.kSoundFX));
        assertTrue(game.runUntil(() -> !g.sfxOn, 2000));
        game.tapEffect(41);
        assertTrue(game.runUntil(() -> g.hintOn, 2000));
        assertTrue("a red cross on each off switch", game.runUntil(() -> game.quads("xx.png", Actor.RED) == 2, 2000));
        game.tapEffect(46); // the corner button closes
        AudioThread audio = game.activity.gameView.soundThread;
        // The audio flags change only after closing, so the sound thread is told on close, not on
        // each toggle.
        assertTrue(game.runUntil(() -> !audio.musicEnabled && !audio.soundEnabled, 3000));
        // The three low bits of PrefSet must all be set (7 = binary 111) once the closed settings
        // are stored.
        assertTrue(game.runUntil(() -> (prefs().getInt("PrefSet", 0) & 7) == 7, 2000));
    }

    @Test
    public void helpButtonLoadsTheTutorialWithSixHeartsMarkersAndHelpArrows() {
        launch();
        game.closeTitle();
        openSettings();
        game.tapEffect(42);
        // The help button loads level index 2 with its panel (group 1) and six hearts.
        assertTrue(game.runUntil(() -> g.levelIndex == 2 && g.currentGroup == 1, 5000));
        assertEquals(6, g.hearts);
        game.tapEffect(31); // the level panel's arrow starts play
        assertTrue(game.runUntil(() -> g.currentGroup == 0, 3000));
        // crosses mark the red shapes and arrows point at the green ones
        assertTrue(game.runUntil(() -> game.quads("xx.png", Actor.RED) > 0 && game.quads("arrow.png", Actor.DARK_GREEN) > 0, 3000));
    }

    private void openKeypad() {
        openSettings();
        game.tapEffect(48); // the settings' unmarked corner
        assertTrue(game.runUntil(() -> g.currentGroup == 8, 3000));
    }

    /** Taps the keypad's circles; a locked keypad counts no digit. */
    private void enter(int[] code, boolean locked) {
        // Lets the keypad's circles appear before searching for them.
        game.run(200);
        for (int i = 0; i < code.length; i++) {
            Creature circle = null;
            for (Object o : game.list("activeFx")) {
                Creature c = (Creature) o;
                // A circle is picked by priority 49 and a lastStep equal to the digit; among
                // several matches the last wins.
                if (c != null && c.priority == 49 && c.lastStep == code[i] && c.active) circle = c;
            }
            game.tapAt(circle.position);
            // Copied into a final local for the lambda; a locked keypad must keep cheatCount at 0.
            int count = i + 1;
            assertTrue(game.runUntil(() -> g.cheatCount == (locked ? 0 : count), 2000));
            // With nothing to wait for when locked, a fixed 150 ms passes between taps.
            game.run(locked ? 150 : 0);
        }
    }

    @Test
    public void keypadCodeRaisesTheTierAndSixWrongCodesLockIt() {
        launch();
        game.closeTitle();
        openKeypad();
        // The right code lifts the tier to 27 and stores it in bits 16 to 23 of PrefSet (27 <<
        // 16).
        enter(GameThread.CHEAT_CODE_A, false);
        assertTrue(game.runUntil(() -> g.currentGroup == 0 && g.unlockedTier == 27
                && (prefs().getInt("PrefSet", 0) >> 16 & 0xff) == 27, 3000));
        // Six wrong eight-digit codes, each leaving the keypad open until effect 46 closes it and
        // play runs again.
        for (int i = 0; i < 6; i++) {
            openKeypad();
            enter(new int[] {1, 2, 3, 4, 5, 6, 7, 8}, false);
            assertEquals(8, g.currentGroup); // stays open
            game.tapEffect(46);
            assertTrue(game.runUntil(() -> g.currentGroup == 0 && state() == GameState.kRun, 5000));
        }
        // After the sixth wrong code, even CHEAT_CODE_B counts no digit and changes nothing.
        openKeypad();
        enter(GameThread.CHEAT_CODE_B, true);
        game.run(500);
        assertEquals(27, g.unlockedTier);
        assertEquals(8, g.currentGroup);
    }

    @Test
    public void storedAttemptsAndSkillShortenAndSlowAStartedLevel() throws InterruptedException {
        // PrefSet 0x00030000 puts 3 in bits 16 to 23 and 0 in the top byte; key "3" holds 150 <<
        // 16 = 9830400, its upper half being the attempt count.
        prefs().edit().putInt("PrefSet", 0x00030000).putInt("3", 150 << 16).commit(); // skill 0; 150 attempts
        launch();
        game.closeTitle();
        // the level's images wait until its stored attempts are back, as a device's slower
        // uploads let them
        holdGl();
        tapLevel(101);
        // dirty is awaited while GL is held, so the stored attempts come back before the images
        // can.
        assertTrue(game.runUntil(() -> GameThread.LEVELS[3].dirty, 3000));
        resumeGl();
        assertTrue(game.runUntil(() -> g.levelIndex == 3 && state() == GameState.kRun, 5000));
        // The 150 stored attempts reached the game thread.
        assertEquals(150, g.attemptCount);
        assertEquals(18, g.levelLength); // 24 shortened to 78 %
        assertEquals(35f, g.maxShowWait, 1e-3f); // 70 halved
        assertEquals(3.5f, g.maxHideWait, 1e-3f); // 7 halved
    }

    @Test
    public void musicFollowsLevelsOverlaysTheActivityFocusAndNoise() {
        launch();
        AudioThread audio = game.activity.gameView.soundThread;
        game.closeTitle();
        assertTrue("level 0's track fades in", game.runUntil(() -> "m/menu.ogg".equals(audio.loadedMusic)
                && audio.musicState == MusicState.kMusicPlaying && audio.musicVolume == 1f
                && shadowOf(audio.musicPlayer).getLeftVolume() == 1f, 5000));
        MediaPlayer player = audio.musicPlayer;

        // The activity's pause pauses the player itself, not just the sound thread's state.
        game.controller.pause();
        assertTrue(game.runUntil(() -> audio.musicState == MusicState.kMusicPaused && !player.isPlaying(), 3000));
        game.controller.resume();
        assertTrue(game.runUntil(() -> player.isPlaying(), 3000));

        // The listener of the last focus request is called directly, as the system would call it.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) game.activity.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(game.runUntil(() -> !player.isPlaying(), 3000));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(game.runUntil(() -> player.isPlaying(), 3000));

        // The noisy broadcast is checked only by the left volume dropping below 0.2.
        game.activity.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertTrue(game.runUntil(() -> shadowOf(player).getLeftVolume() < 0.2f, 3000));

        tapLevel(101);
        assertTrue("the level panel pauses it", game.runUntil(() -> g.levelIndex == 3 && g.currentGroup == 1
                && audio.musicState == MusicState.kMusicPaused, 5000));
        // Effect 31 is the panel's start arrow; starting play loads level 3's own track.
        game.tapEffect(31);
        assertTrue("level 3's track", game.runUntil(() -> "m/sea.ogg".equals(audio.loadedMusic)
                && audio.musicState == MusicState.kMusicPlaying, 5000));
    }

    // toArray copies the shadow's list, so the sound thread may keep adding while the caller
    // reads.
    private List<ShadowSoundPool.Playback> plays() {
        Object pool = Probe.get(game.activity.gameView.soundThread, "soundPool");
        List<ShadowSoundPool.Playback> out = new ArrayList<>();
        for (Object o : ((List) Probe.get(Shadow.extract(pool), ShadowSoundPool.class, "playedSounds")).toArray()) {
            out.add((ShadowSoundPool.Playback) o);
        }
        return out;
    }

    @Test
    public void soundEffectsArePannedByTheirPlaceAndPauseWithTheActivity() {
        launch();
        game.closeTitle();
        // The first play is the title arrow's sound.
        assertTrue(game.runUntil(() -> plays().size() == 1, 2000)); // the title's arrow
        game.tapEffect(38); // the settings button in the top right corner
        assertTrue(game.runUntil(() -> plays().size() == 2, 2000));
        // The button sits in the right corner: right volume 1, left under 0.2, so pan follows x.
        assertEquals(1f, plays().get(1).rightVolume, 0);
        assertTrue(plays().get(1).leftVolume < 0.2f);

        // While paused, a tap still turns music off but adds no play: the count stays at 2.
        game.controller.pause();
        game.tapEffect(39);
        assertTrue(game.runUntil(() -> !g.musicOn, 2000));
        game.run(300);
        assertEquals(2, plays().size());
        game.controller.resume();
        game.tapEffect(39); // in the middle
        assertTrue(game.runUntil(() -> plays().size() == 3, 2000));
        // A button in the middle plays at 1 on both sides.
        assertEquals(1f, plays().get(2).leftVolume, 0);
        assertEquals(1f, plays().get(2).rightVolume, 0);
    }

    /** A green shape in sight, clear of spikes and orbs, that a tap scores (or unbubbles). */
    private ShapeshifterActor green() {
        // extents is read as left, right, bottom, top; shapes within 1 unit of a side or 1.5 of
        // the top or bottom are skipped.
        float[] e = g.camera.extents;
        List<Actor> all = game.list("activeActors");
        // The labelled continue drops a shape with a visible spike or orb within 1.2 units
        // (squared 1.44).
        search:
        for (Object o : all) {
            ShapeshifterActor a = (ShapeshifterActor) o;
            if (a == null || a.kind != ActorKind.kFakeActor || !a.active || !a.inView || !a.visible || !a.frameReady
                    || a.hidden || a.removing || a.position[0] < e[0] + 1 || a.position[0] > e[1] - 1
                    || a.position[1] < e[2] + 1.5f || a.position[1] > e[3] - 1.5f) continue;
            for (Object o2 : all) {
                Actor b = (Actor) o2;
                if (b != null && (b.kind == ActorKind.kSpikeActor || b.kind == ActorKind.kOrbActor) && b.active
                        && b.visible && VectorMath.squaredDistance(a.position, b.position) < 1.2f * 1.2f) continue search;
            }
            return a;
        }
        return null;
    }

    /** Taps green shapes until the level's last slot is filled, looking over the level spot by spot. */
    private void fillSlots() {
        // With levelLength 24, slotsFilled starts at 23, so one scored shape wins.
        g.slotsFilled = g.levelLength - 1; // the slots but the last, filled as PlayJobsTest fills them
        // At most 30 spots: x is -4 for spots 0 to 4, 4 for 5 to 9 and so on; y steps 0, 7, 14,
        // 21, 28.
        for (int spot = 0; g.slotsFilled < g.levelLength && spot < 30; spot++) {
            game.panTo(spot / 5 % 2 == 0 ? -4 : 4, spot % 5 * 7);
            for (ShapeshifterActor next = green(); next != null && g.slotsFilled < g.levelLength; next = green()) {
                ShapeshifterActor a = next;
                int before = g.slotsFilled;
                boolean bubble = a.inBubble;
                game.tapAt(a.position);
                // Either a slot fills or the bubble pops; if neither happens in a second, the
                // search moves to the next spot.
                if (!game.runUntil(() -> g.slotsFilled > before || bubble && !a.inBubble, 1000)) break;
            }
        }
    }

    @Test
    public void adShowsWhenAWonLevelIsLeftAfterEnoughPlayAndAFailedLoadIsRetried() {
        // 0x0C060000 is 12 in the top byte and tier 6 in bits 16 to 23, the same layout the
        // options-menu test reads.
        prefs().edit().putInt("PrefSet", 0x0C060000).putInt("3", 150 << 16).commit(); // tier 6
        launch();
        MainActivity activity = game.activity;
        int[] shownOn = {-1};
        // Records which level was loaded when the ad closed, then lets the base listener go on.
        AdStateListener ads = new AdStateListener(activity) {
            @Override
            public void onAdClosed() {
                shownOn[0] = g.levelIndex;
                super.onAdClosed();
            }
        };
        activity.interstitialAd.setAdListener(ads);
        game.closeTitle();
        tapLevel(101);
        assertTrue(game.runUntil(() -> g.levelIndex == 3 && g.currentGroup == 1 && state() == GameState.kRun, 5000));
        // 25200 frames = 7 minutes x 60 seconds x 60 frames.
        g.elapsed = 25200; // seven minutes of play, set while the level panel holds the clock
        game.tapEffect(31);
        assertTrue(game.runUntil(() -> g.currentGroup == 0, 3000));
        // Calls the failure callback directly; the win's save must then clear adLoadFailed.
        ads.onAdFailedToLoad(3); // as the ad service reports one
        assertTrue(activity.adLoadFailed);

        fillSlots();
        assertTrue("won", game.runUntil(() -> g.currentGroup == 3, 2000));
        assertTrue("the win's save retried the load", game.runUntil(() -> !activity.adLoadFailed, 3000));
        // Nothing is shown at the win itself, only on leaving.
        assertEquals(-1, shownOn[0]);
        game.tapEffect(32); // leave
        assertTrue(game.runUntil(() -> g.levelIndex == 0 && state() == GameState.kRun, 5000));
        assertEquals("shown before the next level loaded", 3, shownOn[0]);
    }

    private List<String> frame() {
        // Records until three clears are logged, so at least one whole frame lies between two of
        // them.
        RecordingGles20.calls.clear();
        RecordingGles20.recording = true;
        // Counted on a copy, since the GL thread appends while this polls.
        game.runUntil(() -> Collections.frequency(new ArrayList<>(RecordingGles20.calls), "clear") >= 3, 5000);
        RecordingGles20.recording = false;
        List<String> calls;
        synchronized (RecordingGles20.calls) {
            calls = new ArrayList<>(RecordingGles20.calls);
        }
        int last = calls.lastIndexOf("clear");
        // From the second-to-last clear up to the last one: for clear, a, clear, b, clear it gives
        // clear, b.
        return calls.subList(calls.subList(0, last).lastIndexOf("clear"), last); // the last whole frame
    }

    private boolean drawsLines() {
        for (String call : frame()) {
            if (call.startsWith("lines")) return true;
        }
        return false;
    }

    private void select(Menu menu, int id) {
        // The handler is called directly, then 200 ms let the game thread act on it.
        game.activity.onOptionsItemSelected(menu.findItem(id));
        game.run(200);
    }

    @Test
    public void framesDrawOpaqueBlendedThenLinesAndTheLoadingScreenShowsTheRetryArrow() throws InterruptedException {
        launch();
        game.closeTitle();
        Menu menu = new RoboMenu(game.activity);
        game.activity.onCreateOptionsMenu(menu);
        // No lines by default; profiling turns them on, a second select turns it off, and grids
        // draw lines too.
        assertFalse(drawsLines());
        select(menu, R.id.draw_profiling);
        assertTrue(drawsLines());
        select(menu, R.id.draw_profiling);
        select(menu, R.id.draw_grids);
        assertTrue(drawsLines());

        Map textures = (Map) Probe.get(game.activity.gameView.renderer, "textures");
        List<String> frame = frame();
        // Draws before this index count as opaque and draws after it as blended.
        int blend = frame.indexOf("enable " + GLES20.GL_BLEND);
        int lastQuads = 0;
        boolean opaque = false;
        boolean blended = false;
        for (int i = 0; i < frame.size(); i++) {
            String call = frame.get(i);
            if (call.startsWith("bind")) {
                int name = Integer.parseInt(call.substring(5));
                for (Object t : textures.values()) {
                    LoadedTexture loaded = (LoadedTexture) t;
                    // A bound texture's blended flag must match whether it is bound after blending
                    // was enabled.
                    if (loaded.textureId == name) assertEquals(frame.toString(), i > blend, loaded.blended);
                }
            } else if (call.startsWith("elements")) {
                lastQuads = i;
                opaque |= i < blend;
                blended |= i > blend;
            }
        }
        assertTrue(frame.toString(), opaque && blended);
        // The lines draw must come third after the last quad draw.
        assertTrue(frame.toString(), frame.get(lastQuads + 3).startsWith("lines"));

        holdGl();
        tapLevel(101);
        // With GL held, the loading state shows exactly one grey retry image.
        assertTrue(game.runUntil(() -> state() == GameState.kLoading && game.quads("retry.png", Actor.GREY) == 1, 5000));
        resumeGl();
        assertTrue(game.runUntil(() -> g.levelIndex == 3 && state() == GameState.kRun, 5000));
    }

    @Test
    public void optionsMenuItemsReachTheGameAndTakeEffect() {
        launch();
        game.closeTitle();
        Menu menu = new RoboMenu(game.activity);
        game.activity.onCreateOptionsMenu(menu);
        select(menu, R.id.easy_skill);
        // Easy skill: tier 52, skill 0 and 140 attempts; 0x00340000 is 52 << 16 with 0 in the top
        // byte.
        assertTrue(game.runUntil(() -> g.unlockedTier == 52 && g.skillLevel == 0 && g.attemptCount == 140
                && prefs().getInt("PrefSet", 0) == 0x00340000, 3000));
        select(menu, R.id.reset_skill);
        // Reset: 0x0C030000 is skill 12 in the top byte and tier 3 in bits 16 to 23.
        assertTrue(game.runUntil(() -> g.unlockedTier == 3 && g.skillLevel == 12 && g.attemptCount == 0
                && prefs().getInt("PrefSet", 0) == 0x0C030000, 3000));

        float y = g.camera.position[1];
        select(menu, R.id.manual_camera);
        // A fixed copy for the lambda, since y is reassigned below.
        float start = y;
        // y 100 of 1920 lies near the top edge.
        game.touch(MotionEvent.ACTION_DOWN, 540, 100); // held near the top: the camera heads up
        assertTrue(game.runUntil(() -> g.camera.position[1] > start + 2, 5000));
        game.touch(MotionEvent.ACTION_UP, 540, 100);
        select(menu, R.id.manual_camera);

        y = g.camera.position[1];
        select(menu, R.id.freeze_camera_path);
        // With the path frozen, a pan 5 units up must leave y within 0.01.
        game.panTo(0, y + 5);
        assertEquals(y, g.camera.position[1], 0.01f);
        select(menu, R.id.freeze_camera_path);
        game.panTo(0, y + 5);
        assertTrue(g.camera.position[1] > y + 2);

        select(menu, R.id.camera_speed);
        // fastCamera is private and read by reflection; keyCount 10 goes with it.
        assertTrue(game.runUntil(() -> g.keyCount == 10 && (Boolean) Probe.get(g.camera, "fastCamera"), 2000));
    }
}
