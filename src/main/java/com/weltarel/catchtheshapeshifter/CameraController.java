package com.weltarel.catchtheshapeshifter;

import java.util.Iterator;

/**
 * The view of play. position is the eye: the camera actor (a PlayerActor) copies its position
 * into it every update. The view looks straight down -z with +y up on the screen, through the
 * frustum GameRenderer draws with (near 1, far 128, the horizontal angle kSurfaceChanged brings).
 *
 * What it works out from the eye each update:
 * - center: the eye's x, y on the level plane (z = LEVEL_Z). The HUD buttons and arrows are
 *   placed around it at that depth.
 * - extents: minX, maxX, minY, maxY of the area seen on the level plane, then its z twice.
 *   Actors are culled against it, and the HUD insets its corner buttons from it.
 * - boundsBox: the same rectangle; [4] and [5] hold the depth it lies at, the z the HUD uses for
 *   screen-wide layers, edge arrows and markers.
 * - inverseViewProjection: the inverse of projection * view. A touch at the near plane, in
 *   normalized device coordinates (x, y, -1), goes through it to its world point, one unit in front of the eye,
 *   which is what ActorManager.distanceToActor compares the actors against.
 */
public class CameraController {
    // The plane the level's shapes lie on; the HUD placed around center lies on it too.
    static final float LEVEL_Z = 0.0f;
    // The eye never comes closer than this to the level plane, so the view cannot collapse.
    static final float MIN_EYE_HEIGHT = 2.0f;
    // GameRenderer.updateProjection's near and far planes.
    static final float NEAR = 1.0f;
    static final float FAR = 128.0f;
    // Map overlay: PathSprite.buildOutline draws the paths at this scale.
    static final float MAP_SCALE = 0.05f;
    // Path codes in PathSprite.bounds[0] (buildOutline keeps the paths with 500 and above).
    static final int PATH_OPEN = 500;
    static final int PATH_LOCKED = 501;    // taking it costs a key (GameThread.keyCount)
    static final int PATH_SECRET = 502;    // its choice is all but invisible
    // A next path starts within this distance of the end of the current one.
    static final float JOIN_DISTANCE = 1.0f;
    // The heading of a path is taken this far along it.
    static final float HEADING_DISTANCE = 2.0f;
    // Mode-52 choices sit this far inside the screen edge, as Creature.placeOnEdge puts them.
    static final float CHOICE_INSET = 0.75f;
    // Manual camera: speed at the screen edge, as a share of the half view per frame.
    static final float MANUAL_SPEED = 0.03f;
    static final float[] MARKER_SIZE = {0.12f, 0.12f, 1.0f};

    public float[] position = new float[3];
    public float[] center = new float[3];
    public float[] extents = new float[6];
    public float[] boundsBox = new float[6];
    // drag limits of the free-drag camera: minX, maxX, minY, maxY
    public float[] bounds = new float[4];
    public float[] inverseViewProjection = new float[16];
    // the eye at the previous update: position - previousPosition is the last step of the camera
    public float[] previousPosition = new float[3];
    // the camera actor's rotation (z offset by -90); the view itself is not turned by it
    public float[] cameraRotation = new float[3];
    // finger speed in world units a frame, along the screen axes (x right, y down)
    public float dragX, dragY;
    // speed of the free-drag camera in world units a frame, and the point it is heading for
    public float velocityX, velocityY, baseX, baseY;
    // the level-0 camera x and y kept for the next visit while hasSavedSpot is set
    public float savedX, savedY;
    // moved: drag input since the camera actor last read it. mapOpen: the map overlay is open.
    // freeDragCamera: the level uses the free-drag camera. manualCamera: the manual camera is on
    // (menu). frozen: the camera is held still (overlays and the stop power-up).
    // hasLockedPaths: the level has locked paths, so keys count.
    public boolean moved, mapOpen, freeDragCamera, manualCamera, hasSavedSpot, frozen, hasLockedPaths;
    // serial of the level clock (the mode-25 creature spawnTimerAndArrows returns)
    public int clockSerial;

    private TileMap map;
    private ActorManager actors;
    private float[] viewMatrix = new float[16];
    private float[] projectionMatrix = new float[16];
    private float[] viewProjection = new float[16];
    private float[] nearBox = new float[6];
    private float halfWidth = 1.0f;
    private float halfHeight = 1.0f;
    // drag sampling: when the current sample started, how many frames it spans, what it holds
    private long dragNanos;
    private float dragFrames = 1.0f;
    private float sampleX, sampleY;
    // manual camera steering, -1..1 from the screen centre
    private boolean steering;
    private float steerX, steerY;
    // camera speed menu: the path camera runs two steps a frame
    private boolean fastCamera;
    // map overlay: pan of the map and its limits, in map units
    private float mapOffsetX, mapOffsetY;
    private float[] mapLimits = new float[4];
    private float[] mapOrigin = new float[3];
    // scratch quads for the map, one array a quad count (addQuads draws a whole array)
    private float[][] mapQuads = new float[65][];
    private float[] choicePosition = new float[3];

    /**
     * Moves the speed toward the goal by the accel share of the gap each frame: toward the finger's
     * speed while there is input, toward rest without it. Below friction a coasting camera stops.
     * As the same share is used both ways, the camera ends up as far as the finger went.
     */
    public static float applyDamping(float value, float target, float friction, float accel, boolean moved) {
        float goal = moved ? target : 0.0f;
        value += (goal - value) * accel;
        if (!moved && value < friction && value > -friction) {
            value = 0.0f;
        }
        return value;
    }

    /**
     * A drag of dx, dy pixels (last point minus new point). With the map overlay open it pans the
     * map; otherwise it becomes the finger's speed, in world units on the level plane, for the
     * free-drag camera to follow. The distance of the first call in a frame is spread over the
     * frames since the last input.
     */
    public void applyDrag(float dx, float dy) {
        GameThread game = GameThread.instance;
        if (game.surfaceWidth <= 0) {
            return;
        }
        if (mapOpen) {
            // content follows the finger, in map units on the map's plane
            float mapUnits = (boundsBox[1] - boundsBox[0]) / game.surfaceWidth;
            mapOffsetX = VectorMath.clampFloat(mapOffsetX - dx * mapUnits, mapLimits[0], mapLimits[1]);
            mapOffsetY = VectorMath.clampFloat(mapOffsetY + dy * mapUnits, mapLimits[2], mapLimits[3]);
            return;
        }
        if (manualCamera) {
            return;
        }
        // While messages are handled, lastFrameNanos still holds the start of this frame.
        long now = game.lastFrameNanos;
        if (now != dragNanos) {
            float frames = (now - dragNanos) * 6.25e-8f;
            dragFrames = VectorMath.clampFloat(frames, 1.0f, 4.0f);
            dragNanos = now;
            sampleX = 0.0f;
            sampleY = 0.0f;
        }
        float units = (extents[1] - extents[0]) / game.surfaceWidth;
        sampleX -= dx * units;
        sampleY -= dy * units;
        dragX = sampleX / dragFrames;
        dragY = sampleY / dragFrames;
        moved = true;
    }

    public void setManualCamera(boolean on) {
        manualCamera = on;
        if (!on) {
            steering = false;
        }
    }

    /**
     * Manual camera: the camera moves toward the touched point, faster the further it is from the
     * screen centre, until clearDirection.
     */
    public void updateDirection(float x, float y) {
        GameThread game = GameThread.instance;
        if (game.surfaceWidth <= 0 || game.surfaceHeight <= 0) {
            return;
        }
        steerX = (x / game.surfaceWidth) * 2.0f - 1.0f;
        steerY = 1.0f - (y / game.surfaceHeight) * 2.0f;
        steering = true;
    }

    public void clearDirection() {
        steering = false;
    }

    /**
     * A touch starts (or an overlay closed) at nanos: the drag starts over and a coasting camera
     * stops, so the finger takes hold of the view.
     */
    public void resetTiming(long nanos) {
        dragNanos = nanos;
        dragFrames = 1.0f;
        sampleX = 0.0f;
        sampleY = 0.0f;
        dragX = 0.0f;
        dragY = 0.0f;
        velocityX = 0.0f;
        velocityY = 0.0f;
        moved = false;
    }

    /**
     * Map overlay: the map opens centred on where the camera is, and may be dragged as long as the
     * screen centre stays over the map's paths.
     */
    public void computeLimits() {
        refreshView();
        mapOffsetX = 0.0f;
        mapOffsetY = 0.0f;
        float spotX = position[0] * MAP_SCALE;
        float spotY = position[1] * MAP_SCALE;
        float minX = spotX, maxX = spotX, minY = spotY, maxY = spotY;
        if (map != null) {
            for (Iterator it = map.paths.values().iterator(); it.hasNext();) {
                PathSprite sprite = (PathSprite) it.next();
                if (sprite.path == null || pathCode(sprite) == PATH_SECRET) {
                    continue;
                }
                float[] p = sprite.path;
                for (int i = 0; i + 2 < p.length; i += 3) {
                    float x = p[i] * MAP_SCALE;
                    float y = p[i + 1] * MAP_SCALE;
                    if (x < minX) minX = x;
                    if (x > maxX) maxX = x;
                    if (y < minY) minY = y;
                    if (y > maxY) maxY = y;
                }
            }
        }
        // the screen centre shows the map point spot - offset
        mapLimits[0] = spotX - maxX;
        mapLimits[1] = spotX - minX;
        mapLimits[2] = spotY - maxY;
        mapLimits[3] = spotY - minY;
    }

    /**
     * Drag limits of the free-drag camera: the box its path spans (on level 0 the path that runs
     * past the level circles), else the box of the level's camera paths, else one view around where
     * it stands. The drag restarts from the camera's place.
     */
    public void initLimits() {
        refreshView();
        PlayerActor player = findPlayer();
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        if (player != null && player.path != null && player.path.path != null) {
            float[] p = player.path.path;
            for (int i = 0; i + 2 < p.length; i += 3) {
                if (p[i] < minX) minX = p[i];
                if (p[i] > maxX) maxX = p[i];
                if (p[i + 1] < minY) minY = p[i + 1];
                if (p[i + 1] > maxY) maxY = p[i + 1];
            }
        } else if (map != null) {
            for (Iterator it = map.paths.values().iterator(); it.hasNext();) {
                float[] p = ((PathSprite) it.next()).path;
                for (int i = 0; p != null && i + 2 < p.length; i += 3) {
                    if (p[i] < minX) minX = p[i];
                    if (p[i] > maxX) maxX = p[i];
                    if (p[i + 1] < minY) minY = p[i + 1];
                    if (p[i + 1] > maxY) maxY = p[i + 1];
                }
            }
        }
        if (minX > maxX || minY > maxY) {
            float halfX = (extents[1] - extents[0]) * 0.5f;
            float halfY = (extents[3] - extents[2]) * 0.5f;
            minX = position[0] - halfX;
            maxX = position[0] + halfX;
            minY = position[1] - halfY;
            maxY = position[1] + halfY;
        }
        bounds[0] = minX;
        bounds[1] = maxX;
        bounds[2] = minY;
        bounds[3] = maxY;
        baseX = VectorMath.clampFloat(position[0], minX, maxX);
        baseY = VectorMath.clampFloat(position[1], minY, maxY);
        resetTiming(dragNanos);
    }

    /**
     * Camera speed (menu): while on, a path camera takes two steps a frame.
     */
    public void setFastCamera(boolean on) {
        fastCamera = on;
    }

    /**
     * Loading screen: an eye at the origin looking down -z, where ActorManager.drawRetryArrow puts
     * its arrow.
     */
    public void resetProjection(RenderBatch batch) {
        VectorMath.setIdentity(batch.getMatrix());
    }

    /**
     * Sets hasLockedPaths when the level now loaded has a locked path, so the level panel shows the
     * keys held.
     */
    public void findLockedPaths() {
        hasLockedPaths = false;
        TileMap track = GameThread.instance.tileMap;
        if (track == null) {
            return;
        }
        for (Iterator it = track.paths.values().iterator(); it.hasNext();) {
            if (pathCode((PathSprite) it.next()) == PATH_LOCKED) {
                hasLockedPaths = true;
                return;
            }
        }
    }

    /**
     * Takes the level just loaded and spawns its camera actor (the sprite labelled "Camera"), so the
     * two updates that follow start it and place the view before the map spawns what is in sight.
     * frame 0 keeps the map from spawning that sprite again.
     */
    public void attachCamera(TileMap map, ActorManager actors) {
        this.map = map;
        this.actors = actors;
        if (map == null || actors == null) {
            return;
        }
        PathSprite sprite = map.findSprite("Camera");
        if (sprite != null && actors.findCamera() == null) {
            VectorMath.copyVector3(sprite.position, position);
            actors.spawnActor(sprite, null, 0);
            sprite.spawnable = 0;
        }
        VectorMath.copyVector3(position, previousPosition);
        refreshView();
    }

    /**
     * Ticks the camera actor, which copies its place into position, then works out the view. With
     * the manual camera on, the actor is held and the touch steers it instead.
     */
    public void update() {
        VectorMath.copyVector3(position, previousPosition);
        PlayerActor player = findPlayer();
        if (actors != null) {
            if (manualCamera && player != null && player.state == ActorState.kRun) {
                steer(player);
            } else {
                actors.updateCameras();
                if (fastCamera && player != null && player.priority != 99 && player.state == ActorState.kRun) {
                    actors.updateCameras();
                }
            }
            // PlayerActor keeps the level-0 spot on frames with drag input; the glide after the
            // finger lifts is kept here, so the next visit starts where the camera came to rest.
            if (hasSavedSpot && freeDragCamera && player != null && player.priority == 99
                    && GameThread.instance.levelIndex == 0) {
                savedX = position[0];
                savedY = position[1];
            }
        }
        refreshView();
    }

    /**
     * Before a level loads. The level-0 spot (savedX, savedY, hasSavedSpot) and the menu switches
     * stay.
     */
    public void reset() {
        map = null;
        actors = null;
        mapOpen = false;
        freeDragCamera = false;
        frozen = false;
        hasLockedPaths = false;
        clockSerial = 0;
        steering = false;
        mapOffsetX = 0.0f;
        mapOffsetY = 0.0f;
        for (int i = 0; i < 4; i++) {
            bounds[i] = 0.0f;
        }
        baseX = position[0];
        baseY = position[1];
        resetTiming(dragNanos);
    }

    /**
     * Writes the view (world to eye) into the batch. GameRenderer multiplies its projection by it.
     */
    public void computeMatrix(RenderBatch batch) {
        float[] m = batch.getMatrix();
        for (int i = 0; i < 16; i++) {
            m[i] = viewMatrix[i];
        }
    }

    /**
     * Map overlay (mode 30 draws it over its panel): the outlines PathSprite.buildOutline made, on
     * the panel's plane, with the camera's spot at the screen centre. The camera's path is gold,
     * locked paths orange, the others lavender; secret paths are left out. Drawn with the panel's
     * texture so they come after it in the same batch.
     */
    public void draw(RenderBatch batch) {
        GameThread game = GameThread.instance;
        if (map == null || actors == null) {
            return;
        }
        FxDef def = actors.getFxDef(ActorKind.kMenuMapFX);
        Texture texture = def != null ? game.textureTable.find(def.nameHash) : null;
        if (texture == null) {
            return;
        }
        PlayerActor player = findPlayer();
        PathSprite current = player != null ? player.path : null;
        mapOrigin[0] = center[0] + mapOffsetX - position[0] * MAP_SCALE;
        mapOrigin[1] = center[1] + mapOffsetY - position[1] * MAP_SCALE;
        mapOrigin[2] = boundsBox[4];
        for (Iterator it = map.paths.values().iterator(); it.hasNext();) {
            PathSprite sprite = (PathSprite) it.next();
            int code = pathCode(sprite);
            if (sprite.outline == null || sprite.path == null || code == PATH_SECRET) {
                continue;
            }
            float[] color = Actor.LAVENDER;
            if (sprite == current) {
                color = Actor.GOLD;
            } else if (code == PATH_LOCKED) {
                color = Actor.ORANGE;
            }
            // one quad a segment, at most 64 a call so a call always fits a fresh MeshChunk
            int segments = sprite.path.length / 3 - 1;
            for (int first = 0; first < segments; first += 64) {
                int count = segments - first < 64 ? segments - first : 64;
                if (mapQuads[count] == null) {
                    mapQuads[count] = new float[count * 12];
                }
                System.arraycopy(sprite.outline, first * 12, mapQuads[count], 0, count * 12);
                batch.addQuads(mapOrigin, color, 1.0f, texture, mapQuads[count]);
            }
        }
        // where the camera is
        mapOrigin[0] = center[0] + mapOffsetX;
        mapOrigin[1] = center[1] + mapOffsetY;
        batch.addQuad(mapOrigin, Actor.ZERO, MARKER_SIZE, Actor.GREEN, 1.0f, texture);
    }

    /**
     * A tap on a mode-52 choice: the camera actor takes the path link names (a key of
     * TileMap.paths). A locked path costs a key, and without one the tap misses.
     */
    public boolean selectObject(float[] at, int link) {
        GameThread game = GameThread.instance;
        PlayerActor player = findPlayer();
        if (map == null || player == null) {
            return false;
        }
        PathSprite next = (PathSprite) map.paths.get(link);
        if (next == null || next.path == null || next.path.length < 6) {
            return false;
        }
        if (pathCode(next) == PATH_LOCKED) {
            if (game.keyCount <= 0) {
                return false;
            }
            game.stepKeys(at, false);
        }
        player.path = next;
        player.reversed = false;
        player.progress = 0.0f;
        player.currentSpeed = 0.0f;
        player.moving = true;
        player.clearFinishing();
        player.target[0] = next.path[0];
        player.target[1] = next.path[1];
        player.target[2] = next.path[2];
        return true;
    }

    /**
     * The path camera stopped at the end of its path: every camera path that starts there becomes
     * a mode-52 choice on the screen edge it heads for. Open paths show an arrow, locked ones a lock,
     * secret ones an all but invisible arrow. Creature's capture sounds follow: 0 for an open path,
     * 13 when a key was spent, 15 for a secret one (scale below 1).
     */
    public void updateTargetSelection(PlayerActor camera) {
        if (map == null || actors == null || camera.path == null || camera.path.path == null
                || camera.path.path.length < 3) {
            return;
        }
        float[] p = camera.path.path;
        int end = camera.reversed ? 0 : p.length - 3;
        float endX = p[end];
        float endY = p[end + 1];
        actors.killFxOfType(52);
        for (Iterator it = map.paths.values().iterator(); it.hasNext();) {
            PathSprite next = (PathSprite) it.next();
            float[] q = next.path;
            if (next == camera.path || q == null || q.length < 6) {
                continue;
            }
            float dx = q[0] - endX;
            float dy = q[1] - endY;
            if (dx * dx + dy * dy > JOIN_DISTANCE * JOIN_DISTANCE) {
                continue;
            }
            float heading = headingOf(q);
            int code = pathCode(next);
            ActorKind kind = code == PATH_LOCKED ? ActorKind.kLockFX : ActorKind.kArrowFX;
            float[] color = code == PATH_LOCKED ? Actor.COLOR_ALERT : Actor.COLOR_ARROW;
            edgePoint(heading, CHOICE_INSET, choicePosition);
            Creature choice = actors.spawnFx(kind, choicePosition, Presets.arrowSize, color, 0.0f, 0.0f, next.id, 52);
            choice.rotation[2] = heading;
            choice.scale = code == PATH_SECRET ? Actor.EPSILON_SMALL : 1.0f;
        }
    }

    /**
     * The view from position: projection as GameRenderer makes it, the view matrix, the inverse
     * for touches, and the visible area on the level plane.
     */
    private void refreshView() {
        GameThread game = GameThread.instance;
        float ratio = 16.0f / 9.0f;
        if (game.surfaceWidth > 0 && game.surfaceHeight > 0) {
            ratio = (float) game.surfaceHeight / game.surfaceWidth;
        }
        // kSurfaceChanged carries the angle in whole degrees; GameRenderer.updateProjection draws
        // with the exact one, so its fraction is put back when it is the same angle.
        float angle = game.targetFps;
        float exact = ratio < 1.0f ? 54.0f / ratio : 60.0f;
        if ((int) exact == (int) angle) {
            angle = exact;
        }
        halfWidth = NEAR * (float) Math.tan(VectorMath.degToRad(0.5f * angle));
        halfHeight = halfWidth * ratio;

        if (position[2] < LEVEL_Z + MIN_EYE_HEIGHT) {
            position[2] = LEVEL_Z + MIN_EYE_HEIGHT;
        }

        // what Matrix.frustumM(-halfWidth, halfWidth, -halfHeight, halfHeight, NEAR, FAR) gives
        for (int i = 0; i < 16; i++) {
            projectionMatrix[i] = 0.0f;
        }
        projectionMatrix[0] = NEAR / halfWidth;
        projectionMatrix[5] = NEAR / halfHeight;
        projectionMatrix[10] = -(FAR + NEAR) / (FAR - NEAR);
        projectionMatrix[11] = -1.0f;
        projectionMatrix[14] = -2.0f * FAR * NEAR / (FAR - NEAR);

        VectorMath.setIdentity(viewMatrix);
        viewMatrix[12] = -position[0];
        viewMatrix[13] = -position[1];
        viewMatrix[14] = -position[2];

        VectorMath.multiplyMatrices(projectionMatrix, viewMatrix, viewProjection);
        VectorMath.invertMatrix(viewProjection, inverseViewProjection);

        center[0] = position[0];
        center[1] = position[1];
        center[2] = LEVEL_Z;

        // the frustum's cross-section at the near plane, carried along its edges to the level plane
        nearBox[0] = position[0] - halfWidth;
        nearBox[1] = position[0] + halfWidth;
        nearBox[2] = position[1] - halfHeight;
        nearBox[3] = position[1] + halfHeight;
        nearBox[4] = position[2] - NEAR;
        nearBox[5] = nearBox[4];
        VectorMath.intersectAtY(nearBox, position, center[2], extents);
        VectorMath.intersectAtY(nearBox, position, center[2], boundsBox);
    }

    private PlayerActor findPlayer() {
        if (actors == null) {
            return null;
        }
        Actor camera = actors.findCamera();
        return camera instanceof PlayerActor ? (PlayerActor) camera : null;
    }

    /**
     * Manual camera: moves the held camera actor toward the touch.
     */
    private void steer(PlayerActor player) {
        if (steering) {
            GameThread game = GameThread.instance;
            float stepX = steerX * (extents[1] - extents[0]) * 0.5f * MANUAL_SPEED * game.frameDelta;
            float stepY = steerY * (extents[3] - extents[2]) * 0.5f * MANUAL_SPEED * game.frameDelta;
            player.position[0] += stepX;
            player.position[1] += stepY;
            player.target[0] += stepX;
            player.target[1] += stepY;
            baseX += stepX;
            baseY += stepY;
        }
        VectorMath.copyVector3(player.position, position);
    }

    /**
     * Where Creature.placeOnEdge puts a creature heading that way (0 up, 90 left, 180 down, 270
     * right), dist inside the edge.
     */
    private void edgePoint(float heading, float dist, float[] out) {
        out[0] = center[0];
        out[1] = center[1];
        out[2] = boundsBox[4];
        if (heading >= 45.0f && heading < 135.0f) {
            out[0] = boundsBox[0] + dist;
        } else if (heading >= 135.0f && heading < 225.0f) {
            out[1] = boundsBox[2] + dist;
        } else if (heading >= 225.0f && heading < 315.0f) {
            out[0] = boundsBox[1] - dist;
        } else {
            out[1] = boundsBox[3] - dist;
        }
    }

    /**
     * The way a path leaves its first point, as a rotation[2] for a quad that points up at 0 and
     * turns counterclockwise: 0 up, 90 left, 180 down, 270 right.
     */
    private static float headingOf(float[] p) {
        int last = p.length - 3;
        int i = 3;
        while (i < last) {
            float dx = p[i] - p[0];
            float dy = p[i + 1] - p[1];
            if (dx * dx + dy * dy >= HEADING_DISTANCE * HEADING_DISTANCE) {
                break;
            }
            i += 3;
        }
        float degrees = VectorMath.radToDeg(Math.atan2(-(p[i] - p[0]), p[i + 1] - p[1]));
        if (degrees < 0.0f) {
            degrees += 360.0f;
        }
        return degrees;
    }

    private static int pathCode(PathSprite sprite) {
        if (sprite.bounds == null || sprite.bounds.length < 1) {
            return 0;
        }
        return (int) sprite.bounds[0];
    }
}
