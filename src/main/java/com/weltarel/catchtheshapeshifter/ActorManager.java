/*
 * Keeps the game's cameras, actors, backgrounds and effects in active lists, with free lists that
 * let removed objects be reused. spawnActor turns a shape into an object: it finds a kind from the
 * previous shape's name hash through the actorDefs table, puts the object in the matching list and
 * records it by shape id. updateAll recycles removed backgrounds and actors into their free lists
 * and ticks the rest, then ticks every effect. render draws backgrounds, then actors, then
 * effects, and the effect pass also retires removed effects. Touches are unprojected through the
 * camera and picked among effects first, then actors, with selectedActor carrying the pressed
 * state between touches.
 */
package com.weltarel.catchtheshapeshifter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

class ActorManager {
	/**
	 * Shared fixed position that drawRetryArrow passes to addQuad on every call.
	 */
	final static float[] retryArrowPosition = {0.f, 0.f, -7.f};

	/**
	 * Registered by the constructor into actorTypesById, keyed by String.hashCode of each name; if
	 * two names share a hash, the later entry wins.
	 */
	final ActorDef[] actorDefs = {	new ActorDef(this, "spike01.png", ActorKind.kSpikeActor),
										new ActorDef(this, "green.jpg", ActorKind.kFakeActor),
										new ActorDef(this, "red.jpg", ActorKind.kActor),
										new ActorDef(this, "orb01.png", ActorKind.kOrbActor),
										new ActorDef(this, "circle.png", ActorKind.kLevelSelectActor),
										new ActorDef(this, "w01.png", ActorKind.kAnimSyncBackground),
										new ActorDef(this, "arrow.png", ActorKind.kHelpActor),
										new ActorDef(this, "end.png", ActorKind.kEndActor),
										new ActorDef(this, "bgt01.jpg", ActorKind.kAnimSyncBackground),
										new ActorDef(this, "sbg01.jpg", ActorKind.kAnimSyncBackground)};
	
	/**
	 * Registered by kind into fxDefsByType; kinds that share an image name, such as the three
	 * arrow effects, share a nameHash and so the same texture.
	 */
	final FxDef[] fxDefs = {new FxDef(this, "star01.png", ActorKind.kStarFX),
										new FxDef(this, "smoke01.png", ActorKind.kSmokePuffFX),
										new FxDef(this, "smokeB01.png", ActorKind.kSmokeFX),
										new FxDef(this, "explode01.png", ActorKind.kExplodeFX),
										new FxDef(this, "elec01.png", ActorKind.kElectricFX),
										new FxDef(this, "dust01.png", ActorKind.kParticuleFX),
										new FxDef(this, "dustb01.png", ActorKind.kBigParticuleFX),
										new FxDef(this, "circle.png", ActorKind.kCircleFX),
										new FxDef(this, "xx.png", ActorKind.kAvoidFX),
										new FxDef(this, "vortex.png", ActorKind.kPowerUpBombFX),
										new FxDef(this, "target.png", ActorKind.kPowerUpCircleFX),
										new FxDef(this, "avoid.png", ActorKind.kPowerUpAvoidFX),
										new FxDef(this, "heart.png", ActorKind.kPowerUpLifeFX),
										new FxDef(this, "stop.png", ActorKind.kPowerUpPauseCameraFX),
										new FxDef(this, "spike01.png", ActorKind.kPowerUpSpikeFX),
										new FxDef(this, "compass.png", ActorKind.kPowerUpCompassFX),
										new FxDef(this, "key.png", ActorKind.kPowerUpKeyFX),
										new FxDef(this, "bad.png", ActorKind.kPowerUpNukeFX),
										new FxDef(this, "eye.png", ActorKind.kPowerUpEyeFX),
										new FxDef(this, "arrow.png", ActorKind.kEnterArrowFX),
										new FxDef(this, "arrow.png", ActorKind.kExitArrowFX),
										new FxDef(this, "arrow.png", ActorKind.kArrowFX),
										new FxDef(this, "lock.png", ActorKind.kLockFX),
										new FxDef(this, "retry.png", ActorKind.kRetryArrowFX),
										new FxDef(this, "menu.png", ActorKind.kMenuBackgroundFX),
										new FxDef(this, "white.png", ActorKind.kMenuMapFX),
										new FxDef(this, "whitea.png", ActorKind.kMenuSettingsFX),
										new FxDef(this, "settings.png", ActorKind.kSettingsFX),
										new FxDef(this, "help.png", ActorKind.kHelpFX),
										new FxDef(this, "music.png", ActorKind.kMusicFX),
										new FxDef(this, "sound.png", ActorKind.kSoundFX),
										new FxDef(this, "pause.png", ActorKind.kPauseFX),
										new FxDef(this, "pause_ctrl.png", ActorKind.kPauseCtrlFX),
										new FxDef(this, "bonus.png", ActorKind.kPowerUpBonusFX),
										new FxDef(this, "triple.png", ActorKind.kPowerUpTripleFX),
										new FxDef(this, "shifter.png", ActorKind.kShapeShifterFX),
										new FxDef(this, "shiftbg.png", ActorKind.kShapeShifterBgFX),
										new FxDef(this, "nb10.png", ActorKind.kNumber00FX),
										new FxDef(this, "nb09.png", ActorKind.kNumber09FX),
										new FxDef(this, "nb08.png", ActorKind.kNumber08FX),
										new FxDef(this, "nb07.png", ActorKind.kNumber07FX),
										new FxDef(this, "nb06.png", ActorKind.kNumber06FX),
										new FxDef(this, "nb05.png", ActorKind.kNumber05FX),
										new FxDef(this, "nb04.png", ActorKind.kNumber04FX),
										new FxDef(this, "nb03.png", ActorKind.kNumber03FX),
										new FxDef(this, "nb02.png", ActorKind.kNumber02FX),
										new FxDef(this, "nb01.png", ActorKind.kNumber01FX),
										new FxDef(this, "nb11.png", ActorKind.kNumberHeartFX),
										new FxDef(this, "nb12.png", ActorKind.kNumberDotFX),
										new FxDef(this, "nb13.png", ActorKind.kNumberBackSlashFX),
										new FxDef(this, "nb14.png", ActorKind.kNumberExclamationFX),
										new FxDef(this, "nb15.png", ActorKind.kNumberMinusFX),
										new FxDef(this, "nb16.png", ActorKind.kNumberPlusFX),
										new FxDef(this, "nb17.png", ActorKind.kNumberKeyFX),
										new FxDef(this, "nb18.png", ActorKind.kNumberClockFX),
										new FxDef(this, "nb19.png", ActorKind.kNumberColonFX),
										new FxDef(this, "keypad.png", ActorKind.kKeyPadFX)};
	
	/**
	 * Two triangles, 0-1-2 and 0-2-3, cover the square from -1 to 1 given by quadVertices, with
	 * quadTexCoords mapping its corners to 0..1.
	 */
	static final short[] quadIndices = {0, 1, 2, 0, 2, 3};
	static final float[] quadTexCoords = {0.f,0.f,	1.f,0.f,	1.f,1.f,	0.f,1.f };
	static final float[] quadVertices = {-1.f,-1.f,0.f,  1.f,-1.f,0.f,  1.f,1.f,0.f, -1.f,1.f,0.f};

	/**
	 * Set only by a pick in mapping mode; handleTouch updates its pressed flag, and
	 * clearSelection, reset or a failed visibility check in handleTouch drop it.
	 */
	public Actor selectedActor;

	private float[] touchPoint = new float[3];
	/**
	 * Written by every distanceToActor call, even a miss, so the pickers copy it into bestHitPoint
	 * before the next candidate overwrites it.
	 */
	private float[] hitPoint = new float[3];
	private float[] bestHitPoint = new float[3];
	private float[] retryArrowRotation = new float[3];

	/**
	 * Maps a name hash to an ActorKind; filled once from actorDefs.
	 */
	private HashMap actorTypesById = new HashMap();
	/**
	 * Maps an ActorKind to its FxDef; filled once from fxDefs.
	 */
	private HashMap fxDefsByType = new HashMap();
	/**
	 * Maps a shape id to the object spawned for it; entries are removed when the object is
	 * recycled.
	 */
	private HashMap actorsById = new HashMap();
	/**
	 * Maps an effect's serial to the effect; filled only through registerFx and emptied as
	 * renderFx retires effects.
	 */
	private HashMap fxById = new HashMap();
	private List floatArrayPool = new ArrayList();
	private List activeFx = new ArrayList();
	/**
	 * The free lists are used as stacks: the poll methods take the last element.
	 */
	private List freeFx = new ArrayList();
	private List activeActors = new ArrayList();
	private List freeActors = new ArrayList();
	private List activeBackgrounds = new ArrayList();
	private List freeBackgrounds = new ArrayList();
	private List cameras = new ArrayList();

	/**
	 * Field initializers run before this body, so both tables already exist when they are
	 * registered.
	 */
	ActorManager() {
		registerActorDefs(actorDefs);
		registerFxDefs(fxDefs);
	}

	/**
	 * With no previous shape or a zero name hash, only a label containing "Camera" gives kCamera
	 * and anything else stays kUndefined, which spawnActor sends to its default branch. Otherwise
	 * the hash is looked up: a previous shape named "red.jpg" gives kActor, and an unknown hash
	 * gives kGenericBackground.
	 */
	private ActorKind resolveActorType(PathSprite shape, Shape prevShape) {
		ActorKind kind;
		ActorKind newKind;

		kind = ActorKind.kUndefined;
		if(prevShape == null || prevShape.nameHash == 0) {
			if(shape.label.contains("Camera")) {
				kind = ActorKind.kCamera;
			}
		} else {
			newKind = (ActorKind)actorTypesById.get(prevShape.nameHash);
			if(newKind != null) {
				kind = newKind;
			}

			if(kind == ActorKind.kUndefined) {
				kind = ActorKind.kGenericBackground;
			}
		}

		return kind;
	}

	/**
	 * Used for the camera list: removed cameras are released and dropped with no free list to
	 * return to, the others are ticked.
	 */
	private void processList(List list) {
		int shapeId;
		Iterator it;
		Actor actor;

		for(it = list.iterator(); it.hasNext();) {
			actor = (Actor)it.next();
			
			if(actor.removing) {
				if(actor.template != null) {
					shapeId = actor.template.id;
					if(actorsById.containsKey(shapeId)) {
						actorsById.remove(shapeId);
					}
				}
					
				actor.release(this);
				// Removing through the iterator keeps the loop valid while the list shrinks.
				it.remove();
			} else {
				actor.tick();
			}
		}
	}
	
	private void registerFxDefs(FxDef[] defs) {
		for(FxDef def : defs) {
			fxDefsByType.put(def.type, def);
		}
	}

	private void registerActorDefs(ActorDef[] defs) {
		int l;
		int i;

		for(i = 0, l = defs.length; i < l; ++i) {
			actorTypesById.put(defs[i].nameHash, defs[i].type);
		}
	}

	/**
	 * Chooses the visible, in-view, frame-ready item with the smallest squared distance from
	 * distanceToActor; on a tie the earlier item in the list wins, and a squared distance of
	 * 1000000 or more never wins.
	 */
	private boolean pickNearestActor(float[] camPos, float[] rayDir, List list, boolean mapping) {
		int i;
		int l;
		float distance;
		float bestDistance;
		Actor actor;
		Actor result;
	
		result = null;
		bestDistance = 1000000.f;
		for(i = 0, l = list.size(); i < l; ++i) {
			actor = (Actor)list.get(i);
			if(actor.visible && actor.inView && actor.frameReady) {
				distance = distanceToActor(actor, camPos, rayDir);
				// The negated test lets a NaN distance through here, but it then fails the
				// comparison below and is never chosen.
				if(!(distance < 0.f)) {
					if(distance < bestDistance) {
						VectorMath.copyVector3(hitPoint, this.bestHitPoint);
						result = actor;
						bestDistance = distance;
					}
				}
			}
		}
			
		if(result != null) {
			// In mapping mode the winner becomes the selection and the previous selection loses
			// its pressed flag. Otherwise the winner only receives onTouch.
			if(!mapping) {
				result.onTouch(this.bestHitPoint);
			} else {
				result.markPressed();
				if(selectedActor != null) {
					selectedActor.pressed = false;
				}

				selectedActor = result;
			}
		}
	
		return result != null;
	}

	/**
	 * Ranks hits by kind: spike, then orb, then fake, then anything else, with distance deciding
	 * only within the orb group, the fake group or the remaining kinds. For example, with a red
	 * actor at 0.2, an orb at 0.9 and then a spike in list order, the red actor is taken first,
	 * the orb replaces it and the spike ends the search.
	 */
	private boolean pickActorByPriority(float[] camPos, float[] rayDir, List list, boolean mapping) {
		int i;
		int l;
		float distance;
		float bestDistance;
		Actor actor;
		Actor result;
	
		result = null;
		bestDistance = 1000000.f;
		for(i = 0, l = list.size(); i < l; ++i) {
			actor = (Actor)list.get(i);
			if(actor.visible && actor.inView && actor.frameReady) {
				distance = distanceToActor(actor, camPos, rayDir);
				if(!(distance < 0.f)) {
					if(actor.kind == ActorKind.kSpikeActor) {
						// Spikes have highest priority
						VectorMath.copyVector3(hitPoint, this.bestHitPoint);
						result = actor;
						// The first spike hit in list order wins outright; a nearer spike later in
						// the list is never tested.
						break;
					} else if(result == null) {
						VectorMath.copyVector3(this.hitPoint, this.bestHitPoint);
						result = actor;
						bestDistance = distance;
					} else if(actor.kind == ActorKind.kOrbActor) {
						// Orbs have better priority than red actors and anything animated that's not a spike
						if(result.kind == ActorKind.kOrbActor) {
							if(distance < bestDistance) {
								VectorMath.copyVector3(hitPoint, this.bestHitPoint);
								result = actor;
								bestDistance = distance;
							}
						} else {
							VectorMath.copyVector3(hitPoint, this.bestHitPoint);
							result = actor;
							bestDistance = distance;
						}
					} else if(actor.kind == ActorKind.kFakeActor) {
						// Green actors have better priority than red actors and anything animated that's not a spike or an orb
						if(result.kind == ActorKind.kFakeActor) {
							if(distance < bestDistance) {
								VectorMath.copyVector3(hitPoint, this.bestHitPoint);
								result = actor;
								bestDistance = distance;
							}
						} else if(result.kind != ActorKind.kOrbActor) {
							VectorMath.copyVector3(hitPoint, this.bestHitPoint);
							result = actor;
							bestDistance = distance;
						}
					} else {
						// No spike can be the result here, since a spike ends the loop.
						if(result.kind != ActorKind.kFakeActor && result.kind != ActorKind.kOrbActor && distance < bestDistance) {
							VectorMath.copyVector3(hitPoint, this.bestHitPoint);
							result = actor;
							bestDistance = distance;
						}
					}
				}
			}
		}
			
		if(result != null) {
			if(!mapping) {
				result.onTouch(this.bestHitPoint);
			} else {
				result.markPressed();
				if(selectedActor != null) {
					selectedActor.pressed = false;
				}

				selectedActor = result;
			}
		}
	
		return result != null;
	}

	/**
	 * Two passes over the same list put every kFadeIgnore actor into the batch after all the other
	 * actors.
	 */
	private void renderActors(RenderBatch obj) {
		int i;
		int l;
		ShapeshifterActor actor;
		
		// The size is read once, so the list must not change while drawing.
		l = activeActors.size();
		for(i = 0; i < l; ++i) {
			actor = (ShapeshifterActor)activeActors.get(i);
			if(actor.fadeState != FadeState.kFadeIgnore && actor.frameReady && actor.inView) {
				actor.draw(obj);	
			}
		}

		for(i = 0; i < l; ++i) {
			actor = (ShapeshifterActor)activeActors.get(i);
			if(actor.fadeState == FadeState.kFadeIgnore && actor.frameReady && actor.inView) {
				actor.draw(obj);
			}
		}
	}

	/**
	 * Only backgrounds that are frame-ready and in view are drawn; removed ones were already
	 * recycled in recycleBackgrounds.
	 */
	private void renderBackgrounds(RenderBatch obj) {
		int i;
		int l;
		RunningCreature creature;

		for(i = 0, l = activeBackgrounds.size(); i < l; ++i) {
			creature= (RunningCreature)activeBackgrounds.get(i);
			if(creature.frameReady && creature.inView) {
				creature.draw(obj);	
			}
		}
	}

	/**
	 * A removed effect is retired only on a frame where it is not drawn: while it is still
	 * frame-ready and in view it stays in the list. Retired effects leave fxById and go to freeFx
	 * for spawnFx to reuse.
	 */
	private void renderFx(RenderBatch obj) {
		int spr;
		Iterator it;
		Creature creature;

		for(it = activeFx.iterator(); it.hasNext();) {
			creature = (Creature)it.next();
			if(creature.frameReady && creature.inView) {
				creature.draw(obj);
			} else if(creature.removing) {
				spr = creature.serial;
				if(fxById.containsKey(spr)) {
					fxById.remove(spr);
				}
			
				creature.release(this);
				freeFx.add(creature);
					
				it.remove();
			}
		}
	}

	/**
	 * Removed backgrounds leave actorsById, are released and pushed to freeBackgrounds without
	 * being ticked that frame; all others are ticked.
	 */
	private void recycleBackgrounds() {
		int spr;
		Iterator it;
		RunningCreature creature;

		for(it = activeBackgrounds.iterator(); it.hasNext();) {
			creature = (RunningCreature)it.next();
			if(creature.removing) {
				if(creature.template != null) {
					spr = creature.template.id;
					if(actorsById.containsKey(spr)) {
						actorsById.remove(spr);
					}
				}
			
				creature.release(this);
				freeBackgrounds.add(creature);
				it.remove();
			} else {
				creature.tick();
			}
		}
	}

	/**
	 * Same recycling as recycleBackgrounds, for shapeshifter actors, feeding freeActors for
	 * spawnActor.
	 */
	private void recycleActors() {
		int spr;
		Iterator it;
		ShapeshifterActor actor;

		for(it = activeActors.iterator(); it.hasNext();) {
			actor = (ShapeshifterActor)it.next();
			if(actor.removing) {
				if(actor.template != null) {
					spr = actor.template.id;
					if(actorsById.containsKey(spr)) {
						actorsById.remove(spr);
					}
				}
			
				actor.release(this);
				freeActors.add(actor);
					
				it.remove();
			} else {
				actor.tick();
			}
		}
	}

	/**
	 * Ticks removed effects too, since they leave activeFx only in renderFx.
	 */
	private void updateFx() {
		int i;
		int l;

		for(i = 0, l = activeFx.size(); i < l; ++i) {
			((Creature)activeFx.get(i)).tick();
		}
	}

	/**
	 * Returns null when the pool is empty, and the caller then allocates a new background.
	 */
	private RunningCreature pollBackground() {
		RunningCreature result;
		int l;
		
		result = null;
		l = freeBackgrounds.size() - 1;
		if(l >= 0) {
			result = (RunningCreature)freeBackgrounds.get(l);
			freeBackgrounds.remove(l);
		}

		return result;
	}

	/**
	 * Returns null when the pool is empty, and spawnFx then builds a new effect.
	 */
	private Creature pollFx() {
		Creature result;
		int l;
		
		result = null;
		l = freeFx.size() - 1;
		if(l >= 0) {
			result = (Creature)freeFx.get(l);
			freeFx.remove(l);
		}

		return result;
	}

	/**
	 * Returns null when the pool is empty, and spawnActor then builds a new actor.
	 */
	private ShapeshifterActor pollActor() {
		ShapeshifterActor result;
		int l;
		
		result = null;
		l = freeActors.size() - 1;
		if(l >= 0) {
			result = (ShapeshifterActor)freeActors.get(l);
			freeActors.remove(l);
		}

		return result;
	}

	// Projects the actor onto the plane of rayDir; returns the squared distance to it, or -1 when outside the actor's bounds.
	public float distanceToActor(Actor actor, float[] camPos, float[] rayDir) {
		int keyIndex;
		float px, py, pz;
		float t;
		float distance;
		float ux, uy;
	
		keyIndex = actor.keyIndex;
		px = actor.history[keyIndex][0];
		py = actor.history[keyIndex][1];
		pz = actor.history[keyIndex][2];
	
		// When the camera is at the actor's depth, t falls back to 0 and hitPoint is the actor's
		// own x and y.
		if(camPos[2] - pz != 0.f) {
			t = (rayDir[2] - pz) / (camPos[2] - pz);
		} else {
			t = 0.f;
		}
	
		hitPoint[0] = px + ((camPos[0] - px) * t);
		hitPoint[1] = py + ((camPos[1] - py) * t);
		hitPoint[2] = rayDir[2];
	
		// The half-extent shrinks as t grows. For hitRadius 2 and t 0.5: 0.5*1 + 0.05 = 0.55.
		distance = actor.hitRadius * 0.5f;
		distance = (1.f - t) * distance + 0.05f;
	
		// A square test around the touch: with touch x 3 and extent 0.55, hitPoint x must lie
		// between 2.45 and 3.55.
		if(hitPoint[1] > rayDir[1] + distance) {
			return -1.f;
		}
	
		if(hitPoint[1] < rayDir[1] - distance) {
			return -1.f;
		}
	
		if(hitPoint[0] > rayDir[0] + distance) {
			return -1.f;
		}
	
		if(hitPoint[0] < rayDir[0] - distance) {
			return -1.f;
		}
	
		ux = rayDir[0] - hitPoint[0];
		uy = rayDir[1] - hitPoint[1];
	
		// Squared, so it can be compared across actors without a square root; smaller means nearer
		// the touch.
		return ux * ux + uy * uy;
	}

	/**
	 * Returns null when no object is recorded for that shape id or it has been recycled.
	 */
	public Actor getActor(int spr) {
		return (Actor)actorsById.get(spr);
	}

	/**
	 * Returns the first active actor of that kind in list order within the squared radius, not the
	 * nearest; a radius of 3 is passed as 9.
	 */
	Actor findActorOfType(ActorKind kind, float distanceFromCenterSq, float[] origin) {
		int i;
		int l;
		Actor actor;
		float distanceSq;
		
		for(i = 0, l = activeActors.size(); i < l; ++i) {
			actor = (Actor)activeActors.get(i);
			if(actor.kind == kind && actor.active) {
				distanceSq = VectorMath.squaredDistance(origin, actor.position);
				if(distanceSq <= distanceFromCenterSq) {
					return actor;
				}
			}
		}
			
		return null;
	}

	/**
	 * An effect kind without an FxDef gets nameHash 0. The effect is added to activeFx but not to
	 * fxById; registerFx does that separately.
	 */
	public Creature spawnFx(ActorKind kind, float[] position, float[] size,
							 float[] tint, float delay, float life, int link, int mode) {
		int nameHash;
		FxDef def;
		Creature creature;
	
		nameHash = 0;
		def = getFxDef(kind);
		if(def != null) {
			nameHash = def.nameHash;
		}
	
		if((creature = pollFx()) != null) {
			creature.respawn(kind, nameHash, position, size, tint, delay, life, link, mode);
		} else {
			creature = new Creature(kind, nameHash, position, size, tint, delay, life, link, mode);
		}
	
		activeFx.add(creature);
		return creature;
	}

	public FxDef getFxDef(ActorKind kind) {
		return (FxDef)fxDefsByType.get(kind);
	}

	/**
	 * Cameras are not ticked here; updateCameras does that.
	 */
	public void updateAll() {
		recycleBackgrounds();
		recycleActors();
		updateFx();
	}

	/**
	 * Refreshes the current selection for a later touch and never picks a new one. x is mapped
	 * from 0..width to -1..1 and y is flipped: with width 800 and x 200 the result is -0.5, and
	 * with height 600 and y 150 it is 0.5.
	 */
	public void handleTouch(float x, float y, boolean mapping) {
		float[] matrix;
		float[] rayDir;
		GameThread game;
		Actor actor;

		if(selectedActor == null) {
			return;
		}

		actor = selectedActor;
		if(!actor.visible || !actor.inView || !actor.frameReady) {
			selectedActor = null;
			return;
		}

		game = GameThread.instance;

		rayDir = game.camera.position;
		matrix = game.camera.inverseViewProjection;
	
		touchPoint[0] = (x / game.surfaceWidth) * 2.f - 1.f;
		touchPoint[1] = 1.f - (y / game.surfaceHeight) * 2.f;
		touchPoint[2] = -1.f;
	
		// The inverse view-projection turns the screen point at z -1 into a world point, which
		// distanceToActor compares against the camera position.
		VectorMath.transformPointInPlace(matrix, touchPoint, 0);
		// Only a strictly positive result marks the selection pressed.
		if(distanceToActor(actor, rayDir, touchPoint) > 0.f) {
			selectedActor.pressed = true;
			if(mapping) {
				// hitPoint here is the one just written by the distanceToActor call above.
				selectedActor.onTouch(hitPoint);
			}
		} else {
			selectedActor.pressed = false;
		}
	}

	/**
	 * The press: the touch is unprojected as in handleTouch, then effects and buttons are tried
	 * before the shapes under them.
	 */
	public void handleTouchFx(float x, float y, boolean mapping) {
		GameThread game;

		game = GameThread.instance;
		touchPoint[0] = (x / game.surfaceWidth) * 2.f - 1.f;
		touchPoint[1] = 1.f - (y / game.surfaceHeight) * 2.f;
		touchPoint[2] = -1.f;

		VectorMath.transformPointInPlace(game.camera.inverseViewProjection, touchPoint, 0);
		// Actors are tried only when no effect was hit, and their pick result is not used further.
		if(!pickNearestActor(game.camera.position, touchPoint, activeFx, mapping)) {
			pickActorByPriority(game.camera.position, touchPoint, activeActors, mapping);
		}
	}

	/**
	 * A second effect with the same serial replaces the first in the map.
	 */
	public void registerFx(Creature creature) {
		fxById.put(creature.serial, creature);
	}

	/**
	 * Cameras are always newly built and kept in the camera list, while backgrounds and
	 * shapeshifter actors are taken from their pools when possible. The default branch, which
	 * includes kUndefined, always builds a new background, which later returns to the background
	 * pool like the others.
	 */
	public void spawnActor(PathSprite shape_0, Shape shape_1, int flags) {
		Actor spawned;
		ShapeshifterActor actor;
		RunningCreature creature;

		ActorKind kind;
		
		kind = resolveActorType(shape_0, shape_1);
		spawned = null;

		switch(kind) {
			case kCamera: {
				spawned = new PlayerActor(kind, shape_0, shape_1, flags);
				cameras.add(spawned);
				} break;
			case kGenericBackground:
			case kAnimSyncBackground: {
				if((creature = pollBackground()) != null) {
					creature.setup(kind, shape_0, shape_1, flags);
				} else {
					creature = new RunningCreature(kind, shape_0, shape_1, flags);
				}

				activeBackgrounds.add(creature);
				spawned = creature;
				} break;
			case kHelpActor:
				// Help arrows appear only when the current level equals the unlocked tier;
				// otherwise nothing is spawned or recorded.
				if(GameThread.instance.levelIndex != GameThread.instance.unlockedTier) {
					return;
				}
				// Help arrows are spawned like regular actors
			case kActor:
			case kFakeActor:
			case kEndActor:
			case kOrbActor:
			case kSpikeActor:
				if((actor = pollActor()) != null) {
					actor.reinit(kind, shape_0, shape_1, flags);
				} else {
					actor = new ShapeshifterActor(kind, shape_0, shape_1, flags);
				}

				activeActors.add(actor);
				spawned = actor;
				break;
			case kLevelSelectActor: {
					if(shape_0.bounds.length >= 1) {
						GameThread game;
						int level;
						
						game = GameThread.instance;
						// The first bounds value encodes the level: a value of 101 gives level 3.
						// A level above the unlocked tier marks the shape as not spawnable instead
						// of spawning it.
						level = (int)shape_0.bounds[0] - 100 + 2;
						if(level > game.unlockedTier) {
							shape_0.spawnable = 0;
						} else {
							if((actor = pollActor()) != null) {
								actor.reinit(kind, shape_0, shape_1, flags);
							} else {
								actor = new ShapeshifterActor(kind, shape_0, shape_1, flags);
							}

							activeActors.add(actor);
							spawned = actor;
						}
					}
				} break;
			default: {
				creature = new RunningCreature(kind, shape_0, shape_1, flags);
				activeBackgrounds.add(creature);
				spawned = creature;
				} break;
		}

		// Objects spawned with negative flags are live but not recorded, so getActor cannot find
		// them.
		if(spawned != null && flags >= 0) {
			actorsById.put(shape_0.id, spawned);
		}
	}

	/**
	 * Backgrounds go into the batch first and effects last.
	 */
	public void render(RenderBatch camera) {
		renderBackgrounds(camera);
		renderActors(camera);
		renderFx(camera);
	}

	/**
	 * Backgrounds and cameras are not paused, only actors and effects.
	 */
	public void setPaused(boolean flag) {
		int i;
		int l;
		Actor actor;

		for(i = 0, l = activeActors.size(); i < l; ++i) {
			actor = (Actor)activeActors.get(i);
			actor.setPaused(flag);
		}

		for(i = 0, l = activeFx.size(); i < l; ++i) {
			actor = (Actor)activeFx.get(i);
			actor.setPaused(flag);
		}
	}

	/**
	 * obtainFloatArray hands pooled arrays out again without checking their length, so the pool
	 * relies on callers returning arrays it issued.
	 */
	public void releaseFloatArray(float[] arr) {
		floatArrayPool.add(arr);
	}

	public Creature getFx(int spr) {
		return (Creature)fxById.get(spr);
	}

	/**
	 * Ticks the cameras and drops those marked for removal.
	 */
	public void updateCameras() {
		processList(cameras);
	}

	public void clearSelection() {
		if(selectedActor != null) {
			selectedActor.pressed = false;
			selectedActor = null;
		}
	}

	/**
	 * Stops every active effect whose priority matches; effects already inactive are left alone.
	 */
	public void killFxOfType(int priority) {
		int i;
		int l;
		Creature fx;

		for(i = 0, l = activeFx.size(); i < l; ++i) {
			fx = (Creature)activeFx.get(i);
			if(fx.priority == priority && fx.active) {
				fx.stop();
			}
		}
	}

	/**
	 * Explodes visible, in-view actors that are in a bubble or of kind kActor or kSpikeActor, then
	 * visible effects with priority 1 or 12.
	 */
	public void destroyVisibleTargets() {
		int i;
		int l;
		ShapeshifterActor shifter;
		Actor fx;
	
		for(i = 0, l = activeActors.size(); i < l; ++i) {
			shifter = (ShapeshifterActor)activeActors.get(i);
			if(shifter.visible && shifter.inView &&
			(	shifter.inBubble ||
				shifter.kind == ActorKind.kActor ||
				shifter.kind == ActorKind.kSpikeActor)) {
				shifter.explode(shifter.position);
			}
		}
		
		for(i = 0, l = activeFx.size(); i < l; ++i) {
			fx = (Actor)activeFx.get(i);
			if((fx.priority == 1 || fx.priority == 12) && fx.visible) {
				fx.explode(fx.position);
			}
		}
	}

	/**
	 * Requests longer than the tile map's buffer size get null. Otherwise the array returned
	 * always has the buffer size, not the requested length: a request for 10 with a buffer size of
	 * 256 yields 256 floats, and a pooled array keeps its old contents.
	 */
	public float[] obtainFloatArray(int length) {
		float[] result;
		int maxSize;
		int l;
		
		result = null;
		maxSize = GameThread.instance.tileMap.bufferSize;
		if(length > maxSize) {
			return null;
		}
		
		l = floatArrayPool.size() - 1;
		if(l >= 0) {
			result = (float[])floatArrayPool.get(l);
			floatArrayPool.remove(l);
		} else {

			result = new float[maxSize];
		}

		return result;
	}

	/**
	 * Brings back actors that are active but hidden by making them visible again.
	 */
	void activateFadedActors() {
		int i;
		int l;
		ShapeshifterActor actor;

		for(i = 0, l = activeActors.size(); i < l; ++i) {
			actor = (ShapeshifterActor)activeActors.get(i);
			if(actor.active && actor.hidden) {
				actor.visible = true;
				actor.hidden = false;
			}
		}
	}

	/**
	 * Returns the first active camera in spawn order, or null when none is active.
	 */
	public Actor findCamera() {
		int i;
		int l;
		Actor actor;

		for(i = 0, l = cameras.size(); i < l; ++i) {
			actor = (Actor)cameras.get(i);
			if(actor.active) {
				return actor;
			}
		}
		
		return null;
	}

	public void reset() {
		// Clears the selection first so its pressed flag is reset before the lists are dropped.
		clearSelection();

		actorsById.clear();
		fxById.clear();
		
		activeBackgrounds.clear();
		activeActors.clear();
		freeActors.clear();
		activeFx.clear();
		freeFx.clear();

		floatArrayPool.clear();
		cameras.clear();

		// Zeroing the rotation makes the retry arrow start from its unrotated pose after a reset.
		retryArrowRotation[0] = 0.f;
		retryArrowRotation[1] = 0.f;
		retryArrowRotation[2] = 0.f;
	}

	/**
	 * Nothing is drawn when the retry effect has no FxDef or its texture is not in the texture
	 * table. After 90 calls the rotation is -180 degrees, and it keeps decreasing without
	 * wrapping.
	 */
	public void drawRetryArrow(RenderBatch obj) {
		FxDef def;
		Texture arrowTex;

		def = getFxDef(ActorKind.kRetryArrowFX);
		if(def != null) {
			arrowTex = GameThread.instance.textureTable.find(def.nameHash);
			if(arrowTex != null) {
				// Each call turns the arrow 2 degrees further about z, until reset zeroes it.
				retryArrowRotation[2] -= 2.f;
				obj.addQuad(	retryArrowPosition, retryArrowRotation, Actor.WHITE_ALT,
											 Actor.GREY, 1.f, arrowTex);
			}
		}
	}
}
