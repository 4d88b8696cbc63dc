package com.weltarel.catchtheshapeshifter;

import android.media.SoundPool;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.FileDescriptor;
import java.util.concurrent.atomic.AtomicInteger;

/** Host set-up: a SoundPool that hands out sound ids for file descriptors, as a device does. */
@Implements(SoundPool.class)
public class DeviceSoundPool extends ShadowSoundPool {
    private final AtomicInteger ids = new AtomicInteger();

    @Implementation
    protected int load(FileDescriptor fd, long offset, long length, int priority) {
        return ids.incrementAndGet();
    }
}
