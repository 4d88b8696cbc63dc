/*
 * Builds four tables that turn EventType, MusicState, SoundFxState and MasterState constants into
 * fixed case numbers starting at 1, so code can branch on these enums through int arrays indexed
 * by ordinal. The static block fills them once, in the order shown, when the class is first
 * initialized. Each slot is set inside its own try, so a constant missing at run time throws
 * NoSuchFieldError only for that slot, and the slot keeps the default 0, which matches no numbered
 * case. Most tables follow declaration order; the MasterState table does not.
 */
package com.weltarel.catchtheshapeshifter;

class ShapeshifterSwitchMaps {
    /**
     * Only fourteen EventType constants get numbers here, 1 for kInvalid through 14 for kSoundEnd.
     * Any other constant's slot stays 0.
     */
    static final int[] $SwitchMap$com$weltarel$catchtheshapeshifter$EventType = new int[EventType.values().length];
    /**
     * The other three arrays are final but assigned in the static block below, after the EventType
     * entries are set.
     */
    static final int[] $SwitchMap$com$weltarel$catchtheshapeshifter$MusicState;
    static final int[] $SwitchMap$com$weltarel$catchtheshapeshifter$SoundFxState;
    static final int[] $SwitchMap$com$weltarel$catchtheshapeshifter$MasterState;

    static {
        try {
            $SwitchMap$com$weltarel$catchtheshapeshifter$EventType[EventType.kInvalid.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$weltarel$catchtheshapeshifter$EventType[EventType.kMusicEnable.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$weltarel$catchtheshapeshifter$EventType[EventType.kMusicPlay.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$weltarel$catchtheshapeshifter$EventType[EventType.kMusicStop.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$weltarel$catchtheshapeshifter$EventType[EventType.kMusicPause.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$weltarel$catchtheshapeshifter$EventType[EventType.kMusicVolume.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$weltarel$catchtheshapeshifter$EventType[EventType.kMusicLoop.ordinal()] = 7;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$weltarel$catchtheshapeshifter$EventType[EventType.kSoundFXEnable.ordinal()] = 8;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$weltarel$catchtheshapeshifter$EventType[EventType.kSoundFXPlay.ordinal()] = 9;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$weltarel$catchtheshapeshifter$EventType[EventType.kSoundFXPause.ordinal()] = 10;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$weltarel$catchtheshapeshifter$EventType[EventType.kSoundFXStop.ordinal()] = 11;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$weltarel$catchtheshapeshifter$EventType[EventType.kSoundFXStopAll.ordinal()] = 12;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$weltarel$catchtheshapeshifter$EventType[EventType.kSoundPauseAll.ordinal()] = 13;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$weltarel$catchtheshapeshifter$EventType[EventType.kSoundEnd.ordinal()] = 14;
        } catch (NoSuchFieldError e) {
        }
        // MusicState numbers follow declaration order: ordinal 0, kMusicInit, maps to 1, and
        // ordinal 8, kMusicDisabled, maps to 9.
        $SwitchMap$com$weltarel$catchtheshapeshifter$MusicState = new int[MusicState.values().length];
        try {
            $SwitchMap$com$weltarel$catchtheshapeshifter$MusicState[MusicState.kMusicInit.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$weltarel$catchtheshapeshifter$MusicState[MusicState.kMusicReady.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$weltarel$catchtheshapeshifter$MusicState[MusicState.kMusicRequestWait.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$weltarel$catchtheshapeshifter$MusicState[MusicState.kMusicPrepare.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$weltarel$catchtheshapeshifter$MusicState[MusicState.kMusicPlaying.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$weltarel$catchtheshapeshifter$MusicState[MusicState.kMusicPausedFade.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$weltarel$catchtheshapeshifter$MusicState[MusicState.kMusicPaused.ordinal()] = 7;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$weltarel$catchtheshapeshifter$MusicState[MusicState.kMusicIdle.ordinal()] = 8;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$weltarel$catchtheshapeshifter$MusicState[MusicState.kMusicDisabled.ordinal()] = 9;
        } catch (NoSuchFieldError e) {
        }
        // Each of the five SoundFxState constants maps to its ordinal plus one, from kSoundFXInit
        // at 1 to kSoundFXDisabled at 5.
        $SwitchMap$com$weltarel$catchtheshapeshifter$SoundFxState = new int[SoundFxState.values().length];
        try {
            $SwitchMap$com$weltarel$catchtheshapeshifter$SoundFxState[SoundFxState.kSoundFXInit.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$weltarel$catchtheshapeshifter$SoundFxState[SoundFxState.kSoundFXPlaying.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$weltarel$catchtheshapeshifter$SoundFxState[SoundFxState.kSoundFXPaused.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$weltarel$catchtheshapeshifter$SoundFxState[SoundFxState.kSoundFXFail.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$weltarel$catchtheshapeshifter$SoundFxState[SoundFxState.kSoundFXDisabled.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        // MasterState case numbers differ from declaration order, where kMasterFail comes first.
        $SwitchMap$com$weltarel$catchtheshapeshifter$MasterState = new int[MasterState.values().length];
        try {
            // kMasterInit has ordinal 1 but gets case 1, and kMasterRun (ordinal 2) gets case 2.
            $SwitchMap$com$weltarel$catchtheshapeshifter$MasterState[MasterState.kMasterInit.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$weltarel$catchtheshapeshifter$MasterState[MasterState.kMasterRun.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            // kMasterFail has ordinal 0 yet gets case 3, so slot 0 of this array holds 3;
            // kMasterEnd (ordinal 3) gets 4.
            $SwitchMap$com$weltarel$catchtheshapeshifter$MasterState[MasterState.kMasterFail.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$weltarel$catchtheshapeshifter$MasterState[MasterState.kMasterEnd.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
    }
}
