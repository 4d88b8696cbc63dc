package com.weltarel.catchtheshapeshifter;

import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The AudioThread class implements a separate music and sound effects processor for the game.
 */
public class AudioThread extends Thread 
{
    // game view for dependent resources
    private GameView gameView;
    // audio manager for dependent resources
    AudioManager audioManager;
    // the thread loop keeps running while this is set
    private boolean running;

	/// master state variables

    // state machine for the post-pause restore and termination of the audio service
	MasterState masterState;
	// commands are processed only while this is set
	private boolean masterActive;
    // state holder for the audio focus enable and release callbacks
    AudioFocusListener focusListener;
    // state holder for the audio output disable callback
    NoisyAudioReceiver noisyReceiver;
    // report when a noisy channel change occurs to stop the output
    private IntentFilter noisyFilter;

	/// music playback variables

	// music start flag
	public boolean becameNoisy;
    // coordinates music playback when the source is set with callback events
    MusicPlayerListener musicListener;
    // Android media player for music playback
    MediaPlayer musicPlayer;
    // counts sequential failed file reads in an attempt to load the music source
    int loadRetries;
    // looping flag for the music playback
    public boolean musicLooping;
    // set looping flag for the next media entry
    public boolean pendingLooping;
    // next media set to prepare for playback
    public boolean musicPending;
    // volume fade step per cycle
    public float fadeStep;
    // current music volume of a playing music source
    public float musicVolume;
    // volume for the next media entry
    public float pendingVolume;
    // volume the music fades towards
    public float targetVolume;
    // default volume of the requested track
    public float requestedVolume;
    // music playback enabled
    public boolean musicEnabled;
    // state machine for user and event driven control and timed changes
    MusicState musicState;
    // requested state of music when pause is requested
    private MusicState musicStateBeforePause;
    // music is paused
    public boolean musicPaused;
    // playback of the current source has been started
    public boolean playbackStarted;
    // player ready flag, checked before starting playback
    public boolean playerPrepared;
    // if the source has been set
    public boolean musicSourceSet;
    // music player released and not active state
    private boolean musicReleased;

	/// sound fx variables

    // service to mix all FX in the game
    private SoundPool soundPool;
	// initial sounds loading complete
	public boolean soundsLoaded;
    // sound pool failure counter
    private int loadFailures;
    // play back sound fx
    public boolean soundEnabled;
	// sound effects playback state for timer and messages assignment
	private SoundFxState soundState;
    // sound pool has been released at the end of the thread
    private boolean soundStopped;
	// frames to wait before replaying pending sounds
	private int fxTimer;
	// track timed checks for playback 
	private int musicTimer;

	// current playback waiting period based on the thread state
	private long sleepMs;
	// source media to load and the optimal volume for that bit of music 
	private VolumeEntry[] musicTracks;
	// music asset requested to play next
	public String requestedMusic;
	// the music entry source that is in the assets directory 
	public String loadedMusic;
	// sound effect assets and their playback state
	private PlaybackSlot[] soundEffects;
	// the sound pool has been auto-paused
	public boolean soundPoolPaused;

    // command queue to provide updates for the active state
	private Queue commandQueue;


	/**
	 * Create a new audio thread
	 *
	 * @param label thread name
	 * @param view  menu and board layout
	 * @param audio device audio control
	 */
	AudioThread(String label, GameView view, AudioManager audio)
	{
		// pass name for thread identification 
		super(label);

		/// construct management members 

		gameView = view;
		audioManager = audio;

		if (audioManager != null)
		{
			// Without an AudioManager running stays false, so run skips the loop and only
			// releases.
			running = true;
			masterState = MasterState.kMasterInit;
			masterActive = true;
		}
		else
		{
			// mark disabled
			masterState = MasterState.kMasterFail;
			masterActive = false;
		}
        // set up audio listeners 
		focusListener = new AudioFocusListener(this);
		noisyReceiver = null;
		noisyFilter = null;
		
		becameNoisy = false;
		
		/// construct music controller

		musicListener = null;
		musicPlayer = null;
		loadRetries = 0;
		musicLooping = true;
		pendingLooping = true;
		musicPending = false;
		fadeStep = 0.03f;
		musicVolume = 0f;
		pendingVolume = 0f;
		targetVolume = 0.8f;
		requestedVolume = 0.8f;
		musicEnabled = true;
		musicState = MusicState.kMusicInit;
		musicStateBeforePause = MusicState.kMusicInit;
		musicPaused = false;
		playbackStarted = false;
		playerPrepared = false;
		musicSourceSet = false;
		musicReleased = false;
		
		/// construct sound effects composer

		soundPool = null;
		soundsLoaded = false;
		loadFailures = 0;
		soundEnabled = true;
		soundState = SoundFxState.kSoundFXInit;
		soundStopped = false;

		sleepMs = 16;

        /// define source arrays

		/// music playlist

		musicTracks = new VolumeEntry[]
		{
			new VolumeEntry(this, "m/menu.ogg", 1.f),		// entry 0
			new VolumeEntry(this, "m/retry.ogg", 1.f),		// entry 1
			new VolumeEntry(this, "m/victory.ogg", 0.8f),	// entry 2
			new VolumeEntry(this, "m/ice.ogg", 1.f),		// entry 3
			new VolumeEntry(this, "m/machines.ogg", 1.f),	// entry 4
			new VolumeEntry(this, "m/journey.ogg", 1.f),	// entry 5
			new VolumeEntry(this, "m/return.ogg", 1.f),		// entry 6
			new VolumeEntry(this, "m/jungle.ogg", 0.9f),	// entry 7
			new VolumeEntry(this, "m/time.ogg", 1.f),		// entry 8
			new VolumeEntry(this, "m/scary.ogg", 1.f),		// entry 9
			new VolumeEntry(this, "m/alien.ogg", 1.f),		// entry 10
			new VolumeEntry(this, "m/calm.ogg", 1.f),		// entry 11
			new VolumeEntry(this, "m/classical.ogg", 1.f),	// entry 12
			new VolumeEntry(this, "m/groove.ogg", 1.f),		// entry 13
			new VolumeEntry(this, "m/horizon.ogg", 1.f),	// entry 14
			new VolumeEntry(this, "m/sea.ogg", 1.f),		// entry 15
			new VolumeEntry(this, "m/suspense.ogg", 1.f),	// entry 16
			new VolumeEntry(this, "m/type.ogg", 1.f),		// entry 17
			new VolumeEntry(this, "m/mechanical.ogg", 1.f),	// entry 18
			new VolumeEntry(this, "m/calling.ogg", 1.f),	// entry 19
			new VolumeEntry(this, "m/forest.ogg", 1.f),		// entry 20
			new VolumeEntry(this, "m/choir.ogg", 1.f),		// entry 21
			new VolumeEntry(this, "m/victory2.ogg", 1.f)	// entry 22
		};

		/// audio resources

		soundEffects = new PlaybackSlot[]
		{
			new PlaybackSlot(this, "s/fclick3.ogg", 0, true),	// entry 0
			new PlaybackSlot(this, "s/bclick.ogg", 0, true)	,	// entry 1
			new PlaybackSlot(this, "s/explode.ogg", 0, false),	// entry 2
			new PlaybackSlot(this, "s/hit6.ogg", 0, false),		// entry 3
			new PlaybackSlot(this, "s/miss4.ogg", 0, false),	// entry 4
			new PlaybackSlot(this, "s/pop2.ogg", 0, false),		// entry 5
			new PlaybackSlot(this, "s/pop.ogg", 0, false),		// entry 6
			new PlaybackSlot(this, "s/powerup.ogg", 0, false),	// entry 7
			new PlaybackSlot(this, "s/tictac02.ogg", 0, true),	// entry 8
			new PlaybackSlot(this, "s/life.ogg", 0, false),		// entry 9
			new PlaybackSlot(this, "s/lost2.ogg", 0, true),		// entry 10
			new PlaybackSlot(this, "s/win.ogg", 0, true),		// entry 11
			new PlaybackSlot(this, "s/locked.ogg", 0, false),	// entry 12
			new PlaybackSlot(this, "s/unlocked.ogg", 0, false),	// entry 13
			new PlaybackSlot(this, "s/start3.ogg", 0, true),	// entry 14
			new PlaybackSlot(this, "s/secret.ogg", 0, true)		// entry 15
		};
		
		/// event messages

		commandQueue = new ConcurrentLinkedQueue();
	}


    /**
     * Play a sound effect from the soundEffects array.
     * @param soundId index of the sound source in the soundEffects array
     * @param leftVolume left channel volume
     * @param rightVolume right channel volume
     */
	private void playSound(int soundId, float leftVolume, float rightVolume)
	{
		if (soundId >= 0 && soundId < soundEffects.length)
		{
			final PlaybackSlot entry = soundEffects[soundId];
			final int key = entry.sampleId;
			// A key of 0 marks a sound that never loaded or was unloaded, and such requests are
			// dropped.
			if (key != 0)
			{
				// Both channel volumes are capped at 1.0 before being stored for replays.
				if (leftVolume > 1.f)
				{
					leftVolume = 1.f;
				}
				if (rightVolume > 1.f)
				{
					rightVolume = 1.f;
				}
				entry.leftVolume = leftVolume;
				entry.rightVolume = rightVolume;
				// Slots with non-zero priority stay marked pending until play returns a stream, so
				// replaySounds retries them every 16 cycles. Priority 0 sounds are tried only
				// once.
				entry.pending = (entry.priority != 0);

				if (soundEnabled && soundState == SoundFxState.kSoundFXPlaying)
				{
					if (entry.singleStream)
					{
						// A single-stream slot keeps one stream: the previous stream is stopped
						// before a new one starts.
						if (entry.streamId != 0)
						{
							soundPool.stop(entry.streamId);
						}
					}
					// play returns 0 when no stream could start; streamId then holds 0 and the
					// entry stays pending.
					entry.streamId = soundPool.play(key, leftVolume, rightVolume, 0, entry.priority, 1.f);
					if (entry.streamId != 0)
					{
						entry.pending = false;
					}
				}
			}
		}
	}


	/**
	 * Set up the next music track
	 * @param musicId index of the file in the musicTracks array
	 * @param loop flag that the audio should play through again
	 * @param volume the volume modifier if no finer value is provided
	 */
	private void playMusic(int musicId, boolean loop, float volume)
	{
		// 23 matches the number of entries in musicTracks.
		if (musicId < 23)
		{
			final VolumeEntry next = musicTracks[musicId];
			requestedMusic = next.name;
			musicPending = true;
			pendingLooping = loop;

			if (musicState != MusicState.kMusicDisabled)
			{
				requestedVolume = next.volume;
				// A volume below 1.0 overrides the track's own level; 1.0 or more uses the track
				// default, for example 0.8 for entry 2.
				if (volume < 1.f)
				{
					pendingVolume = volume;
				}
				else
				{
					pendingVolume = next.volume;
				}
				// A playing track is faded to 0 first. monitorMusic then stops the player and
				// returns to kMusicInit, and loadMusicSource picks up the pending track. At 0.03
				// per cycle a full-volume track takes 34 cycles.
				if (musicState == MusicState.kMusicPlaying)
				{
					// fade out the current track first
					targetVolume = 0f;
				}
				else
				{
					musicState = MusicState.kMusicInit;
				}
				fadeStep = 0.03f;
			}
		}
	}
	
	
	/**
	 * Pause the music, either immediately or by fading it out
	 *
	 * @param immediate flag the source to suspend and silence without a lengthy fade 
	 */
	void pauseMusic(boolean immediate)
	{
		if (!musicPaused && musicState != MusicState.kMusicIdle && musicState != MusicState.kMusicDisabled)
		{
			musicPaused = true;
			// save current state for when the game is resumed 
			musicStateBeforePause = musicState;
			// Only a player that is actually playing is paused at once. Every other case goes
			// through the fade state, which settles in kMusicPaused.
			if (immediate && playerPrepared && playbackStarted && musicPlayer != null  && musicPlayer.isPlaying())
			{
				// pause now and set internal volume to zero 
				musicPlayer.pause();
				musicVolume = 0f;
				musicPlayer.setVolume(musicVolume, musicVolume);
				musicState = MusicState.kMusicPaused;
			}
			else
			{
				// start to fade out the music 
				musicState = MusicState.kMusicPausedFade;
			}
		}
	}


	/**
	 * Resume paused music
	 *
	 * @param restoreVolume flag for the media source to set the volume immediately to the target value
	 */
	final void resumeMusic(boolean restoreVolume)
	{
		if (musicPaused && musicEnabled && musicState != MusicState.kMusicIdle && musicState != MusicState.kMusicDisabled)
		{
			musicPaused = false;

			// return to previous state 
			musicState = musicStateBeforePause;
			// Only a prepared, active player is restarted. Otherwise the restored state carries on
			// from where the state machine left it.
			if (playerPrepared && musicPlayer != null && playbackStarted)
			{
				// restart music if still playing 
				if (musicState == MusicState.kMusicPlaying)
				{
					musicPlayer.start();
					// skip the volume fade
					if (restoreVolume)
					{
						musicVolume = targetVolume;
						musicPlayer.setVolume(targetVolume, targetVolume);
					}
				}
			}
		}
	}

	
	/**
	 * Release all audio player resources
	 */
	private void releaseAudio()
	{
		if (noisyReceiver != null && gameView != null)
		{
            // The receiver is unregistered only while a gameView is present.
            gameView.activity.unregisterReceiver(noisyReceiver);
            noisyReceiver = null;
		}

        // These flags make each release run at most once.
        if (!musicReleased)
		{
			// stop the service when no client is available 
            releaseMusicPlayer();
            musicReleased = true;
		}
        if (!soundStopped)
        {
            releaseSoundPool();
            soundStopped = true;
        }
        if (hasAudioFocus)
		{
            audioManager.abandonAudioFocus(focusListener);
            hasAudioFocus = false;
        }
	}

	
	/**
	 * To use audio a permit is required from the OS for the duration of the playback
	 */
	private void requestFocus()
	{
	    // request permanent focus
	    if (audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
	    {
	        hasAudioFocus = true;

			// The receiver and filter are created once and reused on every grant.
			if (noisyReceiver == null)
			{
				noisyReceiver = new NoisyAudioReceiver(this);
			}
		    if (noisyFilter == null)
			{
				noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
			}
        
		    // register the event receivers with the activity context window to allow input from system broadcasts and from the player 
		    if (gameView != null)
		    {
				gameView.activity.registerReceiver(noisyReceiver, noisyFilter);
			}

			masterActive = true;
            // Returns to the normal cycle after a refused request had set 960 ms.
            sleepMs = 16L;
			masterState = MasterState.kMasterRun;
	    }
	    else
		{
			// retry later with a longer wait
			sleepMs = 960L;
		}
	}


    // audio focus has been granted
	boolean hasAudioFocus;


    /**
     * Select the audio subsystem requiring update and call the processors for each media type.
     */
	private void tick()
	{
		updateMusic();
		updateSoundFx();
	}

	
	/**
	 * Create and load the sound pool, and periodically replay pending sounds.
	 */
	private void updateSoundFx()
	{
		switch (soundState)
		{
			case kSoundFXPlaying:
			{
				--fxTimer;
				// fxTimer is reset to 15 and fires when it drops below 0, so pending sounds are
				// replayed every 16 cycles.
				if (fxTimer < 0)
				{
					// replay the sounds that did not start yet
					fxTimer = 15;
					replaySounds();
				}
				break;
			}
			case kSoundFXFail:
			case kSoundFXPaused:
			case kSoundFXDisabled:
			{
				break;
			}
			default:
			{
				if (soundPool == null)
				{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					{
						soundPool = new SoundPoolFactory(this).createSoundPool();
					}
					else
					{
						// Before Lollipop the legacy constructor is used, with at most 6
						// simultaneous streams.
						soundPool = new SoundPool(6, AudioManager.STREAM_MUSIC, 0);
					}
					soundPoolPaused = false;
				}
				if (!soundsLoaded)
				{
					if (loadSounds() <= 0)
					{
						++loadFailures;
						// Six failed load passes, one per cycle, leave sound effects in
						// kSoundFXFail until sound is disabled and enabled again.
						if (loadFailures > 5)
						{
							soundState = SoundFxState.kSoundFXFail;
						}
					}
					else
					{
						fxTimer = 15;
						soundPoolPaused = false;
						soundState = SoundFxState.kSoundFXPlaying;
					}
				}
			}
		}
	}


	/**
	 * Pause all sound effects without stopping and preserving the state to resume playback.
	 */
	final void pauseSoundFx()
	{
		if (!soundPoolPaused && soundPool != null)
		{
			// OS release MediaPlayer and FX resources for another app ( avoid
			// hogging audio )
			soundPool.autoPause();
			soundState = SoundFxState.kSoundFXPaused;
			soundPoolPaused = true;
		}
	}


	/**
	 * Resume sound effects playback after app is again foreground.
	 */
	final void resumeSoundFx()
	{
		if (soundPoolPaused)
		{
			if (soundPool != null)
			{
				// OS recovered resources, resume previous playback
				soundPool.autoResume();
				// A value of 0 makes the next decrement drop below 0, so pending sounds replay at
				// once.
				fxTimer = 0;
				soundState = SoundFxState.kSoundFXPlaying;
			}
			else
			{
				// begin playback process from the start
				soundState = SoundFxState.kSoundFXInit;
			}
			soundPoolPaused = false;
		}
	}


	/**
	 * Stop all sounds and release the sound pool.
	 */
	final void releaseSoundPool()
	{
		// Streams are stopped before sounds are unloaded and the pool is released, because the
		// stop calls need the pool.
		stopAllSounds();
		if (soundPool != null)
		{
			if (soundsLoaded)
			{
				unloadSounds();
				soundsLoaded = false;
			}
			soundPool.release();
			soundPool = null;
		}
		// kSoundFXInit lets updateSoundFx rebuild the pool unless the caller sets another state
		// afterwards.
		soundState = SoundFxState.kSoundFXInit;
	}


	/**
	 * Advance the music state machine.
	 */
	private void updateMusic()
	{
		switch (musicState)
		{
			case kMusicInit:
			{
				createMusicPlayer();
				break;
			}
			case kMusicReady:
			{
				// existing player is reset and ready for the next set up call
				musicState = MusicState.kMusicRequestWait;
				break;
			}
			case kMusicRequestWait:
			{
				loadMusicSource();
				break;
			}
			case kMusicPrepare:
			{
				// The state waits here, rechecking each cycle, until playerPrepared is true.
				if (playerPrepared)
				{
					// start playback of the prepared source
					musicPlayer.start();
					// set a repeat flag
					musicPlayer.setLooping(musicLooping);
					// musicVolume comes from the pending volume set in loadMusicSource, and the
					// fade runs from there towards targetVolume.
					musicPlayer.setVolume(musicVolume, musicVolume);
					// monitor music playthread while it is active
					musicTimer = 300;
					musicPaused = false;
					playbackStarted = true;
					musicState = MusicState.kMusicPlaying;
				}
				break;
			}
			case kMusicPlaying:
			{
				monitorMusic();
				break;
			}
			case kMusicPausedFade:
			{
				fadeOutMusic();
				break;
			}
			default:
			{
				break;
			}
		}
	}


	/**
	 * Create or reset the media player used to play music.
	 */
	private void createMusicPlayer()
	{
		if (musicPlayer == null)
		{
			musicPlayer = new MediaPlayer();
		}
		else
		{
			// An existing player is reset and reused rather than recreated; reset returns it to
			// idle so a new data source can be set.
			musicPlayer.reset();
		}
		if (musicListener == null)
		{
			musicListener = new MusicPlayerListener(this);
		}
		// Stream type and listeners are applied again after every reset.
		musicPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		musicPlayer.setOnErrorListener(musicListener);
		musicPlayer.setOnCompletionListener(musicListener);
		musicPlayer.setOnPreparedListener(musicListener);

		playerPrepared = false;
		musicSourceSet = false;
		playbackStarted = false;
		musicPaused = false;
		musicState = MusicState.kMusicReady;
	}


	/**
	 * Assign the selected audio track to the handler.
	 */
	private void loadMusicSource()
	{
		if (!musicPaused)
		{
			if (musicPending && requestedMusic != null && !requestedMusic.isEmpty())
			{
				// reset retries if the track changed 
				if (loadedMusic == null || !loadedMusic.equals(requestedMusic))
				{
					loadedMusic = requestedMusic;
					loadRetries = 0;
				}
				// Retries count failed opens here and stalled playback in monitorMusic. Beyond 5
				// the player is discarded and music stays idle until another track is requested; a
				// new track name resets the count.
				if (loadRetries > 5)
				{
					// give up and release the player
					discardMusicPlayer();
				}
				else
				{
					// prepare the next track for playback 
					FileDescriptor fdAsset = null;
					AssetFileDescriptor afAsset = null;
					long startOffset = 0;
					long byteLength = 0;
					try
					{
						if (gameView != null)
						{
							afAsset = gameView.getContext().getAssets().openFd(loadedMusic);
							fdAsset = afAsset.getFileDescriptor();
							startOffset = afAsset.getStartOffset();
							byteLength = afAsset.getLength();
						}
						// byteLength stays 0 without a gameView or for an empty asset, and that
						// counts as a retry on the next cycle.
						if (byteLength > 0)
						{
							// set the next piece to play 
							musicPlayer.setDataSource(fdAsset, startOffset, byteLength);
							// data source is now set and ready to play through the track to the end
							musicLooping = pendingLooping;
							musicVolume = pendingVolume;
							targetVolume = requestedVolume;
							musicPending = false;
							musicPaused = false;
							musicSourceSet = true;
							playbackStarted = false;
							musicState = MusicState.kMusicPrepare;
							musicPlayer.prepareAsync();
						}
						else
						{
							// file isn't ready
							++loadRetries;
						}
						// the player keeps its own copy of the descriptor
						if (afAsset != null)
						{
							afAsset.close();
						}
					}
					catch (IOException e)
					{
						// Either failure leaves the state in kMusicRequestWait, so the open is
						// retried on the next cycle.
						++loadRetries;
					}
				}
			}
		}
	}


	/**
	 * Fade the music towards the target volume and check that it is still playing.
	 */
	private void monitorMusic()
	{
		if (musicPlayer != null && playbackStarted)
		{
			--musicTimer;
			// Playback is checked every 301 cycles, about 4.8 s at 16 ms per cycle.
			if (musicTimer < 0)
			{
				// ensure music is still playing at the desired level of volume 
				musicTimer = 300;
				// restart the player if something prevented it from playing 
				if (!playerPrepared || !musicPlayer.isPlaying())
				{
					// musicPending is set again so the same track is reloaded after the player is
					// rebuilt. The unchanged name keeps loadRetries counting towards the limit.
					++loadRetries;
					musicPending = true;
					musicState = MusicState.kMusicInit;
					return;
				}
			}

			final float target = targetVolume;
			final float current = musicVolume;
			if (current != target)
			{
				float next = 0f;
				final float frame = fadeStep;
				if (current < target)
				{
					next = current + frame;
					// clamp for applying the fade function over an unknown time 
					if (next > target)
					{
						next = target;
					}
				}
				else
				{
					next = current - frame;
					if (next < target)
					{
						next = target;
					}
				}
				musicVolume = next;
				// A volume at or below zero, or an inactive player, stops playback instead of
				// setting the volume. This is how both a track switch and a fade to silence end.
				if (next > 0 && playerPrepared)
				{
					musicPlayer.setVolume(next, next);
				}
				else
				{
					// faded to silence, stop the player
					stopMusicPlayer();
				}
			}
			else if (current <= 0f)
			{
				// fade to silence then terminate loop until new play request
				stopMusicPlayer();
			}
		}
		else
		{
			// player missing or not started, reinitialize
			playbackStarted = false;
			playerPrepared = false;
			musicPaused = false;
			musicState = MusicState.kMusicInit;
		}
	}


	/**
	 * Stop playback
	 */
	private void stopMusicPlayer()
	{
		if (playbackStarted && musicPlayer != null && playerPrepared)
		{
			// for this case there is only one clip to play at a time and there is not resume state in the background
			if (musicPlayer.isPlaying())
			{
				musicPlayer.stop();
			}
			// enforce quiet
			musicPlayer.setVolume(0, 0);
			musicVolume = 0f;
		}
		// reset flags to begin next request
		playbackStarted = false;
		musicPaused = false;
		musicSourceSet = false;
		// kMusicInit rebuilds the player, which then waits in kMusicRequestWait until a track is
		// pending.
		musicState = MusicState.kMusicInit;
	}

	
	/**
	 * Reduce the volume to support Pause and Resume but maintain the playback state.
	 */
	private void fadeOutMusic()
	{
		// Step per cycle: from 0.8 the fade reaches 0 and pauses after 20 cycles.
		final float fadeLevel = 0.04f;
		float current = musicVolume;

		if (playbackStarted && musicPlayer != null && playerPrepared)
		{
			if (musicPlayer.isPlaying())
			{
				current -= fadeLevel;
				if (current <= 0f)
				{
					// faded out, pause the player
					musicPlayer.pause();
					musicState = MusicState.kMusicPaused;
					current = 0f;
				}
			}
			else
			{
				// the player ended up in an unexpected state, synchronize states and complete the fade out effect
				musicState = MusicState.kMusicPaused;
				current = 0f;
			}
			// set the determined volume
			musicVolume = current;
			musicPlayer.setVolume(current, current);
		}
		else
		{
			// Without a started player there is nothing to fade, so the state goes straight to
			// paused.
			musicState = MusicState.kMusicPaused;
		}
	}


	/**
	 * Stop and release the MediaPlayer service.
	 */
	final void releaseMusicPlayer()
	{
		if (musicPlayer != null)
		{
			if (playbackStarted && musicPlayer.isPlaying())
			{
				musicPlayer.stop();
			}

			musicPlayer.reset();
			musicPlayer.release();
			musicPlayer = null;
		}
		// flag the player is not prepared, do not modify the fade state, and pause is dependent on Pause and Resume message
		playbackStarted = false;
		playerPrepared = false;
		musicSourceSet = false;
		musicPaused = false;

		// disable music playback until the interface is re-activated by the user 
		musicState = MusicState.kMusicDisabled;
	}


	/**
	 * Stop and release the MediaPlayer service when the source failed to load.
	 */
	private void discardMusicPlayer()
	{
		// Unlike releaseMusicPlayer, this leaves music enabled in kMusicIdle, so a later play
		// request starts over with a new player.
		if (musicPlayer != null)
		{
			musicPlayer.reset();
			musicPlayer.release();
			musicPlayer = null;
		}
		// flag the player is not prepared, do not modify the fade state, and pause is dependent on Pause and Resume message
		playbackStarted = false;
		playerPrepared = false;
		musicSourceSet = false;
		musicPaused = false;

		// stay idle until another track is requested
		musicState = MusicState.kMusicIdle;
	}


	/**
	 * Interpret supplied messages to manipulate the audio player.
	 */
	private void drainCommands()
	{
		// The count is taken before polling, so commands posted while draining wait for the next
		// cycle and a steady stream of posts cannot hold this loop. Events polled while
		// masterActive is false are dropped, not kept.
		int limit = commandQueue.size();
		EventType type;
		boolean on;
		GameEvent event;
        boolean immediate;
		while (--limit >= 0)
		{
			event = (GameEvent) commandQueue.poll();
			if (masterActive)
			{
				if (event == null)
				{
					continue;
				}
				type = event.type;
				on = event.flag;
				// Event fields are reused per type: flag selects on or off (pause or resume,
				// enable or disable, looping), isHandled selects an immediate pause or volume
				// restore, code is a track or sound index, x a volume and y a second volume.
				immediate = event.isHandled;
				switch (type)
				{
					case kSoundFXPlay:
					{
						if (soundEnabled)
						{
							playSound(event.code, event.x, event.y);
						}
						break;
					}
					case kSoundFXPause:
					{
						if (soundEnabled)
						{
							if (on)
							{
								pauseSoundFx();
							}
							else
							{
								resumeSoundFx();
							}
						}
						break;
					}
					case kSoundFXStop:
					{
						stopSound(event.code);
						break;
					}
					case kSoundFXStopAll:
					{
						stopAllSounds();
						break;
					}
					case kSoundFXEnable:
					{
						if (on)
						{
							if (!soundEnabled)
							{
								soundEnabled = true;
								// kSoundFXInit makes updateSoundFx create and load the pool on the
								// next tick.
								soundState = SoundFxState.kSoundFXInit;
							}
						}
						else
						{
							// Release first, then mark disabled: releaseSoundPool leaves
							// kSoundFXInit, which would rebuild the pool on the next tick.
							releaseSoundPool();
							soundEnabled = false;
							soundState = SoundFxState.kSoundFXDisabled;
						}
						break;
					}
					case kMusicPlay:
					{
						if (musicEnabled)
						{
							// prepare to switch music
							playMusic(event.code, on, event.x);
						}
						break;
					}
					case kMusicPause:
					{
						if (musicEnabled)
						{
							if (on)
							{
								pauseMusic(immediate);
							}
							else
							{
								resumeMusic(immediate);
							}
						}
						break;
					}
					case kSoundPauseAll:
					{
						if (musicEnabled)
						{
							if (on)
							{
								pauseMusic(immediate);
							}
							else
							{
								resumeMusic(immediate);
							}
						}
						if (soundEnabled)
						{
							if (on)
							{
								pauseSoundFx();
							}
							else
							{
								resumeSoundFx();
							}
						}
						break;
					}
					case kMusicStop:
					{
						releaseMusicPlayer();
						// releaseMusicPlayer leaves kMusicDisabled. Overriding it with kMusicIdle
						// keeps music enabled, and a later play request moves it back to
						// kMusicInit.
						musicState = MusicState.kMusicIdle;
						break;
					}
					case kMusicEnable:
					{
						if (on)
						{
							if (!musicEnabled)
							{
								musicEnabled = true;
								musicPaused = false;
								playerPrepared = false;
								playbackStarted = false;
								musicState = MusicState.kMusicInit;
							}
						}
						else
						{
							// releaseMusicPlayer leaves kMusicDisabled, and only an enable command
							// returns the state to kMusicInit.
							releaseMusicPlayer();
							musicEnabled = false;
						}
						break;
					}
					case kMusicVolume:
					{
						if (musicEnabled)
						{
							targetVolume = event.x;
							// With flag set the step becomes 1.0, so monitorMusic reaches any
							// target between 0 and 1 on its next tick because it clamps. Otherwise
							// 0.04 per tick takes about 20 ticks from 0.8 to 0.
							if (on)
							{
								// quicker fade
								fadeStep = 1.0f;
							}
							else
							{
								fadeStep = 0.04f;
							}
						}
						break;
					}
					case kMusicLoop:
					{
						if (musicEnabled && musicPlayer != null)
						{
							// only set looping if new flag differs and the player exists. exit early when new looping is not different
							if (musicLooping == on)
							{
								break;
							}

							musicLooping = on;
							// An unprepared player gets the flag when kMusicPrepare calls
							// setLooping.
							if (playbackStarted)
							{
								musicPlayer.setLooping(musicLooping);
							}
						}
						break;
					}
					case kSoundEnd:
					{
						// Guarding on running means a repeated end request sends no second
						// confirmation.
						if (running)
						{
							// stop the audio service
							terminate();
							// acknowledge the app context is shutting down
							GameEvent message = GameEvent.obtain();
							message.type = EventType.kSoundEndConfirm;
							GameThread.instance.enqueueMessage(message);
						}
					}
					default:
					{
						break;
					}
				}
			}
		}
	}
	
	
	/**
	 * Initialize and buffer the set of non-music audio resources.
	 */
	int loadSounds()
	{
		int total = 0;
		if (soundPool != null)
		{
			final int max = soundEffects.length;

			PlaybackSlot entry;
			int i;
			FileDescriptor fdAsset;
			AssetFileDescriptor afAsset = null;
			long startOffset;
			long byteLength;
			for (i = 0; i < max; ++i)
			{
				entry = soundEffects[i];
				fdAsset = null;
				startOffset = 0;
				byteLength = 0;
				try
				{
					if (gameView != null)
					{
						afAsset = gameView.getContext().getAssets().openFd(entry.name);
						fdAsset = afAsset.getFileDescriptor();
						startOffset = afAsset.getStartOffset();
						byteLength = afAsset.getLength();
					}
					if (fdAsset != null)
					{
						// load returns the id that playSound passes to play. The pool loads
						// asynchronously, so an early play may return 0 and, for prioritized
						// slots, is retried by replaySounds.
						entry.sampleId = soundPool.load(fdAsset, startOffset, byteLength, 1);
						// the pool keeps its own copy of the descriptor
						afAsset.close();
					}

				}
				catch (IOException e)
				{
					entry.sampleId = 0;
					continue;
				}
				++total;
			}
			// One loaded entry is enough to mark the set as loaded, so entries that failed are not
			// loaded again.
			if (total > 0)
			{
				soundsLoaded = true;
			}
		}
		return total;
	}


	/**
	 * Stop playback of a given resource.
	 *
	 * @param index index of the resource in the soundEffects array
	 */
	void stopSound(int index)
	{
		if (index >= 0 && index < soundEffects.length)
		{
			final PlaybackSlot next = soundEffects[index];
			final int key = next.streamId;
			if (soundPool != null && key != 0)
			{
				soundPool.stop(key);
			}
			next.reset();
		}
	}


	/**
	 * Queue a command for processing on the next cycle.
	 *
	 * @param message audio command from the game engine
	 */
	public void postCommand(GameEvent message)
	{
		// The queue is a ConcurrentLinkedQueue, so other threads may post; the command is handled
		// on this thread in drainCommands.
		commandQueue.add(message);
	}

	
	/**
	 * Unload all the sounds from the sound pool.
	 */
	void unloadSounds()
	{
		final int max = soundEffects.length;
		
		PlaybackSlot entry;
		for (int i = 0; i < max; ++i)
		{
			entry = soundEffects[i];
			if (soundPool != null)
			{
				soundPool.unload(entry.sampleId);
			}

			// A zero key makes playSound ignore the slot until the sounds are loaded again.
			entry.sampleId = 0;
			entry.reset();
		}
		soundsLoaded = false;
	}


	/**
	 * Replay the sounds whose playback is still pending
	 */
	void replaySounds()
	{
		if (soundPool != null)
		{
			final int max = soundEffects.length;
			
			PlaybackSlot entry;
			for (int i = 0; i < max; ++i)
			{
				entry = soundEffects[i];
				if (entry.pending)
				{
					playSound(i, entry.leftVolume, entry.rightVolume);
				}
			}
		}
	}


	/**
	 * Stop all sound effects
	 */
	void stopAllSounds()
	{
		final int max = soundEffects.length;
		
		PlaybackSlot entry;
		int key;
		for (int i = 0; i < max; ++i)
		{
			entry = soundEffects[i];
			key = entry.streamId;
			if (soundPool != null && key != 0)
			{
				soundPool.stop(key);
			}
			entry.reset();
		}
	}


	/**
	 * Disable the thread in order to close it.
	 */
	public void terminate()
	{
		// run finishes its current cycle, then leaves the loop and calls releaseAudio.
		masterActive = false;
		running = false;
		masterState = MasterState.kMasterEnd;
	}


    /**
     * Thread loop: process commands and update audio until terminated, then release resources.
     */
	@Override
	public final void run()
	{
		while (running)
		{
			// Commands are drained before the state machine, so a terminate or pause posted during
			// the sleep takes effect in this same cycle.
			drainCommands();

			switch (masterState)
			{
				case kMasterRun:
				{
					tick();
					break;
				}
				case kMasterFail:
				case kMasterEnd:
				{
					break;
				}
				default:
				{
                        // kMasterInit lands here. requestFocus moves to kMasterRun once focus is
                        // granted; otherwise it is retried after 960 ms.
                        requestFocus();
				}
			}

			if (running)
			{
				// perform actions until the thread is sent a disconnect message
				try
				{
					sleep(sleepMs);
				}
				catch (InterruptedException ex)
				{
					// An interrupt only cuts this sleep short; the loop keeps running until
					// running is cleared.
					ex.printStackTrace();
				}
			}
		}

		// Runs once after the loop. It is also reached at once when the constructor had no
		// AudioManager, since running then stays false.
		releaseAudio();
	}
}
