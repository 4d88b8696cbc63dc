/*
 * Names the game's stages, from kInit through kRun and kAdvertise to kEnd.
 */
package com.weltarel.catchtheshapeshifter;

enum GameState {
    
    kInit,
    kReset,
    kLoading,
    kRun,
    
    kAdvertise,
    kEnd,
}
