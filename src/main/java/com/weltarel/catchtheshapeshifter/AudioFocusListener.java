/*
 * Turns audio focus changes into calls on the owning AudioThread, sharing that thread's fields
 * directly. A permanent loss gives up focus and frees both players, while transient losses pause
 * and gains resume.
 */
package com.weltarel.catchtheshapeshifter;

import android.media.AudioManager;

class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    final AudioThread owner;

    AudioFocusListener(final AudioThread audioThread) {
        this.owner = audioThread;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Codes not listed here, such as AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, fall to default and
        // change nothing.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
                // Permanent loss releases the music player and sound pool and moves masterState
                // back to kMasterInit, so playback must be set up again afterwards.
                owner.audioManager.abandonAudioFocus(owner.focusListener);
                owner.hasAudioFocus = false;
                owner.releaseMusicPlayer();
                owner.releaseSoundPool();
                owner.masterState = MasterState.kMasterInit;
                return;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            // A loss that allows ducking is handled the same as a plain transient loss: music and
            // effects are paused, not lowered.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                owner.pauseMusic(true);
                owner.pauseSoundFx();
                return;
            case AudioManager.AUDIOFOCUS_GAIN:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                owner.resumeMusic(true);
                owner.resumeSoundFx();
                return;
            default:
                return;
        }
    }
}
