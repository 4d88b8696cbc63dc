/*
 * Runs an actor that steers the camera and is never drawn. start sets its parameters and path,
 * copies its rotation to the camera, and picks a mode. With priority 99 the actor is a
 * drag-controlled camera. On level 0 it is placed from the unlocked tier or a saved spot; on other
 * levels it gets stiffer damping and a timer. Otherwise it follows its path, and update copies its
 * position into the camera each frame. stop hands the actor to the camera instead of deleting it.
 */
package com.weltarel.catchtheshapeshifter;

public class PlayerActor extends Actor {
    /**
     * accelStepX, accelStepY and frictionStep are passed to CameraController.applyDamping in drag
     * mode. The non-level-0 branch of start changes them.
     */
    float accelStepX;
    float accelStepY;
    float frictionStep;

    /**
     * Motion type 1 stops at the end of the path. loadParams can replace it, and the 0.02 cap,
     * when bounds are long enough.
     */
    public PlayerActor(ActorKind type, PathSprite sprite, Shape model, int actorIndex) {
        super(type, sprite, model, actorIndex);
        this.motionType = 1;
        this.accelStepX = 0.05f;
        this.accelStepY = 0.125f;
        this.frictionStep = 8.0E-4f;
        this.maxSpeed = 0.02f;
    }

    /**
     * Empty, so this actor never reaches the render batch.
     */
    @Override
    public void draw(RenderBatch renderBatch) {
    }

    /**
     * Unlike the base start, this does not call setAnimation, so no frame is loaded.
     */
    @Override
    public void start() {
        this.loadParams();
        this.startPath();
        GameThread game = GameThread.instance;
        CameraController camera = game.camera;
        // The z rotation is turned by -90 before the whole rotation is copied to the camera.
        this.rotation[2] += -90.0F;
        VectorMath.copyVector3(this.rotation, camera.cameraRotation);
        // Priority 99 switches update to drag-driven camera control.
        if (this.priority == 99) {
            game.beginTouch();
            camera.freeDragCamera = true;
            if (game.levelIndex == 0 && this.path != null) {
                int tier;
                tier = game.unlockedTier;
                int selectedId = tier;
                // The tier is capped at 52 and then lowered by 2. Tier 10 gives "Lev_008", and
                // tier 60 gives 52, then 50, then "Lev_050".
                if (tier > 52) {
                    selectedId = 52;
                }

                selectedId -= 2;

                String path = "Lev_0" + String.format("%02d", selectedId);
                PathSprite target = game.tileMap.findSprite(path);
                if (target != null) {
                    PathSampler.findClosestSegment(this.path, target.position, this.position);
                }

                // A saved camera spot overrides x and y after the path placement.
                if (camera.hasSavedSpot) {
                    this.position[0] = camera.savedX;
                    this.position[1] = camera.savedY;
                }

                // Setting target equal to position stops update from easing away from the start
                // point.
                VectorMath.copyVector3(this.position, this.target);
                VectorMath.copyVector3(this.position, camera.position);
                camera.initLimits();
                HudEffects.spawnSettingsButton();
            } else {
                this.accelStepX = 0.07f;
                this.accelStepY = 0.07f;
                this.frictionStep = 1.8E-4f;
                VectorMath.copyVector3(this.position, this.target);
                VectorMath.copyVector3(this.position, camera.position);
                camera.initLimits();
                // The value returned by spawnTimerAndArrows is kept in camera.clockSerial.
                camera.clockSerial = HudEffects.spawnTimerAndArrows();
            }
        } else {
            // Path-following mode only puts the camera on the actor. Level 2 also turns on both
            // kinds of marks.
            VectorMath.copyVector3(this.position, this.target);
            VectorMath.copyVector3(this.position, camera.position);
            if (game.levelIndex == 2) {
                game.setAvoidMarks(true, 0.0F);
                game.setCircleMarks(true, 0.0F);
            }

        }

        this.state = ActorState.kRun;
    }

    @Override
    public void update() {
        GameThread game = GameThread.instance;
        // While the camera is frozen, speed is zeroed and the camera position is not refreshed.
        if (game.camera.frozen) {
            // Only currentSpeed is zeroed, and the copy to the camera below is skipped for as long
            // as the freeze lasts.
            this.currentSpeed = 0.0F;
        } else {
            if (this.priority == 99) {
                CameraController camera = game.camera;

                // X is driven by -dragX, while Y uses dragY unchanged.
                camera.velocityX = CameraController.applyDamping(
                        camera.velocityX, -camera.dragX, this.frictionStep, this.accelStepX, camera.moved);
                float targetX = camera.baseX + camera.velocityX * game.frameDelta;

                camera.velocityY = CameraController.applyDamping(
                        camera.velocityY, camera.dragY, this.frictionStep, this.accelStepY, camera.moved);
                float targetY = camera.baseY + camera.velocityY * game.frameDelta;

                // bounds holds min x, max x, min y and max y. Reaching an edge clamps the value
                // and zeroes velocity on that axis so it does not push further.
                if (targetX < camera.bounds[0]) {
                    targetX = camera.bounds[0];
                    camera.velocityX = 0.0F;
                } else if (targetX > camera.bounds[1]) {
                    targetX = camera.bounds[1];
                    camera.velocityX = 0.0F;
                }

                if (targetY < camera.bounds[2]) {
                    targetY = camera.bounds[2];
                    camera.velocityY = 0.0F;
                } else if (targetY > camera.bounds[3]) {
                    targetY = camera.bounds[3];
                    camera.velocityY = 0.0F;
                }

                // camera.baseX and baseY hold the unsmoothed position. The actor then eases toward
                // it by 0.125 per frame.
                camera.baseX = targetX;
                camera.baseY = targetY;

                this.target[0] = targetX;
                this.target[1] = targetY;
                VectorMath.lerpVector3(this.position, this.target, this.position, 0.125F);
                // On level 0, the smoothed position is remembered after any frame with movement,
                // so start can return to it later.
                if (game.levelIndex == 0 && camera.moved) {
                    camera.savedX = this.position[0];
                    camera.savedY = this.position[1];
                    camera.hasSavedSpot = true;
                }

                // moved is cleared every frame, so it must be set again before the next update.
                camera.moved = false;
            } else if (this.moving) {
                // Which axis dominates is judged from the distance left to target.
                float dx = this.position[0] - this.target[0];
                float dy = this.position[1] - this.target[1];
                float absDx = dx < 0.0F ? -dx : dx;
                float absDy = dy < 0.0F ? -dy : dy;
                // The cap is scaled only for this call and restored afterwards, so the scaling
                // never builds up across frames.
                float originalMaxSpeed = this.maxSpeed;
                float scale;
                // Scale the speed while the dominant direction runs along the screen's shorter side
                if (absDx > absDy) {
                    if (game.surfaceWidth < game.surfaceHeight) {
                        scale = game.aspectScale;
                        this.maxSpeed = originalMaxSpeed * scale;
                    }
                } else if (game.surfaceHeight < game.surfaceWidth) {
                    scale = game.aspectScale;
                    this.maxSpeed = originalMaxSpeed * scale;
                }

                this.movePath();
                this.maxSpeed = originalMaxSpeed;
                // movePath clears moving only for motion types 1 and 5, which happens when this
                // actor reaches the end of its path.
                if (!this.moving) {
                    this.stop();
                }
            }
            // Runs in both modes. In drag mode this copies the smoothed position.
            VectorMath.copyVector3(this.position, game.camera.position);
        }

    }

    /**
     * Does not call markDelayedDelete, so the state stays kRun and the actor is not removed. It is
     * handed to the camera, and finishing is set.
     */
    @Override
    public void stop() {
        GameThread.instance.camera.updateTargetSelection(this);
        this.finishing = true;
    }
}
