/*
 * Builds heads-up effects such as floating numbers, the settings button, the timer with its four
 * edge arrows, and particle bursts, all by calling spawnFx on the touch controller of
 * GameThread.instance. Numbers are drawn as rows of glyphs. writeDigits and the sign/symbol code
 * fill glyphIndices, fillWidths turns those indices into per-glyph advances in glyphSpacing and a
 * total width for centring, and assignGlyphTextures attaches the matching textures and offsets to
 * the spawned creature. glyphIndices, glyphSpacing, numberPos and settingsPos are static scratch
 * buffers that every call overwrites, so a number must be fully built and attached before the next
 * one starts.
 */
package com.weltarel.catchtheshapeshifter;

public class HudEffects
{
    /**
     * Maps a glyph index to its effect kind. Indices 0 to 9 are the digits and 10 to 18 are
     * symbols; showNumber uses 10 heart, 11 dot, 13 exclamation, 14 minus and 15 plus.
     */
    public static final ActorKind[] digitEffects = {
        ActorKind.kNumber00FX,
        ActorKind.kNumber01FX,
        ActorKind.kNumber02FX,
        ActorKind.kNumber03FX,
        ActorKind.kNumber04FX,
        ActorKind.kNumber05FX,
        ActorKind.kNumber06FX,
        ActorKind.kNumber07FX,
        ActorKind.kNumber08FX,
        ActorKind.kNumber09FX,
        ActorKind.kNumberHeartFX,
        ActorKind.kNumberDotFX,
        ActorKind.kNumberBackSlashFX,
        ActorKind.kNumberExclamationFX,
        ActorKind.kNumberMinusFX,
        ActorKind.kNumberPlusFX,
        ActorKind.kNumberKeyFX,
        ActorKind.kNumberClockFX,
        ActorKind.kNumberColonFX
    };

    /**
     * Relative advance of each glyph, parallel to digitEffects with the same 19 entries. Each
     * entry is multiplied by a scale in fillWidths; the exclamation glyph (index 13) is the
     * narrowest at 0.4.
     */
    public static final float[] glyphWidths = {
        1.0f,
        0.83f,
        0.96f,
        0.97f,
        0.99f,
        0.92f,
        0.89f,
        0.96f, 
        0.95f,
        0.896f, 
        1.1f,
        1.1f, 
        1.0f,
        0.4f,
        1.0f,
        1.0f,
        1.0f,
        1.2f,
        1.0f
    };
    
    /**
     * Shared glyph-index buffer of 12 slots. The longest row showNumber builds is sign, symbol,
     * three digits and three exclamations, which is 8 slots.
     */
    public static int[] glyphIndices = new int[12];
    /**
     * Per-glyph horizontal advances that fillWidths writes, parallel to glyphIndices.
     */
    public static float[] glyphSpacing = new float[12];
    
    /**
     * Scratch position reused by the settings, timer, arrow and sparkle spawns. Each spawn reads
     * it as it stands at the moment of the call.
     */
    private static float[] settingsPos = new float[3];    
    private static float[] numberPos = new float[3];    
        
    /**
     * Writes the same spacing into the first count slots and returns spacing times count. For
     * example, spacing 0.3 with count 4 returns 1.2.
     */
    static float fillSpacing(float spacing, int count, float[] spacingArray)
    {
        float width = 0.0f;
        for (int index = 0; index < count; index++) 
        {
            spacingArray[index] = spacing;
            width += spacing;
        }
        
        return width;
    }
    
    /**
     * Looks up each glyph's width, scales it, stores it as that glyph's advance and sums the
     * total. For example, glyphs [15,11,4,2] at scale 0.28 give (1.0+1.1+0.99+0.97)*0.28 = 1.1368.
     */
    static float fillWidths(int[] glyphArray, float scale, int count, float[] spacingArray)
    {
        float width = 0.0f;
        for (int index = 0; index < count; index++) 
        {
            int glyphIndex = glyphArray[index];
            
            width += spacingArray[index] = glyphWidths[glyphIndex] * scale;                
        }
        
        return width;
    }
    
    // Keeps the position inside the playfield; returns -1 when the camera is
    // moving toward the edge the position sits against, otherwise 0.
    static int clampToPlayfield(float width, float[] position)
    {
        // Read from the code, boundsBox holds left, right, bottom and top. The x test checks the
        // left margin of 0.28 first and only then the right edge plus the text width. The y test
        // keeps a 0.3 margin at both ends.
        int orientation = 0;
        GameThread game = GameThread.instance;        
        CameraController camera = game.camera;
        float[] boundsBox = camera.boundsBox;
        
        if ((position[0] - 0.28f) < boundsBox[0])
        {
            position[0] = boundsBox[0] + 0.28f;
        }    
        else
        {
            if ((position[0] + width) > boundsBox[1])
            {
                position[0] = boundsBox[1] - width;
            }    
        }
        
        if (position[1] < (boundsBox[2] + 0.3f))
        {
            position[1] = boundsBox[2] + 0.3f;
        }    
        else 
        {
            if (position[1] > (boundsBox[3] - 0.3f))
            {
                position[1] = boundsBox[3] - 0.3f;
            }    
        }

        // This frame's threshold for camera motion; for example, scaledDelta 16 gives 0.016.
        float inertia = game.scaledDelta * 0.001f;
        
        float verticalOffset = game.camera.position[1] - game.camera.previousPosition[1];
        
        // Returns -1 when the camera rose by more than the threshold while the text sits within
        // 0.6 of the bottom. It also returns -1 when the camera fell by less than the threshold
        // while the text sits within 0.6 of the top.
        if (verticalOffset > inertia) 
        {            
            if (position[1] < (boundsBox[2] + 0.6f))
            {
                orientation = -1;
            }
        }    
        else
        {
            if ((verticalOffset < 0.0f) && (verticalOffset > -inertia))
            {
                if (position[1] > (boundsBox[3] - 0.6f))
                {
                    orientation = -1;
                }                
            }
        }
            
        // Horizontal motion is checked only if the vertical checks left orientation at 0. It uses
        // the same threshold, with a 0.28 margin on each side.
        if (orientation == 0) 
        {
            float horizontalOffset = game.camera.position[0] - game.camera.previousPosition[0];
            
            if (horizontalOffset > inertia)
            {
                if ((position[0] + width) > (boundsBox[1] - 0.28F))
                {
                    orientation = -1;
                }                
            }
            else if ((horizontalOffset < 0.0f) && (horizontalOffset > -inertia))
            {
                if (position[0] < (boundsBox[0] + 0.28F)) 
                {
                    orientation = -1;
                }                
            }            
        }
        
        return orientation;
    }
       
    /**
     * Writes the decimal digits of integer into digitArray, starting at index, with no leading
     * zeros. It returns the index just past the last digit. Values are clamped to 0..999, so at
     * most three slots are written.
     */
    static public int writeDigits(int integer, int index, int[] digitArray)
    {
        int value;
        int digit;
        int offset;
        int newIndex;
        
        if (integer < 0) 
        {
            value = 0;                            
        }
        else
        {
            if (integer > 999)
            {
                value = 999;
            }
            else 
            {
                value = integer;
            }
        }
        
        // offset records that a hundreds digit was written, so a zero tens digit is still emitted.
        // For example, 305 at index 2 writes 3, 0, 5 into slots 2 to 4 and returns 5, while 7
        // writes only the digit 7 and returns index+1.
        offset = 0;        
        if (value >= 100)
        {            
            digitArray[index] = digit = value / 100;
            value -= digit * 100;
            newIndex = index + 1;
            
            offset = 1;
        }
        else 
        {
            newIndex = index;
        }
        
        if (value >= 10 || offset > 0)
        {
            digitArray[newIndex] = digit = value / 10;
            newIndex += 1;
            value -= digit * 10;
        }

        // The ones digit is always written, so 0 and negative inputs produce a single 0.
        digitArray[newIndex] = value;
        newIndex += 1;
        
        return newIndex;                                                                                                                                                                                                             
    }
    
    static void spawnSettingsButton()
    {
        GameThread game = GameThread.instance;
        CameraController camera = game.camera;
        
        // Places the button 0.45 in from the right and top camera extents, at the camera's depth.
        settingsPos[0] = camera.extents[1] - 0.45f; // right
        settingsPos[1] = camera.extents[3] - 0.45f; // top
        settingsPos[2] = camera.center[2];
        
        Creature creature;
        // The spawned creature is then given the settings style and an orbit radius of -0.45.
        creature = game.touchController.spawnFx(ActorKind.kSettingsFX, settingsPos, Presets.settingsSize, Presets.settingsColor, 15.0f, 0.0f, 0, 38);
        creature.scale = Presets.settingsStyle;
        creature.orbitRadius = -0.45f;
    }
    
    /**
     * Spawns a centred, signed number such as "+42" with a symbol glyph, optionally followed by
     * three exclamation marks. glyphIndices holds the whole row, so the count returned by
     * writeDigits, which starts at slot 2, is already the full glyph count.
     */
    static public void showNumber(int integer, float[] position, int symbol, boolean gained, boolean blink, boolean exclaim) 
    {
        int digitCount = 0;
        float[] color = null;
        float life = 30.0f;
        int mode;        
        
        // Blinking selects mode 22 and a longer life of 200 in place of 30.
        if (blink == false)
        {
            mode = 21;
        }
        else
        {
            mode = 22; 
            life = 200.0f;
        }
        
        // Slot 0 is a sign glyph: plus (15) when gained, minus (14) otherwise. Slot 1 is the
        // symbol, so symbol must be a valid digitEffects index.
        if (gained)
        {
            glyphIndices[0] = 15;
        }
        else
        {
            glyphIndices[0] = 14;
        }
            
        glyphIndices[1] = symbol; 
        
        // The dot and heart symbols pick their own colours. For example, a gained dot with 42
        // gives glyphs [15,11,4,2] and a count of 4.
        if (symbol == 11)
        {
            color = Presets.dotNumberColor;
            
            digitCount = HudEffects.writeDigits(integer, 2, glyphIndices);                                        
        }
        else
        {
            if (symbol == 10)
            {
                color = Presets.heartNumberColor;
                
                // A heart with zero or a negative value shows a single 0 glyph after the sign and
                // heart.
                if (integer <= 0)
                {
                    glyphIndices[2] = 0;
                    digitCount = 3;
                }
                else
                {
                    digitCount = HudEffects.writeDigits(integer, 2, glyphIndices);                                        
                }
            }
            else 
            {
                color = Presets.numberColor;
                // This replaces the life set above, so plain numbers use 60 whether blinking or
                // not. Only dot and heart numbers keep 30 or 200.
                life = 60.f;
                
                digitCount = HudEffects.writeDigits(integer, 2, glyphIndices);                                        
            }        
        }
    
        // Three exclamation glyphs are appended. With the clamp to 999, the row reaches at most 8
        // of the 12 slots.
        if (exclaim) 
        {
            glyphIndices[digitCount] = 13;
            digitCount += 1;
            
            glyphIndices[digitCount] = 13;
            digitCount += 1;

            glyphIndices[digitCount] = 13;
            digitCount += 1;
        }
        
        // The row is centred on position by shifting left by half its scaled width; for example, a
        // width of 1.1368 shifts it by 0.5684. Depth is fixed at 1.5.
        float width = HudEffects.fillWidths(glyphIndices, 0.28f, digitCount, HudEffects.glyphSpacing);
        numberPos[0] = position[0] - (width / 2);
        numberPos[1] = position[1];
        numberPos[2] = 1.5f;
        
        // The clamp may move numberPos. Its result is passed to spawnFx as the orientation
        // argument.
        int orientation = HudEffects.clampToPlayfield(width, numberPos);                                                                                                                                                                                
            
        GameThread context = GameThread.instance;
        Creature creature = context.touchController.spawnFx(ActorKind.kNumber01FX, numberPos, Creature.numberSize, color, 10.0f, life, orientation, mode);
    
        // The glyph textures are attached after the spawn, because they go onto the creature that
        // spawnFx returns.
        HudEffects.assignGlyphTextures(creature, digitCount, HudEffects.glyphIndices, HudEffects.glyphSpacing);
    }
    
    /**
     * Resolves each glyph index to its texture through its effect definition and the texture
     * table. It stops at the first missing definition or texture. A null is then written at the
     * stop index, so texArray needs count+1 slots.
     */
    static public void collectTextures(int count, int[] number, Texture[] texArray)
    {
        Texture texture;  
        
        int index;        
        GameThread context = GameThread.instance;
        
        for (index = 0; index < count; index++)
        {    
            int element = number[index];
            
            ActorKind effect = digitEffects[element];

            FxDef data = context.touchController.getFxDef(effect);            
            if (data == null)
            {
                break;
            }
            
            texture = context.textureTable.find(data.nameHash);
            if (texture == null)
            {
                break;
            }
            
            texArray[index] = texture;        
        }
        
        texArray[index] = null;
    }

    /**
     * Does the same lookup as collectTextures, but stores each texture and its advance on the
     * creature. A null is written into attached at the stop index, so attached needs room for
     * count+1 entries. When a lookup fails, the null lands on the failed slot and the later glyphs
     * are not attached.
     */
    static public void assignGlyphTextures(Creature creature, int count, int[] number, float[] offsetArray)
    {
        Texture texture;  
        
        int index;        
        GameThread context = GameThread.instance;
        
        for (index = 0; index < count; index++)
        {    
            int element = number[index];
            
            ActorKind effect = digitEffects[element];

            FxDef data = context.touchController.getFxDef(effect);            
            if (data == null)
            {
                break;
            }
            
            texture = context.textureTable.find(data.nameHash);
            if (texture == null)
            {
                break;
            }
            
            creature.attached[index] = texture;
            creature.offsets[index] = offsetArray[index];
        }
        
        creature.attached[index] = null;
    }
    
    static public void spawnStarSmoke(float[] origin) 
    {
        float[] color;
        
        GameThread context = GameThread.instance;

        // The star spawns at once with a life argument of 2, and the smoke puff follows with a
        // delay argument of 10.
        context.touchController.spawnFx(ActorKind.kStarFX, origin , Creature.particleSize, Presets.smokeColor, 0, 2.0f, 0, 20);
        
        // Roll results 1 to 3 pick dust, haze or puff colour; any other value picks glow.
        int direction = VectorMath.randomInt(4);
        
        switch (direction) 
        {
            case 3:
                color = Creature.dustColor;
                break;
            case 2:
                color = Creature.hazeColor;
                break;
            case 1:
                color = Creature.puffColor;
                break;
            default:
                color = Creature.glowColor;
                break;
        }    
        
        context.touchController.spawnFx(ActorKind.kSmokePuffFX, origin, Creature.burstSize, color, 10.0f, 0, 0, 20);            
    }
    
    static public void spawnExplosion(float[] position, float[] color)
    {
        GameThread context = GameThread.instance;
        
        // The explosion uses the caller's colour. Reassigning the color parameter below changes
        // only the local reference, not the caller's array.
        context.touchController.spawnFx(ActorKind.kExplodeFX, position, Creature.burstSize, color, 0, 2.0f, 0, 20);

        int direction = VectorMath.randomInt(100);

        // The smoke layer is added only when the roll is under 50.
        if (direction < 50) 
        {
            context.touchController.spawnFx(ActorKind.kSmokeFX, position, Creature.particleSize, Presets.smokeColor, 1.5f, 10.0f, 0, 20);            
        }
        
        int dimmerColor = VectorMath.randomInt(4);
        
        // Results 1 to 3 of this roll pick spark, glow or ember colour for the big particle; any
        // other value picks the particle colour.
        switch (dimmerColor) 
        {
            case 1:
                color = Creature.sparkColor;
                break;
            case 2:
                color = Creature.glowColor;
                break;
            case 3:
                color = Creature.emberColor;
                break;
            default:
                color = Creature.particleColor;
                break;
        }    
        
        context.touchController.spawnFx(ActorKind.kBigParticuleFX, position, Creature.bigParticleSize, color, 1.5f, 0, 0, 20);
    }
    
    /**
     * position[2] works as a direction flag: 0 means moving toward +rangeX, and any other value
     * means moving toward -rangeX. The x step scales with frameDelta; for example, frameDelta 16
     * gives 0.0072 in x and 0.008 in y.
     */
    static void oscillate(float[] position, float[] direction, float rangeX)
    {
        GameThread context = GameThread.instance;
        
        float factorX = 0.00045f * context.frameDelta;
        float factorY = 0.0005f * context.frameDelta;
       
        if (position[2] == 0)
        {
            position[0] = factorX + position[0];  
            
            // On the frame that passes the limit, only the flag flips and direction is not
            // advanced. While inside the range, direction gathers both the x and y steps.
            if (position[0] > rangeX)
            {
                position[2] = 1.0f;
            }
            else 
            {
                direction[0] = factorX + direction[0];
                direction[1] = factorY + direction[1];
            }
        }
        else 
        {
            position[0] -= factorX;
            if (position[0] < -rangeX)
            {
                position[2] = 0;
            }
            else 
            {
                direction[0] -= factorX;
                direction[1] -= factorY;                    
            }
        }
    }    
    
    /**
     * Spawns an unsigned number with no symbol, starting at slot 0. Glyph advances are twice
     * size[0], and the row is centred with an extra size[0] shift. For example, 42 with size[0]
     * 0.1 gives a width of 0.392, so x becomes position[0] minus 0.196 plus 0.1.
     */
    static public void showNumberAt(float[] position, float[] size, float[] color, int number, int linkId, boolean pulse)
    {
        int digitCount = writeDigits(number, 0, glyphIndices);
        float width = fillWidths(glyphIndices, size[0] * 2, digitCount, glyphSpacing);
        numberPos[0] = position[0] - (width / 2) + size[0];
        numberPos[1] = position[1];
        numberPos[2] = position[2];
        
        int mode;
        
        // pulse selects mode 51 in place of 50. The linkId is passed through as the orientation
        // argument of spawnFx.
        if (pulse == false)
        {
            mode = 50;
        }
        else 
        { 
            mode = 51; 
        }
        
        GameThread context = GameThread.instance;
        Creature creature = context.touchController.spawnFx(ActorKind.kNumber01FX, numberPos, size, color, 0, 0, linkId, mode);
        assignGlyphTextures(creature, digitCount, glyphIndices, glyphSpacing);
    }
    
    /**
     * The caller supplies the glyph indices and offsets ready-made, and position is passed
     * unchanged. pulse takes priority over blink: pulse gives 37, blink alone gives 47, and
     * neither gives 36.
     */
    static public void showNumberWithSprites(float[] position, float[] size, float[] color, int linkId, int count, int[] glyphs, float[] offsetArray, boolean pulse, boolean blink)
    {
        int mode;
         
        if (pulse == false)
        {
            if (blink == false) 
            {
                mode = 36;
            }
            else 
            {
                mode = 47;
            }    
        }
        else 
        {
            mode = 37;
        }
         
        GameThread context = GameThread.instance;
        Creature creature = context.touchController.spawnFx(ActorKind.kNumber01FX, position, size, color, 0, 0, linkId, mode);  
        
        assignGlyphTextures(creature, count, glyphs, offsetArray);
    }
          
    static int spawnTimerAndArrows() 
    {
        GameThread context = GameThread.instance;
        CameraController camera = context.camera;
        
        // Both branches place the timer at the horizontal camera centre, 0.65 below the top
        // extent.
        if (context.surfaceHeight > context.surfaceWidth)
        {
            settingsPos[0] = context.camera.center[0];
            settingsPos[1] = context.camera.extents[3] - 0.65f; // top
        }
        else
        {
            settingsPos[0] = context.camera.center[0];
            settingsPos[1] = context.camera.extents[3] - 0.65f; // top
        }
        
        settingsPos[2] = camera.center[2];
    
        // The timer is registered and counts down from the game's time limit. Its own serial
        // becomes its linkId, which this method returns.
        Creature clock = context.touchController.spawnFx(ActorKind.kTimerFX, settingsPos, Presets.timerSize, Presets.timerColor, 120.0f, 0.0f, -1, 25);        
        context.touchController.registerFx(clock);
        clock.countdown = context.timeLimit;
        clock.scale = Presets.hudStyle;
        int linkId = clock.linkId = clock.serial;
        clock.timeScale = 10;
        
        float[] color = Presets.timerColor;
                
        // The left arrow uses boundsBox[0] plus 0.85 at the vertical centre and is rotated 90
        // degrees. The right arrow then reuses the same y and is rotated 270.
        settingsPos[0] = camera.boundsBox[0] + 0.85f;
        settingsPos[1] = camera.center[1];
        settingsPos[2] = camera.center[2];
            
        Creature arrow = context.touchController.spawnFx(ActorKind.kArrowFX, settingsPos, Presets.arrowSize, color, 0.0f, 80.0f, -1, 53);                        
        arrow.scale = Presets.hudStyle;
        arrow.rotation[2] = 90.0f;
        
        settingsPos[0] = camera.extents[1] - 0.85f; // right
        
        arrow = context.touchController.spawnFx(ActorKind.kArrowFX, settingsPos, Presets.arrowSize, color, 0.0f, 80.0f, -1, 53);                        
        arrow.scale = Presets.hudStyle;
        arrow.rotation[2] = 270.0f;
        
        // The down and top arrows share the horizontal centre and sit 0.85 inside the bottom and
        // top extents, rotated 180 and 0.
        settingsPos[0] = camera.center[0];
        settingsPos[1] = camera.extents[2] + 0.85f;     // down
        
        arrow = context.touchController.spawnFx(ActorKind.kArrowFX, settingsPos, Presets.arrowSize, color, 0.0f, 80.0f, -1, 53);                        
        arrow.scale = Presets.hudStyle;
        arrow.rotation[2] = 180.0f;
        
        settingsPos[1] = camera.extents[3] - 0.85f; // top        
        
        arrow = context.touchController.spawnFx(ActorKind.kArrowFX, settingsPos, Presets.arrowSize, color, 0.0f, 80.0f, -1, 53);                        
        arrow.scale = Presets.hudStyle;
        arrow.rotation[2] = 0.0f;
        
        
        return linkId;
    }   

    static public void spawnSparkleBurst(float[] position)
    {
        float[] color;
        
        GameThread context = GameThread.instance;
        
        settingsPos[2] = position[2];
        float offsetX = 0.0f;
        float offsetY = 0.0f;
        float delay = 0.0f;
        
        // Four particles are spawned, 4 frames of delay apart, giving delays 0, 4, 8 and 12. The
        // first sits exactly at position. Each later one is offset in x and y by randomFloat(1.2)
        // shifted down by 0.6.
        for (int index = 0; index < 4; index++) 
        {
            int direction = VectorMath.randomInt(5);
         
            switch (direction) 
            {
                case 4:
                    color = Creature.flashColor;
                    break;
                case 3:
                    color = Creature.emberColor;
                    break;
                case 2:
                    color = Creature.glowColor;
                    break;
                case 1:
                    color = Creature.sparkColor;
                    break;
                default:
                    color = Creature.particleColor;
                    break;
            }

            settingsPos[0] = position[0] + offsetX;
            settingsPos[1] = position[1] + offsetY;

            context.touchController.spawnFx(ActorKind.kBigParticuleFX, settingsPos, Creature.particleSize, color, delay, 0, 0, 20);
            
            delay += 4.0f;
            
            offsetX = VectorMath.randomFloat(1.2f) - 0.6f;
            offsetY = VectorMath.randomFloat(1.2f) - 0.6f;            
        }
    }
    
    /**
     * Layers an explosion in the caller's colour, blast-sized smoke and an ember particle burst at
     * the same position. The smoke and particle share a delay argument of 1.5.
     */
    static public void spawnBlast(float[] position, float[] color)
    {
        GameThread context = GameThread.instance;
        
        context.touchController.spawnFx(ActorKind.kExplodeFX, position, Creature.blastSize, color, 0, 2.0f, 0, 20);
        context.touchController.spawnFx(ActorKind.kSmokeFX, position, Creature.blastSmokeSize, Presets.blastSmokeColor, 1.5f, 10.0f, 0, 20);
        context.touchController.spawnFx(ActorKind.kBigParticuleFX, position, Creature.burstSize, Creature.emberColor, 1.5f, 0, 0, 20);
    }
}
