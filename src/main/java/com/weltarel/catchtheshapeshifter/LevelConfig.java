package com.weltarel.catchtheshapeshifter;

/**
 * One level's files and tuning, as GameThread.LEVELS lists them. bestTime, moveCount and dirty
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
    final float frameSpeed;
    final float speedA;
    final float speedB;
    final float hidden;
    public float bestTime;
    public int moveCount;
    // set once bestTime and moveCount hold the stored or played values
    public boolean dirty;

    LevelConfig(String mapFile, String entryFile, String imageName, int musicMode, int levelLength,
                float frameSpeed, float speedA, float speedB, float hidden) {
        this.mapFile = mapFile;
        this.entryFile = entryFile;
        this.imageName = imageName;
        this.musicMode = musicMode;
        this.levelLength = levelLength;
        this.frameSpeed = frameSpeed;
        this.speedA = speedA;
        this.speedB = speedB;
        this.hidden = hidden;
    }
}
