package com.weltarel.catchtheshapeshifter;

public class PlaybackSlot {
    int elapsed;
    boolean active;
    float volume;
    float pitch;
    final AudioThread owner;
    String name;
    int priority;
    boolean looping;
    int nextKey;

    /**
     * The constructor calls reset() so a new slot starts inactive with zero elapsed.
     */
    PlaybackSlot(final AudioThread audioThread, String name, int priority, boolean looping) {
        this.owner = audioThread;
        this.name = name;
        this.priority = priority;
        this.looping = looping;
        this.nextKey = 0;
        reset();
    }

    /**
     * Clears only the run state; name, priority, looping, volume and pitch are kept for reuse.
     */
    void reset() {
        this.elapsed = 0;
        this.active = false;
    }
}
