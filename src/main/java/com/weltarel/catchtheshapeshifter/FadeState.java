package com.weltarel.catchtheshapeshifter;

/**
 * reset() sets kFadeIgnore; updateFade treats it like kFadeWait.
 */
enum FadeState {
   kFadeIgnore,   // don't run the fade state machine
   kFadeWait,     // delay
   kFadeDown,     // fade out
   kFadeUp        // fade in
}
