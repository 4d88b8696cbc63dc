package com.weltarel.catchtheshapeshifter;

/**
 * Scenery of the level: ActorManager spawns kGenericBackground and kAnimSyncBackground meshes,
 * and any sprite it has no kind for, as these, and pools them. One is drawn while it overlaps the
 * camera, runs along its path when its sprite names one, and animates its texture chain. A
 * generic background animates on its own like any actor. kAnimSyncBackground ones animate in
 * step: they all read one shared clock and show the same position of their chain, so tiles that
 * share an animated texture (water, say) always show the same frame.
 */
public class RunningCreature extends Actor {
    /**
     * The shared step, in 16 ms frames. It advances once a game frame, by whichever sync
     * background updates first, and resetState() restarts it.
     */
    private static double sharedTime = 0.0;
    private static long sharedFrame = -1L;
    // Longest texture chain followed.
    static final int MAX_CHAIN = 64;

    private Texture firstFrame;
    private int chainLength;
    private float radius;

    public RunningCreature(ActorKind kind, PathSprite template, Shape visual, int flags) {
        super(kind, template, visual, flags);
        clearChain();
    }

    /**
     * Reuses a pooled background for another sprite.
     */
    public void setup(ActorKind kind, PathSprite template, Shape visual, int flags) {
        initialize(kind, template, visual, flags);
        clearChain();
    }

    /**
     * Restarts the shared step; GameThread calls it whenever a level is (re)loaded.
     */
    public static void resetState() {
        sharedTime = 0.0;
        sharedFrame = -1L;
    }

    private void clearChain() {
        firstFrame = null;
        chainLength = 1;
        radius = 0.0f;
    }

    @Override
    public void start() {
        GameThread game = GameThread.instance;
        loadParams();
        if (template != null) {
            startPath();
        }
        setAnimation(true);
        firstFrame = frame;
        if (kind == ActorKind.kAnimSyncBackground && firstFrame != null) {
            // The chain is followed with find, never pick's random walk, so every tile agrees.
            animating = false;
            Texture entry = firstFrame;
            while (entry.nextKey != 0 && entry.nextKey != firstFrame.key && chainLength < MAX_CHAIN) {
                entry = game.textureTable.find(entry.nextKey);
                if (entry == null) {
                    break;
                }
                chainLength++;
            }
        }
        // Culling radius: the farthest point of the mesh as drawn (scaled by size).
        radius = hitRadius;
        if (visual != null) {
            float scale = Math.max(Math.abs(size[0]), Math.abs(size[1]));
            float[] points = visual.points;
            for (int i = 0; i + 2 < points.length; i += 3) {
                float r = (float) Math.sqrt(points[i] * points[i] + points[i + 1] * points[i + 1]) * scale;
                if (r > radius) {
                    radius = r;
                }
            }
        }
        visible = true;
        inView = VectorMath.circleOverlapsRect(game.camera.extents, position, radius);
        // A tile spawned mid-cycle joins the step at once.
        frameIndex = 0;
        if (kind == ActorKind.kAnimSyncBackground) {
            showSharedFrame(game);
        }
        state = ActorState.kRun;
    }

    @Override
    public void update() {
        GameThread game = GameThread.instance;
        if (kind == ActorKind.kAnimSyncBackground && sharedFrame != game.frameCount) {
            sharedFrame = game.frameCount;
            sharedTime += game.frameDelta;
        }
        if (moving) {
            movePath();
        }
        inView = VectorMath.circleOverlapsRect(game.camera.extents, position, radius);
        if (inView) {
            if (kind == ActorKind.kAnimSyncBackground) {
                showSharedFrame(game);
            } else {
                advanceFrame();
            }
        } else if (finishing) {
            markDelayedDelete();
        }
    }

    /**
     * Shows the entry of the chain the shared step has reached: one step every frameDuration
     * frames, the same for every sync background since none changes its frameDuration.
     */
    private void showSharedFrame(GameThread game) {
        if (chainLength <= 1 || frameDuration <= 0.0f) {
            return;
        }
        int index = (int) ((long) (sharedTime / frameDuration) % chainLength);
        if (index == frameIndex) {
            return;
        }
        Texture entry = firstFrame;
        for (int i = 0; i < index && entry != null; i++) {
            entry = game.textureTable.find(entry.nextKey);
        }
        if (entry != null) {
            frame = entry;
            frameIndex = index;
            dirty = true;
        }
    }
}
