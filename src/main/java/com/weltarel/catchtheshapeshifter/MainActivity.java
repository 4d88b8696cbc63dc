/*
 * Hosts the game surface and links the Android lifecycle and input to the game thread. onCreate
 * sets up the main-thread handler, the backup manager and the interstitial ad before it builds the
 * view. Pause and resume pass straight through to the view. The back key and the chosen menu items
 * become pooled GameEvents, queued on the game thread.
 */
package com.weltarel.catchtheshapeshifter;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Hosts the GameView. The back key and the options menu reach the game thread as events; ads
 * and the end of the game come back through handler.
 */
public class MainActivity extends Activity {
    /**
     * A static handle to the live activity; onDestroy clears it only while it still points at this
     * one.
     */
    static MainActivity instance;
    boolean destroyed;
    MainHandler handler;
    GameView gameView;
    BackupManager backupManager;
    InterstitialAd interstitialAd;
    // set when the last ad load failed, so MainHandler loads again
    boolean adLoadFailed;
    int adRetries;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        destroyed = false;
        handler = new MainHandler(Looper.getMainLooper());
        backupManager = new BackupManager(this);
        interstitialAd = new InterstitialAd(this);
        // The listener is attached before the first load, so that load's outcome also reaches
        // AdStateListener.
        interstitialAd.setAdListener(new AdStateListener(this));
        loadInterstitialAd();
        gameView = new GameView(this, (AudioManager) getSystemService(Context.AUDIO_SERVICE));
        setContentView(gameView);
    }

    void loadInterstitialAd() {
        // Every load request counts, the first one included, so after onCreate adRetries is at
        // least 1.
        adRetries++;
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    @Override
    protected void onPause() {
        super.onPause();
        gameView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        gameView.onResume();
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        gameView.shutdown();
        // A newer activity may already have set instance in its own onCreate; clearing it
        // unconditionally would drop that handle.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the activity does not finish on back; the game thread decides
        // what back means.
        send(EventType.kBackButton, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        EventType type;
        int id = item.getItemId();
        if (id == R.id.manual_camera) type = EventType.kMenuManualCamera;
        else if (id == R.id.reset_skill) type = EventType.kMenuResetSkill;
        else if (id == R.id.freeze_camera_path) type = EventType.kMenuFreezeCameraPath;
        else if (id == R.id.easy_skill) type = EventType.kMenuEasySkill;
        else if (id == R.id.draw_profiling) type = EventType.kMenuDrawProfiling;
        else if (id == R.id.draw_grids) type = EventType.kMenuDrawGrids;
        else if (id == R.id.camera_speed) type = EventType.kMenuCamSpeed;
        else return super.onOptionsItemSelected(item);
        // A checkable item turns on or off; flag carries its new state.
        if (item.isCheckable()) {
            // For example, an unchecked manual-camera item becomes checked here, so the event sent
            // below carries true.
            item.setChecked(!item.isChecked());
        }
        send(type, item.isChecked());
        return true;
    }

    private void send(EventType type, boolean on) {
        GameEvent event = GameEvent.obtain();
        event.type = type;
        event.flag = on;
        gameView.gameThread.enqueueMessage(event);
    }
}
