/*
 * Creates the SoundPool used for sound effects through the API-21 builder, with game usage and
 * sonification content.
 */
package com.weltarel.catchtheshapeshifter;

import android.annotation.TargetApi;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Build;

public class SoundPoolFactory {
    final AudioThread owner;

    public SoundPoolFactory(final AudioThread audioThread) {
        owner = audioThread;
    }

    /**
     * SoundPool.Builder and AudioAttributes need API level 21, so this must not be reached on
     * older devices.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    final SoundPool createSoundPool() {
        AudioAttributes audioAttributes = new AudioAttributes.Builder().
                setUsage(AudioAttributes.USAGE_GAME).
                setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
        // At most six effect streams play at once; the pool decides which stream gives way when a
        // seventh starts.
        return new SoundPool.Builder().setAudioAttributes(audioAttributes).setMaxStreams(6).build();
    }
}
