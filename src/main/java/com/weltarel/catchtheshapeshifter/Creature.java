/*
 * Creature is a general-purpose effect, pickup and HUD actor whose behaviour is chosen by an
 * integer mode kept in the inherited priority field. init (used by the constructor and respawn)
 * sets up per-mode state, and start counts down delay before resolving the texture and switching
 * to the run state. After that, update first re-anchors the creature to its link through
 * updateTarget, then runs the per-mode motion: orbits, screen-edge and corner placement, countdown
 * text, blinking or lifetime fade. draw, onTouch and stop branch on the same mode numbers, so
 * adding a mode means touching each switch. The static tmpPosition and tmpColor arrays are scratch
 * space shared by every instance, so their contents hold only until the next call that writes
 * them.
 */
package com.weltarel.catchtheshapeshifter;

public class Creature extends Actor {
    /**
     * Mode 25 stores the last minute count it rendered here, and init sets it to -1 so the first
     * update always builds the text. The 31..49 group starts it at 0, modes 31..33 add it to their
     * rotation, and mode 49 passes it to checkCheatCode.
     */
    int lastStep;
    /**
     * Id of a linked actor or effect, looked up through touchController.getActor or getFx. update
     * and start call updateTarget only when this is non-zero, so an unlinked creature neither
     * follows anything nor dies with a partner.
     */
    public int linkId;
    /**
     * Static scratch vector shared by all creatures, used as a scaled size vector, a glyph cursor
     * or a spawn point, and not only as a position.
     */
    static float[] tmpPosition = new float[3];
    static float[] tmpColor = new float[3];
    // effect sizes (x, y, z), half extents of the quads in world units, and colours
    static final float[] BUBBLE_SIZE = {0.6f, 0.6f, 1.0f};
    static final float[] MARKER_SIZE = {0.45f, 0.45f, 1.0f};
    static final float[] MEDIUM_SIZE = {0.5f, 0.5f, 1.0f};
    static final float[] ORB_SMOKE_SIZE = {0.7f, 0.7f, 1.0f};
    static final float[] POWER_UP_SIZE = {0.35f, 0.35f, 1.0f};
    static final float[] SMOKE_SIZE = {0.6f, 0.6f, 1.0f};
    static final float[] SPIKE_POWER_UP_SIZE = {0.4f, 0.4f, 1.0f};
    static final float[] bigParticleSize = {0.25f, 0.25f, 1.0f};
    static final float[] blastSize = {1.5f, 1.5f, 1.0f};
    static final float[] blastSmokeSize = {1.2f, 1.2f, 1.0f};
    static final float[] burstSize = {0.8f, 0.8f, 1.0f};
    static final float[] numberSize = {0.14f, 0.14f, 1.0f};
    static final float[] particleSize = {0.18f, 0.18f, 1.0f};
    static final float[] dustColor = {0.85f, 0.78f, 0.6f};
    static final float[] emberColor = {1.0f, 0.45f, 0.1f};
    static final float[] flashColor = {1.0f, 1.0f, 0.85f};
    static final float[] glowColor = {1.0f, 0.92f, 0.5f};
    static final float[] hazeColor = {0.7f, 0.75f, 0.95f};
    static final float[] particleColor = {0.55f, 0.9f, 1.0f};
    static final float[] puffColor = {0.95f, 0.95f, 0.95f};
    static final float[] sparkColor = {1.0f, 0.8f, 0.2f};
    /**
     * Reset to 0 by init. A touch that sets snapTrack uses it to find a PathSprite and set its
     * spawnable to 0.
     */
    public int pathId;
    /**
     * Blink countdown for blinkTick: frameReady stays true for 20 units of frameDelta and false
     * for 10.
     */
    float timer;
    /**
     * Shared by several modes. The glyph modes use offsets[i] as the x step after glyph i. The
     * orbit modes use offsets[0] as the easing weight, which initOrbit resets to 0.
     */
    public float[] offsets = new float[12];
    public Texture[] attached = new Texture[12];
    /**
     * Current orbit angle in radians. It is seeded in initOrbit from the bearing to homePosition
     * and advanced by maxSpeed on each scaled frame.
     */
    private float angle;
    /**
     * Orbit centre for modes 1..13, which updateTarget shifts along with the camera. Mode 25
     * stores its camera-to-text offset here, and other modes zero it and pass it to
     * HudEffects.oscillate.
     */
    private float[] homePosition = new float[3];
    /**
     * Snapshot of the point being followed (camera position, linked actor or linked effect). init
     * seeds it and updateTarget hands it to VectorMath.translateIfChanged on every update.
     */
    private float[] targetPosition = new float[3];
    /**
     * Wait before activation, counted down by frameDelta in start. The creature does not resolve
     * its texture or enter kRun until it reaches zero or below.
     */
    public float delay;
    /**
     * Key into the texture table that resetState resolves into frame. A value of 0 makes
     * resetState rely on attached[0] instead.
     */
    public int nameHash;
    /**
     * Reused by mode. It is the orbit radius for modes 1..13, the total text width for mode 25,
     * and an edge offset for the HUD modes. Mode 52 counts it down in seconds, and a missed tap
     * only gives feedback while it is not positive, then sets it to 20.
     */
    float orbitRadius;
    /**
     * Scale lost per unit of frameDelta once fadeOut runs. The default 0.015 takes a scale of 1.0
     * to zero in about 67 units, and a value of 0 or below turns fading off.
     */
    float decay;
    /**
     * Spin rate added to rotation[2] per unit of frameDelta in mode 1. init picks +0.75 or -0.75
     * with a coin flip.
     */
    private float spinSpeed;
    /**
     * Mode 25 counts it down as the remaining time and shows it as whole minutes. Mode 29 uses it
     * as the interval to the next sparkle spawn. init does not reset it.
     */
    float countdown;
    // rate of the mode-25 countdown
    float timeScale;

    /**
     * Passes null parts and -1 to Actor, then runs the same init as respawn, so a new and a
     * recycled creature start alike.
     */
    public Creature(ActorKind kind, int nameHash, float[] pos, float[] vel, float[] tint, float wait, float life, int link, int mode) {
        super(kind, null, null, -1);
        init(nameHash, pos, vel, tint, wait, life, link, mode);
    }

    /**
     * Puts the creature dist inside one edge of the camera bounds, chosen by the quadrant of
     * rotation[2] in degrees. For example, rotation 90 gives x = boundsBox[0] + dist with y at the
     * camera centre. Angles below 45, at or above 315, or outside 0..360 all fall to the
     * boundsBox[3] edge.
     */
    private void placeOnEdge(float dist) {
        CameraController camera = GameThread.instance.camera;
        float angle = rotation[2];
        if (angle >= 45.0f && angle < 135.0f) {
            position[0] = camera.boundsBox[0] + dist;
            position[1] = camera.center[1];
        } else if (angle >= 135.0f && angle < 225.0f) {
            position[0] = camera.center[0];
            position[1] = camera.boundsBox[2] + dist;
        } else if (angle >= 225.0f && angle < 315.0f) {
            position[0] = camera.boundsBox[1] - dist;
            position[1] = camera.center[1];
        } else {
            position[0] = camera.center[0];
            position[1] = camera.boundsBox[3] - dist;
        }
    }

    /**
     * Draws the plain quad, or a pressed variant built in the shared static arrays when the
     * inherited pressed flag is set.
     */
    private void drawPressable(RenderBatch batch) {
        if (pressed) {
            // When pressed, the quad vector grows 12.5% in x and y, so 0.8 becomes 0.9, and z is
            // kept. The tint darkens to 85%.
            tmpPosition[0] = size[0] * 1.125f;
            tmpPosition[1] = size[1] * 1.125f;
            tmpPosition[2] = size[2];
            tmpColor[0] = colorTint[0] * 0.85f;
            tmpColor[1] = colorTint[1] * 0.85f;
            tmpColor[2] = colorTint[2] * 0.85f;
            batch.addQuad(position, rotation, tmpPosition, tmpColor, scale, frame);
        } else {
            batch.addQuad(position, rotation, size, colorTint, scale, frame);
        }
    }

    /**
     * Centres the orbit on the camera centre at the creature's own depth, then chooses a radius
     * and a random turning direction.
     */
    private void initOrbit() {
        VectorMath.copyVector3(GameThread.instance.camera.center, homePosition);
        homePosition[2] = position[2];
        // The radius is 1.5 plus VectorMath.randomFloat(1.5), giving a radius between 1.5 and 3.0
        // if randomFloat returns values in [0, 1.5).
        orbitRadius = VectorMath.randomFloat(1.5f) + 1.5f;
        VectorMath.moveTowardLimited(position, homePosition, orbitRadius, homePosition);
        // The starting angle is the creature's current bearing from the centre, so the first orbit
        // target lies on that bearing.
        angle = (float) Math.atan2(position[1] - homePosition[1], position[0] - homePosition[0]);
        // Resetting the easing weight makes updateOrbit ease in from a standstill each time an
        // orbit starts.
        offsets[0] = 0.0f;
        if (VectorMath.randomInt(100) > 50) {
            maxSpeed = 0.01745f;
        } else {
            maxSpeed = -0.01745f;
        }
        // With target equal to position, nothing jumps before updateOrbit writes the first orbit
        // point.
        target[0] = position[0];
        target[1] = position[1];
        target[2] = position[2];
        visible = true;
    }

    /**
     * The inherited speed field serves as remaining life here. It drops by frameDelta until it is
     * no longer positive, and from then on fadeOut runs every frame.
     */
    private void tickLifetime() {
        if (speed > 0.0f) {
            GameThread game = GameThread.instance;
            speed -= game.frameDelta;
        } else {
            fadeOut();
        }
    }

    /**
     * Toggles frameReady on a 20-on, 10-off cycle, then applies the same lifetime countdown and
     * fade as tickLifetime.
     */
    private void blinkTick() {
        GameThread game = GameThread.instance;
        timer -= game.frameDelta;
        if (timer <= 0.0f) {
            if (!frameReady) {
                frameReady = true;
                timer = 20.0f;
            } else {
                frameReady = false;
                timer = 10.0f;
            }
        }
        if (speed > 0.0f) {
            speed -= game.frameDelta;
        } else {
            fadeOut();
        }
    }

    private void updateOrbit() {
        GameThread game = GameThread.instance;
        // maxSpeed is ±0.01745 rad (about one degree) per unit of scaledDelta, so the sign set in
        // initOrbit fixes the direction of travel.
        angle += maxSpeed * game.scaledDelta;
        target[0] = homePosition[0] + orbitRadius * (float) Math.cos(angle);
        target[1] = homePosition[1] + orbitRadius * (float) Math.sin(angle);
        target[2] = homePosition[2];
        // offsets[0] holds the easing weight, growing up to 0.25
        float weight = offsets[0];
        if (weight < 0.25f) {
            // The weight climbs by 0.005 per scaled unit, so it reaches the 0.25 cap after 50
            // units. From then on the guard skips this block.
            weight += game.scaledDelta * 0.005f;
            if (weight > 0.25f) {
                weight = 0.25f;
            }
            offsets[0] = weight;
        }
        // Each frame moves position a fraction weight of the remaining gap toward the orbit point.
        // At 0.25, a 2.0 gap closes by 0.5, which smooths the orbit.
        VectorMath.lerpVector3(position, target, position, weight);
    }

    /**
     * After the lifetime runs out, an animating creature advances frames and deletes itself once
     * advanceFrame returns true. A creature that is not animating just stays in place.
     */
    private void tickIdle() {
        if (speed > 0.0f) {
            GameThread game = GameThread.instance;
            speed -= game.frameDelta;
        } else if (animating && advanceFrame()) {
            markDelayedDelete();
        }
    }

    /**
     * Runs only when linkId is non-zero. It keeps the creature tied to the camera or to its linked
     * actor or effect, and deletes it when the link is gone or inactive.
     */
    private void updateTarget() {
        GameThread game = GameThread.instance;
        switch (priority) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 12:
            case 13:
                // Orbit modes move their centre, not their position, so the orbit follows the
                // camera while updateOrbit keeps circling.
                VectorMath.translateIfChanged(game.camera.position, homePosition, targetPosition);
                return;
            case 21:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 45:
            case 52:
            case 53:
                // These modes shift their position directly with the camera.
                VectorMath.translateIfChanged(game.camera.position, position, targetPosition);
                return;
            case 23:
            case 24:
                // Modes 23 and 24 follow a linked actor from getActor, while the later groups look
                // up effects with getFx.
                Actor target2 = game.touchController.getActor(linkId);
                if (target2 == null || !target2.active) {
                    markDelayedDelete();
                    return;
                } else {
                    VectorMath.translateIfChanged(target2.position, position, targetPosition);
                    return;
                }
            case 31:
            case 32:
            case 33:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 46:
            case 48:
            case 49:
                // These modes only check that their parent effect still exists, and they take no
                // movement from it.
                Actor target3 = game.touchController.getFx(linkId);
                if (target3 == null || !target3.active) {
                    markDelayedDelete();
                    return;
                }
                return;
            case 34:
            case 35:
            case 36:
            case 37:
                Actor target4 = game.touchController.getFx(linkId);
                if (target4 == null || !target4.active) {
                    markDelayedDelete();
                    return;
                } else {
                    VectorMath.translateIfChanged(target4.position, position, targetPosition);
                    return;
                }
            case 43:
            case 50:
            case 51:
                Actor target5 = game.touchController.getActor(linkId);
                if (target5 == null || !target5.active) {
                    markDelayedDelete();
                    return;
                }
                return;
            case 44:
                // Mode 44 mirrors the hint setting every frame, before the link check.
                frameReady = game.hintOn;
                visible = game.hintOn;
                Actor target6 = game.touchController.getFx(linkId);
                if (target6 == null || !target6.active) {
                    markDelayedDelete();
                    return;
                }
                return;
            default:
                return;
        }
    }

    private void fadeOut() {
        // A decay of zero or below leaves scale untouched, which is how modes 26..37, 45 and 47
        // stay on screen.
        if (!(decay <= 0.0f)) {
            float remaining = scale - (GameThread.instance.frameDelta * decay);
            // For example, scale 0.02 with frameDelta 1 becomes 0.005, and the next frame gives
            // -0.01, so stop runs instead of storing a negative scale.
            if (remaining > 0.0f) {
                scale = remaining;
            } else {
                stop();
            }
        }
    }

    /**
     * Called from start when the delay expires. A nameHash found in the texture table becomes the
     * frame, and a zero nameHash with a glyph in attached[0] only marks the frame ready.
     */
    void resetState() {
        if (nameHash != 0) {
            // A nameHash that resolves to nothing leaves frame unchanged. animating is true only
            // for a texture with frames.
            Texture resolved = GameThread.instance.textureTable.find(nameHash);
            if (resolved != null) {
                frame = resolved;
                animating = resolved.count != 0;
                frameReady = true;
            }
        } else if (attached[0] != null) {
            frameReady = true;
        }
    }

    /**
     * Resets every per-instance field that the shared code reads, then applies the mode-specific
     * setup. It also serves respawn, so anything not reset here carries over from the creature's
     * previous use.
     */
    void init(int nameHash, float[] pos, float[] vel, float[] tint, float wait, float life, int link, int mode) {
        delay = wait;
        speed = life;
        priority = mode;
        linkId = link;
        this.nameHash = nameHash;
        pathId = 0;
        orbitRadius = 0.0f;
        // Clearing every glyph slot matters because draw stops at the first null, and a recycled
        // creature would otherwise show stale text.
        for (int i = 0; i < 12; i++) {
            attached[i] = null;
        }
        VectorMath.copyVector3(pos, position);
        // The vel argument is copied into size, so callers pass the quad's size vector through it.
        VectorMath.copyVector3(vel, size);
        VectorMath.copyVector3(tint, colorTint);
        VectorMath.copyVector3(ZERO, homePosition);
        resetKeyIndex();
        // Default fade rate and blink period. Several modes below set decay to 0 to turn fading
        // off.
        decay = 0.015f;
        timer = 20.0f;
        GameThread game = GameThread.instance;
        switch (priority) {
            case 1:
            case 12:
                if (VectorMath.randomInt(100) > 50) {
                    spinSpeed = 0.75f;
                } else {
                    spinSpeed = -0.75f;
                }
                currentSpeed = 0.5f;
            // Modes 1 and 12 fall through after choosing spin and halo scale, so they share the
            // orbit setup below.
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 13:
                VectorMath.copyVector3(game.camera.position, targetPosition);
                initOrbit();
                return;
            case 20:
                // Mode 20 takes a random facing, and with loops false tickIdle can end it when its
                // animation finishes.
                rotation[2] = VectorMath.randomFloat(360.0f);
                loops = false;
                return;
            case 21:
            case 53:
                // Without a link, updateTarget never runs for these modes, so there is no camera
                // snapshot to take.
                if (linkId != 0) {
                    VectorMath.copyVector3(game.camera.position, targetPosition);
                    return;
                }
                return;
            case 23:
            case 24:
                Actor target = game.touchController.getActor(linkId);
                if (target != null) {
                    VectorMath.copyVector3(target.position, targetPosition);
                    return;
                }
                return;
            case 25:
                VectorMath.copyVector3(game.camera.position, targetPosition);
                // The -1 forces the first update to build the minute text, since the computed
                // minute count is never negative while the timer runs.
                lastStep = -1;
                timeScale = 1.0f;
                // Stores the text's offset from the camera, which update adds back to
                // targetPosition to keep the text fixed on screen.
                homePosition[0] = targetPosition[0] - position[0];
                homePosition[1] = targetPosition[1] - position[1];
                homePosition[2] = position[2];
                return;
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 45:
                // These HUD modes never fade, and they start with a camera snapshot so that
                // updateTarget can carry them along.
                decay = 0.0f;
                VectorMath.copyVector3(game.camera.position, targetPosition);
                return;
            case 31:
            case 32:
            case 33:
            case 39:
            case 40:
            case 41:
            case 42:
            case 46:
            case 48:
            case 49:
                lastStep = 0;
                VectorMath.copyVector3(ZERO, homePosition);
                visible = true;
                currentSpeed = 0.5f;
            // The 31..49 menu modes fall through here after their own setup, so they also turn
            // fading off and snapshot their parent effect.
            case 34:
            case 35:
            case 36:
            case 37:
            case 47:
                decay = 0.0f;
                Actor target2 = game.touchController.getFx(linkId);
                if (target2 != null) {
                    VectorMath.copyVector3(target2.position, targetPosition);
                    return;
                }
                return;
            case 38:
            case 43:
            case 44:
                VectorMath.copyVector3(ZERO, homePosition);
                visible = true;
                // currentSpeed is 0.125 for modes 38, 43 and 44 and 0.5 for the other menu modes.
                currentSpeed = 0.125f;
                return;
            case 52:
                VectorMath.copyVector3(game.camera.position, targetPosition);
                VectorMath.copyVector3(ZERO, homePosition);
                visible = true;
                currentSpeed = 0.5f;
                return;
            default:
                return;
        }
    }

    public void respawn(ActorKind newType, int nameHash, float[] pos, float[] vel, float[] tint, float wait, float life, int link, int mode) {
        initialize(newType, null, null, -1);
        init(nameHash, pos, vel, tint, wait, life, link, mode);
    }

    @Override // com.weltarel.catchtheshapeshifter.Actor
    public void draw(RenderBatch batch) {
        GameThread game = GameThread.instance;
        switch (priority) {
            case 1:
            case 12:
                batch.addQuad(position, rotation, size, colorTint, scale, frame);
                // The avoid-mark halo uses the texture at game.xxPngHash, drawn unrotated in RED
                // at half the creature's size.
                if (game.showAvoidMarks) {
                    // The halo vector is size scaled by currentSpeed, which is 0.5 for modes 1
                    // and 12.
                    VectorMath.scaleVector3(size, tmpPosition, currentSpeed);
                    Texture halo = game.textureTable.find(game.xxPngHash);
                    batch.addQuad(position, ZERO, tmpPosition, RED, 1.0f, halo);
                    return;
                }
                return;
            case 21:
            case 22:
            case 25:
            case 36:
            case 37:
            case 47:
            case 50:
            case 51:
                tmpPosition[0] = position[0];
                tmpPosition[1] = position[1];
                tmpPosition[2] = position[2];
                // Text modes draw the attached glyphs left to right, stepping x by offsets[i]
                // after each one. Glyphs at x = 2 with offsets 0.3 and 0.3 land at 2.0 and 2.3,
                // and drawing stops at the first empty slot or after 12 glyphs.
                for (int i = 0; i < 12; i++) {
                    Texture glyph = attached[i];
                    if (glyph != null) {
                        batch.addQuad(tmpPosition, rotation, size, colorTint, scale, glyph);
                        tmpPosition[0] = tmpPosition[0] + offsets[i];
                    } else {
                        return;
                    }
                }
                return;
            case 30:
                batch.addQuad(position, rotation, size, colorTint, scale, frame);
                // Mode 30 draws its own quad and then lets the camera add its content to the same
                // batch.
                game.camera.draw(batch);
                return;
            case 39:
                drawPressable(batch);
                // Modes 39, 40 and 41 overlay a red icon when their setting (music, sound effects
                // or hints) is off.
                if (!game.musicOn) {
                    Texture icon = game.textureTable.find(game.xxPngHash);
                    batch.addQuad(position, ZERO, GRAY_50, RED, 0.5f, icon);
                    return;
                }
                return;
            case 40:
                drawPressable(batch);
                if (!game.sfxOn) {
                    Texture icon2 = game.textureTable.find(game.xxPngHash);
                    batch.addQuad(position, ZERO, GRAY_50, RED, 0.5f, icon2);
                    return;
                }
                return;
            case 41:
                drawPressable(batch);
                if (!game.hintOn) {
                    Texture icon3 = game.textureTable.find(game.xxPngHash);
                    batch.addQuad(position, ZERO, GRAY_50, RED, 0.5f, icon3);
                    return;
                }
                return;
            case 49:
                drawPressable(batch);
                Texture glyph2 = attached[0];
                if (glyph2 != null) {
                    // Mode 49 draws its glyph from attached[0] over the button at the GRAY_12
                    // size.
                    batch.addQuad(position, rotation, GRAY_12, RED, 1.0f, glyph2);
                    return;
                }
                return;
            default:
                drawPressable(batch);
                return;
        }
    }

    @Override // com.weltarel.catchtheshapeshifter.Actor
    public void onTouch(float[] tapPos) {
        GameThread game = GameThread.instance;
        // Each case only sets these flags, and the shared tail applies them in a fixed order: path
        // reset, then sound, then burst, then delete.
        int sound = -1;
        boolean burst = false;
        boolean snapTrack = false;
        boolean die = false;
        switch (priority) {
            case 1:
                // Mode 1 steps hearts at the tap point instead of the creature's position, and it
                // stays alive unless explode removes it.
                game.stepHearts(tapPos, false);
                // explode only acts for the spike and nuke kinds, which explode and delete
                // themselves. Other kinds stay alive.
                explode(position);
                snapTrack = true;
                burst = false;
                die = false;
                break;
            case 2:
                game.setCircleMarks(true, 479.0f);
                burst = true;
                snapTrack = true;
                sound = 7;
                die = true;
                break;
            case 3:
                game.touchController.destroyVisibleTargets();
                burst = true;
                snapTrack = true;
                sound = 7;
                die = true;
                break;
            case 4:
                game.setCameraFrozen(true, 479.0f);
                burst = true;
                snapTrack = true;
                sound = 7;
                die = true;
                break;
            case 6:
                game.stepHearts(position, true);
                burst = true;
                snapTrack = true;
                sound = 7;
                die = true;
                break;
            case 7:
                game.advanceSlot(position);
                burst = true;
                snapTrack = true;
                sound = 3;
                die = true;
                break;
            case 8:
                game.setOverlay(true, 5, 0.0f, 0, game.levelIndex);
                sound = 7;
                burst = false;
                die = true;
                break;
            case 9:
                game.stepKeys(position, true);
                burst = true;
                snapTrack = true;
                sound = 7;
                die = true;
                break;
            case 10:
                float[] powerUpColor = WHITE;
                float[] powerUpSize = GRAY_30;
                // Spawns three follow-up effects whose last arguments are 7, 6, and either 2 or 5,
                // with a coin flip choosing between the last two.
                game.touchController.spawnFx(ActorKind.kPowerUpBonusFX, position, powerUpSize, powerUpColor, 0.0f, 1000.0f, -1, 7);
                game.touchController.spawnFx(ActorKind.kPowerUpLifeFX, position, powerUpSize, powerUpColor, 0.0f, 1000.0f, -1, 6);
                if (VectorMath.randomInt(100) > 50) {
                    game.touchController.spawnFx(ActorKind.kPowerUpCircleFX, position, powerUpSize, powerUpColor, 0.0f, 1000.0f, -1, 2);
                } else {
                    game.touchController.spawnFx(ActorKind.kPowerUpAvoidFX, position, powerUpSize, powerUpColor, 0.0f, 1000.0f, -1, 5);
                }
                burst = true;
                snapTrack = true;
                sound = 7;
                die = true;
                break;
            case 12:
                // Mode 12 forces hearts to 1 before stepping, so its outcome does not depend on
                // the hearts already held.
                game.hearts = 1;
                game.stepHearts(tapPos, false);
                explode(position);
                snapTrack = true;
                burst = false;
                die = false;
                break;
            case 13:
                game.touchController.activateFadedActors();
                sound = 7;
                burst = false;
                die = true;
                break;
            case 31:
                // Closes the menu by deleting the parent effect first. The sound then depends on
                // whether finishLevel(false) returns true.
                Creature parent = game.touchController.getFx(linkId);
                if (parent != null && parent.active) {
                    parent.markDelayedDelete();
                }
                if (game.finishLevel(false)) {
                    sound = 14;
                    burst = false;
                    die = true;
                    break;
                } else {
                    sound = 0;
                    burst = false;
                    die = true;
                    break;
                }
            case 32:
            case 44:
            case 46:
                // If handleBack accepts, the overlay and map close and the parent menu goes away.
                // If it refuses, the button only hides itself and stays alive.
                if (game.handleBack(true)) {
                    game.setOverlay(false, 0, 0.0f, 0, 0);
                    game.camera.mapOpen = false;
                    sound = 1;
                    Creature parent2 = game.touchController.getFx(linkId);
                    if (parent2 != null && parent2.active) {
                        parent2.markDelayedDelete();
                    }
                    burst = false;
                    die = true;
                    break;
                } else {
                    // Only visibility changes, so the next update, which stores a keyframe only
                    // while visible, skips it.
                    visible = false;
                    burst = false;
                    die = false;
                    break;
                }
            case 33:
                Creature parent3 = game.touchController.getFx(linkId);
                if (parent3 != null && parent3.active) {
                    parent3.markDelayedDelete();
                }
                game.switchLevel(game.levelIndex, 0, false);
                game.setOverlay(false, 0, 0.0f, 0, 0);
                sound = 14;
                burst = false;
                die = true;
                break;
            case 38:
                game.setOverlay(true, 6, 0.0f, 0, game.levelIndex);
                sound = 0;
                burst = false;
                die = false;
                break;
            case 39:
                game.musicOn = !game.musicOn;
                sound = 0;
                burst = false;
                die = false;
                break;
            case 40:
                game.sfxOn = !game.sfxOn;
                sound = 0;
                burst = false;
                die = false;
                break;
            case 41:
                game.hintOn = !game.hintOn;
                sound = 0;
                burst = false;
                die = false;
                break;
            case 42:
                game.switchLevel(2, 1, false);
                sound = 1;
                burst = false;
                die = true;
                break;
            case 43:
                game.handleBackButton();
                sound = 1;
                burst = false;
                die = false;
                break;
            case 48:
                Creature parent4 = game.touchController.getFx(linkId);
                if (parent4 != null && parent4.active) {
                    parent4.markDelayedDelete();
                }
                game.setOverlay(true, 8, 0.0f, 0, game.levelIndex);
                sound = 0;
                burst = false;
                die = true;
                break;
            case 49:
                // The value in lastStep is checked as a code. On success the overlay closes and
                // the level restarts, and on failure only a sound plays.
                if (game.checkCheatCode(lastStep)) {
                    game.setOverlay(false, 0, 0.0f, 0, 0);
                    Creature parent5 = game.touchController.getFx(linkId);
                    if (parent5 != null && parent5.active) {
                        parent5.markDelayedDelete();
                    }
                    game.switchLevel(game.levelIndex, 0, false);
                    sound = 15;
                    burst = false;
                    die = false;
                    break;
                } else {
                    sound = 0;
                    burst = false;
                    die = false;
                    break;
                }
            case 52:
                // keyCount is sampled before selectObject so that a change can choose the sound:
                // 15 when scale was below 1, 0 when keyCount did not change, and 13 otherwise.
                int beforeLevel = game.keyCount;
                boolean captured = game.camera.selectObject(position, linkId);
                if (captured) {
                    if (scale < 1.0f) {
                        sound = 15;
                    } else if (beforeLevel == game.keyCount) {
                        sound = 0;
                    } else {
                        sound = 13;
                    }
                    scale = 1.0f;
                    // Removes every effect of mode 52, this one included, and scale is set to 1
                    // first so that stop can tell it apart from the EPSILON_SMALL case.
                    game.touchController.killFxOfType(52);
                    burst = false;
                    die = true;
                    break;
                } else if (orbitRadius <= 0.0f) {
                    orbitRadius = 20.0f;
                    game.touchController.spawnFx(ActorKind.kBigParticuleFX, position, GRAY_75, RED, 0.0f, 0.0f, 0, 20);
                    sound = 12;
                    burst = false;
                    die = false;
                    break;
                } else {
                    burst = false;
                    die = false;
                    break;
                }
            default:
                game.setAvoidMarks(true, 479.0f);
                burst = true;
                snapTrack = true;
                sound = 7;
                die = true;
                break;
        }
        // Restarts the PathSprite linked through pathId. Nothing happens if there is none.
        if (snapTrack) {
            // Runs only for the modes that set snapTrack. A pathId with no matching path does
            // nothing.
            PathSprite path = game.tileMap.findPath(pathId);
            if (path != null) {
                path.spawnable = 0;
            }
        }
        // A sound of -1 means no sound. Deleting last lets the burst and sound use the final
        // position.
        if (sound >= 0) {
            game.playSoundAt(sound, position);
        }
        if (burst) {
            HudEffects.spawnSparkleBurst(position);
        }
        if (die) {
            markDelayedDelete();
        }
    }

    @Override // com.weltarel.catchtheshapeshifter.Actor
    public void start() {
        GameThread game = GameThread.instance;
        if (delay > 0.0f) {
            delay -= game.frameDelta;
        } else {
            resetState();
            inView = true;
            state = ActorState.kRun;
            if (linkId != 0) {
                updateTarget();
            }
        }
    }

    @Override // com.weltarel.catchtheshapeshifter.Actor
    public void explode(float[] position2) {
        if (kind == ActorKind.kPowerUpSpikeFX) {
            HudEffects.spawnExplosion(position, ORANGE);
            GameThread.instance.playSoundAt(2, position);
            markDelayedDelete();
        } else if (kind == ActorKind.kPowerUpNukeFX) {
            HudEffects.spawnBlast(position, GREEN);
            GameThread.instance.playSoundAt(2, position);
            markDelayedDelete();
        }
    }

    @Override // com.weltarel.catchtheshapeshifter.Actor
    public void update() {
        GameThread game = GameThread.instance;
        if (linkId != 0) {
            updateTarget();
        }
        switch (priority) {
            case 1:
                advanceFrame();
                // Mode 1 animates and spins, then falls through into the shared orbit and lifetime
                // code.
                rotation[2] = rotation[2] + (spinSpeed * game.frameDelta);
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 12:
            case 13:
                updateOrbit();
                tickLifetime();
                break;
            case 20:
                tickIdle();
                break;
            case 21:
                tickLifetime();
                break;
            case 22:
            case 47:
                blinkTick();
                break;
            case 23:
            case 24:
                tickLifetime();
                break;
            case 25:
                // The countdown drains at timeScale times the scaled delta. When it goes below
                // zero, the linked partner is stopped and this text deletes itself.
                countdown -= timeScale * game.scaledDelta;
                if (countdown < 0.0f) {
                    if (linkId != 0) {
                        Creature partner = game.touchController.getFx(linkId);
                        if (partner != null && partner.active) {
                            partner.stop();
                        }
                    }
                    markDelayedDelete();
                    break;
                } else {
                    if (linkId != 0) {
                        Creature partner3 = game.touchController.getFx(linkId);
                        // A still-running countdown also ends when its partner effect is gone.
                        if (partner3 == null || !partner3.active) {
                            markDelayedDelete();
                        }
                    }
                    if (game.surfaceHeight > game.surfaceWidth) {
                        position[0] = game.camera.center[0];
                        position[1] = game.camera.extents[3] - 0.65f;
                    } else {
                        position[0] = game.camera.center[0];
                        position[1] = game.camera.extents[3] - 0.65f;
                    }
                    // Whole minutes left. For example, a countdown of 125 gives (int)(125 × 1/60)
                    // = 2, and the glyphs are rebuilt only when this number changes.
                    int minutes = (int) (countdown * 0.016666668f);
                    if (minutes != lastStep) {
                        lastStep = minutes;
                        int length = HudEffects.writeDigits(minutes, 0, HudEffects.glyphIndices);
                        // The returned total width is kept in orbitRadius for centring. The
                        // spacing is twice the glyph half-size.
                        orbitRadius = HudEffects.fillSpacing(size[0] * 2.0f, length, offsets);
                        HudEffects.collectTextures(length, HudEffects.glyphIndices, attached);
                        frameReady = true;
                    }
                    // Centres the text: half the width returned by fillSpacing is subtracted, so a
                    // 1.2-wide text starts 0.6 left of the anchor, plus the size[0] margin.
                    position[0] = ((targetPosition[0] + homePosition[0]) - (orbitRadius * 0.5f)) + size[0];
                    break;
                }
            case 26:
            case 27:
            case 28:
            case 35:
            case 37:
            case 51:
                // Oscillates size around homePosition. The other HUD modes call it too.
                HudEffects.oscillate(homePosition, size, 0.009f);
                break;
            case 29:
                // Every 1.0 of frameDelta, spawns a sparkle and a star smoke at independent random
                // points inside the camera bounds, at the depth in boundsBox[4].
                countdown -= game.frameDelta;
                if (countdown < 0.0f) {
                    countdown = 1.0f;
                    float[] bounds = game.camera.boundsBox;
                    float spanX = bounds[1] - bounds[0];
                    float spanY = bounds[3] - bounds[2];
                    float jitter = VectorMath.randomFloat(spanX);
                    float jitter2 = VectorMath.randomFloat(spanY);
                    tmpPosition[0] = jitter + bounds[0];
                    tmpPosition[1] = jitter2 + bounds[2];
                    tmpPosition[2] = bounds[4];
                    HudEffects.spawnSparkleBurst(tmpPosition);
                    float jitter3 = VectorMath.randomFloat(spanX);
                    float jitter4 = VectorMath.randomFloat(spanY);
                    tmpPosition[0] = jitter3 + bounds[0];
                    tmpPosition[1] = bounds[2] + jitter4;
                    HudEffects.spawnStarSmoke(tmpPosition);
                }
                break;
            case 31:
            case 32:
            case 33:
                // Portrait screens stack the menu vertically at rotation 0, and landscape screens
                // place it horizontally at rotation 90, with lastStep added in both cases.
                if (game.surfaceHeight > game.surfaceWidth) {
                    position[0] = game.camera.center[0];
                    position[1] = game.camera.center[1] + orbitRadius;
                    rotation[2] = 0.0f + ((float) lastStep);
                } else {
                    position[1] = game.camera.center[1];
                    position[0] = game.camera.center[0] - orbitRadius;
                    rotation[2] = 90.0f + ((float) lastStep);
                }
                HudEffects.oscillate(homePosition, size, 0.009f);
                break;
            case 38:
            case 46:
                // Corner modes place themselves at an offset of orbitRadius from a corner of the
                // camera extents.
                position[0] = game.camera.extents[1] + orbitRadius;
                position[1] = game.camera.extents[3] + orbitRadius;
                HudEffects.oscillate(homePosition, size, 0.009f);
                break;
            case 39:
            case 40:
            case 41:
            case 42:
                if (game.surfaceHeight > game.surfaceWidth) {
                    position[0] = game.camera.center[0];
                    position[1] = game.camera.center[1] + orbitRadius;
                } else {
                    position[0] = game.camera.center[0] + orbitRadius;
                    position[1] = game.camera.center[1];
                }
                HudEffects.oscillate(homePosition, size, 0.009f);
                break;
            case 43:
            case 44:
                position[0] = game.camera.extents[0] - orbitRadius;
                position[1] = game.camera.extents[3] + orbitRadius;
                HudEffects.oscillate(homePosition, size, 0.009f);
                break;
            case 48:
                position[0] = game.camera.extents[0] + orbitRadius;
                position[1] = game.camera.extents[2] + orbitRadius;
                break;
            case 49:
                if (game.surfaceHeight > game.surfaceWidth) {
                    position[0] = game.camera.center[0];
                    position[1] = game.camera.center[1] + orbitRadius;
                } else {
                    position[1] = game.camera.center[1];
                    position[0] = game.camera.center[0] + orbitRadius;
                }
                HudEffects.oscillate(homePosition, size, 0.009f);
                break;
            case 52:
                // Drains the miss cooldown that onTouch sets, then pins the button to a screen
                // edge.
                if (orbitRadius > 0.0f) {
                    orbitRadius -= game.frameDelta;
                }
                HudEffects.oscillate(homePosition, size, 0.009f);
                placeOnEdge(0.75f);
                break;
            case 53:
                blinkTick();
                // Mode 53 blinks and lives out its lifetime while sitting 0.85 in from a screen
                // edge.
                placeOnEdge(0.85f);
                break;
        }
        // Invisible creatures skip storing a keyframe, which also covers a button hidden by
        // onTouch.
        if (visible) {
            storeKeyFrame();
        }
    }

    @Override // com.weltarel.catchtheshapeshifter.Actor
    public void stop() {
        finishing = true;
        markDelayedDelete();
        GameThread game = GameThread.instance;
        switch (priority) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
            case 9:
            case 12:
            case 13:
                game.touchController.spawnFx(ActorKind.kSmokeFX, position, GRAY_75, WHITE, 0.0f, 0.0f, 0, 20);
                return;
            case 25:
                game.recordAttempt();
                game.setOverlay(true, 2, 30.0f, game.levelIndex, 0);
                game.touchController.spawnFx(ActorKind.kExplodeFX, position, GLOW, LAVENDER, 0.0f, 0.0f, 0, 20);
                return;
            case 30:
                game.setOverlay(false, 0, 0.0f, 0, 0);
                game.camera.mapOpen = false;
                return;
            default:
                return;
            case 52:
                // A mode-52 creature whose scale is exactly EPSILON_SMALL leaves no smoke, while
                // any other scale spawns the smoke effect.
                if (scale != Actor.EPSILON_SMALL) {
                    game.touchController.spawnFx(ActorKind.kSmokeFX, position, GRAY_75, WHITE, 0.0f, 0.0f, 0, 20);
                    return;
                }
                return;
        }
    }
}
