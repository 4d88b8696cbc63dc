/*
 * Runs one game actor through its life each frame. start() waits until the actor's hit circle
 * overlaps the camera, then does setup by kind (spin, bubble, hidden, fade timers) and rewrites
 * priority into a marker code that draw() and onTouch() read later. update() moves the actor along
 * its path, spins it and runs the fade or blink timer for its kind. draw() emits the model and the
 * bubble and marker quads, and onTouch() and explode() handle pops, scoring, power-up spawns and
 * deletion. Shared state such as frame delta, level, mark flags and textures comes from
 * GameThread.instance.
 */
package com.weltarel.catchtheshapeshifter;

public class ShapeshifterActor extends Actor {
   /**
    * Used in start() as the size passed to HudEffects.showNumberAt for level-select digits.
    */
   static final float[] baseScale = {0.13f, 0.13f, 0.13f};
   /**
    * Turns the level-2 arrow marker 180 degrees about z, unlike the ZERO rotation used by other
    * quads.
    */
   static final float[] baseRotation = {0, 0, 180.0f};
   /**
    * While true, a touch or explode only pops the bubble instead of scoring or deleting, and
    * draw() adds a bubble quad.
    */
   boolean inBubble;
   FadeState fadeState;
   /**
    * Countdown in frameDelta units, shared by updateFade() and toggleFadeTimer().
    */
   float fadeTimer;
   /**
    * Orbs use it as oscillation state; help actors use element 0 as a lifetime countdown starting
    * at 700.
    */
   float[] offset = new float[3];
   /**
    * Suppresses only the model in draw(); bubble and marker quads still appear.
    */
   boolean hidden;
   /**
    * Added to rotation[2] per frameDelta unit in update(); zero means no spin and no dirty flag
    * from spinning.
    */
   float spinSpeed;
   /**
    * Static and shared by every instance; it only holds the raised marker position during a single
    * draw() call.
    */
   static float[] scratchPos = new float[3];
   public ShapeshifterActor(ActorKind v, PathSprite path, Shape sh, int p) {
      super(v,path,sh,p);
      reset();
   }
   /**
    * Clears the per-actor flags only; fadeTimer, offset and priority keep their values until
    * start() sets them.
    */
   public void reset() {
      spinSpeed = 0;
      fadeState = FadeState.kFadeIgnore;
      inBubble = false;
      hidden = false;
   }
   /**
    * Gives an existing instance new parameters through the base class, then clears flags the same
    * way the constructor does.
    */
   public void reinit(ActorKind v, PathSprite path, Shape sh, int p) {
      super.initialize(v,path,sh,p);
      reset();
   }

   @Override
   public void draw(RenderBatch batch) {
      // scale reaches 0 at the bottom of a fade, so a faded-out or hidden actor emits no model and
      // keeps its dirty flag.
      if (scale > 0 && !hidden) {
         float[] opt = null;
         if (vertexColors != null) opt = vertexColors.values;
         batch.addModelInstance(position, rotation, size, colorTint, scale, frame, visual, opt, vertexCount);
         dirty = false;
      }
      GameThread g = GameThread.instance;
      // The bubble quad ignores scale and hidden, so a hidden bubbled actor shows only its bubble.
      if (inBubble) batch.addQuad(position, ZERO, Creature.BUBBLE_SIZE, PALE_BLUE, 1.0f,
            g.textureTable.find(g.bubblePngHash));
      // After start(), fake actors hold 58 and spike actors 1, so this marks fakes and orbs; 1, 11
      // and 12, bubbled (1000 more) or not, are left to the skill B marker below.
      if (g.showCircleMarks && (kind == ActorKind.kFakeActor || kind == ActorKind.kOrbActor) && priority % 1000 != 1 && priority % 1000 != 11 && priority % 1000 != 12) {
         // On level 2 the green circle becomes a dark green arrow raised one unit above the actor.
         if (g.levelIndex != 2) {
            batch.addQuad(position, ZERO, Creature.MEDIUM_SIZE, GREEN, 1.0f,
                  g.textureTable.find(g.circlePngHash));
         } else {
            scratchPos[0] = position[0];
            scratchPos[1] = position[1] + 1;
            scratchPos[2] = position[2];
            batch.addQuad(scratchPos, baseRotation, GRAY_40, DARK_GREEN, 1.0f,
                  g.textureTable.find(g.arrowPngHash));
         }
      }
      // The % 1000 strips the orb bubble offset, so 1011 matches like 11; 59 is the code start()
      // gives kActor, so real actors, spikes and orbs 1, 11 and 12 get the red X.
      if (g.showAvoidMarks) switch (priority % 1000) {
         case 1:
         case 11:
         case 12:
         case 59:
            if (g.levelIndex != 2)
               batch.addQuad(position, ZERO, Creature.MARKER_SIZE, RED, 0.85f,
                     g.textureTable.find(g.xxPngHash));
            else {
               scratchPos[0] = position[0];
               scratchPos[1] = position[1] + 1;
               scratchPos[2] = position[2];
               batch.addQuad(scratchPos, ZERO, GRAY_40, RED, 1.0f,
                     g.textureTable.find(g.xxPngAltHash));
            }
            break;
      }
   }
   /**
    * Cycles wait, fade down, wait for a random hide time, fade up, then wait for a random show
    * time. The default branch covers both kFadeWait and kFadeIgnore, so both count down.
    */
   public void updateFade(boolean popFrame) {
      GameThread g = GameThread.instance;
      float dt = g.frameDelta;
      switch (fadeState) {
         case kFadeDown:
            // At 0.019 per frameDelta unit, a full fade from 1 to 0 takes about 52.6 units; the
            // fade up is symmetric.
            scale -= dt*0.019f;
            if (scale <= 0) {
               // On levels above 3 the actor is turned by a random multiple of 90 degrees while
               // invisible.
               if (g.levelIndex > 3) rotation[2] += 90*VectorMath.randomInt(4);
               // Only kFakeActor passes popFrame true, so only fakes swap to their secondary frame
               // when it exists.
               if (popFrame && frame.nextKey != 0) frame = g.textureTable.find(frame.nextKey); //has secondary image
               fadeTimer = VectorMath.randomFloat(g.maxHideWait);
               fadeState = FadeState.kFadeWait;
               // Clamped so draw() sees exactly 0 and skips the model.
               scale = 0;
            }
            dirty = true;
            break;
         case kFadeUp:
            scale += dt*0.019f;
            if (scale >= 1) {
               scale = 1;
               fadeTimer = VectorMath.randomFloat(g.maxShowWait);
               fadeState = FadeState.kFadeWait;
            }
            dirty = true;
            break;
         default:
            fadeTimer -= dt;
            if (fadeTimer <= 0) {
               fadeTimer = 0;
               // Direction comes from scale: a shown actor fades down next and a hidden one fades
               // up.
               if (scale > 0) fadeState = FadeState.kFadeDown;
               else fadeState = FadeState.kFadeUp;
            }
            break;
      }
   }
   @Override
   public void onTouch(float[] touchPos) {
      GameThread g = GameThread.instance;
      Creature fx = null;
      switch (kind) {
         case kActor:
         case kSpikeActor:
            // Outside a bubble the touch scores and deletes; inside one it only pops the bubble
            // and restores hitRadius from the start() value of 1.0.
            if (!inBubble) {
               g.stepHearts(position, false);
               explode(touchPos); //destroys actor
            } else {
               inBubble = false;
               hitRadius = template.radius;
               g.touchController.spawnFx(ActorKind.kSmokeFX,position, Creature.MEDIUM_SIZE,WHITE,1.5f,0,0,20);
               g.playSoundAt(5,position);
            }
            break;
         case kFakeActor:
            if (!inBubble) {
               // Fakes call advanceSlot instead of stepHearts, then are deleted by explode.
               g.advanceSlot(position);
               explode(touchPos); //destroys actor
            } else {
               inBubble = false;
               hitRadius = template.radius;
               g.touchController.spawnFx(ActorKind.kSmokeFX,position, Creature.MEDIUM_SIZE,WHITE,1.5f,0,0,20);
               g.playSoundAt(5,position);
            }
            break;
         case kOrbActor:
            if (inBubble) {
               inBubble = false;
               hitRadius = template.radius;
               g.touchController.spawnFx(ActorKind.kSmokeFX,position, Creature.ORB_SMOKE_SIZE,WHITE,1.5f,0,0,20);
               g.playSoundAt(6,position);
            } else {
               // Orb power ids come from priority with the bubble offset of 1000 removed, e.g.
               // 1003 gives 3; a zero or negative id is drawn at random with randomInt(6)+1.
               int which = priority;
               if (which > 1000) which -= 1000;
               if (which <= 0) which = VectorMath.randomInt(6)+1;
               float duration = 1000;
               ActorKind power = ActorKind.kUndefined;
               float[] sc = Creature.POWER_UP_SIZE;
               float[] color = WHITE;
               switch (which) {
                  default: //unknown ids fall through to 1
                     which = 1;
                  case 1:
                     // With negative difficulty, randomInt(100) below 10 swaps the spike power for
                     // a life power.
                     if (g.difficultyScaleA < 0) {
                        if (VectorMath.randomInt(100) < 10) {
                           which = 6;
                           duration = 1000;
                           power = ActorKind.kPowerUpLifeFX;
                           break;
                        }
                     }
                     duration = 1500;
                     power = ActorKind.kPowerUpSpikeFX;
                     sc = Creature.SPIKE_POWER_UP_SIZE;
                     color = RED;
                     break;
                  case 2:
                     duration = 1000;
                     power = ActorKind.kPowerUpCircleFX;
                     break;
                  case 3:
                     duration = 1000;
                     power = ActorKind.kPowerUpBombFX;
                     break;
                  case 4:
                     duration = 1000;
                     power = ActorKind.kPowerUpPauseCameraFX;
                     break;
                  case 5:
                     duration = 1000;
                     power = ActorKind.kPowerUpAvoidFX;
                     break;
                  case 6:
                     // With positive difficulty and no marks showing, a life can become a spike;
                     // e.g. difficultyScaleA 0.3 swaps when randomFloat(1.0f) falls below 0.3.
                     if (g.difficultyScaleA > 0
                           && VectorMath.randomFloat(1.0f) < g.difficultyScaleA
                           && !g.showCircleMarks && !g.showAvoidMarks) {
                        which = 1;
                        duration = 1500;
                        power = ActorKind.kPowerUpSpikeFX;
                        sc = Creature.SPIKE_POWER_UP_SIZE;
                        color = RED;
                        break;
                     }
                     duration = 1000;
                     power = ActorKind.kPowerUpLifeFX;
                     break;
                  case 7:
                     duration = 1000;
                     power = ActorKind.kPowerUpBonusFX;
                     break;
                  case 8:
                     duration = 1000;
                     power = ActorKind.kPowerUpCompassFX;
                     break;
                  case 9:
                     duration = 1000;
                     power = ActorKind.kPowerUpKeyFX;
                     break;
                  case 10:
                     duration = 1000;
                     power = ActorKind.kPowerUpTripleFX;
                     break;
                  case 11:
                     duration = 1000;
                     // Id 11 spawns no power, so the orb only smokes and explodes.
                     power = ActorKind.kUndefined;
                     break;
                  case 12:
                     // With negative difficulty, randomInt(100) below 50 turns the nuke into a
                     // spike.
                     if (g.difficultyScaleA < 0) {
                        if (VectorMath.randomInt(100) < 50) {
                           which = 1;
                           duration = 1500;
                           power = ActorKind.kPowerUpSpikeFX;
                           sc = Creature.SPIKE_POWER_UP_SIZE;
                           color = RED;
                           break;
                        }
                     }
                     duration = 1000;
                     power = ActorKind.kPowerUpNukeFX;
                     break;
                  case 13:
                     duration = 1000;
                     power = ActorKind.kPowerUpEyeFX;
                     break;
               }
               if (power != ActorKind.kUndefined) {
                  // A positive accel on the actor overrides the duration picked above.
                  if (accel > 0) duration = accel;
                  fx = g.touchController.spawnFx(power,position, sc,color,0,duration,-1,which);
                  // The spawned effect is tagged with this actor's template id as its pathId.
                  if (fx != null) fx.pathId = template.id;
               }
               g.touchController.spawnFx(ActorKind.kSmokeFX,position, Creature.SMOKE_SIZE,PEACH,1.5f,0, 0,20);
               // inBubble is already false here, so explode deletes and plays sound 6.
               explode(position);
               markDelayedDelete();
            }
            break;
         case kLevelSelectActor:
            markDelayedDelete();
            // Maps priority to the level the same way start() does, e.g. priority 101 switches to
            // 3.
            g.switchLevel(priority-100+2,1,false);
            explode(position);
            break;
      }
   }
   @Override
   public void start() {
      GameThread g = GameThread.instance;
      inView = VectorMath.circleOverlapsRect(g.camera.extents, position, hitRadius);
      if (inView) {
         loadParams();
         startPath();
         switch (kind) {
            case kActor:
            case kFakeActor:
               setFrame(g.levelHash, true);
               visible = true;
               fadeTimer = VectorMath.randomFloat(g.maxShowWait);
               fadeState = FadeState.kFadeWait;
               // Values 75 to 99 leave the actor still unless priority is 55. Level 2 never spins.
               // Otherwise 41 and above spin at +0.75 and 0 to 40 at -0.75, e.g. 80 with priority
               // 55 gives +0.75.
               int percent = VectorMath.randomInt(100);
               if (percent >= 75 && priority != 55) {
                  //stays still
               } else if (g.levelIndex != 2) {
                  if (percent > 40) spinSpeed = 0.75f;
                  else spinSpeed = -0.75f;
               }
               if (priority >= 54) { //54 starts in a bubble, 57 is hidden
                  if (priority == 54) {
                     inBubble = true;
                     hitRadius = 1.0f;
                  } else if (priority == 57) {
                     hidden = true;
                     // A hidden fake keeps visible true, while a hidden real actor is also marked
                     // not visible.
                     if (kind == ActorKind.kActor) {
                        visible = false;
                     }
                  }
               }
               // Priority is overwritten only after its bubble and hidden codes are read; draw()
               // relies on 59 and 58 for markers.
               if (kind == ActorKind.kActor) priority = 59;
               else priority = 58;
               break;
            case kSpikeActor:
               setAnimation(true);
               visible = true;
               hitRadius = 0.6f;
               int percentB = VectorMath.randomInt(100);
               if (percentB > 50) spinSpeed = 0.75f;
               else spinSpeed = -0.75f;
               if (priority >= 54) { //54 starts in a bubble, 57 is hidden
                  if (priority == 54) {
                     inBubble = true;
                     hitRadius = 1.0f;
                  } else if (priority == 57) {
                     hidden = true;
                  }
               }
               // Spikes always end with code 1, which draw() gives the red X.
               priority = 1;
               break;
            case kOrbActor:
               setAnimation(false);
               frameDuration = 0;
               visible = true;
               offset[0] = 0; offset[1] = 0; offset[2] = 0; //for oscillation
               // An orb priority above 1000 means a bubble; onTouch removes the 1000 to find the
               // power id.
               if (priority > 1000) {
                  inBubble = true;
                  hitRadius = 1.0f;
               }
               break;
            case kHelpActor:
               setAnimation(false);
               frameDuration = 0;
               visible = false;
               // Lifetime counted down in update(); with scale 0 and kFadeWait, toggleFadeTimer
               // starts the help actor hidden.
               offset[0] = 700;
               fadeState = FadeState.kFadeWait;
               scale = 0;
               break;
            case kEndActor:
               setAnimation(false);
               visible = false;
               break;
            case kLevelSelectActor:
               setAnimation(false);
               colorTint[0] = 0; colorTint[1] = 0.8f; colorTint[2] = 0;
               scale = 0;
               size[0] = 3.0f; size[1] = 3.0f; size[2] = 3.0f;
               hitRadius = 0.4f;
               // Combined with scale 0, a blinking button first stays hidden for 45 units before
               // toggleFadeTimer shows it.
               fadeTimer = 45;
               // priority 103 gives level 3 and tier 5, shown only when unlockedTier is at least
               // 5.
               int whichLevel = priority-100;
               int toUnlock = whichLevel+2;
               if (toUnlock <= g.unlockedTier) { //visible if unlocked
                  float[] digitColor = BLACK;
                  boolean cur = false;
                  // Only the current tier gets a blue digit and kFadeWait. Other unlocked buttons
                  // keep kFadeIgnore from reset(), so their scale stays 0 and only the digit
                  // shows.
                  if (toUnlock == g.unlockedTier) { //cue active
                     digitColor = BLUE;
                     fadeState = FadeState.kFadeWait;
                     cur = true;
                  }
                  visible = true;
                  frameReady = true;
                  inView = true;
                  HudEffects.showNumberAt(position, baseScale, digitColor,whichLevel, template.id, cur);
               }
               break;
         }
         // Only an actor found in view moves to kRun; otherwise its state is left unchanged.
         state = ActorState.kRun;
      } else {
         if (finishing) markDelayedDelete();
      }
   }
   @Override
   public void explode(float[] playerPos) {
      GameThread g = GameThread.instance;
      if (inBubble) {
         inBubble = false;
         g.touchController.spawnFx(ActorKind.kSmokeFX,position, Creature.SMOKE_SIZE,
               PALE_BLUE,1.5f,0,0,20);
      } else {
         markDelayedDelete();
         switch (kind) {
            case kActor:
               HudEffects.spawnExplosion(position, LIGHT_GREEN);
               // Clearing spawnable on the template is done for kActor, kFakeActor and
               // kSpikeActor, not for orbs.
               template.spawnable = 0;
               g.playSoundAt(4,position);
               break;
            case kFakeActor:
               HudEffects.spawnStarSmoke(position);
               template.spawnable = 0;
               g.playSoundAt(3,position);
               break;
            case kSpikeActor:
               // Below 50 gives lavender, 50 to 74 orange, and 75 and above light grey.
               int colorSelect = VectorMath.randomInt(100);
               float[] smokeColor = LIGHT_GREY;
               if (colorSelect < 50) {
                  smokeColor = LAVENDER;
               } else if (colorSelect < 75) {
                  smokeColor = ORANGE;
               }
               HudEffects.spawnExplosion(position, smokeColor);
               template.spawnable = 0;
               g.playSoundAt(2,position);
               break;
            case kOrbActor:
               g.playSoundAt(6,position);
               break;
            case kLevelSelectActor:
               g.playSoundAt(0,position);
               break;
         }
      }
   }

   @Override
   public void update() {
      GameThread g = GameThread.instance;
      // While speed is positive it counts down by frameDelta and the path is stepped; once it
      // reaches zero or below, movePath takes over.
      if (speed > 0) {
         speed -= g.frameDelta;
         stepPath();
      } else movePath();
      // Culls by template.radius, so a bubbled actor's larger hitRadius does not change it.
      inView = VectorMath.circleOverlapsRect(g.camera.extents, position, template.radius);
      if (inView) {
         if (spinSpeed != 0) {
            rotation[2] += spinSpeed * g.frameDelta;
            dirty = true;
         }
         switch (kind) {
            case kActor:
               //fades in and out with random waits between
               updateFade(false);
               break;
            case kFakeActor:
               //like kActor but also swaps to the secondary frame
               updateFade(true);
               break;
            case kSpikeActor:
               advanceFrame();
               break;
            case kOrbActor:
               HudEffects.oscillate(offset,size,0.015f);
               break;
            case kHelpActor:
               // The help actor is deleted once its 700-unit countdown runs out, or earlier when
               // it is blinked off and no fake or orb actor is within 2.25 of it.
               offset[0] -= g.frameDelta;
               if (offset[0] < 0) {
                  markDelayedDelete();
               } else {
                  toggleFadeTimer();
                  if (scale == 0) {
                     if (g.touchController.findActorOfType(ActorKind.kFakeActor, 2.25f, position) == null
                           && g.touchController.findActorOfType(ActorKind.kOrbActor, 2.25f, position) == null)
                        markDelayedDelete();
                  }
               }
               break;
            case kLevelSelectActor:
               toggleFadeTimer();
               break;
         }
      } else {
         // Actors out of view are deleted only after stop() has set finishing.
         if (finishing) markDelayedDelete();
      }
   }
   @Override
   public void stop() {
      // Deletion waits for the next start() or update() that finds the actor out of view.
      finishing = true;
   }
   /**
    * Blinks scale between 1 and 0 instead of fading, and does nothing while fadeState is
    * kFadeIgnore.
    */
   void toggleFadeTimer() {
      if (fadeState != FadeState.kFadeIgnore) {
         GameThread g = GameThread.instance;
         fadeTimer -= g.frameDelta;
         if (fadeTimer < 0) {
            if (scale == 0) { //show for 45, hide for 10
               fadeTimer = 45;
               scale = 1;
            } else {
               fadeTimer = 10;
               scale = 0;
            }
         }
      }
   }
}
