package com.weltarel.catchtheshapeshifter;

import static com.weltarel.catchtheshapeshifter.GameStart.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * Saves, read-back and ads through the started activity. The started game thread is stopped and a
 * GameThread on the same GameView takes its place unstarted, so the test drains its messages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceSoundPool.class)
public class HostedGameTest {
    private GameStart start;
    private MainActivity activity;
    private GameView view;
    private GameThread g;
    private final ShadowLooper main = shadowOf(Looper.getMainLooper());

    @Before
    public void host() throws InterruptedException {
        start = GameStart.launch(1080, 1920);
        activity = start.activity;
        view = activity.gameView;
        view.gameThread.pauseGame();
        view.gameThread.join();
        main.idle(); // replies to the stopped thread's requests go to it
        g = new GameThread("hosted", view);
        view.gameThread = g;
    }

    @After
    public void stop() {
        start.stop();
    }

    private static void drain(GameThread t) {
        Probe.call(t, "processMessages");
    }

    @Test
    public void savesReachSharedPreferencesAndAreReadBack() {
        g.musicOn = false;
        g.hintOn = true;
        g.unlockedTier = 30;
        g.skillLevel = 20;
        g.attemptCount = 12;
        g.bestTime = 3000;
        g.saveLevelAndPrefs(); // level 0
        main.idle();
        assertEquals(0x000C0032, prefs().getInt("0", -1));
        assertTrue(shadowOf(activity.backupManager).isDataChanged());
        int levelSaveFlags = prefs().getInt("PrefSet", -1);
        int expectedFlags = g.packPreferenceFlags();
        g.unlockedTier = 31;
        g.saveSettings();
        main.idle();
        assertEquals(g.packPreferenceFlags(), prefs().getInt("PrefSet", -1));

        // the next start reads them back
        GameThread next = new GameThread("next", view);
        view.gameThread = next;
        GameThread.LEVELS[0].dirty = false;
        next.requestPrefSettings();
        next.sendLevelPreference(0);
        main.idle();
        drain(next);
        assertFalse(next.musicOn);
        assertTrue(next.sfxOn);
        assertTrue(next.hintOn);
        assertEquals(31, next.unlockedTier);
        assertEquals(20, next.skillLevel);
        assertEquals(12, next.attemptCount);
        assertEquals(3000f, next.bestTime, 0);
        assertEquals(12, GameThread.LEVELS[0].attemptCount);
        assertTrue(GameThread.LEVELS[0].dirty);
        // the changed music setting reaches the sound thread
        assertTrue(start.runUntil(() -> !view.soundThread.musicEnabled, 3000));
        // the level save keeps the settings flags too
        assertEquals("PrefSet from a level save", expectedFlags, levelSaveFlags);
    }

    @Test
    public void mainHandlerAndAdListener() {
        // adRetries is reset only by a completed load, so a marker value shows whether one ran
        AdStateListener listener = (AdStateListener) Probe.get(activity.interstitialAd, "listener");
        listener.onAdFailedToLoad(3);
        assertTrue(activity.adLoadFailed);
        activity.adRetries = 5;
        g.saveSettings(); // queues a save and sends 12349877
        main.idle();
        assertEquals(g.packPreferenceFlags(), prefs().getInt("PrefSet", -1)); // the queue is processed
        assertFalse(activity.adLoadFailed); // the failed load was retried and loaded
        assertEquals(0, activity.adRetries);
        drain(g);
        assertEquals(true, Probe.get(g, "adReady"));

        activity.adRetries = 5;
        g.unlockedTier = 9;
        g.saveSettings();
        main.idle();
        assertEquals(g.packPreferenceFlags(), prefs().getInt("PrefSet", -1));
        assertEquals(5, activity.adRetries); // no failure, no reload

        // 12349878 with an ad loaded: it shows, its close lets the game go on and loads the next
        g.elapsed = 25200;
        g.recordAttempt();
        g.maybeShowAd(GameState.kRun);
        main.idle();
        assertEquals(GameState.kAdvertise, Probe.get(g, "state"));
        assertTrue(activity.interstitialAd.isLoaded());
        activity.handler.sendEmptyMessage(12349878);
        main.idle();
        drain(g);
        assertEquals(GameState.kReset, Probe.get(g, "state"));
        assertEquals(0, activity.adRetries);
        assertTrue(activity.interstitialAd.isLoaded());
        assertEquals(true, Probe.get(g, "adReady"));

        // 12349878 with none loaded: the game goes on at once
        g.elapsed = 36000;
        g.recordAttempt();
        g.maybeShowAd(GameState.kRun);
        main.idle();
        assertEquals(GameState.kAdvertise, Probe.get(g, "state"));
        activity.interstitialAd = new InterstitialAd(activity);
        activity.adRetries = 5;
        activity.handler.sendEmptyMessage(12349878);
        main.idle();
        drain(g);
        assertEquals(GameState.kReset, Probe.get(g, "state"));
        assertEquals(5, activity.adRetries);
    }
}
