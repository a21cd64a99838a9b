/*
 * Loads sound and preset definitions from string-array resources and the activity's saved
 * preferences, lays them out as grids of buttons, and drives a bound SoundService by posting the
 * shared SoundFactory object to it through a Messenger. The onCreate order matters: presets are
 * loaded and sorted, sounds are loaded and sorted, loadSoundPreset copies the selected preset into
 * each Sound, and screen metrics are measured before the grids are built from numCols. Taps on
 * preset and sound buttons, and the nested dialogs, edit the presets and sounds in place and then
 * call sendSoundFactory with a START, STOP, RESTART, COPY or UPDATE command for the service. A
 * Handler refreshes every sound's playing state and the image banner four times a second, and ad
 * views are created after a delay. Modified and user presets are written back to preferences on
 * each pause.
 */
package org.evdatia.soundbubblefree;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import org.evdatia.soundbubblefree.PresetFactory.Preset;
import org.evdatia.soundbubblefree.PresetFactory.Preset.SoundPreset;
import org.evdatia.soundbubblefree.SoundFactory.Clock;
import org.evdatia.soundbubblefree.SoundFactory.Sound;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

/**
 * The nested dialog and ad classes are inner classes, so they read and change this activity's
 * factories, grid settings and viewDisabled directly.
 */
public class SoundBubbleActivity extends Activity {

	/**
	 * Keys in the instance-state Bundle; the mute flag and the disabled-button view mode survive
	 * recreation this way.
	 */
	private static final String STATE_MUTE = "mute";
	private static final String STATE_VIEW_DISABLED = "disabled";

	/**
	 * Three-state view mode: UNDEFINED until the first toggle, OFF hides buttons that are not
	 * enabled from both grids, ON shows them. The delayed ad task switches UNDEFINED to OFF.
	 */
	private static final int VIEW_DISABLED_UNDEFINED = 0;
	private static final int VIEW_DISABLED_OFF = 1;
	private static final int VIEW_DISABLED_ON = 2;

	// The delay before the playing state is first shown
	private static final int PLAYING_DELAY = 5 * 1000;
	// The delay before the ads are created
	private static final int AD_DELAY = 10 * 1000;
	// The time between playing state updates
	private static final int PLAYING_PERIOD = 250;

	/**
	 * Main-thread handler created in onCreate; it runs showPlayingTask, and onDestroy clears
	 * everything posted to it.
	 */
	private Handler handler;

	public SoundService soundService;
	/**
	 * Built with this activity at construction; the same object is the payload of every message to
	 * the service.
	 */
	public SoundFactory soundFactory = new SoundFactory(this);
	/**
	 * Set when the service connects and cleared on disconnect; sendSoundFactory depends on it
	 * being set.
	 */
	private Messenger messenger = null;

	/**
	 * Screen width minus a 48 dp margin, in pixels; the grid column count and all ad size choices
	 * compare against it.
	 */
	private int screenWidthPixels = 0;
	private float density = 0;

	/**
	 * Each icon button is 68 dp wide in pixels, and numCols is how many such buttons fit in
	 * screenWidthPixels.
	 */
	private int iconWidthPixels = 0;
	private int numCols = 0;

	private PresetFactory presetFactory = new PresetFactory(this);

	/**
	 * Created in showAd during onCreate, so onResume, onPause and onDestroy can call ads without a
	 * null check.
	 */
	private Ads ads = null;
	private MyAd myAd = null;
	private Handler adHandler;

	// Kept in the saved instance state
	private int viewDisabled = VIEW_DISABLED_UNDEFINED;
	/**
	 * Used alone as the key for the selected preset index, and with a suffix ("preset0",
	 * "preset1", ...) as the keys for saved preset strings.
	 */
	private static final String DATA_PRESET = "preset";

	private static final String DATA_GLOBAL_VOLUME = "mastervolume";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Installed first so an uncaught exception in the rest of setup, or later on any thread
		// without its own handler, goes to ExceptionHandler's error dialog.
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));

		Log.d("Trace", "onCreate!");

		handler = new Handler();
		setContentView(R.layout.main);

		// Presets are sorted before anything uses them, because sortPresets renumbers each
		// preset's id to its list position and switches the selected one on.
		loadPresets();
		sortPresets();

		// Sounds get ids in load order; sortSounds reorders the list but keeps those ids.
		loadSounds();
		sortSounds();

		// Needs both lists loaded: it copies each sound's on state and parameters from its entry
		// in the selected preset.
		loadSoundPreset();

		// Has to run before the grids are built, since they place numCols buttons per row and size
		// each to iconWidthPixels.
		getScreenMetrics();

		showPresetIcons();
		showSoundIcons();

		// Binding completes later on the main thread; the first START message is sent from
		// onServiceConnected, after the sounds above are configured.
		doBindService();
		showMuteButton();
		showPlaying();

		showAd();

	};

	/**
	 * Repeating refresh: each run updates every sound's playing display, advances the image banner
	 * one frame and reposts itself, so it keeps running until onDestroy removes it from handler.
	 */
	private Runnable showPlayingTask = new Runnable() {
		@Override
		public void run() {

			for (Sound sound : soundFactory.getSounds()) {
				sound.showPlaying();
			}

			// myAd is assigned in showAd during onCreate, before the first run PLAYING_DELAY
			// later.
			myAd.update();

			handler.postDelayed(this, PLAYING_PERIOD);

		}

	};

	public void onStart() {
		super.onStart();
		Log.d("Trace", "onStart!");
	};

	private void showPlaying() {
		// The first refresh is 5000 ms after creation; from then on showPlayingTask repeats every
		// 250 ms.
		handler.postDelayed(showPlayingTask, PLAYING_DELAY);
	}

	public void onResume() {
		super.onResume();
		Log.d("Trace", "onResume!");
		ads.resume();
	};

	public void onRestart() {
		super.onRestart();
		Log.d("Trace", "onRestart!");
	};

	public void onPause() {
		super.onPause();
		Log.d("Trace", "onPause!");
		ads.pause();
		// Settings are written on every pause, so a preset change is kept even if the process is
		// later killed without onStop or onDestroy.
		saveSettings();
	};

	/**
	 * Runs after onCreate, so the restored mute flag and view mode overwrite the defaults the
	 * layout was built with; drawViewDisabledButton also rebuilds both grids for the restored
	 * mode.
	 */
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.d("Trace", "onRestoreInstanceState!");
		super.onRestoreInstanceState(savedInstanceState);
		soundFactory.setMute(savedInstanceState.getBoolean(STATE_MUTE, false));
		drawMuteButton();
		viewDisabled = savedInstanceState.getInt(STATE_VIEW_DISABLED,
				VIEW_DISABLED_UNDEFINED);
		drawViewDisabledButton();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		Log.d("Trace", "onSaveInstanceState!");
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putBoolean(STATE_MUTE, soundFactory.isMute());
		savedInstanceState.putInt(STATE_VIEW_DISABLED, viewDisabled);
	}

	protected void onStop() {
		super.onStop();
		Log.d("Trace", "onStop!");
	}

	protected void onDestroy() {
		super.onDestroy();
		Log.d("Trace", "onDestroy!");
		// Each Ad cancels its pending retry and destroys its AdView; with no ads created yet the
		// list is empty and this does nothing.
		ads.destroy();
		// Removes the repeating showPlayingTask so it stops reposting after destruction, and
		// the delayed ad start.
		handler.removeCallbacksAndMessages(null);
		adHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Only the long press is wired here; it opens MuteDialog. A short press is handled by
	 * onClickButtonMute.
	 */
	public void showMuteButton() {
		ImageButton button = (ImageButton) findViewById(R.id.button_mute);
		button.setOnLongClickListener(muteOnLongClickListener);
	}

	/**
	 * Flips the factory's mute flag, redraws the overlay on the button, and sends COPY so the
	 * service sees the new flag.
	 */
	public void onClickButtonMute(View view) {
		soundFactory.toggleMute();
		drawMuteButton();
		sendSoundFactory(SoundFactory.SERVICE_COPY);
	}

	public void onClickButtonHelp(View view) {
		HelpDialog helpDialog = new HelpDialog(this);
		helpDialog.show();
	}

	public void onClickButtonClock(View view) {
		TimerDialog timerDialog = new TimerDialog(this);
		timerDialog.show();
	}

	public void onClickButtonQuit(View view) {
		quit();
	}

	public void onClickButtonBuyGoogle(View view) {
		// Opens the URI held in the string resource with whatever app handles ACTION_VIEW for it.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
				.parse(getString(R.string.text_buy_google_uri)));
		startActivity(browserIntent);
	}

	public void onClickButtonBuyAmazon(View view) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
				.parse(getString(R.string.text_buy_amazon_uri)));
		startActivity(browserIntent);
	}

	/**
	 * STOP is sent while still bound, then the connection is released and the activity finished.
	 */
	private void quit() {
		sendSoundFactory(SoundFactory.SERVICE_STOP);
		doUnbindService();
		finish();
	}

	/**
	 * A preset button's view id is the preset's id, which sortPresets makes equal to its position
	 * in the list. Tapping the preset already selected does nothing; otherwise the old one is
	 * switched off, the new one selected and switched on, its description shown, its sound
	 * settings copied into the sounds, and the service told to RESTART.
	 */
	public View.OnClickListener presetOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			int presetId = view.getId();

			if (presetFactory.getSelected() == presetId)
				return;

			presetFactory.setOff();
			presetFactory.setSelected(presetId);
			presetFactory.setOn();

			Preset preset = presetFactory.getPreset();

			// The modified marker text is appended only when the preset differs from what was
			// loaded or created.
			setMessage(R.id.presets_info, R.drawable.small_info, preset
					.getDescription()
					+ " "
					+ (preset.isModified() ? getString(R.string.text_preset_modified)
							: ""));

			loadSoundPreset();
			sendSoundFactory(SoundFactory.SERVICE_RESTART);

		}
	};

	/**
	 * Opens the preset menu for the pressed preset, which need not be the selected one.
	 */
	public View.OnLongClickListener presetOnLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View view) {
			PresetDialog presetDialog = new PresetDialog(
					SoundBubbleActivity.this);
			presetDialog.setPreset(presetFactory.getPreset(view.getId()));
			presetDialog.show();
			return false;
		}
	};

	/**
	 * Toggles one sound inside the selected preset. The preset is marked modified and on, the
	 * sound takes the preset entry's volume, balance, rate and frequency with the demo flag set,
	 * and the service is told to RESTART for a loop or COPY for a spot sound.
	 */
	public View.OnClickListener soundOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			int id = view.getId();

			SoundPreset soundPreset = presetFactory.getSoundPreset(id, true);
			Preset preset = presetFactory.getPreset();
			preset.setModified(true);
			preset.setOn(true);

			Sound sound = soundFactory.getSound(id);
			sound.setVolume(soundPreset.getVolume());
			sound.setBalance(soundPreset.getBalance());
			sound.setRate(soundPreset.getRate());
			sound.setFrequency(soundPreset.getFrequency());
			sound.setDemo(true);
			// The new state is read before clearLoop runs, because clearLoop switches every loop
			// entry of the preset off and reading it afterwards would always give false.
			boolean on = !soundPreset.isOn();

			// Tapping a loop clears all loops first, so at most one loop is on; a loop that was
			// on is switched off.
			if (sound.isLoop()) {
				clearLoop();
				sendSoundFactory(SoundFactory.SERVICE_RESTART);
				setMessage(R.id.loops_info, R.drawable.small_info, sound
						.getDescription());
			} else {
				sendSoundFactory(SoundFactory.SERVICE_COPY);
				setMessage(R.id.spots_info, R.drawable.small_info, sound
						.getDescription());
			}

			// The preset entry and the sound take the toggled state only after the command has
			// been sent; the service receives the factory object itself rather than a copy of its
			// fields.
			soundPreset.setOn(on);

			sound.setOn(soundPreset.isOn());
		}
	};

	/**
	 * Opens the settings dialog for the pressed sound, paired with the selected preset and that
	 * sound's entry in it.
	 */
	public View.OnLongClickListener soundOnLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View view) {
			final int id = view.getId();

			SoundDialog soundDialog = new SoundDialog(SoundBubbleActivity.this);
			soundDialog.setSound(soundFactory.getSound(id));
			soundDialog.setPreset(presetFactory.getPreset());
			soundDialog.setSoundPreset(presetFactory.getSoundPreset(id, true));
			soundDialog.show();
			return false;
		}
	};

	public View.OnLongClickListener muteOnLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View view) {
			MuteDialog muteDialog = new MuteDialog(SoundBubbleActivity.this);
			muteDialog.show();
			return false;
		}
	};

	/**
	 * On connect the binder is wrapped in a Messenger and START is sent; messages tried before
	 * this point have no messenger to go through.
	 */
	public ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			messenger = new Messenger(service);
			sendSoundFactory(SoundFactory.SERVICE_START);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			messenger = null;
		}
	};

	/**
	 * Records the command on soundFactory and sends the factory object itself as the payload of a
	 * message with what MSG_SET_VALUE. A non-Parcelable obj can only be delivered within one
	 * process. Any failure is swallowed, including a null messenger before the service connects,
	 * and that command is lost.
	 */
	private void sendSoundFactory(int which) {
		try {
			soundFactory.setServiceCommand(which);
			messenger.send(Message.obtain(null, SoundService.MSG_SET_VALUE, soundFactory));
		} catch (Exception e) {
		}
	}

	/**
	 * Binding is made on the application context, so it is not released with this activity; quit
	 * releases it explicitly with the same connection object. BIND_AUTO_CREATE starts the service
	 * if it is not running.
	 */
	private void doBindService() {
		getApplicationContext().bindService(
				new Intent(getApplicationContext(), SoundService.class),
				serviceConnection, Context.BIND_AUTO_CREATE);
	}

	private void doUnbindService() {
		// unbindService throws IllegalArgumentException for a connection that is not bound; that
		// exception is ignored here.
		try {
			getApplicationContext().unbindService(serviceConnection);
		} catch (Exception e) {
		}
	}

	/**
	 * Each entry of R.array.sounds becomes one Sound; entries that fail to parse are skipped.
	 */
	private void loadSounds() {
		String sound[] = getResources().getStringArray(R.array.sounds);
		for (int i = 0; i < sound.length; i++) {
			loadSound(sound[i]);
		}
	}

	/**
	 * Parses one comma-separated definition: icon drawable name, label, description, "true" for a
	 * loop, an integer special code, then zero or more raw resource names of samples. For example
	 * "icon,Text,Desc,true,0,s1,s2" yields a loop with two samples. The id is the list size taken
	 * before adding, so a skipped entry leaves no gap in the ids.
	 */
	private void loadSound(String string) {

		ArrayList<Sound> sound = soundFactory.getSounds();

		try {
			String field[] = string.split(",");
			Sound _sound = soundFactory.new Sound();

			_sound.setId(sound.size());
			_sound.setIconString(field[0]);
			// getIdentifier returns 0 when no drawable or raw resource has that name.
			_sound.setIcon(getResources().getIdentifier(field[0], "drawable",
					getPackageName()));
			_sound.setText(field[1]);
			_sound.setDescription(field[2]);
			_sound.setOnClickListener(soundOnClickListener);
			_sound.setOnLongClickListener(soundOnLongClickListener);
			_sound.setLoop(field[3].equals("true"));
			_sound.setSpecial(Integer.parseInt(field[4]));

			for (int i = 5; i < field.length; i++) {

				_sound.setSample(field[i], getResources().getIdentifier(
						field[i], "raw", getPackageName()));

			}

			// A definition with only the five fixed fields has no samples, and its sound is marked
			// disabled.
			if (_sound.getNumSamples() == 0)
				_sound.setDisabled();

			sound.add(_sound);

		} catch (Exception e) {
			// Too few fields or a non-numeric special code throws before the add, so the sound is
			// dropped and only this log line is left.
			Log.d("Trace", "loadSounds: " + e.getStackTrace());
		}
	}

	/**
	 * Exchange sort by icon name, ignoring case, done in place in O(n²). Ids are not renumbered,
	 * so afterwards a sound's id need not equal its position in the list.
	 */
	public void sortSounds() {

		ArrayList<Sound> sound = soundFactory.getSounds();

		for (int i = 0; i < sound.size(); i++) {
			for (int j = i + 1; j < sound.size(); j++) {
				if (sound.get(j).getIconString()
						.compareToIgnoreCase(sound.get(i).getIconString()) < 0) {
					Sound _sound = sound.get(i);
					sound.set(i, sound.get(j));
					sound.set(j, _sound);
				}
			}
		}

	}

	/**
	 * The stored selection index is read first, then saved presets "preset0", "preset1", and so on
	 * up to the first missing or empty key, then the predefined presets from resources. Because
	 * saved ones come first, a saved non-user copy of a predefined preset with the same name makes
	 * loadPreset skip the predefined one, so the stored version replaces it.
	 */
	private void loadPresets() {
		SharedPreferences sharedPreferences;

		// Persisted preferences
		sharedPreferences = getPreferences(MODE_PRIVATE);
		presetFactory.setSelected(sharedPreferences.getInt(DATA_PRESET,
				getResources().getInteger(R.integer.initial_preset)));
		soundFactory.setMasterVolume(sharedPreferences.getInt(
				DATA_GLOBAL_VOLUME, getResources().getInteger(
						R.integer.initial_global_volume)));

		// User preferences.
		int i = 0;

		while (!sharedPreferences.getString(DATA_PRESET + i, "").equals("")) {
			loadPreset(sharedPreferences.getString(DATA_PRESET + i, ""));
			i++;
		}

		// Prefedined presets.

		String preset[] = getResources().getStringArray(R.array.presets);

		for (i = 0; i < preset.length; i++) {
			loadPreset(preset[i]);
		}

		// A stored selection that is not a position in the loaded list, saved and predefined
		// presets together, falls back to the initial preset.
		if (presetFactory.getSelected() >= presetFactory.getPresets().size())
			presetFactory
					.setSelected(getResources().getInteger(R.integer.initial_preset));
	}

	/**
	 * The new preset's id is the current list size. It is dropped when a non-user preset with the
	 * same name is already in the list; user presets never block a later entry, so two user
	 * presets may share a name.
	 */
	private void loadPreset(String string) {

		Preset preset;
		boolean existingPreset = false;
		ArrayList<Preset> presets = presetFactory.getPresets();
		preset = presetFactory.new Preset();
		preset.setId(presets.size());

		loadPreset(string, preset);

		for (Preset _preset : presets) {
			if ((preset.getText().equals(_preset.getText()) && _preset
					.isUser() == false)) {
				existingPreset = true;
				break;
			}
		}

		if (!existingPreset)
			presets.add(preset);

	}

	/**
	 * Parses into an existing Preset: user flag, modified flag, icon drawable name, name,
	 * description, then groups of six fields per sound: sound id, "true" for on, and four integers
	 * for volume, balance, rate and frequency. For example 5 fixed fields and 2 groups make 17
	 * fields, read at i = 5 and i = 11. Earlier sound entries are cleared first, so RestoreDialog
	 * can reload a preset in place.
	 */
	private void loadPreset(String string, Preset preset) {
		try {
			String field[] = string.split(",");

			preset.setUser(field[0].equals("true"));
			preset.setModified(field[1].equals("true"));
			preset.setIcon(getResources().getIdentifier(field[2], "drawable",
					getPackageName()));
			preset.setIconString(field[2]);
			preset.setText(field[3]);
			preset.setDescription(field[4]);
			preset.setOnClickListener(presetOnClickListener);
			preset.setOnLongClickListener(presetOnLongClickListener);
			preset.getSoundPresets().clear();

			// A trailing group with fewer than six fields throws out of bounds; the catch keeps
			// the groups already added.
			for (int i = 5; i < field.length; i += 6) {

				preset.addSoundPreset(Integer.parseInt(field[i]), field[i + 1]
						.equals("true"), Integer.parseInt(field[i + 2]),
						Integer.parseInt(field[i + 3]), Integer
								.parseInt(field[i + 4]), Integer
								.parseInt(field[i + 5]));

			}

			// A preset without any sound entries is marked disabled.
			if (preset.getSoundPresets().size() == 0)
				preset.setDisabled();

		} catch (Exception e) {
			Log.d("Trace", "loadPreset: " + e.getStackTrace());
		}
	}

	/**
	 * Appends a user preset with the generic "user" icon that copies every sound entry of
	 * fromPreset field by field. It is added unsorted with id equal to the old list size, so the
	 * caller has to sort afterwards.
	 */
	private void addPresetClone(Preset fromPreset, String name,
			String description) {

		Preset preset;
		ArrayList<Preset> presets = presetFactory.getPresets();
		preset = presetFactory.new Preset();
		preset.setId(presets.size());

		preset.setUser(true);
		preset.setModified(false);
		preset.setIcon(R.drawable.user);
		preset.setIconString("user");
		preset.setText(name);
		preset.setDescription(description);
		preset.setOnClickListener(presetOnClickListener);
		preset.setOnLongClickListener(presetOnLongClickListener);
		preset.setOn(false);

		ArrayList<SoundPreset> soundPresets = fromPreset.getSoundPresets();

		for (SoundPreset soundPreset : soundPresets) {

			preset.addSoundPreset(soundPreset.getSoundId(),
					soundPreset.isOn(), soundPreset.getVolume(),
					soundPreset.getBalance(), soundPreset.getRate(),
					soundPreset.getFrequency());
		}

		presets.add(preset);

	}

	/**
	 * Sorts presets by name, ignoring case, then switches every preset off and sets each id to its
	 * new position, so ids, view ids and the selection index all refer to list positions. Finally
	 * the preset at the selected index is switched on; that index has to be in range.
	 */
	public void sortPresets() {

		ArrayList<Preset> preset = presetFactory.getPresets();

		for (int i = 0; i < preset.size(); i++) {
			for (int j = i + 1; j < preset.size(); j++) {
				if (preset.get(j).getText().compareToIgnoreCase(
						preset.get(i).getText()) < 0) {
					Preset _preset = preset.get(i);
					preset.set(i, preset.get(j));
					preset.set(j, _preset);
				}
			}
		}

		for (int i = 0; i < preset.size(); i++) {
			preset.get(i).setOn(false);
			preset.get(i).setId(i);
		}

		preset.get(presetFactory.getSelected()).setOn(true);

	}

	/**
	 * Rebuilds the preset grid: rows of at most numCols buttons, each iconWidthPixels wide. With
	 * viewDisabled OFF a button that is not enabled is skipped and does not use up a column; for
	 * example numCols 4 and 10 presets with one hidden gives rows of 4, 4 and 1.
	 */
	private void showPresetIcons() {

		int numItems = presetFactory.getPresets().size();

		TableLayout tableLayout = (TableLayout) findViewById(R.id.presets_container);

		tableLayout.removeAllViews();

		int item = 0;

		while (item < numItems) {
			TableRow tableRow = new TableRow(this);
			int col = 0;
			while (col < numCols && item < numItems) {

				Button button = presetFactory.getPresets().get(item).getButton();
				if (viewDisabled == VIEW_DISABLED_OFF
						&& button.isEnabled() == false) {
					// Potentially try adding here and keeping ID to recompute
					// cell id later
				} else {
					button.setWidth(iconWidthPixels);
					// A view can only have one parent, so a button still in a row from an earlier
					// build is detached before it is added again.
					if (button.getParent() != null)
						((TableRow) button.getParent()).removeView(button);
					tableRow.addView(button);
					col++;
				}
				item++;

			}
			tableLayout.addView(tableRow);
		}

	}

	/**
	 * Same row building as the preset grid, but walking every sound and keeping only those whose
	 * loop flag equals loop, placed in the loops or spots container. A sound of the other kind
	 * moves item forward without using a column.
	 */
	private void showSoundIcons(boolean loop) {

		ArrayList<Sound> sounds = soundFactory.getSounds();

		int numItems = sounds.size();

		TableLayout tableLayout = (TableLayout) findViewById(loop ? R.id.loops_container
				: R.id.spots_container);

		tableLayout.removeAllViews();

		int item = 0;

		while (item < numItems) {
			TableRow tableRow = new TableRow(this);
			int col = 0;
			while (col < numCols && item < numItems) {
				// Not elegant this!
				if (sounds.get(item).isLoop() == loop) {
					Button button = sounds.get(item).getButton();
					if (viewDisabled == VIEW_DISABLED_OFF && button.isEnabled() == false) {
						// Potentially try adding here and keeping ID to
						// recompute
						// cell id later
					} else {

						button.setWidth(iconWidthPixels);
						if (button.getParent() != null)
							((TableRow) button.getParent()).removeView(button);
						tableRow.addView(button);
						col++;
					}
				}

				item++;

			}
			tableLayout.addView(tableRow);
		}

	}

	private void showSoundIcons() {
		showSoundIcons(false);
		showSoundIcons(true);
	}

	/**
	 * Copies the selected preset into every sound: on state plus volume, balance, rate and
	 * frequency, reading each sound's entry by its id.
	 */
	private void loadSoundPreset() {

		ArrayList<Sound> sounds = soundFactory.getSounds();

		for (int i = 0; i < sounds.size(); i++) {
			Sound sound = sounds.get(i);

			SoundPreset soundPreset = presetFactory.getSoundPreset(sound
					.getId(), false);

			// Clearing all loops before switching one on leaves at most one loop on. If the preset
			// has several loops on, the last one in list order wins. A loop that is off in the
			// preset is switched off. Spot sounds simply follow the preset.
			if (sound.isLoop()) {
				if (soundPreset.isOn()) {

					clearLoop();

					sound.setOn(true);
					// clearLoop has just switched this entry off along with every other loop, so
					// it is switched back on here.
					soundPreset.setOn(true);
				} else
					sound.setOn(false);
			} else
				sound.setOn(soundPreset.isOn());

			sound.setVolume(soundPreset.getVolume());
			sound.setBalance(soundPreset.getBalance());
			sound.setRate(soundPreset.getRate());
			sound.setFrequency(soundPreset.getFrequency());
		}

	}

	/**
	 * clear removes every key first, so a preset deleted or restored since the last save is no
	 * longer stored. Only modified or user presets are written, under consecutive keys preset0,
	 * preset1, ..., which matches the scan in loadPresets that stops at the first missing key.
	 */
	private void saveSettings() {
		int i = 0;
		SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();

		editor.clear();

		editor.putInt(DATA_PRESET, presetFactory.getSelected());

		editor.putInt(DATA_GLOBAL_VOLUME, soundFactory.getMasterVolume());

		ArrayList<Preset> presets = presetFactory.getPresets();

		for (Preset preset : presets) {
			if (preset.isModified() || preset.isUser()) {
				Log.d("Trace", "saveSettings: preset" + i + ":"
						+ preset.toString());
				editor.putString(DATA_PRESET + i++, preset.toString());
			}
		}

		// commit writes synchronously and returns its result, which is ignored here.
		editor.commit();

	}

	/**
	 * Layer 0 is drawn first, so the overlay is drawn on top of the icon.
	 */
	private Drawable getOverlay(int icon, int overlay) {
		Drawable layers[] = new Drawable[2];
		layers[0] = getResources().getDrawable(icon);
		layers[1] = getResources().getDrawable(overlay);
		return new LayerDrawable(layers);
	}

	/**
	 * The two info lines other than field go back to their help icon and help text, and then field
	 * shows icon and text, so at most one line shows a specific message at a time.
	 */
	private void setMessage(int field, int icon, String text) {

		if (field != R.id.presets_info) {
			message(R.id.presets_info, R.drawable.small_help,
					getString(R.string.text_preset_info));
		}

		if (field != R.id.loops_info) {
			message(R.id.loops_info, R.drawable.small_help,
					getString(R.string.text_loops_info));
		}

		if (field != R.id.spots_info) {
			message(R.id.spots_info, R.drawable.small_help,
					getString(R.string.text_spots_info));
		}

		message(field, icon, text);
	}

	/**
	 * Sets the text, puts the icon on the left at its own size, and makes the line visible.
	 */
	private void message(int field, int icon, String text) {
		TextView tv = (TextView) findViewById(field);
		tv.setText(text);
		Drawable drawable = getResources().getDrawable(icon);
		// RTL is not supported by this method
		tv.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
		tv.setVisibility(View.VISIBLE);
	}

	/**
	 * Example: a display 1080 px wide at density 3.0 gives screenWidthPixels 1080 - 144 = 936,
	 * iconWidthPixels 204 and numCols 936 / 204 = 4 by integer division. The background resource
	 * is picked by whether the display is wider than it is tall.
	 */
	private void getScreenMetrics() {

		density = getResources().getDisplayMetrics().density;

		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		ScrollView scrollView = (ScrollView) findViewById(R.id.main_scroll);
		scrollView
				.setBackgroundResource(outMetrics.widthPixels > outMetrics.heightPixels ? R.drawable.bg_h
						: R.drawable.bg_v);

		screenWidthPixels = outMetrics.widthPixels - (int) (48 * density);
		iconWidthPixels = (int) (68 * density);
		numCols = screenWidthPixels / iconWidthPixels;

	}

	/**
	 * Switches every loop sound off, sets its playing state to PLAYING_STOP and switches its entry
	 * in the selected preset off; spot sounds are left alone.
	 */
	private void clearLoop() {

		ArrayList<Sound> sounds = soundFactory.getSounds();

		for (int i = 0; i < sounds.size(); i++) {
			Sound sound = sounds.get(i);

			SoundPreset soundPreset = presetFactory.getSoundPreset(sound
					.getId(), false);

			if (sound.isLoop()) {

				sound.setOn(false);
				sound.setPlaying(SoundFactory.PLAYING_STOP);

				soundPreset.setOn(false);

			}
		}
	}

	/**
	 * Builds a leading-space label from milliseconds. Example: 5,400,000 ms is 5400 s, giving
	 * hours 1 and minutes 30, so the label is " " + text_in + " 1 " + text_hours + " 30 " +
	 * text_minutes. Under 1000 ms the label is " " + text_off, and any leftover seconds under a
	 * minute are dropped.
	 */
	private String getTimeString(long ms) {

		long seconds = ms / 1000;
		long minutes = seconds % 3600 / 60;
		long hours = seconds / 3600;
		String text = " ";

		if (seconds == 0)
			text = text + getString(R.string.text_off);
		else {
			text = text + getString(R.string.text_in) + " ";
			text = text + (hours > 0 ? hours + " " + getString(R.string.text_hours)
					+ " " : "");
			text = text + (minutes > 0 ? minutes + " "
					+ getString(R.string.text_minutes) : "");
		}

		return text;
	}

	/**
	 * Help dialog with five expandable buttons. Each dialog class here keeps its own
	 * AlertDialog.Builder, and its show builds and shows a dialog from that builder rather than
	 * showing this instance. currentButton is the button whose help screen image is showing, or
	 * null when none is.
	 */
	private class HelpDialog extends AlertDialog implements
			DialogInterface.OnClickListener, View.OnClickListener {

		private AlertDialog.Builder alertDialog;

		Button currentButton = null;

		private HelpDialog(Context context) {

			super(context);

			alertDialog = new AlertDialog.Builder(context);

			LayoutInflater inflater = LayoutInflater.from(context);
			View view = inflater.inflate(R.layout.help_dialog, null);

			Button button1 = (Button) view.findViewById(R.id.button_help_1);
			setButton(button1, context);

			Button button2 = (Button) view.findViewById(R.id.button_help_2);
			setButton(button2, context);

			Button button3 = (Button) view.findViewById(R.id.button_help_3);
			setButton(button3, context);

			Button button4 = (Button) view.findViewById(R.id.button_help_4);
			setButton(button4, context);

			Button button5 = (Button) view.findViewById(R.id.button_help_5);
			setButton(button5, context);

			alertDialog.setView(view);
		}

		/**
		 * A throwaway ListView supplies its default selector, so each help button gets a
		 * list-style pressed highlight. setBackground exists from Jelly Bean on; older versions
		 * use setBackgroundDrawable, and any exception leaves the default background.
		 */
		@SuppressLint("NewApi")
		private void setButton(Button button, Context context) {
			ListView lv = new ListView(context);
			Drawable selector = lv.getSelector();

			try {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
					button.setBackgroundDrawable(selector);
				else
					button.setBackground(selector);

			} catch (Exception e) {
			}

			button.setOnClickListener(this);
		}

		@Override
		public void onClick(DialogInterface dialogInterface, int button) {
		}

		/**
		 * The open button, if any, first goes back to its small icon. Tapping the same button
		 * again only closes it and clears currentButton; tapping another one makes that button
		 * current and puts its help screen image above its text.
		 */
		@Override
		public void onClick(View view) {

			if (currentButton != null) {

				switch (currentButton.getId()) {
				case R.id.button_help_1:

					currentButton.setCompoundDrawablesWithIntrinsicBounds(null,
							getResources()
									.getDrawable(R.drawable.help_icon_1), null,
							null);
					break;
				case R.id.button_help_2:
					currentButton.setCompoundDrawablesWithIntrinsicBounds(null,
							getResources()
									.getDrawable(R.drawable.help_icon_2), null,
							null);
					break;
				case R.id.button_help_3:
					currentButton.setCompoundDrawablesWithIntrinsicBounds(null,
							getResources()
									.getDrawable(R.drawable.help_icon_3), null,
							null);
					break;
				case R.id.button_help_4:
					currentButton.setCompoundDrawablesWithIntrinsicBounds(null,
							getResources()
									.getDrawable(R.drawable.help_icon_4), null,
							null);
					break;
				case R.id.button_help_5:
					currentButton.setCompoundDrawablesWithIntrinsicBounds(null,
							getResources()
									.getDrawable(R.drawable.help_icon_5), null,
							null);
					break;
				}

				if (currentButton.getId() == view.getId()) {

					currentButton = null;
					return;
				}
			}

			currentButton = (Button) view;

			switch (currentButton.getId()) {
			case R.id.button_help_1:
				currentButton.setCompoundDrawablesWithIntrinsicBounds(null,
						getResources().getDrawable(R.drawable.help_screen_1),
						null, null);
				break;
			case R.id.button_help_2:
				currentButton.setCompoundDrawablesWithIntrinsicBounds(null,
						getResources().getDrawable(R.drawable.help_screen_2),
						null, null);
				break;
			case R.id.button_help_3:
				currentButton.setCompoundDrawablesWithIntrinsicBounds(null,
						getResources().getDrawable(R.drawable.help_screen_3),
						null, null);
				break;
			case R.id.button_help_4:
				currentButton.setCompoundDrawablesWithIntrinsicBounds(null,
						getResources().getDrawable(R.drawable.help_screen_4),
						null, null);
				break;
			case R.id.button_help_5:
				currentButton.setCompoundDrawablesWithIntrinsicBounds(null,
						getResources().getDrawable(R.drawable.help_screen_5),
						null, null);
				break;
			}
		}

		public void show() {

			alertDialog.setTitle(getString(R.string.text_help));

			alertDialog.setIcon(R.drawable.help);

			// The OK listener is the empty DialogInterface onClick, so the button only closes the
			// dialog.
			alertDialog.setPositiveButton(R.string.button_ok, this);

			alertDialog.create();
			alertDialog.show();
		}

	}

	/**
	 * Auto-shutdown dialog over the factory's clock, which is fetched when the dialog is
	 * constructed. Slider moves only change the label; OK stores the raw slider position on the
	 * clock and sends COPY, and Cancel changes nothing.
	 */
	public class TimerDialog extends AlertDialog implements
			SeekBar.OnSeekBarChangeListener, DialogInterface.OnClickListener {

		Clock clock = soundFactory.getClock();

		private AlertDialog.Builder alertDialog;

		TextView timerText;
		String timerLabel;
		SeekBar timerSeekBar;

		private TimerDialog(Context context) {

			super(context);

			alertDialog = new AlertDialog.Builder(context);

			LayoutInflater inflater = LayoutInflater.from(context);
			View view = inflater.inflate(R.layout.timer_dialog, null);

			timerText = (TextView) view.findViewById(R.id.clock);
			timerLabel = getString(R.string.text_time_to_shutdown);
			timerSeekBar = (SeekBar) view.findViewById(R.id.clock_seekBar);

			alertDialog.setView(view);

		}

		@Override
		public void onClick(DialogInterface dialogInterface, int button) {
			if (button == DialogInterface.BUTTON_POSITIVE) {

				clock.setSeekBarValue(timerSeekBar.getProgress());

				sendSoundFactory(SoundFactory.SERVICE_COPY);

			}
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromTouch) {

			// The position times CLOCK_STEP_LENGTH is floored to a whole multiple of
			// CLOCK_INTERVAL by the integer divide and multiply, and getTimeString reads the
			// result as milliseconds.
			progress = (SoundFactory.CLOCK_STEP_LENGTH * progress / SoundFactory.CLOCK_INTERVAL)
					* SoundFactory.CLOCK_INTERVAL;

			timerText.setText(timerLabel + getTimeString(progress));

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		public void show() {

			alertDialog.setTitle(getString(R.string.text_set_auto_shutdown));

			alertDialog.setIcon(getOverlay(R.drawable.timeout,
					R.drawable.overlay_configure));

			// The listener is attached before setProgress, so setting the stored position may
			// update the label, which is then overwritten with the clock's current milliseconds.
			timerSeekBar.setOnSeekBarChangeListener(this);

			alertDialog.setPositiveButton(R.string.button_ok, this);

			alertDialog.setNegativeButton(R.string.button_cancel, this);

			timerSeekBar.setProgress(clock.getSeekBarValue());

			timerText.setText(timerLabel + getTimeString(clock.getMillis()));

			alertDialog.create();
			alertDialog.show();
		}

	}

	/**
	 * Settings dialog for one sound within the selected preset. Every slider move is applied to
	 * the Sound at once with the demo flag set and sent as UPDATE for a loop or COPY for a spot
	 * sound, so the change is heard live. Only OK after a user change writes the values into the
	 * preset entry.
	 */
	public class SoundDialog extends AlertDialog implements
			SeekBar.OnSeekBarChangeListener, DialogInterface.OnClickListener {

		private AlertDialog.Builder alertDialog;

		TextView volumeText;
		String volumeLabel;
		SeekBar volumeSeekBar;
		TextView balanceText;
		String balanceLabel;
		SeekBar balanceSeekBar;
		TextView rateText;
		String rateLabel;
		SeekBar rateSeekBar;
		TextView intervalText;
		String intervalLabel;
		String intervalSecondsLabel;
		SeekBar intervalSeekBar;
		TextView messageText;

		private PresetFactory.Preset preset;
		private SoundFactory.Sound sound;
		private PresetFactory.Preset.SoundPreset soundPreset;

		/**
		 * Set from fromTouch on each progress change, so it reports whether the most recent change
		 * came from the user and not from show's setProgress calls.
		 */
		private boolean changed = false;

		private SoundDialog(Context context) {

			super(context);

			alertDialog = new AlertDialog.Builder(context);

			LayoutInflater inflater = LayoutInflater.from(context);
			View view = inflater.inflate(R.layout.sound_dialog, null);

			volumeText = (TextView) view.findViewById(R.id.volume);
			volumeLabel = getString(R.string.text_volume);
			volumeSeekBar = (SeekBar) view.findViewById(R.id.volume_seekBar);

			balanceText = (TextView) view.findViewById(R.id.balance);
			balanceLabel = getString(R.string.text_balance);
			balanceSeekBar = (SeekBar) view.findViewById(R.id.balance_seekbar);

			rateText = (TextView) view.findViewById(R.id.rate);
			rateLabel = getString(R.string.text_rate);
			rateSeekBar = (SeekBar) view.findViewById(R.id.rate_seekbar);

			intervalText = (TextView) view.findViewById(R.id.interval);
			intervalLabel = getString(R.string.text_interval);
			intervalSecondsLabel = getString(R.string.text_interval_seconds);
			intervalSeekBar = (SeekBar) view.findViewById(R.id.interval_seekbar);

			volumeSeekBar.setOnSeekBarChangeListener(this);
			balanceSeekBar.setOnSeekBarChangeListener(this);
			rateSeekBar.setOnSeekBarChangeListener(this);
			intervalSeekBar.setOnSeekBarChangeListener(this);

			messageText = (TextView) view.findViewById(R.id.message_text);

			alertDialog.setView(view);

		}

		/**
		 * On OK after a user change, the slider values go into the preset entry and the preset is
		 * marked modified and on. Then, on any button, if the entry is on the sound is reset from
		 * the entry and sent, so Cancel undoes the live preview for a sound that is on.
		 */
		@Override
		public void onClick(DialogInterface dialogInterface, int button) {

			if (button == DialogInterface.BUTTON_POSITIVE) {

				if (changed) {

					int rate = rateSeekBar.getProgress();
					int interval = intervalSeekBar.getProgress();

					preset.setModified(true);
					preset.setOn(true);
					soundPreset.setVolume(volumeSeekBar.getProgress());
					soundPreset.setBalance(balanceSeekBar.getProgress());
					// Rate and interval are floored at 2; a slider at 0 or 1 stores 2.
					soundPreset.setRate(rate < 2 ? 2 : rate);
					soundPreset.setFrequency(interval < 2 ? 2 : interval);

				}
			}

			if (soundPreset.isOn()) {
				sound.setVolume(soundPreset.getVolume());
				sound.setBalance(soundPreset.getBalance());
				sound.setRate(soundPreset.getRate());
				sound.setFrequency(soundPreset.getFrequency());

				if (sound.isLoop())
					sendSoundFactory(SoundFactory.SERVICE_UPDATE);
				else
					sendSoundFactory(SoundFactory.SERVICE_COPY);
			}

		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromTouch) {

			switch (seekBar.getId()) {
			case R.id.volume_seekBar:
				volumeText.setText(volumeLabel + " (" + progress + "%)");
				sound.setVolume(progress);
				break;
			case R.id.balance_seekbar:
				// Balance is the right channel share: position 30 shows "L: 70% R: 30%".
				balanceText.setText(balanceLabel + " (L: " + (100 - progress)
						+ "% R: " + progress + "%)");
				sound.setBalance(progress);
				break;
			case R.id.rate_seekbar:
				progress = progress < 2 ? 2 : progress;
				// Rate is shown relative to 50: position 50 shows 100%, 25 shows 50% and the floor
				// 2 shows 4%.
				rateText.setText(rateLabel + " (" + (int) (progress / 50f * 100)
						+ "%)");
				sound.setRate(progress);
				break;
			case R.id.interval_seekbar:
				progress = progress < 2 ? 2 : progress;
				intervalText.setText(intervalLabel + " "
						+ (progress == 0 ? 1 : progress) + " "
						+ intervalSecondsLabel);
				sound.setFrequency(progress);
				break;
			}

			sound.setDemo(true);

			if (sound.isLoop())
				sendSoundFactory(SoundFactory.SERVICE_UPDATE);
			else
				sendSoundFactory(SoundFactory.SERVICE_COPY);

			changed = fromTouch;

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		/**
		 * The three setters must all be called before show, which reads preset, sound and
		 * soundPreset.
		 */
		private void setSoundPreset(PresetFactory.Preset.SoundPreset soundPreset) {
			this.soundPreset = soundPreset;
		}

		private void setSound(Sound sound) {
			this.sound = sound;
		}

		private void setPreset(Preset preset) {
			this.preset = preset;
		}

		public void show() {

			alertDialog.setTitle(getString(R.string.text_configuration) + " "
					+ preset.getText() + "/" + sound.getText());

			alertDialog.setIcon(getOverlay(sound.getIcon(),
					R.drawable.overlay_configure));

			alertDialog.setPositiveButton(R.string.button_ok, this);

			alertDialog.setNegativeButton(R.string.button_cancel, this);

			messageText.setText(sound.getDescription());

			// These setProgress calls can fire onProgressChanged with fromTouch false, which sends
			// a preview of the stored values; the labels are then set here from the preset entry.
			volumeSeekBar.setProgress(soundPreset.getVolume());
			volumeText.setText(volumeLabel + " (" + soundPreset.getVolume()
					+ "%)");

			balanceSeekBar.setProgress(soundPreset.getBalance());
			balanceText.setText(balanceLabel + " (L: "
					+ (100 - soundPreset.getBalance()) + "% R: "
					+ soundPreset.getBalance() + "%)");

			rateSeekBar.setProgress(soundPreset.getRate());
			rateText.setText(rateLabel + " ("
					+ (int) (soundPreset.getRate() / 50f * 100) + "%)");

			intervalSeekBar.setProgress(soundPreset.getFrequency());
			intervalText.setText(intervalLabel + " "
					+ soundPreset.getFrequency() + " " + intervalSecondsLabel);

			// Interval applies only to spot sounds other than the clock, and rate only to loops.
			if (sound.isLoop() || sound.isClock()) {
				intervalSeekBar.setVisibility(View.GONE);
				intervalText.setVisibility(View.GONE);
			}

			if (sound.isLoop() == false) {
				rateSeekBar.setVisibility(View.GONE);
				rateText.setVisibility(View.GONE);
			}

			alertDialog.create();
			alertDialog.show();
		}
	}

	/**
	 * Master volume dialog. Each move applies at once: 0 sets the mute flag and sends COPY while
	 * leaving the stored master volume as it was, and any other value clears mute, stores the
	 * value and sends UPDATE. OK only closes the dialog, since changes are already applied.
	 */
	public class MuteDialog extends AlertDialog implements
			SeekBar.OnSeekBarChangeListener, DialogInterface.OnClickListener {

		private AlertDialog.Builder alertDialog;
		TextView muteText;
		String muteLabel;
		SeekBar muteSeekBar;

		private MuteDialog(Context context) {

			super(context);

			alertDialog = new AlertDialog.Builder(context);

			LayoutInflater inflater = LayoutInflater.from(context);
			View view = inflater.inflate(R.layout.mute_dialog, null);

			muteText = (TextView) view.findViewById(R.id.mute);
			muteLabel = getString(R.string.text_global_volume);
			muteSeekBar = (SeekBar) view.findViewById(R.id.mute_seekBar);

			muteSeekBar.setOnSeekBarChangeListener(this);

			alertDialog.setView(view);

		}

		@Override
		public void onClick(DialogInterface dialogInterface, int button) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromTouch) {

			if (progress == 0) {
				muteText.setText(muteLabel + " (" + getString(R.string.text_global_mute) + ")");
				// Because the master volume is kept when muting, the slider reopens at the last
				// nonzero value, which show reads back with getMasterVolume.
				soundFactory.setMute(true);
				sendSoundFactory(SoundFactory.SERVICE_COPY);
			} else {
				muteText.setText(muteLabel + " (" + progress + "%)");

				soundFactory.setMute(false);
				soundFactory.setMasterVolume(muteSeekBar.getProgress());
				sendSoundFactory(SoundFactory.SERVICE_UPDATE);
			}

			drawMuteButton();

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		public void show() {

			alertDialog.setTitle(getString(R.string.text_global_volume));

			alertDialog.setIcon(getOverlay(R.drawable.volume,
					R.drawable.overlay_configure));

			alertDialog.setPositiveButton(R.string.button_ok, this);

			muteSeekBar.setProgress(soundFactory.getMasterVolume());

			alertDialog.create();
			alertDialog.show();
		}

	}

	/**
	 * Draws the mute overlay on the volume icon when muted, otherwise the small_off overlay.
	 */
	private void drawMuteButton() {
		((ImageButton) findViewById(R.id.button_mute)).setImageDrawable(
				getOverlay(R.drawable.small_volume,
				soundFactory.isMute() ? R.drawable.overlay_mute
						: R.drawable.small_off)
				);
	}

	/**
	 * Long-press menu for one preset. Save is always offered, Delete only for user presets,
	 * Restore only for predefined presets that are modified, and Cancel last. The choice is
	 * matched by its label text, so Cancel matches no branch and just closes the menu.
	 */
	private class PresetDialog extends AlertDialog implements
			DialogInterface.OnClickListener {

		private AlertDialog.Builder alertDialog;

		private String menuArray[] = null;
		private Preset preset;

		private PresetDialog(Context context) {
			super(context);
			alertDialog = new AlertDialog.Builder(context);
		}

		@Override
		public void onClick(DialogInterface dialogInterface, int which) {

			if (menuArray[which].equals(getString(R.string.text_preset_dialog_save))) {

				SaveDialog saveDialog = new SaveDialog(
						SoundBubbleActivity.this);
				saveDialog.setPreset(preset);
				saveDialog.show();

			} else if (menuArray[which]
					.equals(getString(R.string.text_preset_dialog_delete))) {

				DeleteDialog deleteDialog = new DeleteDialog(
						SoundBubbleActivity.this);
				deleteDialog.setPreset(preset);
				deleteDialog.show();

			} else if (menuArray[which]
					.equals(getString(R.string.text_preset_dialog_restore))) {

				RestoreDialog restoreDialog = new RestoreDialog(
						SoundBubbleActivity.this);
				restoreDialog.setPreset(preset);
				restoreDialog.show();

			}

		}

		private void setPreset(Preset preset) {
			this.preset = preset;
		}

		public void show() {

			alertDialog.setTitle(preset.getText()
					+ " "
					+ (preset.isModified() ? getString(R.string.text_preset_modified)
							: ""));

			alertDialog.setIcon(getOverlay(preset.getIcon(),
					R.drawable.overlay_configure));

			String menu = "";

			menu += getString(R.string.text_preset_dialog_save) + "@";

			if (preset.isUser())
				menu += getString(R.string.text_preset_dialog_delete) + "@";

			if (!preset.isUser() && preset.isModified())
				menu += getString(R.string.text_preset_dialog_restore) + "@";

			menu += getString(R.string.button_cancel);

			// Items are joined with '@' and split back into the array that onClick indexes with
			// which.
			menuArray = menu.split("@");

			alertDialog.setItems(menuArray, this);

			alertDialog.create();
			alertDialog.show();
		}

	}

	private class RestoreDialog extends AlertDialog implements
			DialogInterface.OnClickListener {

		private AlertDialog.Builder alertDialog;
		private Preset preset;

		private RestoreDialog(Context context) {
			super(context);
			alertDialog = new AlertDialog.Builder(context);
		}

		/**
		 * Finds the first predefined definition that contains ",name,", the name field with the
		 * commas around it, and reparses it into the same Preset object, so its id and place in
		 * the list stay the same while flags and sound entries come from the resource. Then the
		 * sounds are reloaded from the selected preset and the service restarted.
		 */
		@Override
		public void onClick(DialogInterface dialogInterface, int which) {

			int i = 0;
			String preset[] = getResources().getStringArray(R.array.presets);

			while (i < preset.length
					&& !preset[i].contains(","
							+ this.preset.getText() + ",")) {
				i++;
			}

			loadPreset(preset[i], this.preset);

			this.preset.setOn(true);

			loadSoundPreset();
			sendSoundFactory(SoundFactory.SERVICE_RESTART);

		}

		private void setPreset(Preset preset) {
			this.preset = preset;
		}

		public void show() {

			alertDialog.setIcon(getOverlay(preset.getIcon(),
					R.drawable.overlay_restore));

			alertDialog.setTitle(preset.getText()
					+ " "
					+ (preset.isModified() ? getString(R.string.text_preset_modified)
							: ""));

			alertDialog.setMessage(getString(R.string.text_preset_restore));

			alertDialog.setPositiveButton(R.string.button_restore, this);

			alertDialog.setNegativeButton(R.string.button_cancel, null);

			alertDialog.create();
			alertDialog.show();
		}

	}

	private class DeleteDialog extends AlertDialog implements
			DialogInterface.OnClickListener {

		private AlertDialog.Builder alertDialog;
		private Preset preset;

		private DeleteDialog(Context context) {
			super(context);
			alertDialog = new AlertDialog.Builder(context);
		}

		/**
		 * The preset is removed by id and the settings are saved at once, so the removed preset is
		 * gone from the stored list as well. Then the grid is rebuilt, the sounds reloaded from
		 * the selected preset and the service restarted.
		 */
		@Override
		public void onClick(DialogInterface dialogInterface, int which) {

			presetFactory.removePreset(preset.getId());

			saveSettings();
			showPresetIcons();
			loadSoundPreset();
			sendSoundFactory(SoundFactory.SERVICE_RESTART);

		}

		private void setPreset(PresetFactory.Preset preset) {
			this.preset = preset;
		}

		public void show() {

			alertDialog.setIcon(getOverlay(preset.getIcon(),
					R.drawable.overlay_delete));

			alertDialog.setTitle(preset.getText()
					+ " "
					+ (preset.isModified() ? getString(R.string.text_preset_modified)
							: ""));

			alertDialog.setMessage(getString(R.string.text_preset_delete));

			alertDialog.setPositiveButton(R.string.button_delete, this);

			alertDialog.setNegativeButton(R.string.button_cancel, null);

			alertDialog.create();
			alertDialog.show();
		}

	}

	/**
	 * Saves a copy of a preset under a new name and description as a user preset; the text fields
	 * start with the source preset's name and description.
	 */
	public class SaveDialog extends AlertDialog implements
			DialogInterface.OnClickListener {

		private AlertDialog.Builder alertDialog;

		private Preset preset;
		private EditText editTextName;
		private EditText editTextDescription;

		private SaveDialog(Context context) {
			super(context);

			alertDialog = new AlertDialog.Builder(context);

			LayoutInflater inflater = LayoutInflater.from(context);

			View view = inflater.inflate(R.layout.preset_dialog, null);

			editTextName = (EditText) view.findViewById(R.id.name);
			editTextDescription = (EditText) view.findViewById(R.id.description);

			alertDialog.setView(view);
		}

		@Override
		public void onClick(DialogInterface dialogInterface, int which) {

			// The selected Preset object is kept before sorting, because sorting changes its id.
			Preset selected = presetFactory.getPreset();
			addPresetClone(preset, editTextName.getText().toString(),
					editTextDescription.getText().toString());
			// The clone was appended with id equal to the list size; sorting then renumbers every
			// id to its new position, so the selection follows the selected preset to its new id.
			sortPresets();
			presetFactory.setOff();
			presetFactory.setSelected(selected.getId());
			presetFactory.setOn();
			showPresetIcons();

		}

		private void setPreset(PresetFactory.Preset preset) {
			this.preset = preset;
		}

		public void show() {

			alertDialog.setIcon(getOverlay(preset.getIcon(),
					R.drawable.overlay_save));

			alertDialog.setTitle(preset.getText()
					+ " "
					+ (preset.isModified() ? getString(R.string.text_preset_modified)
							: ""));

			alertDialog.setPositiveButton(R.string.button_save, this);

			alertDialog.setNegativeButton(R.string.button_cancel, null);

			editTextName.setText(preset.getText());
			editTextDescription.setText(preset.getDescription());

			editTextName.requestFocus();
			editTextName.setSelected(true);

			alertDialog.create();
			alertDialog.show();
		}

	}

	/**
	 * Logs the full cause chain of an uncaught exception, then shows a non-cancelable error dialog
	 * whose OK button runs quit. The dialog is built on a new thread that prepares and runs its
	 * own Looper, since the thread that threw is ending. If any of this throws, the process kills
	 * itself.
	 */
	public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

		private Context context;

		public ExceptionHandler(Context context) {
			this.context = context;
		}

		@Override
		public void uncaughtException(Thread t, Throwable e) {

			try {
				Log.d("Trace", "ExceptionHandler.uncaughtException! ************");
				Log.d("Trace", SoundBubbleActivity.joinStackTrace(e));
				Log.d("Trace", "ExceptionHandler.uncaughtException! ************");

				final AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						context);

				Thread thread = new Thread() {
					@Override
					public void run() {
						Looper.prepare();

						alertDialog.setCancelable(false);
						alertDialog.setTitle(getString(R.string.text_error_title));
						alertDialog.create();
						alertDialog.setNegativeButton(R.string.button_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										quit();
									}
								});
						alertDialog.setIcon(R.drawable.warn);
						alertDialog.setMessage(getString(R.string.text_error_text));
						alertDialog.show();
						Looper.loop();

					}
				};
				thread.start();

			} catch (Throwable e1) {
				Log.d("Trace",
						"*************** ExceptionHandler.uncaughtException_catch! ************");
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}

	}

	/**
	 * Returns the text written by the two-argument overload. StringWriter.close has no effect; the
	 * IOException it declares is ignored.
	 */
	public static String joinStackTrace(Throwable e) {
		StringWriter writer = null;
		try {
			writer = new StringWriter();
			joinStackTrace(e, writer);
			return writer.toString();
		} finally {
			if (writer != null)
				try {
					writer.close();
				} catch (IOException e1) {
					// ignore
				}
		}
	}

	/**
	 * Prints each throwable followed by its frames prefixed with "\tat ", then moves to its cause,
	 * with a "Caused by:" line between links until getCause returns null. Closing the PrintWriter
	 * also closes writer, and a StringWriter's text can still be read after that.
	 */
	public static void joinStackTrace(Throwable e, StringWriter writer) {

		PrintWriter printWriter = null;

		try {
			printWriter = new PrintWriter(writer);

			while (e != null) {
				printWriter.println(e);
				StackTraceElement[] trace = e.getStackTrace();
				for (int i = 0; i < trace.length; i++) {
					printWriter.println("\tat " + trace[i]);
				}
				e = e.getCause();

				if (e != null)
					printWriter.println("Caused by:\r\n");

			}

		} finally {
			if (printWriter != null)
				printWriter.close();
		}
	}

	/**
	 * UNDEFINED or ON becomes OFF, and OFF becomes ON. The delayed ad task calls this with a null
	 * view.
	 */
	public void onClickButtonViewDisabled(View view) {

		viewDisabled = viewDisabled != VIEW_DISABLED_OFF ? VIEW_DISABLED_OFF
				: VIEW_DISABLED_ON;

		drawViewDisabledButton();
	}

	/**
	 * Both grids are rebuilt for the new mode, and the button shows the mute overlay while
	 * disabled buttons are hidden.
	 */
	private void drawViewDisabledButton() {
		showPresetIcons();
		showSoundIcons();
		((ImageButton) findViewById(R.id.button_viewdisabled)).setImageDrawable(
				getOverlay(R.drawable.small_viewdisabled,
				viewDisabled == VIEW_DISABLED_OFF ? R.drawable.overlay_mute
						: R.drawable.small_off)
				);
	}

	/**
	 * Shows the google_dialog layout with only a Cancel button, whose listener does nothing beyond
	 * closing.
	 */
	private class GoogleDialog extends AlertDialog implements
			DialogInterface.OnClickListener {

		private AlertDialog.Builder alertDialog;

		private GoogleDialog(Context context) {

			super(context);

			alertDialog = new AlertDialog.Builder(context);

			LayoutInflater inflater = LayoutInflater.from(context);
			View view = inflater.inflate(R.layout.google_dialog, null);

			alertDialog.setView(view);
		}

		@Override
		public void onClick(DialogInterface dialogInterface, int button) {
		}

		public void show() {

			alertDialog.setTitle(getString(R.string.text_buy_title));

			alertDialog.setIcon(R.drawable.google);

			alertDialog.setNegativeButton(R.string.button_cancel, this);

			alertDialog.create();
			alertDialog.show();
		}

	}

	public void onClickButtonGoogle(View view) {
		GoogleDialog googleDialog = new GoogleDialog(this);
		googleDialog.show();
	}

	/**
	 * The Ads container and the image banner are set up at once, so lifecycle calls and
	 * showPlayingTask find them. After AD_DELAY (10 s) two ad views are created in adview0 and
	 * adview1, and if the view mode is still UNDEFINED it is switched to OFF, which hides disabled
	 * buttons.
	 */
	private void showAd() {

		ads = new Ads(this);

		myAd = new MyAd();
		myAd.create((ImageView) findViewById(R.id.adview2));

		adHandler = new Handler();
		adHandler.removeCallbacksAndMessages(null);
		adHandler.postDelayed(
				new Runnable() {
					@Override
					public void run() {
						ads.create((LinearLayout) findViewById(R.id.adview0));
						ads.create((LinearLayout) findViewById(R.id.adview1));

						if (viewDisabled == VIEW_DISABLED_UNDEFINED)
							onClickButtonViewDisabled(null);
					}
				},
				AD_DELAY
				);

	}

	/**
	 * Holds one Ad per ad layout and forwards the activity's pause, resume and destroy to each.
	 * The list stays empty until the delayed task in showAd runs.
	 */
	private class Ads {

		private ArrayList<Ad> adArray = new ArrayList<Ad>();
		private Context context;

		public Ads(Context context) {
			this.context = context;
		}

		private AdSize getAdSize() {
			// AdSize widths are in dp, so they are scaled by density before comparing with pixels:
			// at density 2.0 a full banner (468 dp) needs at least 936 px.
			return screenWidthPixels >= AdSize.FULL_BANNER.getWidth() * density ? AdSize.FULL_BANNER
					: AdSize.BANNER;
		}

		// ADDS AN AD TO THE GIVEN LINEAR LAYOUT

		public void create(LinearLayout layout) {
			adArray.add(new Ad(layout));

		}

		// CALLED ON ACTIVITY PAUSE

		public void pause() {
			for (Ad ad : adArray) {
				if (ad != null)
					ad.pause();
			}
		}

		// CALLED ON ACTIVITY RESUME

		public void resume() {
			for (Ad ad : adArray) {
				if (ad != null)
					ad.resume();
			}
		}

		// CALLED ON ACTIVITY DESTROY

		public void destroy() {
			for (Ad ad : adArray) {
				if (ad != null)
					ad.destroy();
			}
		}

		/**
		 * One AdView inside a layout. The layout stays hidden until an ad loads; a failed load
		 * schedules a full teardown and rebuild 30 s later. The per-Ad handler is cleared before
		 * each scheduling and on restart or destroy, so at most one retry is pending.
		 */
		private class Ad {

			private LinearLayout layout;
			private AdView adView;
			private AdRequest adRequest;

			private Handler handler = new Handler();

			public Ad(LinearLayout layout) {
				this.layout = layout;
				adRequest = new AdRequest.Builder().build();
				recreate();

			}

			/**
			 * The order matters: cancel any pending retry, take the old view out of the layout,
			 * destroy it, then recreate and add a fresh view with a new load.
			 */
			@SuppressWarnings("deprecation")
			public void restart() {

				handler.removeCallbacksAndMessages(null);

				layout.removeView(adView);

				adView.destroy();

				recreate();

			}

			// CALLED ON ACTIVITY PAUSE

			public void pause() {
				adView.pause();
			}

			// CALLED ON ACTIVITY RESUME

			public void resume() {
				adView.resume();
			}

			// CALLED ON ACTIVITY DESTROY

			public void destroy() {
				handler.removeCallbacksAndMessages(null);
				adView.destroy();
			}

			@SuppressWarnings("deprecation")
			private void recreate() {
				adView = new AdView(context);
				adView.setAdListener(new AdListener() {

					@Override
					public void onAdLoaded() {
						layout.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAdFailedToLoad(int error) {
						handler.removeCallbacksAndMessages(null);
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								restart();
							}

						}, 30000);

					}
				});

				adView.setAdUnitId(getResources().getString(R.string.ad_unit_id));
				adView.setAdSize(getAdSize());
				// A screen narrower than a standard banner (320 dp, 640 px at density 2.0) drops
				// the layout's padding.
				if (screenWidthPixels < AdSize.BANNER.getWidth() * density)
					layout.setPadding(0, 0, 0, 0);

				// Hidden until onAdLoaded, so a layout with no loaded ad takes no space.
				layout.setVisibility(View.GONE);

				layout.addView(adView);

				adView.loadAd(adRequest);

			}

		}
	}

	/**
	 * Animated image banner: a drawable name is built from the size prefix and the current entry
	 * of anim, and showPlayingTask moves it one step every 250 ms.
	 */
	private class MyAd {

		/**
		 * 128 entries, matching the & 127 mask in update.
		 */
		private final byte anim[] = new byte[] {
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				1, 2, 3, 4, 5, 6, 7, 8,
				9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9,
				9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9,
				9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9,
				9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9,
				8, 7, 6, 5, 4, 3, 2, 1, };

		private ImageView imageView;
		private byte frame = 0;
		private String adsize;

		/**
		 * Prefix for drawable names, picked from the widest standard size that fits
		 * screenWidthPixels: leaderboard (728 dp), then full banner (468 dp), otherwise banner. It
		 * is computed once, in the constructor.
		 */
		private String getAdSize() {
			return screenWidthPixels >= AdSize.LEADERBOARD.getWidth() * density ? "leaderboard"
					: (screenWidthPixels >= AdSize.FULL_BANNER.getWidth()
							* density ? "full_banner" : "banner");

		}

		private MyAd() {
			adsize = getAdSize();
		}

		public void create(ImageView imageView) {
			this.imageView = imageView;
			update();

		}

		public void update() {

			try {

				// frame is a byte: after 127 it wraps to -128, and -128 & 127 is 0, so the index
				// cycles through 0..127. A name with no drawable makes getIdentifier return 0, and
				// any exception is only logged.
				imageView.setImageResource(getResources().getIdentifier(
						adsize + anim[frame++ & 127], "drawable",
						getPackageName()));

			} catch (Exception e) {
				Log.d("Trace", "MyAd.update " + e.getStackTrace());
			}

		}
	}

}
