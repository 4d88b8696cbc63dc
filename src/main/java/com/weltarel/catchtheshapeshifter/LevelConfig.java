package com.weltarel.catchtheshapeshifter;

/**
 * One level's files and tuning, as GameThread.LEVELS lists them. bestTime, attemptCount and dirty
 * change at run time.
 */
public class LevelConfig {
    // the map (g*.bin), read by TileMap
    final String mapFile;
    // the texture table (t*.bin), read by EntryTable
    final String entryFile;
    // the level's image set; its name hash becomes GameThread.levelHash
    final String imageName;
    final int musicMode;
    final int levelLength;
    final float actorMaxSpeed;
    final float maxShowWait;
    final float maxHideWait;
    final float hidden;
    public float bestTime;
    public int attemptCount;
    // set once bestTime and attemptCount hold the stored or played values
    public boolean dirty;

    LevelConfig(String mapFile, String entryFile, String imageName, int musicMode, int levelLength,
                float actorMaxSpeed, float maxShowWait, float maxHideWait, float hidden) {
        this.mapFile = mapFile;
        this.entryFile = entryFile;
        this.imageName = imageName;
        this.musicMode = musicMode;
        this.levelLength = levelLength;
        this.actorMaxSpeed = actorMaxSpeed;
        this.maxShowWait = maxShowWait;
        this.maxHideWait = maxHideWait;
        this.hidden = hidden;
    }
}
