/*
 * Provides a base for game actors driven by a small state machine that tick steps: kInit calls
 * start, kRun calls update, and kDelayedDelete calls onDelayedDelete and then resets to kDelete.
 * Texture frames come from GameThread's texture table through setFrame or setAnimation, and
 * advanceFrame moves them along each texture's nextKey chain. Path motion runs startPath once and
 * then movePath or stepPath each frame, easing position toward a target that PathSampler samples
 * and recording positions in a five-slot history. draw turns position, rotation, size and frame
 * into either a rebuilt vertex array or an instanced model. The class also holds shared colour and
 * HUD size constants.
 */
package com.weltarel.catchtheshapeshifter;

abstract class Actor {

    /**
     * Each colour is an {r, g, b} float triple. The arrays are static and only the reference is
     * final, so a write into one changes it for every reader.
     */
    public static final float[] RED = {1.0f, 0.0f, 0.0f};
    public static final float[] PINK = {1.0f, 0.75f, 0.75f};
    public static final float[] BLUE = {0.0f, 0.0f, 1.0f};
    public static final float[] DARK_PURPLE = {0.16470589f, 0.0f, 0.24313726f};
    public static final float[] LAVENDER = {0.7f, 0.6f, 1.0f};
    public static final float[] PALE_BLUE = {0.8f, 0.8f, 1.0f};
    public static final float[] GREEN = {0.4f, 1.0f, 0.4f};
    public static final float[] LIGHT_GREEN = {0.45f, 1.0f, 0.45f};
    public static final float[] DARK_GREEN = {0.3f, 0.75f, 0.3f};
    public static final float[] ORANGE = {1.0f, 0.8f, 0.0f};
    public static final float[] GOLD = {1.0f, 0.84f, 0.0f};
    public static final float[] CREAM = {1.0f, 0.95f, 0.65f};
    public static final float[] PEACH = {1.0f, 0.95f, 0.85f};
    public static final float[] WHITE = {1.0f, 1.0f, 1.0f};
    public static final float[] BLACK = {0.0f, 0.0f, 0.0f};
    public static final float[] GREY = {0.5f, 0.5f, 0.5f};
    public static final float[] LIGHT_GREY = {0.75f, 0.75f, 0.75f};
    public static final float[] ZERO = {0.0f, 0.0f, 0.0f};
    public static final float[] WHITE_ALT = {1.0f, 1.0f, 1.0f};

    public static final float[] GLOW_BRIGHT = {2.0f, 2.0f, 2.0f};

    // soft shade factors
    static float SHADE_LIGHT = 0.95f;
    static float SHADE_MEDIUM = 0.85f;
    static float SHADE_DARK = 0.7f;
    static float SHADE_DIM = 0.6f;
    static float EPSILON_SMALL = 0.03f;

    public static final float[] GLOW = {1.5f, 1.5f, 1.5f};
    public static final float[] GLOW_SOFT = {1.25f, 1.25f, 1.25f};
    public static final float[] UNIT = {1.0f, 1.0f, 1.0f};

    public static final float[] GRAY_80 = {0.8f, 0.8f, 0.8f};
    public static final float[] GRAY_75 = {0.75f, 0.75f, 0.75f};
    public static final float[] GRAY_60 = {0.6f, 0.6f, 0.6f};
    public static final float[] GRAY_50 = {0.5f, 0.5f, 0.5f};
    public static final float[] GRAY_45 = {0.45f, 0.45f, 0.45f};
    public static final float[] GRAY_40 = {0.4f, 0.4f, 0.4f};
    public static final float[] GRAY_35 = {0.35f, 0.35f, 0.35f};
    public static final float[] GRAY_30 = {0.3f, 0.3f, 0.3f};
    public static final float[] GRAY_25 = {0.25f, 0.25f, 0.25f};
    public static final float[] GRAY_12 = {0.12f, 0.12f, 0.12f};
    public static final float[] SCALE_TALL = {6.0f, 6.0f, 4.0f};
    // HUD sizes (x, y, z) and colours of the overlays' panels, buttons and digits. A size is the
    // half extent of the quad in world units: buttons and arrows lie on camera.center[2], panels
    // and their digit rows at z 4 (ShapeShifterMenuFx). SCALE_* go into Creature.scale, the alpha.
    public static final float[] SIZE_SCREEN = {14.0f, 14.0f, 1.0f};
    public static final float[] SIZE_PANEL = {1.2f, 1.1f, 1.0f};
    public static final float[] SIZE_ARROW = {0.5f, 0.5f, 1.0f};
    public static final float[] SIZE_CORNER_BUTTON = {0.35f, 0.35f, 1.0f};
    public static final float[] SIZE_MENU_BUTTON = {0.5f, 0.5f, 1.0f};
    public static final float[] SIZE_SHAPESHIFTER = {1.0f, 1.0f, 1.0f};
    public static final float[] SIZE_DIGIT_SMALL = {0.11f, 0.11f, 1.0f};
    public static final float[] SIZE_DIGIT_MEDIUM = {0.16f, 0.16f, 1.0f};
    public static final float[] SIZE_DIGIT_LARGE = {0.22f, 0.22f, 1.0f};
    public static final float[] SHADE_DEEP = {0.4f, 0.4f, 0.4f};
    public static final float[] COLOR_PANEL = {0.15f, 0.12f, 0.3f};
    public static final float[] COLOR_BUTTON = {1.0f, 1.0f, 1.0f};
    public static final float[] COLOR_ARROW = {0.3f, 1.0f, 0.3f};
    public static final float[] COLOR_DIGIT = {1.0f, 1.0f, 1.0f};
    public static final float[] COLOR_TIME = {1.0f, 0.84f, 0.0f};
    public static final float[] COLOR_ALERT = {1.0f, 0.4f, 0.4f};
    public static final float[] COLOR_PROGRESS = {0.45f, 1.0f, 0.45f};
    public static final float[] COLOR_COMBO = {0.35f, 0.85f, 1.0f};
    public static final float[] COLOR_OPTIONS_BACKGROUND = {0.1f, 0.1f, 0.16f};
    public static final float[] COLOR_SHIFTER_BACKGROUND = {0.05f, 0.05f, 0.08f};
    public static final float[] COLOR_SHIFTER_PANEL = {0.12f, 0.32f, 0.38f};
    public static final float SCALE_PANEL = 0.85f;
    public static final float SCALE_ITEM = 1.0f;
    public static final float SCALE_MAP = 0.9f;
    // ──────────────────────────────────────────────────────────────
    // Tint Colors
    // ──────────────────────────────────────────────────────────────

    static final float[] TINT_TEAL     = {0.10005f, 0.15f, 0.15f};

    static final float[] TINT_SKY      = {0.80f, 0.88f, 1.00f};

    static final float[] TINT_BLUE     = {0.1150575f, 0.1725f, 1.00f};
    static final float[] TINT_DEEP     = {0.150075f, 0.22500001f, 1.00f};

    static final float[] TINT_NAVY     = {0.060030002f, 0.09f, 1.00f};

    static final float[] SIZE_DIGIT_TIMER = {0.45f, 0.65f, 1.00f};

    // Speed limit below which key frames advance and above which a speed cap is adopted directly
    static float SNAP_THRESHOLD = 0.1f;
    // Running count used to assign serial numbers
    public static int actorCounter = 0;

    /**
     * Set by initialize. release sets it to kUndefined.
     */
    public ActorKind kind;
    public int serial;                   // assigned from actorCounter
    /**
     * True from initialize until markDelayedDelete or reset. setPaused saves state only for an
     * active actor.
     */
    public boolean active;
    public boolean visible;
    public boolean frameReady;           // set once a frame has been loaded
    /**
     * Tells draw to rebuild vertexData. Frame changes and path steps set it, and draw clears it.
     */
    public boolean dirty;
    public boolean inView;
    /**
     * Set only by reset, when the actor reaches kDelete. markDelayedDelete leaves it false.
     */
    public boolean removing;
    /**
     * Set by stop and cleared only by clearFinishing.
     */
    public boolean finishing;
    public int keyIndex;                 // position in key frame buffer (0-4)
    public float animTimer;              // accumulates delta time
    /**
     * Counts frame steps taken by advanceFrame and is compared against the next texture's count.
     */
    public int frameIndex;
    public boolean animating;            // if animation is active
    public boolean loops;                // whether animation loops back to frame 0
    public float hitRadius;
    /**
     * Time per frame in frameDelta units, 2.0 by default. A value of zero or less turns
     * advanceFrame off.
     */
    public float frameDuration;
    public float maxSpeed;               // cap for currentSpeed along the path
    /**
     * Fifth template parameter, written by loadParams.
     */
    public float accel;
    public float currentSpeed;           // current travel speed (ramps toward maxSpeed)
    public ActorState state;
    public boolean reversed;             // moving backward along the path
    public boolean moving;               // currently following a path
    /**
     * Chooses which end the path starts at (startsAtPathStart), whether speed becomes a start
     * delay (types 12 to 15), and what movePath does at the end of the path.
     */
    public int motionType;
    public float delayTimer;             // countdown before movement starts
    /**
     * savedState and savedFrameReady hold the values from before setPaused(true), and
     * setPaused(false) restores them.
     */
    private ActorState savedState;
    private boolean savedFrameReady;
    public float savedSpeed;             // speed saved when the path starts
    public int priority;
    /**
     * Nine floats per shape point, or 36 when setFrame runs without a shape. release sets it to 0.
     */
    public int vertexCount;
    /**
     * Distance along path, kept between 0 and path.length by the end checks in movePath.
     */
    public float progress;
    /**
     * Template parameter. For motion types 12 to 15, startPath moves it into delayTimer and sets
     * it to 0, and movePath reads the zero as "still waiting".
     */
    public float speed;
    /**
     * Passed to RenderBatch together with size. It is 1 by default.
     */
    public float scale;
    public PathSprite template;
    /**
     * Lets setFrame and setAnimation obtain a vertexData array for shapes with more than 96
     * points. startPath clears it.
     */
    public boolean usesLargeBuffer;
    public boolean pressed;
    public Shape visual;
    /**
     * Sprite whose flat path array of x, y, z triples the actor follows. It is null until
     * startPath finds one.
     */
    public PathSprite path;
    public Texture frame;
    public Overlay vertexColors;
    /**
     * Pooled vertex array. When it is non-null, draw uses the mesh path instead of an instance.
     */
    public float[] vertexData;
    public int layer;
    public float[][] history = new float[5][3];  // ring buffer of the last 5 positions
    public float[] position = new float[3];
    public float[] size = new float[3];
    public float[] rotation = new float[3];
    /**
     * Point written by path sampling. position eases toward it by a fixed factor each step.
     */
    public float[] target = new float[3];
    /**
     * Used only by the instanced draw path. initialize sets it to white.
     */
    public float[] colorTint = new float[3];

    /**
     * Hands all setup to initialize. It reads GameThread.instance, which must exist before any
     * actor is built.
     */
    public Actor(ActorKind kind, PathSprite template, Shape visual, int layer) {
        this.initialize(kind, template, visual, layer);
    }

    /**
     * Last step of removal, which tick runs after onDelayedDelete. Unlike markDelayedDelete, it
     * sets removing and moves to kDelete, a state tick ignores.
     */
    private void reset() {
        this.dirty = false;
        this.active = false;
        this.frameReady = false;
        this.visible = false;
        this.inView = false;
        this.removing = true;
        this.state = ActorState.kDelete;
    }

    /**
     * Scales each axis by the template's scale. For example, value 2 with scale
     * {1, 0.5, 3} gives {2, 1, 6}. With no template, all three axes get the value unchanged.
     */
    public void setSize(float value) {
        PathSprite sprite = this.template;
        if (sprite != null) {
            this.size[0] = value * sprite.scale[0];
            this.size[1] = value * sprite.scale[1];
            this.size[2] = value * sprite.scale[2];
        } else {
            this.size[0] = value;
            this.size[1] = value;
            this.size[2] = value;
        }
    }

    /**
     * firstFrame picks find, otherwise pick. If no texture comes back, nothing
     * changes, frameReady stays as it was, and vertexCount and vertexData keep their old values.
     */
    void setFrame(int frameId, boolean firstFrame) {
        GameThread gameThread = GameThread.instance;
        if (firstFrame) {
            this.frame = gameThread.textureTable.find(frameId);
        } else {
            this.frame = gameThread.textureTable.pick(frameId);
        }
        if (this.frame != null) {
            // The 36 is kept only when there is no shape. With a shape it is 9 floats per point,
            // so 100 points give 900. A new vertexData array is obtained only for large-buffer
            // shapes over 96 points; in every other case vertexData keeps whatever it held.
            int vertexCount = 36;
            if (this.visual != null) {
                vertexCount = this.visual.pointCount * 9;
                if (this.usesLargeBuffer && this.visual.pointCount > 96) {
                    this.vertexData = gameThread.touchController.obtainFloatArray(vertexCount);
                }
            }
            this.vertexCount = vertexCount;
            // A template color of 0 means no overlay. In that case vertexColors keeps what it held.
            if (this.template != null && this.template.color != 0) {
                this.vertexColors = gameThread.tileMap.getOverlay(this.template.color);
            }
            // A texture with nextKey 0 has no follow-on frame, so advanceFrame stays idle.
            this.animating = this.frame.nextKey != 0;
            this.dirty = true;
            this.frameReady = true;
        }
    }

    /**
     * Drops the references to template, shape and texture and returns any vertexData to
     * actorManager's pool. Nulling vertexData makes later draws take the instanced path. State and
     * the other flags are left unchanged.
     */
    void release(ActorManager actorManager) {
        this.kind = ActorKind.kUndefined;
        this.template = null;
        this.visual = null;
        this.frame = null;
        if (this.vertexData != null) {
            actorManager.releaseFloatArray(this.vertexData);
            this.vertexData = null;
        }
        this.vertexCount = 0;
    }

    public void draw(RenderBatch renderBatch) {
        float[] blend = null;
        if (this.vertexData != null) {
            // Vertices are rebuilt only when dirty, and otherwise the cached array is submitted
            // again. This path uses frame.textureId and visual.indices, so frame and visual must
            // be set.
            if (this.dirty) {
                if (this.vertexColors != null) {
                    blend = this.vertexColors.values;
                }
                RenderBatch.appendModelVertices(this.position, this.rotation, this.size, this.scale, this.frame, this.visual, blend, this.vertexData);
                this.dirty = false;
            }
            renderBatch.addMesh(this.frame.textureId, this.vertexData, this.visual.indices);
        } else {
            if (this.vertexColors != null) {
                blend = this.vertexColors.values;
            }
            // The instanced path sends the full transform on every call, so dirty causes no extra
            // work here and is simply cleared.
            renderBatch.addModelInstance(this.position, this.rotation, this.size, this.colorTint, this.scale, this.frame, this.visual, blend, this.vertexCount);
            this.dirty = false;
        }
    }

    public void onTouch(float[] touchPoint) {
    }

    /**
     * tick runs this once, from kInit. Subclasses that override it must set kRun themselves, or
     * tick will call start again on the next frame.
     */
    public void start() {
        this.loadParams();
        this.setAnimation(true);
        this.state = ActorState.kRun;
    }

    void initialize(ActorKind type, PathSprite sprite, Shape model, int actorIndex) {
        this.kind = type;
        this.visual = model;
        this.vertexColors = null;
        this.template = sprite;
        this.layer = actorIndex;
        this.state = ActorState.kInit;
        this.active = true;
        this.frameReady = false;
        this.visible = false;
        this.inView = false;
        this.finishing = false;
        this.removing = false;
        this.pressed = false;
        this.dirty = false;
        // Must stay after template is assigned, because setSize reads template.
        this.setSize(1.0f);
        this.colorTint[0] = 1.0f;
        this.colorTint[1] = 1.0f;
        this.colorTint[2] = 1.0f;
        this.scale = 1.0f;
        this.frame = null;
        this.usesLargeBuffer = false;
        this.animating = false;
        this.loops = true;
        this.frameDuration = 2.0f;
        this.animTimer = 0.0f;
        this.frameIndex = 0;
        this.reversed = false;
        this.path = null;
        this.moving = false;
        this.progress = 0.0f;
        this.delayTimer = 0.0f;
        this.motionType = 0;
        this.priority = 0;
        this.speed = 0.0f;
        // Taken from the game at construction. loadParams can replace it from template bounds.
        this.maxSpeed = GameThread.instance.actorMaxSpeed;
        this.accel = 0.0f;
        this.currentSpeed = 0.0f;
        this.keyIndex = 0;
        // A template supplies the starting position, rotation and hit radius. Without one, the
        // actor starts at the origin, unrotated, with radius 1.
        if (sprite != null) {
            this.position[0] = sprite.position[0];
            this.position[1] = sprite.position[1];
            this.position[2] = sprite.position[2];
            this.rotation[0] = sprite.rotation[0];
            this.rotation[1] = sprite.rotation[1];
            this.rotation[2] = sprite.rotation[2];
            this.hitRadius = sprite.radius;
        } else {
            this.position[0] = 0.0f;
            this.position[1] = 0.0f;
            this.position[2] = 0.0f;
            this.rotation[0] = 0.0f;
            this.rotation[1] = 0.0f;
            this.rotation[2] = 0.0f;
            this.hitRadius = 1.0f;
        }
        this.vertexCount = 0;
        this.vertexData = null;
        // Pre-increment, so the first actor gets serial 1 and each call to initialize, including a
        // re-initialisation, takes a new number.
        this.serial = ++actorCounter;
    }

    public void setPaused(boolean paused) {
        if (paused) {
            // An actor that is already paused is skipped, so a second pause does not overwrite
            // savedState with kPause.
            if (this.active && this.state != ActorState.kPause) {
                this.savedFrameReady = this.frameReady;
                this.savedState = this.state;
                // frameReady stays false for the whole pause and comes back from savedFrameReady
                // on resume.
                this.frameReady = false;
                this.state = ActorState.kPause;
            }
        } else if (this.state == ActorState.kPause) {
            this.frameReady = this.savedFrameReady;
            this.state = this.savedState;
        }
    }

    public void explode(float[] movedPoint) {
    }

    public void update() {
    }

    /**
     * Works like setFrame but looks the texture up by the shape's nameHash. It does nothing unless
     * there is a shape with a non-zero hash and at least one point. There is no 36-float fallback
     * here, and vertexColors is looked up before vertexCount is set.
     */
    void setAnimation(boolean firstFrame) {
        if (this.visual != null && this.visual.nameHash != 0 && this.visual.pointCount > 0) {
            GameThread gameThread = GameThread.instance;
            if (firstFrame) {
                this.frame = gameThread.textureTable.find(this.visual.nameHash);
            } else {
                this.frame = gameThread.textureTable.pick(this.visual.nameHash);
            }
            if (this.frame != null) {
                if (this.template != null && this.template.color != 0) {
                    this.vertexColors = gameThread.tileMap.getOverlay(this.template.color);
                }
                this.vertexCount = this.visual.pointCount * 9;
                if (this.usesLargeBuffer && this.visual.pointCount > 96) {
                    this.vertexData = gameThread.touchController.obtainFloatArray(this.vertexCount);
                }
                this.animating = this.frame.nextKey != 0;
                this.dirty = true;
                this.frameReady = true;
            }
        }
    }

    /**
     * Only marks the actor. The next tick sees kDelayedDelete, calls onDelayedDelete and then
     * reset.
     */
    public void stop() {
        this.finishing = true;
        this.markDelayedDelete();
    }

    public void markPressed() {
        this.pressed = true;
    }

    /**
     * Returns true only on the call where a non-looping animation runs past its last frame. With
     * the default frameDuration of 2.0 and a frameDelta of 0.5, it steps once every fourth call.
     */
    public boolean advanceFrame() {
        boolean animEnded = false;
        if (this.frameDuration > 0.0f && this.animating) {
            GameThread gameThread = GameThread.instance;
            this.animTimer += gameThread.frameDelta;
            if (this.animTimer >= this.frameDuration) {
                // The timer goes back to 0 rather than dropping by frameDuration, so overshoot is
                // lost. With a duration of 2 and a delta of 0.75, the third call reaches 2.25 and
                // the extra 0.25 does not carry over.
                this.animTimer = 0.0f;
                // Each step follows the current frame's nextKey. If the lookup fails, the
                // animation stops and the current frame stays.
                Texture nextTexture = gameThread.textureTable.pick(this.frame.nextKey);
                if (nextTexture == null) {
                    this.animating = false;
                } else {
                    boolean shouldUpdate;
                    this.frameIndex++;
                    if (this.frameIndex >= nextTexture.count) {
                        // At the end of a non-looping animation the frame is not swapped, so the
                        // last texture stays on screen.
                        if (!this.loops) {
                            this.animating = false;
                            shouldUpdate = false;
                            animEnded = true;
                        } else {
                            this.frameIndex = 0;
                            shouldUpdate = true;
                        }
                    } else {
                        shouldUpdate = true;
                    }
                    if (shouldUpdate) {
                        this.frame = nextTexture;
                        this.dirty = true;
                    }
                }
            }
        }
        return animEnded;
    }

    /**
     * Reads template.bounds by position. For {3, 2, 10, 0.05}, priority is 3, motionType is 2,
     * speed is 10 and maxSpeed is 0.05, while currentSpeed is left alone because 0.05 is under
     * SNAP_THRESHOLD. Lengths above 5 hit default and set nothing.
     */
    public void loadParams() {
        if (this.template != null && this.template.bounds != null) {
            // Deliberate fall-through: a longer parameter list also sets every shorter one
            switch (this.template.bounds.length) {
                case 5:
                    this.accel = this.template.bounds[4];
                case 4:
                    this.maxSpeed = this.template.bounds[3];
                    // A cap of at least 0.1 takes effect at once. Smaller caps are ramped up to by
                    // movePath, 0.0005 per call.
                    if (this.maxSpeed >= Actor.SNAP_THRESHOLD) {
                        this.currentSpeed = this.maxSpeed;
                    }
                case 3:
                    this.speed = this.template.bounds[2];
                case 2:
                    // The cast truncates toward zero, so 2.7 gives 2.
                    this.motionType = (int) this.template.bounds[1];
                case 1:
                    this.priority = (int) this.template.bounds[0];
                case 0:
                default:
                    break;
            }
        }
    }

    /**
     * Hides and deactivates the actor at once but leaves removing false. The reset happens on the
     * next tick.
     */
    public void markDelayedDelete() {
        this.dirty = false;
        this.active = false;
        this.frameReady = false;
        this.visible = false;
        this.inView = false;
        this.state = ActorState.kDelayedDelete;
    }

    public void clearFinishing() {
        this.finishing = false;
    }

    public void onDelayedDelete() {
    }

    /**
     * kPause and kDelete have no case, so paused and deleted actors are left untouched.
     */
    public void tick() {
        switch (this.state) {
            case kInit:
                this.start();
                break;
            case kRun:
                this.update();
                break;
            case kDelayedDelete:
                this.onDelayedDelete();
                this.reset();
                break;
        }
    }

    /**
     * Writes position into the current slot. The index moves on only while currentSpeed is at or
     * below 0.1, so a faster actor keeps overwriting one slot. After slot 4 the index wraps to 0.
     */
    void storeKeyFrame() {
        float[] nextSlot = this.history[this.keyIndex];
        nextSlot[0] = this.position[0];
        nextSlot[1] = this.position[1];
        nextSlot[2] = this.position[2];
        if (this.currentSpeed <= Actor.SNAP_THRESHOLD) {
            ++this.keyIndex;
            this.keyIndex = this.keyIndex < 5 ? this.keyIndex : 0;
        }
    }

    /**
     * Starts the ring again with the current position in slot 0. The other slots keep their old
     * values.
     */
    void resetKeyIndex() {
        this.keyIndex = 0;
        float[] nextSlot = this.history[0];
        nextSlot[0] = this.position[0];
        nextSlot[1] = this.position[1];
        nextSlot[2] = this.position[2];
    }

    /**
     * Dereferences template, so it must be non-null. A pathId of 0 means no path, and only the
     * history reset runs.
     */
    void startPath() {
        if (this.template.pathId != 0) {
            GameThread gameThread = GameThread.instance;
            PathSprite sprite = gameThread.tileMap.getSprite(this.template.pathId);
            if (sprite != null && sprite.path != null) {
                this.usesLargeBuffer = false;
                this.path = sprite;
                this.moving = true;
                this.savedSpeed = this.speed;
                // For motion types 12 to 15, the template speed becomes the start delay and speed
                // drops to 0 so that movePath waits.
                if (this.motionType >= 12 && this.motionType <= 15) {
                    this.delayTimer = this.speed;
                    this.speed = 0.0f;
                }
                int idx;
                if (this.startsAtPathStart()) {
                    this.progress = 0.0f;
                    this.reversed = false;
                    idx = 0;
                } else {
                    this.progress = sprite.length;
                    // The last point's x is at length - 3. A path of 4 points has 12 floats, so
                    // the index is 9.
                    idx = sprite.path.length - 3;
                    this.reversed = true;
                }
                float targetX = sprite.path[idx++];
                float targetY = sprite.path[idx++];
                float targetZ = sprite.path[idx];
                this.target[0] = targetX;
                this.target[1] = targetY;
                this.target[2] = targetZ;
                // The actor jumps to the first point in its direction of travel rather than easing
                // there.
                this.position[0] = targetX;
                this.position[1] = targetY;
                this.position[2] = targetZ;
            }
        }
        this.resetKeyIndex();
    }

    /**
     * Eases toward the current target without sampling the path, so the actor settles on target
     * with no speed ramp and no end-of-path handling.
     */
    void stepPath() {
        if (this.moving) {
            VectorMath.lerpVector3(this.position, this.target, this.position, 0.25f);
            this.storeKeyFrame();
            this.dirty = true;
        }

    }

    /**
     * Each call moves progress along the path by the ramped speed times scaledDelta, lets
     * PathSampler write the new target, applies the motion type's end rule, then eases position
     * toward target and records a key frame.
     */
    void movePath() {
        if (this.moving) {
            GameThread gameThread = GameThread.instance;
            // When the countdown expires, speed is set to 35 and the countdown reloads from
            // savedSpeed. That call returns without moving. While speed is still 0, the start
            // delay that startPath() set is counting down, and the actor holds still.
            if (this.delayTimer > 0.0f) {
                // Once the first delay has run out, speed is no longer 0. A reloaded countdown
                // then keeps running while the actor moves, and each time it runs out the actor
                // skips one step.
                this.delayTimer -= gameThread.scaledDelta;
                if (this.delayTimer <= 0.0f) {
                    this.speed = 35.0f;
                    this.delayTimer = this.savedSpeed;
                    return;
                }
                if (this.speed == 0.0f) {
                    return;
                }
            }
            float stepSpeed;
            // Ramps 0.0005 per call. From 0 to a cap of 0.02 takes 40 calls, and overshoot is
            // clamped back to the cap.
            if (this.currentSpeed < this.maxSpeed) {
                this.currentSpeed += 5.0E-4f;
                if (this.currentSpeed > this.maxSpeed) {
                    this.currentSpeed = this.maxSpeed;
                }
                stepSpeed = this.currentSpeed;
            } else {
                stepSpeed = this.maxSpeed;
            }

            // The step length is the ramped speed, not the speed field. The speed field only gates
            // the start delay.
            this.progress = PathSampler.evaluatePath(stepSpeed * gameThread.scaledDelta, this.progress, this.path, this.reversed, this.target);
            // The end is tested in the direction of travel: 0 or less when reversed, path.length
            // or more when moving forward.
            boolean atEnd = this.progress <= 0.0f && this.reversed || !this.reversed && this.progress >= this.path.length;
            if (atEnd) {
                // Types 1 and 5 stop. Types 2 and 14 restart forward from 0. Types 6 and 15
                // restart backward from the far end. Types 4 and 8 turn round and restore speed.
                // Every other type simply turns round.
                switch (this.motionType) {
                    case 1:
                    case 5:
                        this.moving = false;
                        break;
                    case 2:
                    case 14:
                        this.progress = 0.0f;
                        this.reversed = false;
                        break;
                    case 4:
                    case 8:
                        this.reversed = !this.reversed;
                        this.speed = this.savedSpeed;
                        break;
                    case 6:
                    case 15:
                        this.progress = this.path.length;
                        this.reversed = true;
                        break;
                    default:
                        this.reversed = !this.reversed;
                }
            }

            // Runs after the end rule, so on the closing call position still eases toward the
            // final sampled target.
            VectorMath.lerpVector3(this.position, this.target, this.position, 0.25f);
            this.storeKeyFrame();
            this.dirty = true;
        }

    }

    /**
     * Types 5 to 8 and 13 start at the far end, moving backward. All other types start at 0,
     * moving forward.
     */
    boolean startsAtPathStart() {
        boolean result;
        switch (this.motionType) {
            case 5:
            case 6:
            case 7:
            case 8:
            case 13:
                result = false;
                break;
            default:
                result = true;
        }

        return result;
    }
}
