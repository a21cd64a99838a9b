/*
 * A bound Android service that plays two kinds of sound through two SoundPools: endless loops and
 * short, randomly triggered spot sounds. Commands arrive through a Messenger, and each message
 * carries the shared SoundFactory whose service command says what to do. START registers a
 * call-state listener, posts a notification, starts the loops and schedules a one-second engine.
 * Each engine tick pauses or resumes both pools for mute or an active call, queues any spots that
 * are due, then applies fading and, on timeout, tears everything down and kills the process. Each
 * spot is tracked as a SoundQueue entry from load until a delayed unload task removes it.
 */
package org.evdatia.soundbubblefree;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.SoundPool.OnLoadCompleteListener;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import org.evdatia.soundbubblefree.SoundFactory.Clock;
import org.evdatia.soundbubblefree.SoundFactory.Sound;

import java.util.ArrayList;

public class SoundService extends Service {

	/**
	 * Maximum simultaneous streams per pool; the spot limit is also used as the queue-size cap in
	 * playSpot.
	 */
	private static final int MAX_LOOP_STREAMS = 12;
	private static final int MAX_SPOT_STREAMS = 12;
	/**
	 * Engine tick period and first delay, in milliseconds.
	 */
	private static final int WAIT_LENGTH = 1000;
	/**
	 * Passed to getRandomSample for spots; playLoop overwrites it with the special of the last
	 * loop it starts.
	 */
	private int special = SoundFactory.SPECIAL_NONE;

	SoundPool soundLoopPool = null;
	SoundPool soundSpotPool = null;
	/**
	 * Static and shared; null means no START has been handled yet, which IncomingHandler uses to
	 * detect the first START.
	 */
	static SoundFactory soundFactory = null;
	boolean loading = false;
	/**
	 * Set by the call-state listener and read on each engine tick to pause playback.
	 */
	boolean phoneOffHook = false;
	private TelephonyManager telephonyManager;
	private PhoneStateListener phoneStateListener;
	private Handler spotHandler;	// Unloader
	private Handler spotEngine;		// Main Engine
	/**
	 * Holds one entry per spot loaded and not yet unloaded; its size drives the spot cap.
	 */
	private ArrayList<SoundQueue> soundQueueArray = null;

	private void startLoops() {
		// The pool is created only when absent, so RESTART after stopLoops gets a fresh pool.
		if (soundLoopPool == null)
			soundLoopPool = new SoundPool(MAX_LOOP_STREAMS, AudioManager.STREAM_MUSIC, 0);
		
		// Only loading happens here; playback begins in the load-complete listener set by
		// playLoop.
		for (Sound sound : soundFactory.getSounds())
			if (sound.isLoop() && sound.isOn())
				playLoop(sound);
	}

	/**
	 * Stop all active loops and release the loop pool.
	 */
	private void stopLoops() {
		if (soundLoopPool != null) {
			// The id stored on each loop sample is the stream id returned by play, so stop targets
			// the playing stream.
			for (Sound sound : soundFactory.getSounds()) {
				if (sound.isLoop() && sound.isOn())
					soundLoopPool.stop(sound.getSample().getSampleId());
			}
			soundLoopPool.release();
			// Nulling the pool lets startLoops build a new one and makes updateLoops a no-op.
			soundLoopPool = null;
		}
	}

	private void startSpots() {
		soundQueueArray = new ArrayList<SoundQueue>();
		// Handlers created here bind to the looper of the calling thread, the one running
		// IncomingHandler.
		spotHandler = new Handler();
		spotEngine = new Handler();
		soundSpotPool = new SoundPool(MAX_SPOT_STREAMS, AudioManager.STREAM_MUSIC, 0);
		spotEngine.postDelayed(soundTask(), WAIT_LENGTH);
	}

	private void stopSpots() {
		// Both handlers are null until startSpots has run, as when the service is destroyed
		// before START.
		if (spotEngine != null) {
			spotEngine.removeCallbacksAndMessages(null);
			spotHandler.removeCallbacksAndMessages(null);
		}
		if (soundSpotPool != null) {
			soundSpotPool.release();
			soundSpotPool = null;
		}
		// Clearing the factory makes the next START message count as the first one again.
		if (soundFactory != null)
			soundFactory = null;
	}
	
	protected Runnable soundTask() {
        return new Runnable() {
            public void run() {
            	// Rescheduling comes before the work, so an exception inside does not stop the
            	// engine; only stopSpots removes the callbacks.
            	spotEngine.postDelayed(this, WAIT_LENGTH);
				try {
					if (soundSpotPool != null) {
						// Mute or an off-hook call pauses every stream in both pools; the else
						// branch resumes them before queuing new spots.
						if (soundFactory.isMute() || phoneOffHook) {
							soundLoopPool.autoPause();
							soundSpotPool.autoPause();
						}
						else {
							soundLoopPool.autoResume();
							soundSpotPool.autoResume();
							for (Sound sound : soundFactory.getSounds())
								soundEngine(sound);
						}
						// Runs even while paused, so fading and the timeout keep advancing during
						// a call or mute.
						clockOut();
					}
				}
				catch(Exception e) {
					Log.d("Trace", "soundTask.run: "+e.getStackTrace());
				}
            }
        };
    }
    
    /**
     * Called each 1 second, decides if play sound is needed.
     */
    private void soundEngine(Sound sound) {
    	if (!sound.isLoop()) {
    		// A spot plays when a demo is pending, or when it is on and its random check passes;
    		// for example, off with demo set plays, and on without demo plays only if isRandomPlay
    		// returns true.
    		if((sound.isOn() || sound.isDemo()) && (sound.isDemo() || sound.isRandomPlay()))
    			playSpot(sound);
    	}
    }
    
  	private void playSpot(Sound sound) {
		// A sound is skipped once more than 12 entries are queued, that is, at 13 or more, but
		// clock sounds always pass.
		if (soundQueueArray.size() > MAX_SPOT_STREAMS && !sound.isClock()) {
  			Log.d("Trace", "playSpot skipped:");
		}
		else {
			OnLoadCompleteListener onLoadCompleteListener = new OnLoadCompleteListener() {
				@Override
				public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
					if (status == 0) {
						try {
							int sq = 0;
							// Finds the queue entry for the loaded sample; if none matches, sq
							// equals the list size and get throws, which the catch logs.
							while (sq < soundQueueArray.size()) {
								if (soundQueueArray.get(sq).getSampleId() == sampleId)
									break;
								sq = sq + 1;
							}
							SoundQueue soundQueue = soundQueueArray.get(sq);
							// The stream id is stored so unloadTask can stop this exact stream.
							soundQueue.setStreamId(soundPool.play(sampleId,
									soundQueue.getLeftVolume(),
									soundQueue.getRightVolume(), 0,
									soundQueue.getLoop(),
									soundQueue.getRate()));
							// The delay is duration divided by rate, times the number of plays;
							// for example, a duration of 2000 at rate 2.0 with loop 1 gives 1000 ×
							// 2 = 2000 ms.
							spotHandler.postDelayed(unloadTask(soundQueue),
									(long)((soundQueue.getDuration()/soundQueue.getRate()) * (soundQueue.getLoop()+1)));
						}
						catch(Exception e) {
				  			Log.d("Trace", "playSpot.onLoadComplete: "+e.getStackTrace());
						}
					}
					else {
			  			Log.d("Trace", "playSpot.onLoadComplete: skipped!");
					}
				}
			};
			
			// Queue the sound and load it; playback starts in onLoadComplete.
			SoundQueue soundQueue = new SoundQueue();
			soundQueue.setSoundId(sound.getId());
			// Rate and volumes are drawn once per play and kept in the entry until the sample
			// finishes loading.
			soundQueue.setRate(sound.getRandomRate());
			soundQueue.setLeftVolume(sound.getRandomLeftVolume());
			soundQueue.setRightVolume(sound.getRandomRightVolume());
			soundQueue.setLoop(sound.getLoop());
			int resourceID = sound.getRandomSample(special).getResourceID();
			soundQueue.setDuration(this, resourceID);
			// load returns the sample id that onLoadComplete later matches against the queue.
			soundQueue.setSampleId(soundSpotPool.load(this, resourceID, 1));
			soundQueueArray.add(soundQueue);
			sound.getSample().setSampleId(soundQueue.getSampleId());
			sound.setPlaying(SoundFactory.PLAYING_START);
			// Clearing demo makes a demo request play exactly once.
			sound.setDemo(false);
			// The pool keeps only the latest listener, but every spot listener does the same queue
			// lookup, so any of them serves every pending load.
			soundSpotPool.setOnLoadCompleteListener(onLoadCompleteListener);
		}
	}
  	
  	/**
  	 * Remove a short sound from the stream.
  	 */
  	protected Runnable unloadTask(final SoundQueue soundQueue) {
		return new Runnable() {
			public void run() {
				if (soundSpotPool != null)
					try {
						// The stream is stopped and the sample unloaded before the entry leaves
						// the queue, so noDuplicates still counts this entry.
						soundSpotPool.stop(soundQueue.getStreamId());
						soundSpotPool.unload(soundQueue.getSampleId());
						// With two entries for the same sound, the count is 2, so the sound stays
						// marked playing until its last entry unloads.
						if (noDuplicates(soundQueue.getSoundId()))
							soundFactory.getSound(soundQueue.getSoundId()).setPlaying(SoundFactory.PLAYING_STOP);
						soundQueueArray.remove(soundQueue);
					}
					catch(Exception e) {
			  			Log.d("Trace", "unloadTask.run: "+e.getStackTrace());
						// On failure the sound is marked stopped whatever the duplicates, and the
						// entry is dropped so it does not hold a place under the spot cap.
						soundFactory.getSound(soundQueue.getSoundId()).setPlaying(SoundFactory.PLAYING_STOP);
						soundQueueArray.remove(soundQueue);
					}
			}
	    };
	}
	
  	/** 
  	 * Called when starting the loop
  	 */
	private synchronized void playLoop(final Sound sound) {
		OnLoadCompleteListener onLoadCompleteListener = new OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				// A loop count of -1 repeats forever at priority 0.
				try {
					// The stream id is kept, since stop, setVolume and setRate take it.
					sound.getSample().setSampleId(soundPool.play(sampleId,
							sound.getLeftVolume(),
							sound.getRightVolume(),
							0, -1, sound.getRateFloat()));
				}
				catch(Exception e) {
		  			Log.d("Trace", "playLoop.onLoadComplete: "+e.getStackTrace());
				}
			}
		};
		soundLoopPool.load(this, // Context
				sound.getSample().getResourceID(),
				1); // Priority, not used.
		soundLoopPool.setOnLoadCompleteListener(onLoadCompleteListener);
		// With several loops, the special of the last one started is the one spots use.
		special = sound.getSpecial();
	}
	
	/**
	 * If has duplicate is okay. Only set playing false for last one.
	 */
	private boolean noDuplicates(int soundId) {
		int count = 0;
		for (SoundQueue sq : soundQueueArray) {
			if (sq.getSoundId() == soundId)
				count = count + 1;
		}
		// True only when exactly one queued entry has this sound id.
		return count == 1;
	}
	
	/**
	 * Update loops.
	 */
	private void updateLoops() {
		if (soundLoopPool != null) {
			for (Sound sound : soundFactory.getSounds())
				if (sound.isLoop() && sound.isOn()) {
					// Volume and rate are reapplied by stream id, which is how fade steps and
					// UPDATE changes reach running loops.
					soundLoopPool.setVolume(sound.getSample().getSampleId(), sound.getLeftVolume(), sound.getRightVolume());
					soundLoopPool.setRate(sound.getSample().getSampleId(), sound.getRateFloat());
				}
		}
	}

	/**
	 * Fade all sounds if fading.
	 * Timeout all sounds.
	 */
	private void clockOut() {
		Clock clock = soundFactory.getClock();
		if (clock.isFading()) {
			// Each tick steps the fade down, and updateLoops pushes the new levels to the loops.
			soundFactory.decFade();
			updateLoops();
		}
		// Timeout runs the same cleanup as STOP, then also ends the whole process.
		if (clock.isTimedOut()) {
			stopLoops();
			stopSpots();
			removeNotification();
			removePhoneStateListner();
			stopSelf();
			stopInterface();
		}
	}

	/**
	 * Kill process
	 */
	private void stopInterface() {
		 // Kills the app process, the activity included, not just this service.
		 Process.killProcess(Process.myPid());
	}

	@Override
	public void onCreate() {
		Log.d("Trace", "service onCreate");
	}

	@Override
	public void onDestroy() {
		Log.d("Trace", "service onDestroy");
		stopLoops();
		stopSpots();
		removeNotification();
		removePhoneStateListner();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Clients send commands through this binder to IncomingHandler.
		return messenger.getBinder();
	}

	private void removeNotification() {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(SoundFactory.NOTIFICATION_ID);
	}

	private void addNotification() {
		NotificationCompat.Builder builder =
				new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.shield)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getString(R.string.noise_neutralisation));
		Intent notificationIntent = new Intent(this, SoundBubbleActivity.class);
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// Tapping the notification reopens the activity as a launcher entry.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(contentIntent);
		NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNM.notify(SoundFactory.NOTIFICATION_ID, builder.build());

	}
	
	private void addPhoneStateListner() {
		phoneStateListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
					switch (state) {
					case TelephonyManager.CALL_STATE_OFFHOOK:
						Log.d("Trace", "phoneStateListener! OFFHOOK");
						phoneOffHook = true;
						break;
					// Ringing leaves the flag alone, so only an off-hook call pauses playback.
					case TelephonyManager.CALL_STATE_RINGING:
						Log.d("Trace", "phoneStateListener! RINGING");
						break;
					case TelephonyManager.CALL_STATE_IDLE:
						Log.d("Trace", "phoneStateListener! IDLE");
						phoneOffHook = false;
						break;
					}
			}
		};
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	private void removePhoneStateListner() {
		// The manager is null until START registered the listener.
		if (telephonyManager != null)
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

	}
	
	private class IncomingHandler extends Handler {
		
		// Handle messages from Activity
		@Override
	    public void handleMessage(Message msg) {
			// The first START is recognised by the static factory still being null before this
			// message.
			boolean firstTime = false;
	    	if (soundFactory == null)
	    		firstTime = true;
	        // The factory is replaced on every message, so later commands and ticks see the
	        // activity's current state.
	        soundFactory = (SoundFactory)msg.obj; // Use the same soundFactory object.
		    switch (soundFactory.getServiceCommand()) { // Carry out the command passed down
		    case SoundFactory.SERVICE_START: // Start (only once)
		    	// A repeated START is ignored, which avoids creating a second engine and set of
		    	// pools.
		    	if (firstTime) {
		    		Log.d("Trace", "service onChange START");
		    		addPhoneStateListner();
		    		addNotification();
		    		startLoops();
		    		startSpots();
		    	}
				break;
			case SoundFactory.SERVICE_UPDATE: // Params changed
				Log.d("Trace", "service onChange UPDATE");
	    		updateLoops();
				break;
			case SoundFactory.SERVICE_RESTART: // Properties changed on active loop
				Log.d("Trace", "service onChange RESTART");
				// Rebuilding the pool reloads each loop, so changed samples take effect.
				stopLoops();
				startLoops();
				break;
			case SoundFactory.SERVICE_STOP: // Kill and clean up
				Log.d("Trace", "service onChange STOP");
				stopLoops();
				stopSpots();
				removeNotification();
				removePhoneStateListner();
				stopSelf();
				break; 
			}
		}
	}
	
	static final int MSG_REGISTER_CLIENT = 1;
	static final int MSG_UNREGISTER_CLIENT = 2;
	static final int MSG_SET_VALUE = 3;
	/**
	 * The Messenger's handler is created with the service instance, so messages are handled on
	 * that thread's looper.
	 */
	final Messenger messenger = new Messenger(new IncomingHandler());

}
