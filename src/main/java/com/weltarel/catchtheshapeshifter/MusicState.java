/*
 * Steps of the music player's life cycle, from setup through playing and paused to idle or
 * disabled.
 */
package com.weltarel.catchtheshapeshifter;

enum MusicState {
    kMusicInit,
    kMusicReady,
    kMusicRequestWait,
    kMusicPrepare,
    kMusicPlaying,
    kMusicPausedFade,
    kMusicPaused,
    kMusicIdle,
    kMusicDisabled
}
