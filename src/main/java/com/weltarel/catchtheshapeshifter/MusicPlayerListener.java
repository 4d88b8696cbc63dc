/*
 * Receives MediaPlayer callbacks for the AudioThread's music player and resets that thread's music
 * fields. Completion returns music to kMusicInit with the retry count cleared. An error or an
 * unexpected prepare counts a retry and marks music as pending so it can be loaded again.
 */
package com.weltarel.catchtheshapeshifter;

import android.media.MediaPlayer;

class MusicPlayerListener implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener {
    final AudioThread owner;

    MusicPlayerListener(final AudioThread audioThread) {
        owner = audioThread;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // A track that finished normally clears retries, so later load failures start counting
        // from zero.
        owner.loadRetries = 0;
        owner.playbackStarted = false;
        owner.playerPrepared = false;
        owner.musicPaused = false;
        owner.musicState = MusicState.kMusicInit;
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // 100 and 1 are MediaPlayer's MEDIA_ERROR_SERVER_DIED and MEDIA_ERROR_UNKNOWN. Returning
        // true marks the error handled; returning false for any other code lets MediaPlayer go on
        // to call onCompletion.
        if (what == 100 || what == 1) {
            owner.loadRetries++;
            owner.musicSourceSet = false;
            owner.musicPending = true;
            owner.musicState = MusicState.kMusicInit;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Preparation counts only for the current player while a source is marked set. A callback
        // from a replaced player, or one arriving after musicSourceSet was cleared, is treated as
        // a failed load.
        if (owner.musicPlayer != null && mediaPlayer == owner.musicPlayer && owner.musicSourceSet) {
            owner.playerPrepared = true;
            owner.musicSourceSet = false;
            return;
        }
        owner.loadRetries++;
        owner.musicSourceSet = false;
        owner.musicPending = true;
        owner.musicState = MusicState.kMusicInit;
    }
}
