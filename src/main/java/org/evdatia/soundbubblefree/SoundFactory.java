/*
 * Holds the sound buttons, each with its samples and playback settings, plus state shared by all
 * of them: mute, a fade factor derived from master volume, a service command and a sleep timer.
 * Each Sound works out its own left and right gain, rate, chance of playing and sample choice.
 * These read the factory's fade and mute fields, so changing them affects every sound. Clock
 * sounds (special 3) keep exact gain and rate and play only at the top of the hour. Clock turns a
 * seek-bar position into a timeout and reports when to fade and when time is up.
 */
package org.evdatia.soundbubblefree;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Random;

/**
 * <code>SoundFactory</code> class provides all of the views for the <code>Activity</code>, lots of local
 * variables, and provides setter/getter methods for the Activity component.
 * 
 */
public class SoundFactory {
	/**
	 * One sound button with its settings; volume, balance, rate and frequency start at 50.
	 */
	public class Sound {
		private boolean on = false, error = false, demo = false, loop = false;
		private int sampleIndex = 0, icon = R.drawable.unidentified, playing = 0, special = 0,
				volume = 50, balance = 50, rate = 50, frequency = 50;
		private String iconString, description;
		private Button button = setButton();
		private ArrayList<Sample> sampleArray = new ArrayList<SoundFactory.Sound.Sample>();
		
		@SuppressLint("NewApi")
		public Button setButton () {
			Button button = new Button(context);
			button.setTextSize(12.5f);
			button.setHorizontallyScrolling(false);
			button.setSingleLine();
			button.setSelected(true);
			button.setEllipsize(TextUtils.TruncateAt.END);
			Drawable drawable = (new ListView(context)).getSelector();
			try {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					button.setBackgroundDrawable(drawable);
				}
				else {
					button.setBackground(drawable);
				}
				button.setTextColor(new ColorStateList(states, colors));
			} catch(Exception e) { }	
			return button;
		}
		
		@SuppressWarnings("deprecation")
		public void setOn (boolean on) {
			// Stacks the icon, a state overlay and a blank third layer. The overlay is off when
			// off, radio when on and looping, and check when on otherwise. A disabled sound keeps
			// its look and its on flag.
			if (!isDisabled()) {
				button.setCompoundDrawablesWithIntrinsicBounds(null, getOverlay(this.icon, 
						on ? (loop ? R.drawable.overlay_radio: R.drawable.overlay_check) : R.drawable.off, R.drawable.off), null, null);
				this.on = on;
			}
		}
			
		public boolean isOn () {
			return this.on;
		}
		
		public boolean isError() {
			return error;
		}

		public void setError(boolean error) {
			this.error = error;
		}
		/**
		 * A balance of 50 or below leaves the left channel at volume/100. Above 50 the left
		 * channel falls linearly to zero at 100. Example: volume 80 and balance 75 give 0.8 × 0.5
		 * = 0.4, which is then scaled by fade.
		 */
		public float getLeftVolume () {
			float leftVolume, balanceFactor, volumeFactor;
			// balanceFactor is number between 0-1 representing how far to reduce the left volume
			// volumeFactor is number between 0-1 representing how far to reduce the overall sound
			volumeFactor = volume / 100f; 
			if (balance < 51) {
				leftVolume = volumeFactor;
			} else {
				balanceFactor = (50 - (balance - 50f)) / 50f;
				leftVolume = volumeFactor * balanceFactor;				
			}
			return leftVolume * fade;
		}
		
		/**
		 * Mirrors getLeftVolume. A balance of 50 or above keeps the right channel full, while
		 * below 50 it scales by balance/50, so balance 25 at volume 80 gives 0.4 before fade. At
		 * exactly 50 both channels are full.
		 */
		public float getRightVolume () {
			float rightVolume, balanceFactor, volumeFactor;
			// balanceFactor is number between 0-1 representing how far to reduce the right volume
			// volumeFactor is number between 0-1 representing how far to reduce the overall sound
			volumeFactor = volume / 100f; 
			if (balance > 49) {
				rightVolume = volumeFactor;
			} else {
				balanceFactor = balance / 50f;
				rightVolume = volumeFactor * balanceFactor;				
			}
			return rightVolume * fade;
		}
		
		/**
		 * A non-clock sound gets a quarter of its gain plus a random part of up to three quarters,
		 * so a gain of 0.4 yields from 0.1 to just under 0.4.
		 */
		public float getRandomLeftVolume () {
			return (special == SPECIAL_CLOCK) ? getLeftVolume() : 
				(getLeftVolume() * 0.25f + getRandomFloat(getLeftVolume() * 0.75f));
		}
		
		public float getRandomRightVolume () {
			return (special == SPECIAL_CLOCK) ? getRightVolume() :
				(getRightVolume() * 0.25f + getRandomFloat(getRightVolume() * 0.75f));
		}
								
		/**
		 * A clock sound plays at exactly minute 0, second 0. For a non-clock sound each call
		 * succeeds when nextInt(frequency) returns 1, so the chance is 1 in frequency when
		 * frequency ≥ 2. The default of 50 gives 1 in 50.
		 */
		public boolean isRandomPlay () {
			return (special == SPECIAL_CLOCK) ? isOnTheHour(new GregorianCalendar()) : 
				getRandomInt(frequency) == 1;
		}
		
		public boolean isClock() {
			return (special == SPECIAL_CLOCK);
		}
		
		/**
		 * For a clock sound at the top of the hour, returns the 12-hour Calendar.HOUR minus one.
		 * There 12 o'clock reads as 0 and maps to 11, and 3 o'clock gives 2. In every other case
		 * it returns 0.
		 */
		public int getLoop () {
			int loop = 0;
			if (special == SPECIAL_CLOCK) {
			    GregorianCalendar time = new GregorianCalendar();
			    if (isOnTheHour(time)) {
			    	loop = time.get(Calendar.HOUR) == 0 ? 11 : time.get(Calendar.HOUR) - 1;
			    }
			}
		    return loop;
		}

		private boolean isOnTheHour(Calendar time) {
			return time.get(Calendar.MINUTE) == 0 && time.get(Calendar.SECOND) == 0;
		}
					
		public String getIconString () {
			return this.iconString;
		}
		
		@SuppressWarnings("deprecation")
		public void showPlaying () {
			// Redraws with a third layer from getPlayingIcon, which advances the frame on each
			// call. A looping sound marked as error shows the warning radio overlay instead.
			// Nothing changes while the button is disabled or playing is 0.
			if (!isDisabled() && playing != 0) {
				button.setCompoundDrawablesWithIntrinsicBounds(null, getOverlay(this.icon, 
						on ? (loop ? (error ? R.drawable.overlay_radio_warn : R.drawable.overlay_radio) : R.drawable.overlay_check) 
								: R.drawable.off, getPlayingIcon()), null, null);
			}
		}
		
		public int getPlayingIcon () {
			int overlay = R.drawable.off;
			if (!mute) {
				// Switches on the current value, then increments it. 1, 2 and 3 give frames 1 to
				// 3, while 4 gives frame 1 and resets to 1, so the next call shows frame 1 again
				// before the cycle moves on. Other values return off but are still incremented.
				// While muted, nothing advances.
				switch (playing++) {
				    case 1:  overlay = R.drawable.overlay_playing1;
                             break;
				    case 2:  overlay = R.drawable.overlay_playing2;
            	             break;
				    case 3:  overlay = R.drawable.overlay_playing3;
            		         break;
				    case 4:  playing = 1;
				    		 overlay = R.drawable.overlay_playing1;
				    		 break;
				}
			}
			return overlay;
		}
		
		public void setPlaying (int playing) {
			this.playing = playing;
		}
		
		public void setIcon (int resourceId) {
			if (resourceId == 0) {
				this.icon = R.drawable.unidentified;
			} else {
				this.icon = resourceId;
			}
		}
		
		public void setIconString (String iconString) {
			this.iconString = iconString;
		}
		
		public int getSpecial() {
			return special;
		}
		public void setSpecial(int special) {
			this.special = special;
		}
		
		public String getText () {
			return this.button.getText().toString();		
		}
				
		public void setText (String name) {
			this.button.setText(name);
		}
		
		public void setDescription (String description) {
			this.description = description;
		}
		
		public String getDescription () {
			return description;		
		}
		
		@SuppressWarnings("deprecation")
		public void setDisabled () {			
			button.setCompoundDrawablesWithIntrinsicBounds(null, getOverlay(icon, R.drawable.overlay_disabled, R.drawable.off), null, null);
			button.setEnabled(false);
		}
		
		public boolean isDisabled () {
			return !button.isEnabled();
		}
		
		public void setOnClickListener (View.OnClickListener onClickListener) {
			this.button.setOnClickListener(onClickListener);
		}
		
		public void setOnLongClickListener (View.OnLongClickListener onLongClickListener) {
			this.button.setOnLongClickListener(onLongClickListener);
		}
		
		public boolean isLoop() {
			return loop;
		}

		public void setLoop(boolean loop) {
			this.loop = loop;
		}
		
		public int getId () {
			return this.button.getId();
		}
		
		public void setId (int id) {
			this.button.setId(id);
		}
		
		public int getIcon () {
			return this.icon;
		}
		
		public void setVolume (int volume) {
			this.volume = volume;
		}
		
		public void setBalance (int balance) {
			this.balance = balance;
		}
		
		public int getRate () {
			return this.rate;
		}
		
		public float getRateFloat() {
			return this.rate / 50f;
		}
		
		public float getRandomRate() {
			// rate / 50 maps the default 50 to 1.0. Non-clock sounds add (nextInt(30) − 15) / 100,
			// a jitter from −0.15 to +0.14, so rate 50 yields 0.85 to 1.14.
			float r = (float) this.rate / 50;
			if (special != SPECIAL_CLOCK) {
				r += (((float) getRandomInt(30)) - 15) / 100;
			}
			return r;
		}
		
		public void setRate(int rate) {
			this.rate = rate;
		}
		
		public void setFrequency (int frequency) {
			// Clamped to at least 1 because getRandomInt passes it to Random.nextInt, which
			// rejects a bound below 1.
			this.frequency = frequency < 1 ? 1 : frequency;
		}
		
		public boolean isDemo() {
			return demo;
		}

		public void setDemo(boolean demo) {
			this.demo = demo;
		}
		
		public int getNumSamples () {
			return sampleArray.size();
		}

		public void setSample(String sampleString, int resourceId) {
			Sample s;
			// A resource id of 0 adds nothing, so getNumSamples counts only samples with a
			// resource.
			if (resourceId != 0) {
				s = new Sample();
				s.setSampleString(sampleString);
				s.setResourceID(resourceId);
				sampleArray.add(s);
			}
		}
		
		public SoundFactory.Sound.Sample getSample() {
			return sampleArray.get(sampleIndex);
		}
		
		public SoundFactory.Sound.Sample getRandomSample(int id) {
			// None and clock sounds pick from all samples. Otherwise the list is split in two
			// halves: the upper half when special equals id, the lower half otherwise. With six
			// samples that means indexes 3 to 5 versus 0 to 2. The chosen index is kept for
			// getSample.
			if (special == SPECIAL_NONE || special == SPECIAL_CLOCK) {
				sampleIndex = new Random().nextInt(sampleArray.size());
			} else if (special == id) {
				sampleIndex = new Random().nextInt(sampleArray.size() / 2) + (sampleArray.size() / 2);
			} else {
				sampleIndex = new Random().nextInt(sampleArray.size() / 2);
			}
			return sampleArray.get(sampleIndex);
		}
		
		public Button getButton () {
			return this.button;
		}
		
		public class Sample {
			private int resourceID = 0, sampleId = 0;
			private String sampleString;

			public int getSampleId() {
				return sampleId;
			}
			
			public void setSampleId(int id) {
				this.sampleId = id;
			}
					
			public int getResourceID() {
				return resourceID;
			}
			
			public void setResourceID(int resourceID) {
				this.resourceID = resourceID;
			}
			
			public String getSampleString() {
				return sampleString;
			}

			public void setSampleString(String sampleString) {
				this.sampleString = sampleString;
			}
		}
	}
	
	public class Clock {
		/**
		 * The start time is set each time the seek bar value is set.
		 */
		private long timer = System.currentTimeMillis();
		private long millis;
		private int seekBarValue = 0;
		
		public boolean isTimedOut() {
			// A time of 0 (seek bar value 0 or 1) means no timer, so the clock never times out.
			return timer + millis < System.currentTimeMillis() && millis > 0;
		}
		
		public boolean isFading() {
			// True from 30 seconds before the timeout onward, including after it; a 10-minute
			// timer starts fading 570,000 ms after the seek bar was set.
			return timer + (millis - CLOCK_FADE_LENGTH) < System.currentTimeMillis() && millis > 0;
		}
		
		public int getSeekBarValue() {
			return seekBarValue;
		}

		public void setSeekBarValue(int value) {
			this.seekBarValue = value;
			this.timer = System.currentTimeMillis();
			// Each seek-bar step is 6 minutes, but integer division rounds the total down to whole
			// 10-minute intervals. Value 1 gives 0, value 2 gives 600,000 ms and value 5 gives
			// 1,800,000 ms.
			this.millis = (value * CLOCK_STEP_LENGTH / CLOCK_INTERVAL) * CLOCK_INTERVAL;
		}
		
		public long getMillis() {
			return millis;
		}
	}
	
	/**
	 * decFade subtracts this from fade, so about 30 calls take a fade of 1.0 down to zero.
	 */
	public static final float FADE_RATE = 0.0334f;
	/**
	 * All values are in milliseconds: a 10-minute interval, a 6-minute seek-bar step and a
	 * 30-second fade.
	 */
	public static final int CLOCK_INTERVAL = 600000, CLOCK_STEP_LENGTH = 360000, CLOCK_FADE_LENGTH = 30000;
	public static final boolean SPOT = true, LOOP = false;
	public static final int PLAYING_STOP = -1, PLAYING_START = 1;
	public static final int SERVICE_START = 1, SERVICE_UPDATE = 2, SERVICE_RESTART = 3, SERVICE_COPY = 4, SERVICE_STOP = 5;
	public static final int SPECIAL_NONE = 0, SPECIAL_RAIN = 1, SPECIAL_WIND = 2, SPECIAL_CLOCK = 3, NOTIFICATION_ID = 0;
	private static int[][] states = new int[][] {new int[] { android.R.attr.state_enabled}, new int[] {-android.R.attr.state_enabled}};
	private static int[] colors = new int[] {Color.WHITE, Color.GRAY};
	
	Context context = null;
	public boolean mute = false;
	/**
	 * Gain multiplier applied by every sound's volume methods; setMasterVolume resets it to
	 * masterVolume / 100, e.g. 70 gives 0.7, and decFade lowers it.
	 */
	private float fade = 1.0f;
	private int masterVolume = 100, serviceCommand = SERVICE_START;
	private ArrayList<Sound> soundArray = new ArrayList<Sound>();
	private Clock clock = new Clock();
	
	public SoundFactory (Context context) {
		this.context = context;
	}
		
	public boolean isMute () {
		return this.mute;
	}
	
	public void decFade () {
		fade -= FADE_RATE;
	}
	
	private int getRandomInt(int max) {
		return (new Random()).nextInt(max);
	}

	private float getRandomFloat(float max) {
		return (float) Math.random() * max;
	}
	
	public int getMasterVolume () {
		return masterVolume;
	}
	
	public void setMasterVolume (int masterVolume) {
		this.masterVolume = masterVolume;
		this.fade = (float) masterVolume / 100;
	}

	public void setMute(boolean mute) {
		this.mute = mute;
	}
	
	public int getServiceCommand() {
		return this.serviceCommand;
	}

	public void setServiceCommand(int serviceCommand) {
		this.serviceCommand = serviceCommand;
	}
		
	public boolean toggleMute () {
		this.mute = !mute;
		return mute;
	}
		
	public ArrayList<Sound> getSounds () {
		return this.soundArray;
	}
	
	/**
	 * Linear search by button id that returns the first match, or null when no sound has that id.
	 */
	public Sound getSound (int id) {
		Sound retValue = null;
		for (Sound s : soundArray) {
			if (s.getId() == id) {
				retValue = s;
				break;
			}
		}
		return retValue;
	}
	
	public Clock getClock () {
		return this.clock;
	}
		
	private Drawable getOverlay (int resId, int resId2, int resId3) {
		Resources res = context.getResources();
		Drawable[] layers = new Drawable[3];
	    // Layers are drawn bottom to top: the icon, the state overlay, then the playing or blank
	    // layer.
	    layers[0] = res.getDrawable(resId);
	    layers[1] = res.getDrawable(resId2);
	    layers[2] = res.getDrawable(resId3);
	    return new LayerDrawable(layers);
	}
}
