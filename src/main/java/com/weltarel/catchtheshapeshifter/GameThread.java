/*
 * Runs the game simulation on its own thread as a loop of roughly 16 ms frames: each iteration
 * paces itself, drains the events other threads queued with enqueueMessage, then steps a state
 * machine that goes from kInit through kReset and kLoading to kRun, with detours to kAdvertise and
 * a final kEnd handshake. switchLevel only records the target and moves to kReset; the next
 * iteration's startLevelIndex loads that level's textures and map from LEVELS and resets the
 * per-level counters, and adjustDifficulty tunes them once loading ends. Gameplay callbacks such
 * as advanceSlot, stepHearts and stepKeys change hearts, slots and keys, open overlays on a stack
 * of at most five, and save progress. Each running frame is written into whichever of two
 * RenderBatch buffers the renderer is not holding, and currentBuffer hands the published one to
 * the renderer. Audio, saved settings and level stats leave as GameEvent objects sent to the host,
 * its sound thread and its activity handler.
 */
package com.weltarel.catchtheshapeshifter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The constructor stores each new thread in the static instance, so static callers reach the most
 * recently built GameThread.
 */
public class GameThread extends Thread {
	/**
	 * Indexed by level number. Entries are mutable: bestTime, attemptCount and dirty change at run
	 * time.
	 */
	static final LevelConfig[] LEVELS = {
		new LevelConfig("gstart.bin", "tstart.bin", "", 0, 0, 0.05f, 0.0f, 0.0f, 0.0f),
		new LevelConfig("gsc01.bin", "ts01.bin", "setc01.png", 0, 6, 0.05f, 100.0f, 10.0f, 0.0f),
		new LevelConfig("gtutorial.bin", "ttutorial.bin", "setc01.png", 7, 8, 0.02f, 50.0f, 5.0f, 0.0f),
		new LevelConfig("gsc01.bin", "tsc01.bin", "setc01.png", 15, 24, 0.03f, 70.0f, 7.0f, 0.0f),
		new LevelConfig("gsc02.bin", "tsc02.bin", "setc01.png", 13, 20, 0.03f, 73.0f, 7.5f, 0.0f),
		new LevelConfig("gsc03.bin", "tsc03.bin", "setc01.png", 5, 5, 0.03f, 100.0f, 10.0f, 0.0f),
		new LevelConfig("gsc04.bin", "tsc04.bin", "setf01.png", 11, 26, 0.031f, 70.0f, 7.0f, 0.0f),
		new LevelConfig("gsc05.bin", "tsc05.bin", "setf01.png", 19, 27, 0.032f, 70.0f, 7.0f, 0.0f),
		new LevelConfig("gsc06.bin", "tsc06.bin", "setc01.png", 14, 50, 0.03f, 40.0f, 7.0f, 0.0f),
		new LevelConfig("gsc07.bin", "tsc07.bin", "seth01.png", 7, 31, 0.031f, 60.0f, 7.0f, 0.0f),
		new LevelConfig("gsc09.bin", "tsc09.bin", "setf01.png", 16, 33, 0.031f, 60.0f, 7.0f, 0.0f),
		new LevelConfig("gsc08.bin", "tsc08.bin", "setc01.png", 6, 5, 0.031f, 100.0f, 10.0f, 0.0f),
		new LevelConfig("gsc10.bin", "tsc10.bin", "setc01.png", 17, 32, 0.031f, 10.0f, 5.0f, 0.0f),
		new LevelConfig("gsc12.bin", "tsc12.bin", "setb01.png", 10, 33, 0.031f, 60.0f, 7.0f, 0.0f),
		new LevelConfig("gsc11.bin", "tsc11.bin", "setc01.png", 3, 80, 0.031f, 40.0f, 7.0f, 0.0f),
		new LevelConfig("gsc26.bin", "tsc26.bin", "setf01.png", 9, 30, 0.032f, 80.0f, 8.0f, 0.0f),
		new LevelConfig("gsc19.bin", "tsc19.bin", "seth01.png", 14, 28, 0.03f, 70.0f, 8.0f, 0.0f),
		new LevelConfig("gsc14.bin", "tsc14.bin", "setb01.png", 13, 5, 0.022f, 110.0f, 10.0f, 0.0f),
		new LevelConfig("gsc23.bin", "tsc23.bin", "setd01.png", 12, 22, 0.03f, 70.0f, 8.0f, 0.0f),
		new LevelConfig("gsc41.bin", "tsc41.bin", "setc01.png", 8, 30, 0.04f, 70.0f, 8.0f, -1.6f),
		new LevelConfig("gsc17.bin", "tsc17.bin", "seth01.png", 18, 120, 0.032f, 40.0f, 7.0f, 0.0f),
		new LevelConfig("gsc13.bin", "tsc13.bin", "setc01.png", 16, 28, 0.031f, 80.0f, 8.0f, 0.0f),
		new LevelConfig("gsc37.bin", "tsc37.bin", "setc01.png", 11, 30, 0.028f, 70.0f, 8.0f, 0.0f),
		new LevelConfig("gsc20.bin", "tsc20.bin", "seth01.png", 15, 5, 0.032f, 110.0f, 10.0f, 0.0f),
		new LevelConfig("gsc38.bin", "tsc38.bin", "setd01.png", 10, 30, 0.028f, 60.0f, 7.0f, 0.0f),
		new LevelConfig("gsc44.bin", "tsc44.bin", "setf01.png", 20, 20, 0.032f, 70.0f, 7.0f, 0.0f),
		new LevelConfig("gsc24.bin", "tsc24.bin", "setb01.png", 4, 125, 0.029f, 40.0f, 6.0f, -0.3f),
		new LevelConfig("gsc43.bin", "tsc43.bin", "seta01.png", 5, 25, 0.0325f, 60.0f, 7.0f, -0.3f),
		new LevelConfig("gsc29.bin", "tsc29.bin", "seth01.png", 14, 80, 0.035f, 60.0f, 7.0f, 0.0f),
		new LevelConfig("gsc27.bin", "tsc27.bin", "setc01.png", 13, 5, 0.0325f, 80.0f, 10.0f, 0.0f),
		new LevelConfig("gsc31.bin", "tsc31.bin", "setc01.png", 18, 30, 0.031f, 70.0f, 8.0f, 0.0f),
		new LevelConfig("gsc28.bin", "tsc28.bin", "setc01.png", 8, 30, 0.0325f, 80.0f, 10.0f, 0.0f),
		new LevelConfig("gsc30.bin", "tsc30.bin", "setf01.png", 3, 160, 0.0325f, 40.0f, 6.0f, 0.0f),
		new LevelConfig("gsc18.bin", "tsc18.bin", "seth01.png", 7, 38, 0.033f, 30.0f, 3.0f, 0.0f),
		new LevelConfig("gsc35.bin", "tsc35.bin", "setd01.png", 15, 40, 0.033f, 60.0f, 6.0f, 0.0f),
		new LevelConfig("gsc33.bin", "tsc33.bin", "setf01.png", 16, 5, 0.033f, 170.0f, 14.0f, 0.0f),
		new LevelConfig("gsc32.bin", "tsc32.bin", "setd01.png", 4, 39, 0.035f, 80.0f, 10.0f, 0.0f),
		new LevelConfig("gsc47.bin", "tsc47.bin", "setb01.png", 6, 30, 0.043f, 45.0f, 6.0f, -0.2f),
		new LevelConfig("gsc36.bin", "tsc36.bin", "setb01.png", 14, 130, 0.043f, 40.0f, 6.0f, 0.0f),
		new LevelConfig("gsc21.bin", "tsc21.bin", "setb01.png", 18, 36, 0.0335f, 50.0f, 6.0f, 0.0f),
		new LevelConfig("gsc34.bin", "tsc34.bin", "setf01.png", 9, 35, 0.0335f, 80.0f, 10.0f, 0.0f),
		new LevelConfig("gsc39.bin", "tsc39.bin", "setd01.png", 21, 5, 0.028f, 120.0f, 14.0f, -0.9f),
		new LevelConfig("gsc40.bin", "tsc40.bin", "setf01.png", 12, 36, 0.0335f, 50.0f, 6.0f, 0.0f),
		new LevelConfig("gsc15.bin", "tsc15.bin", "seta01.png", 17, 36, 0.0335f, 50.0f, 6.0f, 0.0f),
		new LevelConfig("gsc42.bin", "tsc42.bin", "seta01.png", 3, 275, 0.032f, 40.0f, 6.0f, 0.0f),
		new LevelConfig("gsc48.bin", "tsc48.bin", "seth01.png", 13, 36, 0.034f, 60.0f, 8.0f, 0.0f),
		new LevelConfig("gsc16.bin", "tsc16.bin", "setf01.png", 19, 32, 0.034f, 60.0f, 8.0f, -0.6f),
		new LevelConfig("gsc45.bin", "tsc45.bin", "seth01.png", 8, 5, 0.034f, 180.0f, 15.0f, 0.0f),
		new LevelConfig("gsc22.bin", "tsc22.bin", "setb01.png", 15, 35, 0.034f, 80.0f, 10.0f, -0.2f),
		new LevelConfig("gsc46.bin", "tsc46.bin", "seth01.png", 20, 25, 0.034f, 50.0f, 6.0f, 0.0f),
		new LevelConfig("gsc25.bin", "tsc25.bin", "setf01.png", 10, 36, 0.034f, 60.0f, 6.0f, 0.0f),
		new LevelConfig("gsc49.bin", "tsc49.bin", "seth01.png", 5, 26, 0.034f, 70.0f, 7.0f, 0.0f),
		new LevelConfig("gsc50.bin", "tsc50.bin", "seta01.png", 11, 150, 0.043f, 40.0f, 6.0f, 0.0f),
		new LevelConfig("gsc51.bin", "tsc51.bin", "setc01.png", 8, 27, 0.04f, 50.0f, 6.0f, 0.0f)};
	/**
	 * Eight-step input sequences compared by checkCheatCode; a full match with A raises
	 * unlockedTier to at least 27, and a full match with B raises it to at least 52.
	 */
	static final int[] CHEAT_CODE_A = {7, 4, 7, 7, 4, 7, 1, 3};
	static final int[] CHEAT_CODE_B = {5, 9, 2, 4, 6, 2, 2, 5};
	/**
	 * Set by the constructor; updateOverlayCountdown plays sounds through it.
	 */
	public static GameThread instance = null;
	
	/**
	 * Created on the first loadTextureTable call that has a host; both the global table and each
	 * level's table load into this one object.
	 */
	public EntryTable textureTable;
	public boolean drawGrids;
	/**
	 * Loop condition of run; cleared by pauseGame, or after the kEnd handshake completes.
	 */
	private boolean running;
	public int startLevel;
	/**
	 * Number of slots that must fill before advanceSlot ends the level; copied from LEVELS on load
	 * and possibly shortened by adjustDifficulty.
	 */
	public int levelLength;
	public int greenEndSpriteCount;
	public int slotsFilled;
	public float actorMaxSpeed;
	/**
	 * Total width of the timer digits, returned by HudEffects.fillWidths and used by drawSlots to
	 * place the digits around the camera center.
	 */
	public float timerDigitsWidth;
	public float touchDownX;
	public float touchDownY;
	boolean touchActive;
	public TileMap tileMap;
	/**
	 * Horizontal step after each of the up to four timer digits, filled by HudEffects.fillWidths.
	 */
	public float[] timerDigitAdvances;
	/**
	 * Textures of the timer digits; the first null entry ends the row in drawSlots, and resetState
	 * clears all four.
	 */
	public Texture[] sprites;
	public float[] activeTint;
	/**
	 * Last whole value shown by the timer; resetState sets it to -1 so that the next timer value
	 * rebuilds the digits.
	 */
	public int lastTimerValue;
	/**
	 * Index of the render buffer written most recently; the next frame writes the other one.
	 */
	private int filledBuffer;
	/**
	 * Buffer the renderer may read through currentBuffer; -1 means there is nothing to draw yet.
	 */
	private int publishedBuffer;
	/**
	 * Stack of open overlays; openOverlayCount is its height and the top is at openOverlayCount -
	 * 1.
	 */
	private ShapeShifterMenuFx[] overlaySlots;
	private int openOverlayCount;
	/**
	 * Group number passed to the last setOverlay call; back handling and music restore branch on
	 * it.
	 */
	public int currentGroup;
	/**
	 * Overlay group that startLevelIndex opens once the level has loaded; set by switchLevel and
	 * cleared when an overlay opens.
	 */
	private int pendingOverlay;
	/**
	 * Keeps the kEnd branch from posting its finish message more than once; pauseGame also sets it
	 * so that nothing is posted after a pause.
	 */
	private boolean endSent;
	/**
	 * Set once the end sequence or a pause has begun; blocks a second showEndScreen, new ads and a
	 * return from the ad screen.
	 */
	private boolean finishing;
	public int surfaceWidth;
	public int surfaceHeight;
	boolean pendingReset;
	public boolean shapeActive;
	boolean gameplayActive;
	/**
	 * Decremented for each kGLTextureLoad event; kLoading ends when it reaches zero or less.
	 */
	public int pendingTextureLoads;
	public boolean showCircleMarks;
	public boolean showAvoidMarks;
	public boolean cameraFrozen;
	public boolean touchHeld;
	public boolean levelReady;
	private float peakHoldTimer;
	public float maxShowWait;
	public float maxHideWait;
	public float timeLimit;
	public float hidden;
	/**
	 * The three mark timers count down in 16 ms frames while no overlay is open; -1 means
	 * inactive.
	 */
	public float avoidMarkTimer;
	public float circleMarkTimer;
	public float cameraFreezeTimer;
	/**
	 * Timer that drawSlots shows this frame, chosen in updateOverlayCountdown; -1 hides the
	 * digits.
	 */
	public float activeTimer;
	public int levelIndex;
	/**
	 * Frames spent in the current level while no overlay was open; used for best times and for ad
	 * pacing.
	 */
	public float elapsed;
	/**
	 * Best finishing time in frames; 0 means no time has been recorded yet.
	 */
	public float bestTime;
	public int attemptCount;
	public int lossCount;
	public int survivalCount;
	public int hearts;
	/**
	 * Player skill from 0 to 24, starting at 12; values from 10 to 14 leave the difficulty
	 * unchanged in adjustDifficulty.
	 */
	public int skillLevel;
	public boolean newRecord;
	public boolean lostHeart;
	public int musicMode;
	/**
	 * Difficulty offsets: A scales the show and hide waits by 1 + A, and B scales scaledDelta by 1
	 * + B.
	 */
	public float difficultyScaleA;
	public float difficultyScaleB;
	public boolean musicOn;
	/**
	 * The last* flags hold the value last sent on, so syncPreferences forwards only the settings
	 * that changed.
	 */
	private boolean lastMusicOn;
	public boolean sfxOn;
	private boolean lastSfxOn;
	public boolean hintOn;
	private boolean lastHintOn;
	private boolean adReady;
	/**
	 * Level time, in frames, summed since the last ad; an ad needs it to reach adThreshold.
	 */
	private float playTimeSinceAd;
	/**
	 * Starts at 25200 frames, about 403 s at 16 ms a frame, and grows by 10800 after each ad.
	 */
	private float adThreshold;
	/**
	 * Frames still to render on the ad screen before the handler is told to show the ad.
	 */
	private int adCountdown;
	public int cheatCount;
	private int cheatFailCount;
	private boolean initDone;
	private GameView host;
	/**
	 * Concurrent queue because input, surface, sound and renderer events arrive from other threads
	 * while this thread drains it.
	 */
	private Queue messageQueue;
	/**
	 * While false, processMessages honors only the two end confirmations and drops every other
	 * event.
	 */
	private boolean acceptingInput;
	public ActorManager touchController;
	public CameraController camera;
	private boolean soundEnded;
	private boolean renderEnded;
	/**
	 * Hashes of asset names, computed once so that later comparisons are integer compares.
	 */
	public int levelHash;
	public int greenJpgHash;
	public int xxPngHash;
	public int xxPngAltHash;
	public int circlePngHash;
	public int arrowPngHash;
	public int bubblePngHash;
	public int endPngHash;
	public boolean dragged;
	/**
	 * Level that was active before the last load; starting at -1 makes the first adjustDifficulty
	 * call recompute the skill offsets.
	 */
	public int previousLevel;
	public float aspectScale;
	/**
	 * Frame rate reported with the last kSurfaceChanged event, carried in the event's timestamp
	 * field.
	 */
	public float targetFps;
	public int keyCount;
	public long frameCount;
	/**
	 * Start of the current frame in nanoseconds; the base for event ages, pacing and frame
	 * statistics.
	 */
	private long frameStartNanos;
	/**
	 * Start of the current state; kLoading measures its timeout from it.
	 */
	private long stateStartNanos;
	private int retryCount;
	/**
	 * Running sum of frame lengths and of per-frame work times, both in 16 ms units.
	 */
	public float elapsedFrames;
	public int frameStatCount;
	/**
	 * frameScale multiplied by 1 + difficultyScaleB, so a negative B slows whatever reads this
	 * delta.
	 */
	public float scaledDelta;
	private int[] cheatBuffer;
	private RenderBatch[] renderBuffers;
	/**
	 * True for a buffer that resetState has marked; the flag is passed once to recycle and then
	 * cleared.
	 */
	private boolean[] bufferCleared;
	/**
	 * Queued line data of 14 floats each (two vertices of xyz plus rgba); the next successful
	 * renderLayer sends it to the buffer and clears the list.
	 */
	private List pendingDraws;
	public float frameDelta;
	/**
	 * Highest unlocked level, starting at 3; raised by progress, menu events and cheat codes, and
	 * saved in bits 16 to 23 of the settings flags.
	 */
	public int unlockedTier;
	private boolean levelLoaded;
	public long lastFrameNanos;
	/**
	 * Durations of the frame phases from sampleNanos, drawn as bars by drawProfilingOverlay.
	 */
	private long sampleNanosA;
	private long sampleNanosB;
	private long sampleNanosC;
	private long sampleNanosD;
	boolean drawProfiling;
	public int fastFrames;
	public int slowFrames;
	public float frameScale;
	/**
	 * Scratch vectors reused for drawing the timer digits and the profiling bars, so no per-frame
	 * allocation is needed.
	 */
	private float[] probePos;
	private float[] probeOut;
	private float peakA;
	private float peakB;
	private float peakC;
	private float peakD;
	
	private GameState state;
	
	/**
	 * Only allocates and sets defaults; no assets load here, because kInit in run loads them once
	 * the surface size is known.
	 */
	public GameThread(String threadName, GameView host) {
		super(threadName);
		previousLevel = -1;
		unlockedTier = 3;
		timerDigitAdvances = new float[4];
		sprites = new Texture[4];
		hearts = 1;
		cheatBuffer = new int[8];
		frameScale = 1.0f;
		filledBuffer = 1;
		publishedBuffer = -1;
		overlaySlots = new ShapeShifterMenuFx[5];
		renderBuffers = new RenderBatch[2];
		bufferCleared = new boolean[2];
		pendingDraws = new ArrayList();
		probePos = new float[3];
		probeOut = new float[3];
		this.host = host;
		messageQueue = new ConcurrentLinkedQueue();
		acceptingInput = true;
		running = true;
		instance = this;
		renderBuffers[0] = new RenderBatch(0);
		renderBuffers[1] = new RenderBatch(1);
		touchController = new ActorManager();
		camera = new CameraController();
		for (int i = 0; i < 5; i++) {
			overlaySlots[i] = new ShapeShifterMenuFx();
		}
		soundEnded = false;
		renderEnded = false;
		levelHash = 0;
		greenJpgHash = "green.jpg".hashCode();
		xxPngHash = "xx.png".hashCode();
		xxPngAltHash = "xx.png".hashCode();
		circlePngHash = "circle.png".hashCode();
		arrowPngHash = "arrow.png".hashCode();
		bubblePngHash = "bubble.png".hashCode();
		endPngHash = "end.png".hashCode();
		dragged = false;
		touchHeld = false;
		surfaceWidth = 0;
		surfaceHeight = 0;
		aspectScale = 1.0f;
		targetFps = 60.0f;
		openOverlayCount = 0;
		pendingOverlay = 0;
		startLevel = 0;
		unlockedTier = 3;
		levelIndex = 0;
		endSent = false;
		finishing = false;
		pendingReset = false;
		gameplayActive = false;
		pendingTextureLoads = 0;
		showCircleMarks = false;
		showAvoidMarks = false;
		cameraFrozen = false;
		peakHoldTimer = 0.0f;
		hidden = 0.0f;
		avoidMarkTimer = -1.0f;
		circleMarkTimer = -1.0f;
		cameraFreezeTimer = -1.0f;
		activeTimer = -1.0f;
		elapsed = 0.0f;
		bestTime = 0.0f;
		attemptCount = 0;
		lossCount = 0;
		survivalCount = 0;
		skillLevel = 12;
		newRecord = false;
		lostHeart = false;
		musicMode = 0;
		difficultyScaleA = 0.0f;
		difficultyScaleB = 0.0f;
		actorMaxSpeed = 0.05f;
		musicOn = true;
		lastMusicOn = true;
		sfxOn = true;
		lastSfxOn = true;
		hintOn = false;
		lastHintOn = false;
		adReady = false;
		playTimeSinceAd = 0.0f;
		adThreshold = 25200.0f;
		adCountdown = 0;
		cheatCount = 0;
		cheatFailCount = 0;
		initDone = false;
		// Until run starts, nothing advances; the first loop iteration enters kInit.
		state = GameState.kInit;
	}
	
	/**
	 * Polls only as many events as were queued at the start, so events added while draining wait
	 * for the next frame; a null poll is skipped. keepTouch records whether the held touch saw any
	 * event this frame.
	 */
	private void processMessages() {
		int count = messageQueue.size();
		boolean keepTouch = false;
		while (count-- > 0) {
			GameEvent event = (GameEvent)messageQueue.poll();
			if (event == null) {
				continue;
			}
			if (!acceptingInput) {
				switch (event.type) {
					case kSoundEndConfirm:
						soundEnded = true;
						break;
					case kRenderEndConfirm:
						renderEnded = true;
						break;
					default:
						break;
				}
				continue;
			}
			switch (event.type) {
				case kSoundEndConfirm:
					soundEnded = true;
					break;
				case kRenderEndConfirm:
					renderEnded = true;
					break;
				case kInputDown:
					// With the manual camera, a press steers the camera; otherwise, when touch is
					// enabled, it records the press point and starts a new hold.
					if (gameplayActive) {
						if (camera.manualCamera) {
							camera.updateDirection(event.x, event.y);
							break;
						} else if (touchActive) {
							camera.resetTiming(frameStartNanos);
							touchDownX = event.x;
							touchDownY = event.y;
							dragged = false;
							touchHeld = true;
							levelReady = false;
							touchController.clearSelection();
							keepTouch = true;
						}
						// age of the event in 16 ms frames
						float age = 0.0000000625f * (frameStartNanos - event.timestamp);
						// Events more than 30 frames old, about 480 ms, are ignored; a press
						// received 200 ms late has age 12.5 and is still handled.
						if (age < 30.0f) {
							touchController.handleTouchFx(event.x, event.y, touchActive);
						}
					}
					break;
				case kInputMove:
					if (gameplayActive && !levelReady && touchActive) {
						float dx = touchDownX - event.x;
						float dy = touchDownY - event.y;
						// 1225 is 35 squared, so a move of 35 or more from the previous point
						// marks the gesture as a drag; the reference point moves on every event,
						// so the test is per move, not cumulative.
						if (dx * dx + dy * dy >= 1225.0f) {
							dragged = true;
						}
						touchController.handleTouch(event.x, event.y, false);
						touchDownX = event.x;
						touchDownY = event.y;
						// The camera pans by the offset from the previous point, which makes
						// dragging follow the finger step by step.
						camera.applyDrag(dx, dy);
						keepTouch = true;
					}
					break;
				case kInputUp:
					if (gameplayActive) {
						if (camera.manualCamera) {
							camera.clearDirection();
						} else if (touchActive) {
							// On release, an undragged touch counts as a tap on the touched spot,
							// subject to the same 30-frame age limit, while a drag only applies
							// its last pan step.
							if (!levelReady) {
								if (!dragged) {
									// age of the event in 16 ms frames
									float age = 0.0000000625f * (frameStartNanos - event.timestamp);
									if (age < 30.0f) {
										touchController.handleTouch(event.x, event.y, true);
									}
								} else {
									float dx = touchDownX - event.x;
									float dy = touchDownY - event.y;
									camera.applyDrag(dx, dy);
								}
							}
							touchController.clearSelection();
							touchHeld = false;
							keepTouch = true;
						}
					}
					break;
				case kMenuManualCamera:
					camera.setManualCamera(event.flag);
					break;
				case kMenuResetSkill:
					// Reset puts skill back to neutral 12 and locks all levels above 3, while the
					// easy option sets skill 0, 140 attempts and unlocks every tier; both save
					// right away.
					skillLevel = 12;
					attemptCount = 0;
					unlockedTier = 3;
					saveLevelAndPrefs();
					break;
				case kMenuEasySkill:
					skillLevel = 0;
					attemptCount = 140;
					unlockedTier = 52;
					saveLevelAndPrefs();
					break;
				case kMenuFreezeCameraPath:
					setCameraFrozen(event.flag, -1);
					break;
				case kMenuDrawProfiling:
					drawProfiling = event.flag;
					break;
				case kMenuDrawGrids:
					drawGrids = event.flag;
					break;
				case kSurfaceChanged:
					surfaceWidth = (int)event.x;
					surfaceHeight = (int)event.y;
					// Ratio of the shorter to the longer side, times 1.25 and capped at 1: 1080 by
					// 1920 gives 0.5625 * 1.25 = 0.703, and 800 by 1000 gives 1.0.
					float aspectScale = event.x < event.y ? event.x / event.y : event.y / event.x;
					aspectScale *= 1.25f;
					if (aspectScale > 1.0f) {
						aspectScale = 1.0f;
					}
					this.aspectScale = aspectScale;
					targetFps = event.timestamp;
					// Camera limits depend on the surface size, so they are recomputed for
					// whichever camera mode is active.
					if (camera.mapOpen) {
						camera.computeLimits();
					} else if (camera.freeDragCamera) {
						camera.initLimits();
					}
					break;
				case kBackButton:
					handleBackButton();
					break;
				case kGLTextureLoad:
					pendingTextureLoads--;
					break;
				case kMenuCamSpeed:
					camera.setFastCamera(event.flag);
					keyCount = 10;
					break;
				case kPreferenceSettings:
					applyPreferences(event);
					break;
				case kPreferenceLevel:
					applyLevelPreference(event);
					break;
				case kAdReady:
					adReady = true;
					break;
				case kAdDone:
					// Only ends the ad screen when the game is still on it and not shutting down;
					// kReset then loads startLevel, which switchLevel set before the ad began.
					if (state == GameState.kAdvertise && !finishing) {
						stateStartNanos = frameStartNanos;
						state = GameState.kReset;
					}
					break;
				default:
					break;
			}
		}
		// A held touch that had no event this frame still feeds a zero pan step, so the camera
		// gets input every frame while the finger rests.
		if (touchActive && touchHeld && !keepTouch) {
			camera.applyDrag(0.0f, 0.0f);
		}
	}
	
	/**
	 * Keeps the current track if it is loaded from the same path. Otherwise the old one is dropped
	 * first, so a failed load leaves tileMap null. With no path or host it returns false and
	 * leaves the track alone.
	 */
	private boolean loadTileMap(String assetPath) {
		boolean success = false;
		if (assetPath != null && host != null) {
			if (tileMap != null) {
				if (tileMap.loaded && assetPath.equals(tileMap.getAssetPath())) {
					return true;
				}
				tileMap = null;
			}
			TileMap map = new TileMap(host.getContext());
			try {
				success = map.load(assetPath);
				if (!success) {
					return success;
				}
			} catch (IOException e) {
				e.printStackTrace();
				return success;
			}
			tileMap = map;
		}
		return success;
	}
	
	/**
	 * The first call needs a host, because textureTable is created from its context.
	 */
	private boolean loadTextureTable(String assetPath, boolean isGlobal) {
		if (textureTable == null && host != null) {
			textureTable = new EntryTable(host.getContext());
		}
		// isGlobal is true only for the tglobal.bin load done by loadTglobal; level tables pass
		// false.
		return textureTable.load(assetPath, isGlobal);
	}
	
	/**
	 * Restarts the frame clock after a long operation such as a level load, so the next frame is
	 * not charged for that time.
	 */
	private void resetTiming() {
		lastFrameNanos = frameStartNanos = System.nanoTime();
		scaledDelta = 0.0f;
		frameDelta = 0.0f;
	}
	
	/**
	 * Paces the loop to one frame per 16 ms. The sleep is in whole milliseconds, so 5.5 ms of work
	 * sleeps 10 ms. frameScale, frameDelta and elapsedFrames count 16 ms frames, not
	 * seconds.
	 */
	private void updateFrameTiming() {
		long now = System.nanoTime();
		long elapsed = now - frameStartNanos;
		// Integer division truncates toward zero; if the frame already took 16 ms or more,
		// remainingMs is zero or negative and no sleep happens.
		long remainingMs = (16000000L - elapsed) / 1000000L;
		if (remainingMs > 0L) {
			try {
				sleep(remainingMs);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			now = System.nanoTime();
			elapsed = now - frameStartNanos;
		}
		frameStartNanos = now;
		// Nanoseconds times 6.25e-8 gives 16 ms frames; a 100 ms stall would be 6.25 frames but is
		// capped at 4 so the world never jumps too far.
		frameScale = elapsed * 6.25e-8f;
		if (frameScale > 4.0f) {
			frameScale = 4.0f;
		}
		elapsedFrames += frameScale;
		// With difficultyScaleB at -0.2, a normal frame yields scaledDelta 0.8.
		scaledDelta = (1.0f + difficultyScaleB) * frameScale;
		frameDelta = frameScale;
		// Resetting lastFrameNanos here makes the first sampleNanos call of the frame measure from
		// this point.
		lastFrameNanos = now;
		frameCount += 1L;
	}
	
	/**
	 * Measures the work done since the frame started; more than one 16 ms frame counts as slow.
	 * This time is added to elapsedFrames on top of the frame length already added by
	 * updateFrameTiming.
	 */
	private void recordFrameStats() {
		float frameTime = (System.nanoTime() - frameStartNanos) * 6.25e-8f;
		if (frameTime > 1.0f) {
			slowFrames++;
		} else {
			fastFrames++;
		}
		elapsedFrames += frameTime;
		frameStatCount++;
	}
	
	/**
	 * Fills the next slot and returns the new count. When the count reaches levelLength, gameplay
	 * stops, the camera freezes, marks clear, overlay group 3 opens for 180 frames and
	 * advanceLevel saves the result. The HUD number flags the last two slots and, on completion,
	 * the end.
	 */
	int advanceSlot(float[] pos) {
		boolean clearEnd = false;
		int next = slotsFilled + 1;
		slotsFilled = next;
		if (next >= levelLength) {
			playSoundAt(11, pos);
			gameplayActive = false;
			setCameraFrozen(true, -1);
			setCircleMarks(false, 0.0f);
			setAvoidMarks(false, 0.0f);
			activeTimer = -1;
			setOverlay(true, 3, 180, 0, 0);
			advanceLevel();
			clearEnd = true;
		}
		HudEffects.showNumber(
				next,
				pos,
				11,
				true,
				next >= levelLength - 1,
				clearEnd);
		return next;
	}
	
	/**
	 * The loop exits after the current iteration; endSent is set so the kEnd branch never posts
	 * its finish message after a pause.
	 */
	public void pauseGame() {
		acceptingInput = false;
		running = false;
		endSent = true;
		finishing = true;
	}
	
	/**
	 * Does nothing until the surface size is known. It writes the buffer other than filledBuffer,
	 * and transitionTo fails while the renderer still holds it, in which case the frame is
	 * skipped.
	 */
	void renderLoadingFrame(float time) {
		if (surfaceWidth == 0) {
			return;
		}
		int nextIndex = filledBuffer + 1;
		if (nextIndex >= 2) {
			nextIndex = 0;
		}
		RenderBatch buf = renderBuffers[nextIndex];
		if (buf.transitionTo(RenderState.kGame)) {
			filledBuffer = nextIndex;
			boolean wasEmpty = bufferCleared[nextIndex];
			bufferCleared[nextIndex] = false;
			buf.recycle(wasEmpty);
			// For the first 60 frames, about 960 ms, an empty buffer is filled and nothing is
			// published; after that the retry arrow is drawn and shown.
			if (time > 60.0f) {
				camera.resetProjection(buf);
				touchController.drawRetryArrow(buf);
			}
			buf.endState(RenderState.kGame);
			if (time > 60.0f) {
				publishedBuffer = nextIndex;
			} else {
				publishedBuffer = -1;
			}
			if (host != null) {
				host.requestRender();
			}
		}
	}
	
	/**
	 * Negative levels are ignored. The load itself happens in kReset on the next iteration, and
	 * state becomes the overlay group startLevelIndex opens afterwards.
	 */
	void switchLevel(int level, int state, boolean maybeAd) {
		if (level < 0) {
			return;
		}
		pendingOverlay = state;
		startLevel = level;
		levelLoaded = false;
		stateStartNanos = frameStartNanos;
		retryCount = 0;
		GameState prev = this.state;
		this.state = GameState.kReset;
		// maybeShowAd receives the state held before the switch, so an ad can only come when
		// leaving a running level; it may replace kReset with kAdvertise.
		if (maybeAd) {
			maybeShowAd(prev);
		}
	}
	
	// pans the sound by where its position falls on screen
	void playSoundAt(int soundId, float[] pos) {
		// Projects pos onto the depth plane of camera.center along the line toward
		// camera.position, then maps its x across boundsBox to a 0 to 1 pan. The nearer side plays
		// at full volume and the other at twice its distance from the edge: 0.25 gives left 1 and
		// right 0.5, 0.75 gives left 0.5 and right 1, and the center gives 1 and 1.
		float left = 0;
		float right = 0;
		if (sfxOn && host != null) {
			float leftX = pos[0];
			float z = pos[2];
			float dz = camera.position[2] - z;
			float depth = 0;
			// When pos lies at the camera's depth, depth stays 0 and pos's own x is used.
			if (dz != 0) {
				depth = (camera.center[2] - z) / dz;
			}
			float xAt = leftX + (camera.position[0] - leftX) * depth;
			float sceneLeft = xAt - camera.boundsBox[0];
			float sceneWidth = camera.boundsBox[1] - camera.boundsBox[0];
			if (sceneLeft < 0) {
				right = 0;
			} else if (sceneLeft > sceneWidth) {
				right = 1;
			} else {
				right = sceneLeft / sceneWidth;
			}
			if (right < 0.5f) {
				left = 1;
				right = right + right;
			} else {
				float r = 1.0f - right;
				right = 1;
				left = r + r;
			}
			GameEvent event = GameEvent.obtain();
			event.type = EventType.kSoundFXPlay;
			event.code = soundId;
			event.x = left;
			event.y = right;
			host.sendToSoundThread(event);
		}
	}
	
	/**
	 * Draws the countdown digits only while a timer runs and no overlay is open. The row starts
	 * left of the camera center by a fifth of the digit width, plus one digit size, and moves
	 * right by each digit's advance.
	 */
	void drawSlots(RenderBatch buf) {
		if (!(activeTimer >= 0) || openOverlayCount > 0) {
			return;
		}
		probePos[0] = camera.center[0] - timerDigitsWidth * 0.2f + Actor.SIZE_DIGIT_TIMER[0];
		probePos[1] = camera.center[1];
		probePos[2] = camera.center[2];
		for (int i = 0; i < 4; i++) {
			Texture sprite = sprites[i];
			if (sprite == null) {
				break;
			}
			buf.addQuad(probePos, Actor.ZERO,
					Actor.SIZE_DIGIT_TIMER,
					activeTint,
					0.8f,
					sprite);
			probePos[0] += timerDigitAdvances[i];
		}
	}
	
	/**
	 * Reads the layout written by packPreferenceFlags: bit 0 set means music off, bit 1 sfx off,
	 * bit 2 hint on, bits 16 to 23 the unlocked tier (ignored below 3) and bits 24 to 31 the
	 * skill. For example, 0x0C1B0002 gives music on, sfx off, tier 27 and skill 12.
	 * syncPreferences(false) forwards the changes without saving them back.
	 */
	void applyPreferences(GameEvent event) {
		musicOn = (event.code & 1) == 0;
		sfxOn = (event.code & 2) == 0;
		hintOn = (event.code & 4) != 0;
		int unlockedTier = (event.code >> 16) & 0xff;
		if (unlockedTier >= 3) {
			this.unlockedTier = unlockedTier;
		}
		skillLevel = (event.code >> 24) & 0xff;
		syncPreferences(false);
	}
	
	/**
	 * An ad needs a loaded ad, at least tier 6, a level that was running, no shutdown, and enough
	 * play time since the last ad. The thresholds go 25200, 36000, 46800 frames and so on. Music
	 * stops, the world resets, and two frames are rendered on the ad screen before the handler is
	 * asked to show it.
	 */
	void maybeShowAd(GameState nextState) {
		if (adReady
				&& unlockedTier >= 6
				&& nextState == GameState.kRun
				&& !finishing) {
			if (playTimeSinceAd < adThreshold) {
				return;
			}
			adThreshold += 10800;
			playTimeSinceAd = 0;
			stopMusic();
			resetState();
			ShapeShifterMenuFx.addBackgroundFx();
			adCountdown = 2;
			state = GameState.kAdvertise;
			adReady = false;
		}
	}
	
	void setMusicPaused(boolean paused) {
		if (musicOn && host != null) {
			GameEvent event = GameEvent.obtain();
			event.type = EventType.kMusicPause;
			event.flag = paused;
			host.sendToSoundThread(event);
		}
	}
	
	void setCircleMarks(boolean show, float timer) {
		showCircleMarks = show;
		circleMarkTimer = timer;
	}
	
	/**
	 * Opening pushes a slot (a sixth open is not stored, but the freeze still applies), enables
	 * touch and freezes the camera and actors. Closing pops the top slot and unfreezes; after
	 * groups 1, 2, 6 and 7 the track restarts, after others the paused music resumes. Closing with
	 * nothing open changes only shapeActive and currentGroup.
	 */
	void setOverlay(boolean active, int state, float duration, int level, int substate) {
		shapeActive = active;
		int oldGroup = currentGroup;
		currentGroup = state;
		if (active) {
			beginTouch();
			pendingOverlay = 0;
			if (openOverlayCount < 5) {
				overlaySlots[openOverlayCount].setup(state, duration, level, substate);
				openOverlayCount++;
			}
			setCameraFrozen(true, -1);
			touchController.setPaused(true);
		} else if (openOverlayCount > 0) {
			// While camera.freeDragCamera is set, touch stays enabled after the overlay closes.
			if (!camera.freeDragCamera) {
				touchActive = false;
			}
			camera.resetTiming(frameStartNanos);
			setCameraFrozen(false, -1);
			touchController.setPaused(false);
			openOverlayCount--;
			if (musicOn) {
				if (oldGroup == 1
						|| oldGroup == 2
						|| oldGroup == 7
						|| oldGroup == 6) {
					playMusicTrack(musicMode);
				} else {
					setMusicPaused(false);
				}
			}
		}
	}
	
	/**
	 * Builds a line from start and end, read from the given index offsets and shifted by pos, both
	 * ends in color with alpha 1. It is queued in pendingDraws and drawn by the next successful
	 * renderLayer.
	 */
	public void addLineSegment(
			float[] start,
			int index1,
			float[] end,
			int index2,
			float[] pos,
			float[] color) {
		float[] shape = {
				start[index1] + pos[0],
				start[index1 + 1] + pos[1],
				start[index1 + 2] + pos[2],
				color[0], color[1], color[2],
				1.0f,
				end[index2] + pos[0],
				end[index2 + 1] + pos[1],
				end[index2 + 2] + pos[2],
				color[0], color[1], color[2],
				1.0f};
		pendingDraws.add(shape);
	}
	
	/**
	 * Gains stop at 10 hearts. At 1 heart a warning plays. At 0 or below the run ends:
	 * recordAttempt records the attempt and saves, then overlay 2 opens for this level.
	 */
	void stepHearts(float[] pos, boolean gained) {
		// Both branches below open overlay group 2 for 180 frames at this level, so the result of
		// recordAttempt changes only what it saved.
		int next;
		boolean showExtra = false;
		int currentHearts = hearts;
		if (gained) {
			if (currentHearts < 10) {
				next = currentHearts + 1;
			} else {
				next = currentHearts;
			}
		} else {
			next = currentHearts - 1;
			lostHeart = true;
		}
		hearts = next;
		if (next <= 1) {
			if (next == 1) {
				playSoundAt(9, pos);
				showExtra = true;
			} else {
				gameplayActive = false;
				setCameraFrozen(true, -1);
				if (!recordAttempt()) {
					setOverlay(
							true,
							2,
							180,
							levelIndex,
							0);
					showExtra = true;
				} else {
					setOverlay(
							true,
							2,
							180,
							levelIndex,
							0);
					showExtra = true;
				}
			}
		}
		// HUD id 10 shows the new heart count; showExtra is set for the last-heart warning and for
		// the end of the run.
		HudEffects.showNumber(
				next,
				pos,
				10,
				gained,
				showExtra,
				false);
	}
	
	/**
	 * Queues the segment from v1 to v2 in the same 14-float layout as addLineSegment, with no
	 * offset; drawProfilingOverlay builds its bars from these calls.
	 */
	public void addQuad(float[] v1, float[] v2, float[] color) {
			float[] quad = {
					v1[0], v1[1], v1[2],
					color[0], color[1], color[2],
					1.0f,
					v2[0], v2[1], v2[2],
					color[0], color[1], color[2],
					1.0f};
			pendingDraws.add(quad);
	}
	
	/**
	 * Loads the level's texture table, then its map, and applies the level only when both succeed;
	 * otherwise it returns false and kReset tries again on the next frame.
	 */
	boolean startLevelIndex(int level) {
		boolean success = false;
		VectorMath.clampInt(level, 0, LEVELS.length - 1);
		LevelConfig lvl = LEVELS[level];
		if (loadTextureTable(lvl.entryFile, false)
				&& loadTileMap(lvl.mapFile)) {
			// Stats reset only on moving to a different level of 3 or above. A replay keeps
			// attemptCount, so attempts accumulate. Stored stats are requested when this level's
			// entry has not been filled in yet.
			if (level != levelIndex && level >= 3) {
				if (!lvl.dirty) {
					sendLevelPreference(level);
				}
				bestTime = lvl.bestTime;
				attemptCount = lvl.attemptCount;
				lossCount = 0;
				survivalCount = 0;
			}
			previousLevel = levelIndex;
			levelIndex = level;
			// Per-level values come fresh from LEVELS on every load, so the scaling done by
			// adjustDifficulty never compounds across loads.
			levelHash = lvl.imageName.hashCode();
			greenEndSpriteCount = tileMap.countSpritesOfType(greenJpgHash, endPngHash);
			levelLength = lvl.levelLength;
			slotsFilled = 0;
			maxShowWait = lvl.maxShowWait;
			maxHideWait = lvl.maxHideWait;
			// 54000 frames, about 864 s at 16 ms a frame.
			timeLimit = 54000;
			actorMaxSpeed = lvl.actorMaxSpeed;
			hidden = lvl.hidden;
			elapsed = 0.0f;
			newRecord = false;
			// The level at index 2 starts with 6 hearts and every other level with 3.
			if (level == 2) {
				hearts = 6;
			} else {
				hearts = 3;
			}
			lostHeart = false;
			keyCount = 0;
			camera.findLockedPaths();
			camera.attachCamera(tileMap, touchController);
			// The deltas are zeroed so that the two camera updates and the render place the scene
			// without advancing time.
			scaledDelta = 0;
			frameDelta = 0;
			camera.update();
			camera.update();
			tileMap.render(touchController, camera, false);
			// A music mode of 23 or more in the config keeps the track already selected.
			if (lvl.musicMode < 23) {
				musicMode = lvl.musicMode;
			}
			openOverlayCount = 0;
			// A pending overlay opens instead of the music starting; setOverlay also clears
			// pendingOverlay, so it fires only once.
			if (pendingOverlay != 0) {
				setOverlay(true, pendingOverlay, 0, -1, 0);
			} else {
				playMusicTrack(musicMode);
			}
			levelReady = true;
			success = true;
		}
		return success;
	}
	
	/**
	 * The top overlay counts its duration down in frames and, once it runs out, adds its menu
	 * effects a single time. With no overlay open, level time advances and the mark timers tick.
	 * The shown timer is avoid marks in red, replaced by circle marks in green when they last
	 * longer, and camera freeze in grey only when neither runs.
	 */
	void updateOverlayCountdown() {
		if (openOverlayCount > 0) {
			int i = openOverlayCount - 1;
			if (!overlaySlots[i].ready) {
				if (overlaySlots[i].duration > 0) {
					overlaySlots[i].duration -= frameDelta;
				} else {
					ShapeShifterMenuFx.addMenuFx(overlaySlots[i].stage);
					overlaySlots[i].ready = true;
				}
			}
		}
		if (openOverlayCount <= 0) {
			elapsed += frameDelta;
			activeTimer = -1;
			if (avoidMarkTimer > 0) {
				avoidMarkTimer -= frameDelta;
				if (avoidMarkTimer <= 0) {
					avoidMarkTimer = -1;
					showAvoidMarks = false;
				}
				activeTimer = avoidMarkTimer;
				activeTint = Actor.RED;
			}
			if (circleMarkTimer > 0) {
				circleMarkTimer -= frameDelta;
				if (circleMarkTimer <= 0) {
					circleMarkTimer = -1;
					showCircleMarks = false;
				}
				if (circleMarkTimer > activeTimer) {
					activeTimer = circleMarkTimer;
					activeTint = Actor.GREEN;
				}
			}
			if (cameraFreezeTimer > 0) {
				cameraFreezeTimer -= frameDelta;
				if (cameraFreezeTimer <= 0) {
					cameraFreezeTimer = -1;
					cameraFrozen = false;
					camera.frozen = false;
				}
				if (activeTimer < 0) {
					activeTimer = cameraFreezeTimer;
					activeTint = Actor.GREY;
				}
			}
			if (activeTimer >= 0) {
				// Converts frames to units of 60 frames: 185 frames gives 3. The digits and their
				// widths are rebuilt, and a tick plays, only when this whole value changes.
				int s = (int)(activeTimer * 0.016666668f);
				if (s != lastTimerValue) {
					lastTimerValue = s;
					int digits = HudEffects.writeDigits(s, 0, HudEffects.glyphIndices);
					timerDigitsWidth = HudEffects.fillWidths(
							HudEffects.glyphIndices,
							Actor.SIZE_DIGIT_TIMER[0] * 2,
							digits,
							timerDigitAdvances);
					HudEffects.collectTextures(digits, HudEffects.glyphIndices, sprites);
					instance.playSoundAt(8, Actor.ZERO);
				}
			}
		}
	}
	
	void playMusicTrack(int track) {
		if (musicOn && host != null) {
			GameEvent event = GameEvent.obtain();
			event.type = EventType.kMusicPlay;
			event.flag = true;
			event.x = 0.0f;
			event.code = track;
			host.sendToSoundThread(event);
		}
	}

	/**
	 * The inverse of packProgress: the high 16 bits are attempts and the low 16 bits are best time
	 * in 60-frame units, multiplied back to frames. Text that fails to parse falls back to level
	 * 0. The active level's stats change only when the reply is for that level, and marking the
	 * entry dirty stops startLevelIndex from asking again.
	 */
	void applyLevelPreference(GameEvent event) {
		int attempts = (event.code >> 16) & 0xffff;
		int time = (event.code & 0xffff) * 60;
		int level = 0;
		try {
			level = Integer.parseInt(event.text);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		if (levelIndex == level) {
			bestTime = time;
			attemptCount = attempts;
		}
		VectorMath.clampInt(level, 0, LEVELS.length - 1);
		LevelConfig lvl = LEVELS[level];
		lvl.bestTime = time;
		lvl.attemptCount = attempts;
		lvl.dirty = true;
	}
	
	void setSoundFxEnabled(boolean on) {
		if (host != null) {
			GameEvent event = GameEvent.obtain();
			event.type = EventType.kSoundFXEnable;
			event.flag = on;
			host.sendToSoundThread(event);
		}
	}
	
	void setAvoidMarks(boolean show, float timer) {
		showAvoidMarks = show;
		avoidMarkTimer = timer;
	}
	
	/**
	 * Adds or removes one key with no bounds and shows the result with HUD id 16.
	 */
	void stepKeys(float[] pos, boolean gained) {
		int next;
		int keys = keyCount;
		if (gained) {
			next = keys + 1;
		} else {
			next = keys - 1;
		}
		keyCount = next;
		HudEffects.showNumber(
				next,
				pos,
				16,
				gained,
				false,
				false);
	}
	
	/**
	 * Asks the host for the stored stats of one level; the reply comes back as a kPreferenceLevel
	 * event, which applyLevelPreference handles.
	 */
	void sendLevelPreference(int level) {
		if (host != null) {
			GameEvent event = GameEvent.obtain();
			event.type = EventType.kPreferenceLevel;
			event.text = String.valueOf(level);
			host.enqueue(event);
			host.activity.handler.sendEmptyMessage(12349877);
		}
	}
	
	/**
	 * Callable from any thread; the event is handled during the next frame's processMessages.
	 */
	public void enqueueMessage(GameEvent msg) {
		messageQueue.add(msg);
	}
	
	void setMusicEnabled(boolean on) {
		if (host != null) {
			GameEvent event = GameEvent.obtain();
			event.type = EventType.kMusicEnable;
			event.flag = on;
			host.sendToSoundThread(event);
		}
	}
	
	/**
	 * A timer of -1 keeps the state until changed again, while a positive timer is counted down by
	 * updateOverlayCountdown, which then unfreezes the camera.
	 */
	void setCameraFrozen(boolean show, float timer) {
		cameraFrozen = show;
		camera.frozen = show;
		cameraFreezeTimer = timer;
	}
	
	public final boolean loadTglobal() {
		return loadTextureTable("tglobal.bin", true);
	}
	
	/**
	 * Clears actors, map, camera and marks before a load or an ad. Both buffers are marked cleared
	 * so that their next recycle is told so, and lastTimerValue -1 forces the digits to rebuild.
	 */
	void resetState() {
		pendingReset = false;
		bufferCleared[0] = true;
		bufferCleared[1] = true;
		touchController.reset();
		if (tileMap != null) {
			tileMap.reset();
		}
		camera.reset();
		RunningCreature.resetState();
		showCircleMarks = false;
		showAvoidMarks = false;
		cameraFrozen = false;
		touchActive = false;
		avoidMarkTimer = -1;
		circleMarkTimer = -1;
		cameraFreezeTimer = -1;
		activeTimer = -1;
		activeTint = Actor.GREY;
		lastTimerValue = -1;
		for (int a = 0; a < 4; a++) {
			sprites[a] = null;
		}
	}
	
	/**
	 * Sends only the settings that differ from the last value sent; hintOn has no sound message
	 * and is only tracked. It saves only when force is set and something changed.
	 */
	void syncPreferences(boolean force) {
		boolean changed = false;
		if (sfxOn != lastSfxOn) {
			setSoundFxEnabled(sfxOn);
			lastSfxOn = sfxOn;
			changed = true;
		}
		if (musicOn != lastMusicOn) {
			setMusicEnabled(musicOn);
			lastMusicOn = musicOn;
			changed = true;
		}
		if (hintOn != lastHintOn) {
			lastHintOn = hintOn;
			changed = true;
		}
		if (changed && force) {
			saveSettings();
		}
	}
	
	/**
	 * Stores up to eight inputs. Once eight are stored, or after six failed sequences, further
	 * input returns false without being recorded. A full match raises unlockedTier only if it is
	 * lower and saves; a full mismatch with both codes counts one failure.
	 */
	boolean checkCheatCode(int input) {
		boolean easyMatch = false;
		if (cheatFailCount >= 6 || cheatCount >= 8) {
			return easyMatch;
		}
		cheatBuffer[cheatCount] = input;
		cheatCount = cheatCount + 1;
		if (cheatCount >= 8) {
			for (int i = 0; i < 8; i++) {
				if (cheatBuffer[i] != CHEAT_CODE_A[i]) {
					easyMatch = false;
					break;
				}
				easyMatch = true;
			}
			if (easyMatch) {
				if (unlockedTier < 27) {
					unlockedTier = 27;
					saveSettings();
				}
			} else {
				easyMatch = false;
				for (int i = 0; i < 8; i++) {
					if (cheatBuffer[i] != CHEAT_CODE_B[i]) {
						easyMatch = false;
						break;
					}
					easyMatch = true;
				}
				if (easyMatch) {
					if (unlockedTier < 52) {
						unlockedTier = 52;
						saveSettings();
					}
				} else {
					cheatFailCount = cheatFailCount + 1;
				}
			}
		}
		return easyMatch;
	}
	
	/**
	 * Only levels 3 and above are tuned. On a new level the offsets restart from skill: skill 5
	 * gives scale 0.5, A = -0.25 and B = -0.1; skill 20 gives scale 0.6, A = 0.18 and B = 0.102.
	 */
	void adjustDifficulty() {
		if (levelIndex < 3) {
			return;
		}
		if (levelIndex != previousLevel) {
			difficultyScaleA = 0;
			difficultyScaleB = 0;
			if (skillLevel < 10) {
				int clamped = 10 - skillLevel;
				if (clamped < 0) {
					clamped = 0;
				}
				float scale = clamped / 10.0f;
				difficultyScaleA = -0.5f * scale;
				difficultyScaleB = -0.2f * scale;
			} else if (skillLevel > 14) {
				int clamped = skillLevel - 14;
				if (clamped > 10) {
					clamped = 10;
				}
				float scale = clamped / 10.0f;
				difficultyScaleA = 0.3f * scale;
				difficultyScaleB = 0.17f * scale;
			}
		}
		// Past 10 attempts each load eases by 0.05: with more losses than survivals A drops until
		// its -0.5 floor and then B; otherwise B drops while above -0.2 and A after that.
		if (attemptCount > 10) {
			// lower scale A by default, or scale B instead when A is already at its floor
			boolean primaryRule = true;
			boolean countLeft = false;
			if (lossCount > survivalCount) {
				if (!(difficultyScaleA > -0.5f)) {
					countLeft = true;
					primaryRule = false;
				}
			} else if (difficultyScaleB > -0.2f) {
				countLeft = true;
				primaryRule = false;
			}
			if (primaryRule) {
				difficultyScaleA = difficultyScaleA - 0.05f;
				if (difficultyScaleA < -0.5f) {
					difficultyScaleA = -0.5f;
				}
			}
			if (countLeft) {
				difficultyScaleB = difficultyScaleB - 0.05f;
				if (difficultyScaleB < -0.2f) {
					difficultyScaleB = -0.2f;
				}
			}
			// From 91 to 139 attempts, levelLength shrinks by 0.9, and from 140 by 0.78: 30 slots
			// becomes 27 or 23.
			if (attemptCount > 90) {
				float scale = 0.78f;
				if (attemptCount < 140) {
					scale = 0.9f;
				}
				levelLength = (int)(levelLength * scale);
			}
		}
		// A at -0.25 shortens both waits to 0.75 of their value, so 70 becomes 52.5.
		if (difficultyScaleA != 0) {
			float scale = 1.0f + difficultyScaleA;
			maxShowWait *= scale;
			maxHideWait *= scale;
		}
	}
	
	/**
	 * The top overlay's next level is read before setOverlay(false) pops it. A target of 0 or
	 * below switches nothing, and the return value tells whether group 1 was on top.
	 */
	boolean finishLevel(boolean maybeAd) {
		int targetLevel = topOverlayNextLevel();
		if (currentGroup == 6) {
			syncPreferences(true);
		}
		boolean credits = currentGroup == 1;
		if (targetLevel > 0) {
			switchLevel(targetLevel, 0, maybeAd);
		}
		setOverlay(false, 0, 0, 0, 0);
		return credits;
	}
	
	void stopMusic() {
		if (host != null) {
			GameEvent event = GameEvent.obtain();
			event.type = EventType.kMusicStop;
			host.sendToSoundThread(event);
		}
	}
	
	/**
	 * From level 2, back goes to level 0 with overlay 6; from level 52 under group 3, to level 53
	 * with overlay 1 and a possible ad. Group 7 starts the end screen and returns false, and group
	 * 5 does nothing.
	 */
	boolean handleBack(boolean maybeAd) {
		if (levelIndex == 2) {
			switchLevel(
					0,
					6,
					false);
		} else if (levelIndex == 52
				&& currentGroup == 3) {
			switchLevel(
					53,
					1,
					true);
		} else {
			if (currentGroup == 7) {
				showEndScreen();
				return false;
			}
			if (currentGroup != 5) {
				if (currentGroup == 6) {
					syncPreferences(true);
				}
				// topOverlayBackLevel returns 0 with no overlay open, and level 0 is then loaded.
				int targetLevel = topOverlayBackLevel();
				if (targetLevel >= 0) {
					switchLevel(targetLevel, 0, maybeAd);
				}
			}
		}
		return true;
	}
	
	/**
	 * hearts at or below 0 adds to lossCount; otherwise survivalCount is incremented. The next
	 * level unlocks only after more than 200 attempts on the highest unlocked level, for levels 3
	 * to 43.
	 */
	boolean recordAttempt() {
		boolean advanced = true;
		if (hearts <= 0) {
			lossCount = lossCount + 1;
		} else {
			survivalCount = survivalCount + 1;
		}
		attemptCount = attemptCount + 1;
		// Both losses and survivals add the level time to the ad pacing.
		playTimeSinceAd += elapsed;
		LevelConfig lvl = LEVELS[levelIndex];
		lvl.attemptCount = attemptCount;
		lvl.dirty = true;
		int i = levelIndex;
		if (attemptCount > 200 && unlockedTier == i) {
			if (i >= 3 && i <= 43) {
				i++;
				unlockedTier = i;
				camera.hasSavedSpot = false;
			}
		} else {
			advanced = false;
		}
		saveLevelProgress();
		playSoundAt(10, Actor.ZERO);
		return advanced;
	}
	
	/**
	 * Runs when a level from 3 to 53 is completed. It unlocks the next level, raises skill after
	 * fewer than 3 attempts (max 24) or lowers it after more than 10 (min 0), records a faster
	 * time as a new record, resets attempts and saves both progress and settings.
	 */
	void advanceLevel() {
		int i = levelIndex;
		if (i >= 3 && i <= 53) {
			i = i + 1;
			if (unlockedTier < i) {
				unlockedTier = i;
				camera.hasSavedSpot = false;
			}
			if (attemptCount < 3) {
				skillLevel = skillLevel + 1;
				if (skillLevel > 24) {
					skillLevel = 24;
				}
			} else if (attemptCount > 10) {
				skillLevel = skillLevel - 1;
				if (skillLevel < 0) {
					skillLevel = 0;
				}
			}
			if (bestTime == 0.0f) {
				bestTime = elapsed;
			} else if (bestTime > elapsed) {
				newRecord = true;
				bestTime = elapsed;
			}
			playTimeSinceAd += elapsed;
			attemptCount = 0;
			LevelConfig lvl = LEVELS[levelIndex];
			lvl.bestTime = bestTime;
			lvl.attemptCount = attemptCount;
			lvl.dirty = true;
			saveLevelAndPrefs();
		}
	}
	
	/**
	 * Returns 0 when no overlay is open.
	 */
	public int topOverlayNextLevel() {
		int i = openOverlayCount - 1;
		if (i >= 0) {
			return overlaySlots[i].nextLevel;
		}
		return 0;
	}
	
	public int topOverlayBackLevel() {
		int i = openOverlayCount - 1;
		if (i >= 0) {
			return overlaySlots[i].level;
		}
		return 0;
	}
	
	/**
	 * Enables touch with a fresh gesture: no drag yet and levelReady cleared, so moves are
	 * handled.
	 */
	void beginTouch() {
		touchActive = true;
		touchDownX = 0;
		touchDownY = 0;
		dragged = false;
		levelReady = false;
	}
	
	/**
	 * Starts the shutdown handshake: the renderer and the sound thread are each asked to end, and
	 * kEnd waits for both confirmations. Without a renderer, rendering counts as already done.
	 * Without a host, nothing changes.
	 */
	void showEndScreen() {
		if (finishing) {
			return;
		}
		if (host != null) {
			GameRenderer renderer = GameRenderer.getInstance();
			if (renderer == null) {
				renderEnded = true;
			} else {
				renderEnded = false;
				GameEvent event = GameEvent.obtain();
				event.type = EventType.kRenderEnd;
				renderer.enqueue(event);
				host.requestRender();
			}
			soundEnded = false;
			GameEvent event = GameEvent.obtain();
			event.type = EventType.kSoundEnd;
			host.sendToSoundThread(event);
			finishing = true;
			state = GameState.kEnd;
			acceptingInput = false;
		}
	}
	
	/**
	 * With no overlay open, back opens overlay 4 inside a level and overlay 7 on level 0. Under
	 * group 7 it ends the game. Otherwise it loads the top overlay's back level: level 2 returns
	 * to level 0 with overlay 6, and a nonzero back level opens overlay 1.
	 */
	void handleBackButton() {
		if (openOverlayCount == 0) {
			if (levelIndex > 0) {
				setOverlay(true, 4, 0, -1, 0);
			} else {
				setOverlay(true, 7, 0, -1, 0);
			}
		} else if (currentGroup == 7) {
			showEndScreen();
		} else {
			int freeze = topOverlayBackLevel();
			int caller = 0;
			if (levelIndex == 2) {
				caller = 6;
				freeze = 0;
			} else if (freeze != 0) {
				caller = 1;
			}
			switchLevel(freeze, caller, false);
		}
	}
	
	/**
	 * The inverse of applyPreferences; each count is capped at 255 so it cannot spill into the
	 * next field. musicOn, sfx off, tier 27 and skill 12 pack to 0x0C1B0002.
	 */
	int packPreferenceFlags() {
		int flags = 0;
		if (!musicOn) {
			flags = 1;
		}
		if (!sfxOn) {
			flags = flags | 2;
		}
		if (hintOn) {
			flags = flags | 4;
		}
		int v = unlockedTier;
		if (v > 255) {
			v = 255;
		}
		flags = flags | (v << 16);
		v = skillLevel;
		if (v > 255) {
			v = 255;
		}
		flags = flags | (v << 24);
		return flags;
	}
	
	void saveSettings() {
		if (host != null) {
			int packed = packPreferenceFlags();
			GameEvent event = GameEvent.obtain();
			event.type = EventType.kPreferencesSave;
			// "PrefSet" marks the settings record, while level stats use the level number as their
			// text.
			event.text = "PrefSet";
			event.code = packed;
			host.enqueue(event);
			host.activity.handler.sendEmptyMessage(12349877);
		}
	}
	
	/**
	 * The reply arrives as a kPreferenceSettings event and is applied by applyPreferences.
	 */
	void requestPrefSettings() {
		if (host != null) {
			GameEvent event = GameEvent.obtain();
			event.type = EventType.kPreferenceSettings;
			event.text = "PrefSet";
			host.enqueue(event);
			host.activity.handler.sendEmptyMessage(12349877);
		}
	}
	
	/**
	 * attemptCount goes in the high 16 bits and bestTime / 60 in the low 16 bits, each capped at
	 * 32767. attemptCount 12 and bestTime 3000 pack to 0x000C0032. Any remainder under 60 frames is
	 * truncated.
	 */
	int packProgress() {
		int combined = 0;
		int v = attemptCount;
		if (v > 32767) {
			v = 32767;
		}
		combined = combined | (v << 16);
		v = (int)(bestTime * 0.016666668f);
		if (v > 32767) {
			v = 32767;
		}
		combined = combined | v;
		return combined;
	}
	
	void saveLevelProgress() {
		if (host != null) {
			int packed = packProgress();
			GameEvent event = GameEvent.obtain();
			event.type = EventType.kPreferencesSave;
			event.text = String.valueOf(levelIndex);
			event.code = packed;
			host.enqueue(event);
			host.activity.handler.sendEmptyMessage(12349877);
		}
	}
	
	/**
	 * Runs until running is cleared. Each iteration paces the frame, handles events, steps the
	 * current state and records how long the work took.
	 */
	@Override
	public final void run() {
		
		if (running) {
			resetTiming();
			requestPrefSettings();
		}
		
		while (running) {
			updateFrameTiming();
			processMessages();
			
			// Time from the end of pacing to here, so the first profiling bar shows message
			// handling.
			sampleNanosA = sampleNanos();
			switch (state) {
				case kInit:
					// The global texture table is retried each frame until it loads; level 0 with
					// overlay 7 starts only once the surface size is also known.
					if (!initDone) {
						initDone = loadTglobal();
					}
					if (initDone && surfaceWidth != 0) {
						switchLevel(0, 7, false);
					}
					break;
				case kReset:
					// A failed load is retried on each frame; after 5 failures it falls back to
					// level 0 with overlay 1.
					resetState();
					levelLoaded = startLevelIndex(startLevel);
					if (levelLoaded) {
						resetTiming();
						state = GameState.kLoading;
						stateStartNanos = frameStartNanos;
						retryCount = 0;
					} else {
						retryCount++;
						if (retryCount >= 5) {
							switchLevel(0, 1, false);
						}
					}
					break;
				case kLoading:
				{
					// Time is held still during loading, so the camera and actors are drawn in
					// place while textures arrive.
					frameDelta = 0;
					scaledDelta = 0;
					camera.update();
					tileMap.render(touchController, camera, drawGrids);
					updateOverlayCountdown();
					touchController.updateAll();
					// Loading ends when no texture loads are pending, or after 600 frames (about
					// 9.6 s), whichever comes first.
					float elapsed = (frameStartNanos - stateStartNanos) * 6.25e-8f;
					renderLoadingFrame(elapsed);
					if (pendingTextureLoads <= 0 || elapsed > 600.0f) {
						pendingTextureLoads = 0;
						gameplayActive = true;
						// The difficulty is applied only after startLevelIndex has copied fresh
						// values from LEVELS.
						adjustDifficulty();
						state = GameState.kRun;
					}
					break;
				}
				case kRun:
					camera.update();
					tileMap.render(touchController, camera, drawGrids);
					updateOverlayCountdown();
					// Samples B, C and D split the frame into the world update, the actor update
					// and the buffer fill.
					sampleNanosB = sampleNanos();
					touchController.updateAll();
					sampleNanosC = sampleNanos();
					renderLayer();
					sampleNanosD = sampleNanos();
					drawProfilingOverlay();
					// falls through
				case kAdvertise:
					if (adCountdown > 0) {
						adCountdown--;
						touchController.updateAll();
						renderLayer();
						if (adCountdown == 0) {
							if (host != null) {
								adReady = false;
								host.activity.handler.sendEmptyMessage(12349878);
							}
						}
					}
					break;
				case kEnd:
					// Both confirmations must have arrived; resetState runs and the finish message
					// is posted only once, and only with a host.
					if (soundEnded && renderEnded && !endSent) {
						resetState();
						if (host != null) {
							host.activity.handler.sendEmptyMessage(12349876);
							endSent = true;
							running = false;
						}
					}
					break;
				default:
					break;
			}
			recordFrameStats();
		}
	}
	
	/**
	 * Saves level progress and settings in one event; the settings flags ride in the timestamp
	 * field.
	 */
	void saveLevelAndPrefs() {
		if (host != null) {
			int packedProgress = packProgress();
			int packedFlags = packPreferenceFlags();
			GameEvent event = GameEvent.obtain();
			event.type = EventType.kPreferencesAndLevelSave;
			event.text = String.valueOf(levelIndex);
			event.code = packedProgress;
			event.timestamp = packedFlags;
			host.enqueue(event);
			host.activity.handler.sendEmptyMessage(12349877);
		}
	}
	
	/**
	 * Writes the buffer the renderer is not using; if transitionTo fails the frame is skipped, and
	 * pendingDraws is kept for the next successful frame because it is cleared only after
	 * publishing.
	 */
	void renderLayer() {
		int b = filledBuffer + 1;
		if (b >= 2) {
			b = 0;
		}
		RenderBatch buf = renderBuffers[b];
		if (buf.transitionTo(RenderState.kGame)) {
			filledBuffer = b;
			boolean wasEmpty = bufferCleared[b];
			bufferCleared[b] = false;
			buf.recycle(wasEmpty);
			camera.computeMatrix(buf);
			touchController.render(buf);
			drawSlots(buf);
			buf.loadSprites(pendingDraws);
			buf.endState(RenderState.kGame);
			publishedBuffer = b;
			pendingDraws.clear();
			if (host != null) {
				host.requestRender();
			}
		}
	}
	
	/**
	 * Returns null before anything is published and during the first 60 frames of loading.
	 */
	public RenderBatch currentBuffer() {
		if (publishedBuffer < 0) {
			return null;
		}
		return renderBuffers[publishedBuffer];
	}
	
	/**
	 * Each phase time converts to 2 units per 16 ms frame. The four bars are stacked in the order
	 * of the phases, and a second column 0.1 to the right holds the peaks. The peaks are kept for
	 * 120 frames, or replaced sooner when the render phase exceeds its peak. The black lines mark
	 * every 2 units, that is one frame.
	 */
	public void drawProfilingOverlay() {
		if (!drawProfiling) {
			return;
		}
		float a = sampleNanosA * 6.25e-8f * 2;
		float b = sampleNanosB * 6.25e-8f * 2;
		float c = sampleNanosC * 6.25e-8f * 2;
		float d = sampleNanosD * 6.25e-8f * 2;
		peakHoldTimer = peakHoldTimer - frameDelta;
		if (peakHoldTimer < 0 || d > peakD) {
			peakHoldTimer = 120;
			peakA = a;
			peakB = b;
			peakC = c;
			peakD = d;
		}
		probePos[0] = camera.boundsBox[0] + 0.5f;
		probeOut[0] = camera.boundsBox[0] + 0.5f;
		probePos[1] = camera.boundsBox[2] + 0.5f;
		probeOut[1] = camera.boundsBox[2] + 0.5f;
		probePos[2] = camera.boundsBox[4];
		probeOut[2] = camera.boundsBox[4];
		probeOut[1] += a;
		addQuad(probePos, probeOut, Actor.ORANGE);
		probePos[1] = probeOut[1];
		probeOut[1] += b;
		addQuad(probePos, probeOut, Actor.GREEN);
		probePos[1] = probeOut[1];
		probeOut[1] += c;
		addQuad(probePos, probeOut, Actor.RED);
		probePos[1] = probeOut[1];
		probeOut[1] += d;
		addQuad(probePos, probeOut, Actor.BLUE);
		probePos[0] = probePos[0] + 0.1f;
		probeOut[0] = probeOut[0] + 0.1f;
		probePos[1] = camera.boundsBox[2] + 0.5f;
		probeOut[1] = camera.boundsBox[2] + 0.5f;
		probeOut[1] += peakA;
		addQuad(probePos, probeOut, Actor.ORANGE);
		probePos[1] = probeOut[1];
		probeOut[1] += peakB;
		addQuad(probePos, probeOut, Actor.GREEN);
		probePos[1] = probeOut[1];
		probeOut[1] += peakC;
		addQuad(probePos, probeOut, Actor.RED);
		probePos[1] = probeOut[1];
		probeOut[1] += peakD;
		addQuad(probePos, probeOut, Actor.BLUE);
		probePos[0] = probePos[0] - 0.26f;
		probeOut[0] = probeOut[0] + 0.24f;
		probePos[1] = camera.boundsBox[2] + 0.5f;
		probeOut[1] = probePos[1];
		addQuad(probePos, probeOut, Actor.BLACK);
		probePos[1] += 2.0f;
		probeOut[1] = probePos[1];
		addQuad(probePos, probeOut, Actor.BLACK);
		probePos[1] += 2.0f;
		probeOut[1] = probePos[1];
		addQuad(probePos, probeOut, Actor.BLACK);
		probePos[1] += 2.0f;
		probeOut[1] = probePos[1];
		addQuad(probePos, probeOut, Actor.BLACK);
	}
	
	/**
	 * Returns the nanoseconds since the previous call, or since frame start, and restarts the
	 * count, so consecutive calls split the frame into segments.
	 */
	public long sampleNanos() {
		long now = System.nanoTime();
		long delta = now - lastFrameNanos;
		lastFrameNanos = now;
		return delta;
	}
}
