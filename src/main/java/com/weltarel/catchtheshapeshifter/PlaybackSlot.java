package com.weltarel.catchtheshapeshifter;

public class PlaybackSlot {
    int streamId;
    boolean pending;
    float leftVolume;
    float rightVolume;
    final AudioThread owner;
    String name;
    int priority;
    boolean singleStream;
    int sampleId;

    /**
     * The constructor calls reset() so a new slot starts with no stream and nothing pending.
     */
    PlaybackSlot(final AudioThread audioThread, String name, int priority, boolean singleStream) {
        this.owner = audioThread;
        this.name = name;
        this.priority = priority;
        this.singleStream = singleStream;
        this.sampleId = 0;
        reset();
    }

    /**
     * Clears only the run state; name, priority, singleStream, leftVolume and rightVolume are kept
     * for reuse.
     */
    void reset() {
        this.streamId = 0;
        this.pending = false;
    }
}
