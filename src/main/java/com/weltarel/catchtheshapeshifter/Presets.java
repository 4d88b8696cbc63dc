package com.weltarel.catchtheshapeshifter;

/**
 * Sizes, colours and alphas of the HUD items HudEffects spawns. A size is the half extent of the
 * quad in world units on the plane the HUD lies on (camera.center[2]); a style goes into
 * Creature.scale, which addQuad draws as the alpha.
 */
class Presets {
    // the level clock's digits (inset 0.65 from the top), and the four drag arrows (inset 0.85)
    static final float[] timerSize = {0.2f, 0.2f, 1.0f}, arrowSize = {0.5f, 0.5f, 1.0f};
    static final float[] timerColor = {1.0f, 0.85f, 0.25f};
    // the settings button of the level map, inset 0.45 from the corner
    static final float[] settingsSize = {0.35f, 0.35f, 1.0f}, settingsColor = {1.0f, 1.0f, 1.0f};
    static final float hudStyle = 0.9f, settingsStyle = 0.9f;
    // numbers shown where something was tapped: progress, hearts, keys (as the level panel's rows)
    static final float[] dotNumberColor = {0.45f, 1.0f, 0.45f}, heartNumberColor = {1.0f, 0.4f, 0.4f},
        numberColor = {0.35f, 0.85f, 1.0f};
    static final float[] smokeColor = {0.8f, 0.8f, 0.8f}, blastSmokeColor = {0.55f, 0.75f, 0.5f};
}
