/*
 * Each test drives an AudioThread that is built but never started, one cycle at a time: cycles
 * calls drainCommands and then tick through Probe, then idles the main looper so MediaPlayer
 * callbacks are delivered, and the asserts read the thread's fields afterwards. Commands are
 * GameEvents queued with postCommand. setUp serves four small files through AssetActivity and
 * gives every media source a 1000 ms length with no preparation delay. It then builds the
 * activity, because the thread needs its gameView and AudioManager. The tests cover music
 * playback, focus loss and regain, the sound-effect pool, and the end confirmation sent to a
 * GameThread.
 */
package com.weltarel.catchtheshapeshifter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The sound thread's music and sound-effect state machines, one cycle at a time as run() does
 * them (drainCommands, then tick), on an AudioThread whose GameView serves a few short files.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceSoundPool.class)
public class AudioThreadTest {
    /** The activity with its assets replaced by the files the test serves. */
    public static class AssetActivity extends MainActivity {
        /**
         * Static because Robolectric creates the activity itself, so setUp has to assign the files
         * before buildActivity runs.
         */
        static AssetManager files;

        @Override
        public AssetManager getAssets() {
            return files;
        }
    }

    private ActivityController<AssetActivity> controller;
    private AudioThread audio;

    @Before
    public void setUp() throws IOException {
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        byte[] sound = {1, 2, 3, 4};
        // Only these four paths can be opened, so a sound slot whose file is not listed keeps
        // sampleId 0, as the effect test checks for slot 2.
        AssetActivity.files = Probe.assets(Map.of("m/menu.ogg", sound, "m/retry.ogg", sound,
                "s/fclick3.ogg", sound, "s/win.ogg", sound));
        // setup() takes the activity through create, start and resume, so gameView exists by the
        // next line.
        controller = Robolectric.buildActivity(AssetActivity.class).setup();
        MainActivity activity = controller.get();
        // The thread is never started, so every cycle runs on the test thread and no other thread
        // touches its state.
        audio = new AudioThread("audio", activity.gameView, (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /**
     * on goes into flag: loop for a play, pause or resume for a pause, and on or off for an
     * enable. now goes into isHandled, which makes a pause act at once without a fade. x and y are
     * the effect's left and right volumes.
     */
    private void send(EventType type, int code, boolean on, boolean now, float x, float y) {
        GameEvent e = Probe.event(type, code, null);
        e.flag = on;
        e.isHandled = now;
        e.x = x;
        e.y = y;
        audio.postCommand(e);
    }

    private void send(EventType type, int code, boolean on) {
        send(type, code, on, false, 0, 0);
    }

    /** Runs cycles until the condition holds; false after max cycles. */
    private boolean cycles(BooleanSupplier condition, int max) {
        // The condition is checked after the looper idles, so a state reached inside a MediaPlayer
        // callback counts in that same cycle.
        for (int i = 0; i < max; i++) {
            Probe.call(audio, "drainCommands");
            Probe.call(audio, "tick");
            shadowOf(Looper.getMainLooper()).idle(); // MediaPlayer callbacks
            if (condition.getAsBoolean()) return true;
        }
        return false;
    }

    /**
     * Runs exactly n cycles, because the condition never holds.
     */
    private void cycles(int n) {
        cycles(() -> false, n);
    }

    /**
     * musicPlayer is null while idle or disabled, so it is checked before isPlaying.
     */
    private boolean playing() {
        return audio.musicPlayer != null && audio.musicPlayer.isPlaying();
    }

    @Test
    public void musicPlaysPausesSwitchesStopsAndDisables() {
        send(EventType.kMusicPlay, 0, true); // as playMusicTrack sends it: loop, volume 0
        assertTrue(cycles(() -> audio.musicState == MusicState.kMusicPlaying, 10));
        assertTrue(playing());
        assertTrue(audio.musicLooping);
        assertEquals("m/menu.ogg", audio.loadedMusic);
        // The volume rises toward 1 across cycles, so the bound of 40 must cover the whole fade.
        assertTrue(cycles(() -> audio.musicVolume == 1f, 40)); // fades in to the track's volume
        MediaPlayer player = audio.musicPlayer;
        assertEquals(1f, shadowOf(player).getLeftVolume(), 0);

        send(EventType.kMusicPause, 0, true); // fades out, then pauses
        assertTrue(cycles(() -> audio.musicState == MusicState.kMusicPaused, 30));
        assertFalse(playing());
        // 400 idle cycles show that nothing restarts a paused track by itself.
        cycles(400); // stays paused
        assertEquals(MusicState.kMusicPaused, audio.musicState);
        assertFalse(playing());
        // A pause with flag false resumes playback, and the check below expects it within one
        // cycle.
        send(EventType.kMusicPause, 0, false);
        cycles(1);
        assertEquals(MusicState.kMusicPlaying, audio.musicState);
        assertTrue(playing());

        send(EventType.kMusicPlay, 1, true); // another track: fade out, then load it
        // The 80 cycles must cover the fade-out of the old track, the reset of the player and the
        // start of the new track.
        assertTrue(cycles(() -> "m/retry.ogg".equals(audio.loadedMusic) && audio.musicState == MusicState.kMusicPlaying, 80));
        assertTrue(playing());
        assertSame(player, audio.musicPlayer); // the player is reset and reused

        // A stop releases the player, so musicPlayer is null, and the state returns to idle within
        // five cycles.
        send(EventType.kMusicStop, 0, false);
        cycles(5);
        assertNull(audio.musicPlayer);
        assertEquals(MusicState.kMusicIdle, audio.musicState);
        send(EventType.kMusicPlay, 0, true); // a new request starts over
        assertTrue(cycles(() -> audio.musicState == MusicState.kMusicPlaying, 10));

        send(EventType.kMusicEnable, 0, false);
        send(EventType.kMusicPlay, 1, true); // ignored while disabled
        cycles(5);
        assertFalse(audio.musicEnabled);
        assertNull(audio.musicPlayer);
        assertEquals(MusicState.kMusicDisabled, audio.musicState);
        // The ignored request leaves requestedMusic at the earlier track.
        assertEquals("m/menu.ogg", audio.requestedMusic);
        send(EventType.kMusicEnable, 0, true);
        // Re-enabling goes back to waiting for a request; only the play request that follows loads
        // a track.
        assertTrue(cycles(() -> audio.musicState == MusicState.kMusicRequestWait, 5));
        assertTrue(audio.musicEnabled);
        send(EventType.kMusicPlay, 1, true);
        assertTrue(cycles(() -> audio.musicState == MusicState.kMusicPlaying, 10));
        assertEquals("m/retry.ogg", audio.loadedMusic);

        send(EventType.kMusicPause, 0, true, true, 0, 0); // at once, as on a brief focus loss
        // One cycle is enough to silence the track, with no fade, and musicPaused records the
        // pause.
        cycles(1);
        assertFalse(playing());
        assertTrue(audio.musicPaused);
        cycles(400);
        assertFalse("still paused", playing());
        send(EventType.kMusicPause, 0, false, true, 0, 0);
        cycles(1);
        assertTrue(playing());
    }

    @Test
    public void focusRegainedKeepsTheTrackAtItsVolume() {
        send(EventType.kMusicPlay, 0, true);
        assertTrue(cycles(() -> audio.musicVolume == 1f, 50));
        // The listener is built around the thread and called directly, as the system would call
        // it.
        AudioFocusListener focus = new AudioFocusListener(audio);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        cycles(3);
        assertFalse(playing());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        cycles(3); // no fade in again from silence
        assertTrue(playing());
        // After focus returns, the track is back at full volume rather than starting from 0.
        assertEquals(1f, shadowOf(audio.musicPlayer).getLeftVolume(), 0);
    }

    /**
     * soundState, soundPool and soundEffects are private, so they are read by reflection through
     * Probe.
     */
    private Object fxState() {
        return Probe.get(audio, "soundState");
    }

    private SoundPool pool() {
        return (SoundPool) Probe.get(audio, "soundPool");
    }

    private List plays(SoundPool pool) {
        // The shadow pool records each play call, so the list's size counts the effects actually
        // started.
        return (List) Probe.get(Shadow.extract(pool), ShadowSoundPool.class, "playedSounds");
    }

    private PlaybackSlot slot(int i) {
        return ((PlaybackSlot[]) Probe.get(audio, "soundEffects"))[i];
    }

    @Test
    public void soundEffectsPlayPauseResumeAndDisable() {
        cycles(1); // the pool is built and the sounds that open are loaded
        assertEquals(SoundFxState.kSoundFXPlaying, fxState());
        assertNotEquals(0, slot(0).sampleId);
        assertEquals(0, slot(2).sampleId); // not served: stays unloaded
        SoundPool pool = pool();

        // The left volume of 1.5 is expected to come out capped at 1.
        send(EventType.kSoundFXPlay, 0, false, false, 1.5f, 0.5f);
        send(EventType.kSoundFXPlay, 2, false, false, 1f, 1f); // dropped: never loaded
        cycles(1);
        assertEquals(1, plays(pool).size());
        ShadowSoundPool.Playback play = (ShadowSoundPool.Playback) plays(pool).get(0);
        assertEquals(slot(0).sampleId, play.soundId);
        assertEquals(1f, play.leftVolume, 0); // capped at 1
        assertEquals(0.5f, play.rightVolume, 0);

        // The pause and the play drain in the same cycle, and the play is dropped, so the count
        // stays at 1.
        send(EventType.kSoundFXPause, 0, true);
        send(EventType.kSoundFXPlay, 0, false, false, 1f, 1f);
        cycles(3);
        assertEquals(SoundFxState.kSoundFXPaused, fxState());
        assertEquals(1, plays(pool).size());
        send(EventType.kSoundFXPause, 0, false);
        send(EventType.kSoundFXPlay, 11, false, false, 1f, 1f);
        cycles(1);
        assertEquals(SoundFxState.kSoundFXPlaying, fxState());
        assertEquals(2, plays(pool).size());

        // A pause-all pauses sound effects just like the effect pause does.
        send(EventType.kSoundPauseAll, 0, true); // the activity's pause
        cycles(1);
        assertEquals(SoundFxState.kSoundFXPaused, fxState());
        send(EventType.kSoundPauseAll, 0, false);
        cycles(1);
        assertEquals(SoundFxState.kSoundFXPlaying, fxState());

        // Disabling releases the pool, and re-enabling builds a new pool, which is why
        // assertNotSame is used.
        send(EventType.kSoundFXEnable, 0, false);
        cycles(5);
        assertFalse(audio.soundEnabled);
        assertNull(pool());
        assertEquals(SoundFxState.kSoundFXDisabled, fxState());
        send(EventType.kSoundFXEnable, 0, true);
        cycles(1); // rebuilt
        assertTrue(audio.soundEnabled);
        assertEquals(SoundFxState.kSoundFXPlaying, fxState());
        assertNotSame(pool, pool());
    }

    @Test
    public void soundEndIsConfirmedOnce() {
        // The end confirmation is read from this GameThread's messageQueue.
        GameThread game = new GameThread("end", null); // receives the confirmation
        // Three ends are sent, two before the first cycle and one after it, yet only one message
        // is queued.
        send(EventType.kSoundEnd, 0, false);
        send(EventType.kSoundEnd, 0, false);
        cycles(1);
        send(EventType.kSoundEnd, 0, false);
        // After the end, a music request is dropped, so requestedMusic stays null.
        send(EventType.kMusicPlay, 1, true); // dropped once ended
        cycles(1);
        assertNull(audio.requestedMusic);
        assertEquals(1, ((java.util.Queue) Probe.get(game, "messageQueue")).size());
        // Handling the queued message is what sets soundEnded on the game thread.
        Probe.call(game, "processMessages");
        assertEquals(true, Probe.get(game, "soundEnded"));
    }
}
