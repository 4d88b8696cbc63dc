/*
 * Pairs a name with a volume value for the owning AudioThread.
 */
package com.weltarel.catchtheshapeshifter;

public class VolumeEntry {
    final AudioThread owner;
    String name;
    float volume;

    VolumeEntry(final AudioThread audioThread, String name, float volume) {
        this.owner = audioThread;
        this.name = name;
        this.volume = volume;
    }
}
