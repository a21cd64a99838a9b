/*
 * Keeps an ordered list of presets, each owning a styled button and the per-sound settings it
 * stores, plus the index of the selected preset. Presets are inner instances, and their buttons
 * are built from the factory's context while they are being constructed, so the context must be
 * set first. Factory calls without an index, such as setOn, setOff and getSoundPreset, act on the
 * selected preset, and removePreset moves that index after a removal. Preset.toString flattens a
 * preset and its changed sound settings into one comma-separated string.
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

/**
 * <code>PresetFactory</code> class holds the presets with their buttons and the sound settings
 * stored in each preset, and provides setter/getter methods for them.
 * 
 */
public class PresetFactory {
	/**
	 * A preset's display name and id are held on its button, not in fields.
	 */
	public class Preset {
		private boolean user = false;
		private boolean modified = false;
		private boolean on = false;
		private String iconString, description;
		private int icon = R.drawable.unidentified;
		private Button button = setButton();
		private ArrayList<SoundPreset> soundPresetArray = new ArrayList<SoundPreset>();
		
		@SuppressLint("NewApi")
		public Button setButton () {
			Button button = new Button(context);
			button.setTextSize(12.5f);
			Drawable drawable = (new ListView(context)).getSelector();
			button.setHorizontallyScrolling(false);
			button.setSingleLine();
			button.setSelected(true);
			button.setEllipsize(TextUtils.TruncateAt.END);			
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
		
		public void setOn (boolean on) {
			// A disabled preset keeps its overlay and its on flag unchanged.
			if (!isDisabled()) {
				int overlay = R.drawable.off;
				// When on, the modified overlay shows if modified is set, and the radio overlay
				// otherwise; when off, the off overlay shows.
				if (on) {
					if (this.modified) {
						overlay = R.drawable.overlay_modified;
					} else {
						overlay = R.drawable.overlay_radio;
					}
				}
				button.setCompoundDrawablesWithIntrinsicBounds(null, getOverlay(this.icon, overlay, context), null, null);
				this.on = on;
			}
		}
			
		public boolean isOn () {
			return this.on;
		}
		
		public void addSoundPreset (int id, boolean on, int volume, int balance, int rate, int frequency) {
			SoundPreset soundPreset = new SoundPreset();
			soundPreset.setSoundId(id);
			soundPreset.setOn(on);
			soundPreset.setVolume(volume);
			soundPreset.setBalance(balance);
			soundPreset.setRate(rate);
			soundPreset.setFrequency(frequency);
			soundPresetArray.add(soundPreset);
		}
		
		/**
		 * Returns the first stored setting with this sound id. Otherwise it returns a default
		 * setting (off, all values 50). That setting only gets the sound id and joins this preset
		 * when add is true; otherwise edits to it are not kept.
		 */
		public SoundPreset getSoundPreset(int soundId, boolean add) {
			for (SoundPreset s : this.soundPresetArray) {
				if (s.getSoundId() == soundId) {
					return s;
				}
			}
			SoundPreset soundPreset = new SoundPreset();
			if (add) {
				soundPreset.setSoundId(soundId);
				this.soundPresetArray.add(soundPreset);
			}
			return soundPreset;
		}
				
		public String getText () {
			return this.button.getText().toString();		
		}
				
		public void setText (String name) {
			this.button.setText(name);
		}
		
		public String getDescription () {
			return description;		
		}
				
		public void setDescription (String description) {
			this.description = description;
		}
	
		public void setDisabled () {	
			this.button.setEnabled(false);
			this.button.setCompoundDrawablesWithIntrinsicBounds(null, getOverlay(this.icon, R.drawable.overlay_disabled, context), null, null);
		}
		
		public boolean isDisabled () {
			return !this.button.isEnabled();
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
		
		public Button getButton () {
			return this.button;
		}
		
		public void setOnClickListener (View.OnClickListener onClickListener) {
			this.button.setOnClickListener(onClickListener);
		}
		
		public void setOnLongClickListener (View.OnLongClickListener onLongClickListener) {
			this.button.setOnLongClickListener(onLongClickListener);
		}
		
		public String getIconString () {
			return this.iconString;
		}
		
		public void setIconString (String iconString) {
			this.iconString = iconString;
		}
		
		public void setIcon (int resourceId) {
			// An id of 0 falls back to the unidentified drawable.
			if (resourceId == 0) {
				this.icon = R.drawable.unidentified;
			} else {
				this.icon = resourceId;
			}
		}
				
		public ArrayList<SoundPreset> getSoundPresets() {
			return this.soundPresetArray;
		}
		
		public boolean isUser() {
			return user;
		}

		public void setUser(boolean user) {
			this.user = user;
		}

		public boolean isModified() {
			return modified;
		}

		public void setModified(boolean modified) {
			this.modified = modified;
		}
		
		@Override
		public String toString () {
			// Example: a user preset named Rain, with icon string r and description d, whose only
			// stored setting is sound 3 at volume 80, gives
			// "true,false,r,Rain,d,3,false,80,50,50,50".
			String presetString = user + "," + modified + "," + iconString + "," + getText() + "," + description;
			for (SoundPreset s : this.soundPresetArray) {
				presetString += s.toString();
			}
			return presetString;
		}
		
		public class SoundPreset {
			private boolean on = ON;
			private int soundId = 0, volume = VOLUME, balance = BALANCE, rate = RATE, frequency = FREQUENCY;
					
			public boolean isOn() {
				return on;
			}
	
			public void setOn(boolean on) {
				this.on = on;
			}
		
			public int getSoundId () {
				return this.soundId;
			}
			
			public void setSoundId (int id) {
				this.soundId = id;
			}
			
			public int getVolume () {
				return this.volume;
			}
			
			public void setVolume (int volume) {
				this.volume = volume;
			}
			
			public int getBalance () {
				return this.balance;
			}
			
			public void setBalance(int balance) {
				this.balance = balance;
			}
			
			public int getRate () {
				return this.rate;
			}
			
			public void setRate (int rate) {
				this.rate = rate;
			}
			
			public int getFrequency () {
				return this.frequency;
			}
			
			public void setFrequency (int frequency) {
				this.frequency = frequency;
			}
			
			@Override
			public String toString () {
				// Empty when every value equals the factory defaults, so only changed sounds are
				// written. Otherwise it gives six comma-prefixed fields in the order id, on,
				// volume, balance, rate, frequency.
				return (on == ON && volume == VOLUME && balance == BALANCE && rate == RATE && frequency == FREQUENCY) ? "" : 
					"," + soundId + "," + on + "," + volume + "," + balance + "," + rate + "," + frequency;
			}
		}
	}
	
	private static final boolean ON = false;
	private static final int VOLUME = 50, BALANCE = 50, RATE = 50, FREQUENCY = 50;
	/**
	 * states and colors pair by index: the enabled state maps to white, and the negated (not
	 * enabled) state maps to grey.
	 */
	private static int[][] states = new int[][] {new int[] { android.R.attr.state_enabled}, new int[] {-android.R.attr.state_enabled}};
	private static int[] colors = new int[] {Color.WHITE, Color.GRAY};
	
	Context context = null;
	View view = null;
	/**
	 * Index of the preset that the index-free calls act on; setSelected stores any value as given.
	 */
	private int selected = 0;
	private ArrayList<Preset> presetArray = new ArrayList<PresetFactory.Preset>();
		
	public PresetFactory (Context context) {
		this.context = context;
	}
	
	public Preset.SoundPreset getSoundPreset(int soundId, boolean add) {
		return presetArray.get(selected).getSoundPreset(soundId, add);
	}
	
	public Preset getPreset () {
		return presetArray.get(selected);
	}
	
	public Preset getPreset (int selected) {
		return presetArray.get(selected);
	}
	
	public void removePreset (int selected) {
		// The selected preset's overlay is turned off before removal, then button ids are
		// renumbered to match list positions. If the removed preset was selected, the selection
		// moves to 0; if the selection sat after it, it shifts down one and keeps the same preset,
		// e.g. selected 4, remove 2 gives 3. The new selection is then shown as on.
		setOff();
		presetArray.remove(selected);
		for (int i = 0; i < presetArray.size(); i++) {
			presetArray.get(i).setId(i);
		}
		if (this.selected == selected) {
			this.selected = 0;
		}
		if (this.selected > selected) {
			this.selected--;
		}
		setOn();
	}
	
	public ArrayList<Preset> getPresets () {
		return this.presetArray;
	}
	
	public int getSelected () {		
		return this.selected;
	}
	
	public void setSelected (int select) {
		this.selected = select;
	}
	
	public void setOn () {
		getPreset().setOn(true);
	}
	
	public void setOff () {
		getPreset().setOn(false);
	}
	
	private Drawable getOverlay (int resId, int resId2, Context context) {
		Resources res = context.getResources();
		// The icon is layer 0 and the overlay layer 1, so the overlay draws on top.
		Drawable[] layers = new Drawable[2];
	    layers[0] = res.getDrawable(resId);
	    layers[1] = res.getDrawable(resId2);		
	    return new LayerDrawable(layers);
	}
}
