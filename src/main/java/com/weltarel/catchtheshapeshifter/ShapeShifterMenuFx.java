/*
 * Builds menu overlays as groups of effect actors spawned through
 * GameThread.instance.touchController.spawnFx around the camera center. addMenuFx picks a layout
 * by stage. Each layout spawns a root actor with -1 in the argument where its children pass the
 * root's serial, and registers that root with registerFx. Items sit along y when the surface is
 * taller than wide and along x otherwise, with most storing that signed offset in orbitRadius.
 * Numbers go through the shared static scratch arrays via formatTime and HudEffects, so each row
 * is shown before the next one overwrites them.
 */
package com.weltarel.catchtheshapeshifter;

public class ShapeShifterMenuFx {
    
    /**
     * The scratch arrays are static and shared by all instances and both static methods, so each
     * call overwrites the values the last one left.
     */
    private static float[] scratchPosition = new float[3];
    /**
     * Per-glyph widths filled by HudEffects.fillWidths; 12 entries bound the glyphs in one row.
     */
    private static float[] scratchFloats = new float[12];
    /**
     * Glyph indices for one row; formatTime needs at most 6 of the 12 (lead glyph, two minute
     * digits, separator, two second digits).
     */
    private static int[] scratchInts = new int[12];
    
    /**
     * setup clears this flag; nothing in this class sets it.
     */
    boolean ready;
    int stage;
    float duration;
    int nextLevel;
    int level;
    
    ShapeShifterMenuFx() {
        setup(0, 0, -1, -1);
    }
    
    //convenience to handle the repeated formatting of time
    static int formatTime(float time) {
        time *= 1.0f / 60.0f; //convert to secs
        
        // Example: an input of 4500 becomes 75 seconds, so minutes is 1 and seconds is 75 - 60 =
        // 15.
        int minutes = (int)(time * (1.0f / 60.0f));
        int seconds = (int)time - (minutes * 60);
        if (seconds > 59) seconds = 59;
        // Times of 100 minutes or more show as 99:59, so the minutes field never needs more than
        // two digits.
        if (minutes > 99) {minutes = 99; seconds = 59;}
        
        //glyph 17 leads the time, glyph 18 separates minutes and seconds
        scratchInts[0] = 17;
        // Digits start at slot 1, after the lead glyph. Each writeDigits call continues from the
        // index the previous one returned.
        int index = 1;
        // Zero-pads minutes to two digits; the seconds check below does the same, so 75 seconds
        // reads as 01 then 15.
        if (minutes < 10) index = HudEffects.writeDigits(0, index, scratchInts);
        index = HudEffects.writeDigits(minutes, index, scratchInts);
        scratchInts[index++] = 18;
        if (seconds < 10) index = HudEffects.writeDigits(0, index, scratchInts);
        index = HudEffects.writeDigits(seconds, index, scratchInts);
        // Returns the glyph count; the glyphs stay in scratchInts for the caller to read before
        // the next write.
        return index;
    }
    
    /**
     * Spawns a full-screen background at the camera center, depth 4.0, layer 26. It passes -1
     * where child actors pass a root serial and is not registered with registerFx.
     */
    static void addBackgroundFx() {
        GameThread game = GameThread.instance;
        CameraController camera = game.camera;
        scratchPosition[0] = camera.center[0];
        scratchPosition[1] = camera.center[1];
        scratchPosition[2] = 4.0f;
        game.touchController.spawnFx(ActorKind.kShapeShifterBgFX, scratchPosition, Actor.SIZE_SCREEN, Actor.COLOR_SHIFTER_BACKGROUND, 0, 0, -1, 26);
    }
    
    static void addMenuFx(int stage) {
        GameThread game = GameThread.instance;
        CameraController camera = game.camera;
        // Set before the switch, so it is true even for stage values that match no case.
        game.gameplayActive = true;
        scratchPosition[0] = camera.center[0];
        scratchPosition[1] = camera.center[1];
        // Default position for the root actor. Cases 5, 6 and 8 replace the depth with
        // camera.boundsBox[4], while case 7 spawns its root here unchanged.
        scratchPosition[2] = 4.0f;

        switch (stage) {
            case 1: case 2: case 3: case 4: {
                
                Creature creature;
                // Stage 3's panel goes on layer 29, the other three on 26.
                int layer = 26;
                if (stage == 3) {
                    layer = 29;
                    // Stage 3 picks its track from levelIndex and lostHeart. Stage 2 has its
                    // own track, and stages 1 and 4 pause the music.
                    if (game.levelIndex == 2 || game.lostHeart) game.playMusicTrack(22);
                    else game.playMusicTrack(2);
                } else if (stage == 2) game.playMusicTrack(1);
                else game.setMusicPaused(true);

                // Root panel of the results layout; its serial links every actor spawned below to
                // it.
                creature = game.touchController.spawnFx(ActorKind.kMenuBackgroundFX, scratchPosition, Actor.SIZE_PANEL, Actor.COLOR_PANEL, 0, 0, -1, layer);
                game.touchController.registerFx(creature);
                creature.scale = Actor.SCALE_PANEL;
                int serial = creature.serial;
                
                ActorKind kind;
                int arrowLayer;
                float[] arrowColor;
                float arrowAngleB;
                float arrowAngleA;

                // Stage 3 uses exit arrows in the alert color at 0 and 180 degrees. Stage 2 uses
                // retry arrows, both at 0. Stages 1 and 4 use enter arrows at 180 and 0.
                if (stage == 3) {
                    kind = ActorKind.kExitArrowFX;
                    arrowLayer = 32;
                    arrowColor = Actor.COLOR_ALERT;
                    arrowAngleB = 180.0f;
                    arrowAngleA = 0;
                } else {
                    if (stage == 2) {
                        kind = ActorKind.kRetryArrowFX;
                        arrowLayer = 33;
                        arrowColor = Actor.COLOR_ARROW;
                        arrowAngleB = 0;
                        arrowAngleA = 0;
                    } else {
                        kind = ActorKind.kEnterArrowFX;
                        arrowLayer = 31;
                        arrowColor = Actor.COLOR_ARROW;
                        arrowAngleB = 0;
                        arrowAngleA = 180.0f;
                    }
                }
                
                scratchPosition[0] = camera.center[0];
                scratchPosition[1] = camera.center[1];
                scratchPosition[2] = camera.center[2];
                // The first arrow sits 3.5 past the center along the long axis: +y in portrait, +x
                // in landscape. The other coordinate stays at the center.
                if (game.surfaceHeight > game.surfaceWidth) {
                    scratchPosition[1] = camera.center[1] + 3.5f;
                }
                else {
                    scratchPosition[0] = camera.center[0] + 3.5f;
                }
                creature = game.touchController.spawnFx(kind, scratchPosition, Actor.SIZE_ARROW, arrowColor, 0, 0, serial, arrowLayer);
                creature.scale = Actor.SCALE_ITEM;
                creature.rotation[2] = arrowAngleA;
                // orbitRadius keeps the signed offset just used, and lastStep keeps the angle as a
                // whole number (0 or 180).
                creature.orbitRadius = 3.5f;
                creature.lastStep = (int)arrowAngleA;

                if (game.surfaceHeight > game.surfaceWidth) {
                    // Only the long-axis coordinate moves, so the second arrow mirrors the first
                    // at -3.5.
                    scratchPosition[1] = camera.center[1] - 3.5f;
                }
                else {
                    scratchPosition[0] = camera.center[0] - 3.5f;
                }
                creature = game.touchController.spawnFx(kind, scratchPosition, Actor.SIZE_ARROW, arrowColor, 0, 0, serial, arrowLayer);
                creature.scale = Actor.SCALE_ITEM;
                creature.rotation[2] = arrowAngleB;
                creature.orbitRadius = -3.5f;
                creature.lastStep = (int)arrowAngleB;
                
                float levelTime = 0;
                boolean timeIsBest = false;
                // Stages 3 and 4 show elapsed time, stage 1 shows bestTime, and stage 2 leaves
                // levelTime at 0 so no time row appears. A tie with bestTime still counts as best.
                if (stage == 3) {
                    levelTime = game.elapsed;
                    if (game.elapsed <= game.bestTime) timeIsBest = true;
                } else if (stage == 4) {
                    levelTime = game.elapsed;
                } else if (stage == 1) {
                    levelTime = game.bestTime;
                }
                
                float rowSpacing;
                // Spacing is 0.28 when the extra combo row is drawn; otherwise 0.35 with a time
                // row and 0.4 without.
                if (camera.hasLockedPaths) rowSpacing = 0.28f;
                else rowSpacing = levelTime > 0 ? 0.35f : 0.4f;

                scratchPosition[0] = camera.center[0];
                scratchPosition[1] = camera.center[1];
                scratchPosition[2] = 4.0f;
                
                // The shown level is levelIndex - 2, so levelIndex 5 shows 4. Digits start at slot
                // 0 with no lead glyph.
                int index = HudEffects.writeDigits(game.levelIndex - 2, 0, scratchInts);
                scratchPosition[1] = camera.center[1] + 0.45f;
                if (levelTime > 0) {
                    float width = HudEffects.fillWidths(scratchInts, Actor.SIZE_DIGIT_LARGE[0] * 2.0f, index, scratchFloats);
                    // Centers the row: x moves left by half the row width less one large digit
                    // width. The number then rises 0.15 more, to 0.60 above center.
                    scratchPosition[0] -= width * 0.5f - Actor.SIZE_DIGIT_LARGE[0];
                    scratchPosition[1] += 0.15f;
                    HudEffects.showNumberWithSprites(scratchPosition, Actor.SIZE_DIGIT_LARGE, Actor.COLOR_DIGIT, serial, index, scratchInts, scratchFloats, false, false);

                    // formatTime overwrites scratchInts with the time glyphs; the level digits
                    // were already turned into sprites above.
                    index = formatTime(levelTime);
                    width = HudEffects.fillWidths(scratchInts, Actor.SIZE_DIGIT_SMALL[0] * 2.0f, index, scratchFloats);
                    scratchPosition[0] = camera.center[0] - width * 0.5f + 0.05f;
                    // The time row drops an extra 0.07. Adding 0.05 back afterwards leaves the
                    // next row rowSpacing + 0.02 below it.
                    scratchPosition[1] -= 0.07f + rowSpacing;
                    HudEffects.showNumberWithSprites(scratchPosition, Actor.SIZE_DIGIT_SMALL, Actor.COLOR_TIME, serial, index, scratchInts, scratchFloats, false, timeIsBest);

                    // Worked example without locked paths: level at 0.60, time at 0.60 - 0.42 =
                    // 0.18, then 0.23, so hearts fall at -0.12 and progress at -0.47.
                    scratchPosition[1] += 0.05f;
                } else {
                    float width = HudEffects.fillWidths(scratchInts, Actor.SIZE_DIGIT_MEDIUM[0] * 2.0f, index, scratchFloats);
                    scratchPosition[0] -= width * 0.5f - Actor.SIZE_DIGIT_MEDIUM[0];
                    HudEffects.showNumberWithSprites(scratchPosition, Actor.SIZE_DIGIT_MEDIUM, Actor.COLOR_DIGIT, serial, index, scratchInts, scratchFloats, false, false);
                    // Without a time row the level sits at 0.45 and drops 0.1 to 0.35, so hearts
                    // land at -0.05 and progress at -0.45 when rowSpacing is 0.4.
                    scratchPosition[1] -= 0.1f;
                }
                
                scratchPosition[0] = camera.center[0];
                scratchPosition[1] -= rowSpacing;
                scratchInts[0] = 10;
                // Hearts row: glyph 10 in slot 0, then the digits of hearts from slot 1, centered
                // the same way as the level number.
                index = HudEffects.writeDigits(game.hearts, 1, scratchInts);
                float width = HudEffects.fillWidths(scratchInts, Actor.SIZE_DIGIT_SMALL[0] * 2.0f, index, scratchFloats);
                scratchPosition[0] -= width * 0.5f - Actor.SIZE_DIGIT_SMALL[0];
                HudEffects.showNumberWithSprites(scratchPosition, Actor.SIZE_DIGIT_SMALL, Actor.COLOR_ALERT, serial, index, scratchInts, scratchFloats, false, false);

                // The combo row only appears when camera.hasLockedPaths, the case that shrank
                // rowSpacing above.
                if (camera.hasLockedPaths) {
                    scratchPosition[1] -= rowSpacing;
                    scratchInts[0] = 16;
                    index = HudEffects.writeDigits(game.keyCount, 1, scratchInts);
                    // The width is not used to re-center, so this row keeps the x of the hearts
                    // row above it.
                    HudEffects.fillWidths(scratchInts, Actor.SIZE_DIGIT_SMALL[0] * 2.0f, index, scratchFloats);
                    HudEffects.showNumberWithSprites(scratchPosition, Actor.SIZE_DIGIT_SMALL, Actor.COLOR_COMBO, serial, index, scratchInts, scratchFloats, false, false);
                }

                scratchPosition[1] -= rowSpacing;
                scratchInts[0] = 11;
                // Progress row: glyph 11, the slotsFilled digits, then glyph 12, with a wider 2.2
                // advance per glyph.
                index = HudEffects.writeDigits(game.slotsFilled, 1, scratchInts);
                scratchInts[index++] = 12;
                width = HudEffects.fillWidths(scratchInts, Actor.SIZE_DIGIT_SMALL[0] * 2.2f, index, scratchFloats);
                scratchPosition[0] = camera.center[0] + 0.05f;
                // Right-aligns the row: x becomes center + 0.05 - width + 2.1 digit widths, so a
                // wider count grows to the left.
                scratchPosition[0] -= width - Actor.SIZE_DIGIT_SMALL[0] * 2.1f;
                HudEffects.showNumberWithSprites(scratchPosition, Actor.SIZE_DIGIT_SMALL, Actor.COLOR_PROGRESS, serial, index, scratchInts, scratchFloats, false, false);

                index = HudEffects.writeDigits(game.levelLength, 0, scratchInts);
                HudEffects.fillWidths(scratchInts, Actor.SIZE_DIGIT_SMALL[0] * 2.1f, index, scratchFloats);
                scratchPosition[0] = camera.center[0];
                scratchPosition[0] += 0.18f;
                // levelLength is drawn from a fixed x of center + 0.18, just right of the filled
                // count, with a 2.1 advance.
                HudEffects.showNumberWithSprites(scratchPosition, Actor.SIZE_DIGIT_SMALL, Actor.COLOR_PROGRESS, serial, index, scratchInts, scratchFloats, true, false);
                
                // Stages 1 to 6 end by freezing the camera; cases 7 and 8 leave it as it is.
                game.setCameraFrozen(true, -1.0f);
            } break;
            
            case 5: {
                // computeLimits runs first, ahead of the reads of boundsBox and extents below.
                // mapOpen is set before any map actor is spawned.
                camera.computeLimits();
                camera.mapOpen = true;
                Creature creature;
                
                scratchPosition[2] = camera.boundsBox[4];
                creature = game.touchController.spawnFx(ActorKind.kMenuMapFX, scratchPosition, Actor.SIZE_SCREEN, Actor.COLOR_PANEL, 0, 0, -1, 30);
                game.touchController.registerFx(creature);
                creature.scale = Actor.SCALE_MAP;
                int serial = creature.serial;
                
                if (game.surfaceHeight > game.surfaceWidth) {
                    scratchPosition[0] = game.camera.center[0];
                    // The timer sits 0.65 below extents[3] at the center of the other axis,
                    // whatever the orientation.
                    scratchPosition[1] = game.camera.extents[3] - 0.65f;
                } else {
                    scratchPosition[0] = game.camera.center[0];
                    scratchPosition[1] = game.camera.extents[3] - 0.65f;
                }
                scratchPosition[2] = camera.center[2];
                creature = game.touchController.spawnFx(ActorKind.kTimerFX, scratchPosition, Actor.SIZE_DIGIT_MEDIUM, Actor.COLOR_DIGIT, 0, 0, serial, 25);
                // The timer starts with countdown 900 and timeScale 1.
                creature.countdown = 900;
                creature.scale = Actor.SCALE_ITEM;
                creature.timeScale = 1;

                // Corner button inset 0.45 from extents[1] and extents[3]. orbitRadius -0.45
                // records that inset; cases 6 and 8 place the same button the same way.
                scratchPosition[0] = camera.extents[1] - 0.45f;
                scratchPosition[1] = camera.extents[3] - 0.45f;
                scratchPosition[2] = camera.center[2];
                creature = game.touchController.spawnFx(ActorKind.kPowerUpAvoidFX, scratchPosition, Actor.SIZE_CORNER_BUTTON, Actor.COLOR_BUTTON, 0, 0, serial, 46);
                creature.scale = Actor.SCALE_ITEM;
                creature.orbitRadius = -0.45f;
                
                game.setCameraFrozen(true, -1.0f);
            } break;
            
            case 6: { //sound, music and help buttons
                game.setMusicPaused(true);
                Creature creature;
                
                // Options layer: corner button, a zero-scale second corner button at the opposite
                // corner, and four buttons spaced 1.2 along the long axis.
                scratchPosition[2] = camera.boundsBox[4];
                creature = game.touchController.spawnFx(ActorKind.kShapeShifterBgFX, scratchPosition, Actor.SIZE_SCREEN, Actor.COLOR_OPTIONS_BACKGROUND, 0, 0, -1, 45);
                game.touchController.registerFx(creature);
                creature.scale = Actor.SCALE_PANEL;
                int serial = creature.serial;
                
                scratchPosition[0] = camera.extents[1] - 0.45f;
                scratchPosition[1] = camera.extents[3] - 0.45f;
                scratchPosition[2] = camera.center[2];
                creature = game.touchController.spawnFx(ActorKind.kPowerUpAvoidFX, scratchPosition, Actor.SIZE_CORNER_BUTTON, Actor.COLOR_BUTTON, 0, 0, serial, 46);
                creature.scale = Actor.SCALE_ITEM;
                creature.orbitRadius = -0.45f;
                
                // A second corner actor at the opposite corner, inset 0.45 from extents[0] and
                // extents[2]. It starts at scale 0 with a positive 0.45 orbitRadius.
                scratchPosition[0] = camera.extents[0] + 0.45f;
                scratchPosition[1] = camera.extents[2] + 0.45f;
                creature = game.touchController.spawnFx(ActorKind.kShapeShifterBgFX, scratchPosition, Actor.SIZE_CORNER_BUTTON, Actor.COLOR_BUTTON, 0, 0, serial, 48);
                creature.scale = 0;
                creature.orbitRadius = 0.45f;
                
                scratchPosition[0] = camera.center[0];
                scratchPosition[1] = camera.center[1];
                scratchPosition[2] = camera.center[2];
                // Menu buttons step along the long axis at +1.2, 0, -1.2 and -2.4 from the center,
                // each storing its step in orbitRadius.
                if (game.surfaceHeight > game.surfaceWidth) scratchPosition[1] = camera.center[1] + 1.2f;
                else scratchPosition[0] = camera.center[0] + 1.2f;
                creature = game.touchController.spawnFx(ActorKind.kMusicFX, scratchPosition, Actor.SIZE_MENU_BUTTON, Actor.COLOR_BUTTON, 0, 0, serial, 39);
                creature.orbitRadius = 1.2f;
                creature.scale = Actor.SCALE_ITEM;
                
                if (game.surfaceHeight > game.surfaceWidth) scratchPosition[1] = camera.center[1] + 0;
                else scratchPosition[0] = camera.center[0] + 0;
                creature = game.touchController.spawnFx(ActorKind.kSoundFX, scratchPosition, Actor.SIZE_MENU_BUTTON, Actor.COLOR_BUTTON, 0, 0, serial, 40);
                creature.orbitRadius = 0;

                if (game.surfaceHeight > game.surfaceWidth) scratchPosition[1] = camera.center[1] + -1.2f;
                else scratchPosition[0] = camera.center[0] + -1.2f;
                creature = game.touchController.spawnFx(ActorKind.kHelpFX, scratchPosition, Actor.SIZE_MENU_BUTTON, Actor.COLOR_BUTTON, 0, 0, serial, 42);
                creature.orbitRadius = -1.2f;

                // the hints switch (mode 41), under the arrow the hints show
                if (game.surfaceHeight > game.surfaceWidth) scratchPosition[1] = camera.center[1] + -2.4f;
                else scratchPosition[0] = camera.center[0] + -2.4f;
                creature = game.touchController.spawnFx(ActorKind.kArrowFX, scratchPosition, Actor.SIZE_MENU_BUTTON, Actor.COLOR_BUTTON, 0, 0, serial, 41);
                creature.orbitRadius = -2.4f;
                creature.scale = Actor.SCALE_ITEM;
                
                game.setCameraFrozen(true, -1.0f);
            } break;
            
            case 7: {
                game.setMusicPaused(true);
                Creature creature;
                
                // The root reuses the position set before the switch (camera center, depth 4.0),
                // and its scale is not set here. The panel child uses the same spot on layer 35.
                creature = game.touchController.spawnFx(ActorKind.kShapeShifterBgFX, scratchPosition, Actor.SIZE_SCREEN, Actor.COLOR_SHIFTER_PANEL, 0, 0, -1, 26);
                game.touchController.registerFx(creature);
                int serial = creature.serial;
                
                creature = game.touchController.spawnFx(ActorKind.kShapeShifterBgFX, scratchPosition, Actor.SIZE_PANEL, Actor.COLOR_PANEL, 0, 0, serial, 35);
                creature.scale = Actor.SCALE_PANEL;
                
                scratchPosition[0] = camera.center[0];
                scratchPosition[1] = camera.center[1];
                scratchPosition[2] = camera.center[2];
                if (game.surfaceHeight > game.surfaceWidth) scratchPosition[1] = camera.center[1] + 3.5f;
                else scratchPosition[0] = camera.center[0] + 3.5f;
                creature = game.touchController.spawnFx(ActorKind.kEnterArrowFX, scratchPosition, Actor.SIZE_ARROW, Actor.COLOR_ARROW, 0, 0, serial, 31);
                creature.scale = Actor.SCALE_ITEM;
                creature.rotation[2] = 180.0f;
                creature.orbitRadius = 3.5f;
                // Both arrows are enter arrows. Only this one is rotated, with lastStep 180; the
                // mirrored one at -3.5 keeps its spawned rotation.
                creature.lastStep = 180;
                
                if (game.surfaceHeight > game.surfaceWidth) scratchPosition[1] = camera.center[1] - 3.5f;
                else scratchPosition[0] = camera.center[0] - 3.5f;
                creature = game.touchController.spawnFx(ActorKind.kEnterArrowFX, scratchPosition, Actor.SIZE_ARROW, Actor.COLOR_ARROW, 0, 0, serial, 31);
                creature.scale = Actor.SCALE_ITEM;
                creature.orbitRadius = -3.5f;
                
                scratchPosition[0] = camera.center[0];
                scratchPosition[1] = camera.center[1];
                creature = game.touchController.spawnFx(ActorKind.kShapeShifterFX, scratchPosition, Actor.SIZE_SHAPESHIFTER, Actor.COLOR_BUTTON, 0, 0, serial, 34);
                creature.scale = Actor.SCALE_ITEM;
            } break;
            
            case 8: { //row of ten numbered circles
                // cheatCount goes back to 0 each time this layout opens.
                game.cheatCount = 0;
                Creature creature;

                scratchPosition[2] = camera.boundsBox[4];
                creature = game.touchController.spawnFx(ActorKind.kShapeShifterBgFX, scratchPosition, Actor.SIZE_SCREEN, Actor.COLOR_OPTIONS_BACKGROUND, 0, 0, -1, 45);
                game.touchController.registerFx(creature);
                creature.scale = Actor.SCALE_PANEL;
                int serial = creature.serial;

                scratchPosition[0] = camera.extents[1] - 0.45f;
                scratchPosition[1] = camera.extents[3] - 0.45f;
                scratchPosition[2] = camera.center[2];
                creature = game.touchController.spawnFx(ActorKind.kPowerUpAvoidFX, scratchPosition, Actor.SIZE_CORNER_BUTTON, Actor.COLOR_BUTTON, 0, 0, serial, 46);
                creature.scale = Actor.SCALE_ITEM;
                creature.orbitRadius = -0.45f;
                
                scratchPosition[0] = camera.center[0];
                scratchPosition[1] = camera.center[1];
                scratchPosition[2] = camera.center[2];
                
                float range;
                float position = -3.45f, spacing = 0.8f;
                // range is the distance from the center to extents[2] in portrait, or to
                // extents[0] in landscape.
                if (game.surfaceHeight > game.surfaceWidth) range = camera.center[1] - camera.extents[2];
                else range = camera.center[0] - camera.extents[0];
                
                if (range > 0) {
                    // Ten circles then span -4.5 to +4.5 spacings around the center. Example:
                    // range 3.0 gives spacing 0.5, so positions run from -2.25 to 2.25. Without a
                    // positive range the row starts at -3.45 and steps by 0.8.
                    spacing = range / 6.0f;
                    position = -4.5f * spacing;
                }

                for (int i = 0; i < 10; i++) {
                    if (game.surfaceHeight > game.surfaceWidth) scratchPosition[1] = camera.center[1] + position;
                    else scratchPosition[0] = camera.center[0] + position;

                    creature = game.touchController.spawnFx(ActorKind.kCircleFX, scratchPosition, Actor.SHADE_DEEP, Actor.COLOR_BUTTON, 0, 0, serial, 49);
                    creature.orbitRadius = position;
                    creature.scale = Actor.SCALE_ITEM;
                    // lastStep keeps the circle's number 0 to 9. Its digit glyphs are written to
                    // HudEffects.glyphIndices and collected into the circle's attached list.
                    creature.lastStep = i;
                    HudEffects.collectTextures(HudEffects.writeDigits(i, 0, HudEffects.glyphIndices), HudEffects.glyphIndices, creature.attached);
                    position += spacing;
                }
            } break;
        }
    }
    
    /**
     * Every call clears ready. The constructor passes -1 for nextLevel and level.
     */
    public void setup(int stage, float duration, int nextLevel, int level) {
        this.stage = stage;
        this.duration = duration;
        this.nextLevel = nextLevel;
        this.level = level;
        this.ready = false;
    }
}
