/*
 * Hosts the OpenGL ES 2.0 surface and connects the activity to a game thread, an audio thread and
 * a renderer, all started in the constructor. Touch input and ad notifications become pooled
 * GameEvents posted to the game thread. Preference requests travel the other way: they are
 * collected in a concurrent queue through enqueue and handled when processQueue runs, and each
 * load is answered by posting the stored value back to the game thread. shutdown stops all three
 * workers, then blocks until both threads have ended.
 */
package com.weltarel.catchtheshapeshifter;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class GameView extends GLSurfaceView {
    /**
     * Concurrent so that enqueue can be called from a thread other than the one that drains the
     * queue in processQueue.
     */
    private Queue eventQueue =  new ConcurrentLinkedQueue();
    AudioThread soundThread;
    GameThread gameThread;
    GameRenderer renderer;
    /**
     * These three flags make the stop calls in shutdown run at most once. sendToSoundThread reads
     * soundThreadStopped to drop commands once audio has been terminated.
     */
    private boolean rendererStopped;
    private boolean gameThreadStopped;
    private boolean soundThreadStopped;
    MainActivity activity;

    public GameView(MainActivity context, AudioManager audManager) {
        super(context);
        this.activity = context;
        // Use 2.0 API
        this.setEGLContextClientVersion(2);
        renderer = new GameRenderer(this.activity);

        this.setRenderer(renderer);
        // setRenderMode has to follow setRenderer, because the render thread it configures does
        // not exist before then.
        this.setRenderMode(RENDERMODE_WHEN_DIRTY);
        rendererStopped = false;
        gameThreadStopped = false;
        gameThread = new GameThread("GameThread", this);
        gameThread.start();
        soundThreadStopped = false;
        soundThread = new AudioThread("SoundThread", this, audManager);
        soundThread.start();
    }

    /**
     * Stops the workers in a fixed order: pause the game, terminate audio, stop rendering, then
     * join. Calling shutdown again skips the stop calls, and its joins return at once on threads
     * that have already ended.
     */
    public void shutdown() {
        if (gameThread != null && !gameThreadStopped) {
            gameThread.pauseGame();
            gameThreadStopped = true;
        }
        if (soundThread != null && !soundThreadStopped) {
            soundThread.terminate();
            soundThreadStopped = true;
        }
        if (renderer != null && !rendererStopped) {
            renderer.stopRendering();
            rendererStopped = true;
        }

        // An interrupted join is retried until it succeeds, so this call does not return before
        // the sound thread has finished.
        boolean retry = true;
        if (soundThread != null)
            while (retry) {
                try {
                    soundThread.join();
                    retry = false;
                } catch (InterruptedException e) {
                    // we will try it again and again...
                    e.printStackTrace();
                }
            }

        retry = true;
        if (gameThread != null)
            while (retry) {
                try {
                    gameThread.join();
                    retry = false;
                } catch (InterruptedException e) {
                    // we will try it again and again...
                    e.printStackTrace();
                }
            }
    }

    void processQueue() {
        // Only the events present at entry are handled, so events added during the loop wait for
        // the next call. Example: with 3 queued and 2 arriving mid-loop, this call handles 3.
        int qSize = this.eventQueue.size();
        GameEvent msg;
        while (qSize > 0) {
            msg = (GameEvent)this.eventQueue.poll();
            qSize--;
            // After the activity is destroyed, events are still polled so the queue drains, but
            // they are dropped.
            if (this.activity.destroyed) {
                continue;
            }
            if (msg == null) continue;
            switch (msg.type) {
                case kPreferencesSave: {
                savePreference(msg);
                    break;
                }
                case kPreferencesAndLevelSave:{
                    savePreferenceAndLevel(msg);
                    break;
                }
                // Both load types share one handler; the reply keeps msg.type, so the game thread
                // can tell settings from level.
                case kPreferenceSettings:
                case kPreferenceLevel: {
                    requestPreferenceLoad(msg);
                    break;
                }
            }
        }
    }

    void requestPreferenceLoad(GameEvent msg) {
        if (this.activity.destroyed){
            return;
        }
        SharedPreferences sharedPref = this.activity.getSharedPreferences("com.weltarel.catchtheshapeshifter.PREFERENCES_FILE_KEY", Context.MODE_PRIVATE);
        int defaultValue = 0;
        // A key that has never been saved reads as 0.
        int preference = sharedPref.getInt(msg.text, defaultValue);
        GameEvent evt = GameEvent.obtain();
        evt.type = msg.type;
        evt.code = preference;
        evt.text = msg.text;
        this.gameThread.enqueueMessage(evt);
    }

    void setSoundsPaused(boolean isPaused) {
        if (this.activity.destroyed){
            return;
        }
        GameEvent msg = GameEvent.obtain();
        msg.type = EventType.kSoundPauseAll;
        // flag carries the pause state for this event type.
        msg.flag = isPaused;
        // Goes straight to the audio thread and does not check soundThreadStopped.
        this.soundThread.postCommand(msg);
    }

    void savePreference(GameEvent msg) {
        SharedPreferences sharedPref = this.activity.getSharedPreferences("com.weltarel.catchtheshapeshifter.PREFERENCES_FILE_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(msg.text, msg.code);
        // apply() writes to disk asynchronously, so the caller is not blocked.
        editor.apply();
    }

    void savePreferenceAndLevel(GameEvent msg) {
        SharedPreferences sharedPref = this.activity.getSharedPreferences("com.weltarel.catchtheshapeshifter.PREFERENCES_FILE_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(msg.text, msg.code);
        // msg.timestamp carries the PrefSet value; a float would round away its low bits.
        editor.putInt("PrefSet", (int) msg.timestamp);
        editor.apply();
        // Only this save path signals the backup manager; plain savePreference does not.
        if (this.activity.backupManager != null) {
            this.activity.backupManager.dataChanged();
        }
    }

    void notifyAdReady() {
        if (this.activity.destroyed){
            return;
        }
        GameEvent msg = GameEvent.obtain();
        msg.type = EventType.kAdReady;
        this.gameThread.enqueueMessage(msg);
    }

    void notifyAdDone() {
        if (this.activity.destroyed){
            return;
        }
        GameEvent msg = GameEvent.obtain();
        msg.type = EventType.kAdDone;
        this.gameThread.enqueueMessage(msg);
    }


    /**
     * Once shutdown has terminated audio, sound events are silently dropped.
     */
    public void sendToSoundThread(GameEvent soundEvent){
        if (!soundThreadStopped){
            soundThread.postCommand(soundEvent);
        }
    }

    public void enqueue(GameEvent evt) {
        eventQueue.add(evt);
    }

    @Override
    public void onPause(){
        super.onPause();
        // Runs after super.onPause(), so the GL thread is paused first and then sound is paused
        // too.
        this.setSoundsPaused(true);
    }

    @Override
    public void onResume(){
        super.onResume();
        this.setSoundsPaused(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        EventType evtType;
        if (this.activity.destroyed) {
            return false;
        }
        float xCoord = motionEvent.getX();
        float yCoord = motionEvent.getY();

        // getAction() is not masked, so ACTION_POINTER_DOWN/UP for extra fingers and ACTION_CANCEL
        // reach the default branch and are consumed without an event.
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN :
                evtType = EventType.kInputDown;
                break;
            case MotionEvent.ACTION_UP:
                evtType = EventType.kInputUp;
                break;
            case MotionEvent.ACTION_MOVE:
                evtType = EventType.kInputMove;
                break;
            default:
                return true;
        }
        GameEvent msg = GameEvent.obtain();
        msg.type = evtType;
        msg.x = xCoord;
        msg.y = yCoord;
        // nanoTime is monotonic, so the game thread can order inputs even if wall-clock time
        // changes.
        msg.timestamp = System.nanoTime();
        gameThread.enqueueMessage(msg);
        return true;
    }
}
