/*
 * Lists the kinds of GameEvent for input, menu, texture, system, music, sound, render, preference
 * and ad messages. kInvalid is the first constant and the type every new GameEvent starts with.
 * kSoundEnd and kRenderEnd each have a matching Confirm constant.
 */
package com.weltarel.catchtheshapeshifter;

public enum EventType {
    
    kInvalid,
    
    //main surface
    kSurfaceChanged,
    kInputMove, kInputDown, kInputUp,
    
    //menu
    kMenuManualCamera, kMenuResetSkill, kMenuFreezeCameraPath, kMenuEasySkill,
    kMenuDrawProfiling, kMenuDrawGrids,

    kMenuCamSpeed,
    
    //textures
    kGLTextureLoad, kGLTextureUnload,
    
    //system
    kBackButton,
    
    //music
    kMusicEnable,
    kMusicPlay, kMusicStop, kMusicPause, kMusicVolume, kMusicLoop,
    
    //sfx
    kSoundFXEnable, kSoundFXPlay, kSoundFXPause, kSoundFXStop, kSoundFXStopAll, kSoundPauseAll, kSoundEnd, kSoundEndConfirm,

    //render
    kRenderEnd, kRenderEndConfirm,

    //app preferences
    kPreferenceSettings, kPreferenceLevel, kPreferencesSave, kPreferencesAndLevelSave,
    
    //ads
    kAdReady, kAdDone,
}
