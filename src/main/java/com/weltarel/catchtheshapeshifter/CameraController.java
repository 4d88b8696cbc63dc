package com.weltarel.catchtheshapeshifter;

public class CameraController {
    public float[] position = new float[3];
    public float[] center = new float[3];
    public float[] extents = new float[6];
    public float[] boundsBox = new float[6];
    public float[] bounds = new float[4];
    public float[] mvpMatrix = new float[16];
    public float[] targetPosition = new float[3];
    public float[] cameraPosition = new float[3];
    public float dragX, dragY, offsetX, offsetY, baseX, baseY, zoom, speed;
    public boolean moved, active, dirty, enabled, ready, pendingHit, hasSpecial;
    public int counter;

    public static float applyDamping(float value, float target, float friction, float accel, boolean moved) {
        return 0;
    }
    public void applyDrag(float dx, float dy) {}
    public void setEnabled(boolean on) {}
    public void updateDirection(float x, float y) {}
    public void clearDirection() {}
    public void resetTiming(long nanos) {}
    public void computeLimits() {}
    public void initLimits() {}
    public void applyFrictionOverride(boolean on) {}
    public void resetProjection(RenderBatch batch) {}
    public void hasSpecialTargets() {}
    public void attachCamera(TileMap map, ActorManager actors) {}
    public void update() {}
    public void reset() {}
    public void computeMatrix(RenderBatch batch) {}
    public void draw(RenderBatch batch) {}
    public boolean selectObject(float[] position, int link) { return false; }
    public void updateTargetSelection(PlayerActor camera) {}
}
