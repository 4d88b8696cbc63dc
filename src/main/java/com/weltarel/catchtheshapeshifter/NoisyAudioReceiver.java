/*
 * Listens for the audio-becoming-noisy broadcast and lowers the owner's music at once when it is
 * playing, sharing the AudioThread's fields directly.
 */
package com.weltarel.catchtheshapeshifter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

class NoisyAudioReceiver extends BroadcastReceiver {
    final AudioThread owner;

    NoisyAudioReceiver(final AudioThread audioThread) {
        this.owner = audioThread;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the becoming-noisy broadcast is handled. becameNoisy is set even when nothing is
        // playing.
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            owner.becameNoisy = true;
            // Volume is changed only on a prepared, started player in kMusicPlaying. It drops to
            // 0.1 on both channels, and fadeStep is set to 0.001.
            if (owner.playerPrepared && owner.musicPlayer != null && owner.playbackStarted
                    && owner.musicState == MusicState.kMusicPlaying) {
                owner.musicVolume = 0.1f;
                owner.musicPlayer.setVolume(0.1f, 0.1f);
                owner.fadeStep = 0.001f;
            }
        }
    }
}
