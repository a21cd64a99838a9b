/*
 * Checks single rules of the sound, clock and preset code, some on bare SoundFactory and
 * PresetFactory objects built from the application context and some through a full AppHost start.
 * A bare Sound is made as an inner object of its factory, so the factory's master volume feeds
 * that sound's channel volumes. The preset test seeds the SharedPreferences file named
 * SoundBubbleActivity before the start and reads it again after a pause.
 */
package org.evdatia.soundbubblefree;

import static org.evdatia.soundbubblefree.AppHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Channel volumes, the shutdown timer and its dialog, preset strings and preset removal. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void channelVolumesComeFromVolumeBalanceAndMasterVolume() {
		SoundFactory factory = new SoundFactory(context);
		SoundFactory.Sound sound = factory.new Sound();
		sound.setVolume(80);
		sound.setBalance(75);
		// Balance 75 leaves the right side at the full 0.8 and halves the left to 0.4; the numbers
		// fit a far-side factor of (100 − 75) / 50 = 0.5.
		assertEquals(0.4f, sound.getLeftVolume(), 0.001f);
		assertEquals(0.8f, sound.getRightVolume(), 0.001f);
		sound.setBalance(25);
		assertEquals(0.8f, sound.getLeftVolume(), 0.001f);
		assertEquals(0.4f, sound.getRightVolume(), 0.001f);
		sound.setBalance(50);
		// At balance 50 both sides get the full volume, so 0.8 times a master of 50 / 100 gives
		// 0.4 on each side.
		factory.setMasterVolume(50);
		assertEquals(0.4f, sound.getLeftVolume(), 0.001f);
		assertEquals(0.4f, sound.getRightVolume(), 0.001f);
	}

	@Test
	public void theShutdownTimeComesFromTheSeekBarAndFadesForItsLastThirtySeconds() {
		SoundFactory.Clock clock = new SoundFactory(context).getClock();
		clock.setSeekBarValue(10);
		assertEquals(3600000, clock.getMillis());
		// Value 1 is six minutes, shown as off: no timer.
		clock.setSeekBarValue(1);
		assertEquals(0, clock.getMillis());
		// A minute goes by with the timer off, and it neither fades nor times out.
		idle(60);
		assertFalse(clock.isFading() || clock.isTimedOut());
		clock.setSeekBarValue(3);
		assertEquals(600000, clock.getMillis());
		// Ten minutes is 600 s, and fading starts 30 s before the end, at 570 s; 569 s is still
		// before that, and 571 s, two seconds on, is past it.
		idle(9 * 60 + 29);
		assertFalse(clock.isFading());
		idle(2);
		assertTrue(clock.isFading());
		assertFalse(clock.isTimedOut());
		// 601 s has gone by, past the 600 s end, so the timer is both fading and timed out.
		idle(30);
		assertTrue(clock.isFading() && clock.isTimedOut());
	}

	@Test
	public void aSavedPresetIsReadBackAndWrittenAgainWithoutDefaultsOrAShortGroup() {
		SharedPreferences preferences = context.getSharedPreferences("SoundBubbleActivity", Context.MODE_PRIVATE);
		preferences.edit().putString("preset0", "true,false,user,Mine,My own,2,true,40,50,50,50,3,true").commit();
		AppHost host = new AppHost();
		// Mine sorts in among the built-in presets by name.
		assertEquals(List.of("Garden", "Mine", "-Night", "Rainy Day", "Windy Forest"), host.grid(R.id.presets_container));
		host.click("Mine");
		assertTrue(host.sound("Birds").isOn());
		assertFalse(host.sound("Thunder").isOn());
		assertEquals(0.4f, host.sound("Birds").getLeftVolume(), 0.001f);
		// The dialog adds a default entry for the clock, which writes nothing.
		host.button("Clock").performLongClick();
		AppHost.press(AppHost.dialog(), AlertDialog.BUTTON_NEGATIVE);
		host.controller.pause();
		// The string that was seeded, minus its short group: nothing is added for the clock
		// default that the dialog created.
		assertEquals("true,false,user,Mine,My own,2,true,40,50,50,50", preferences.getString("preset0", ""));
		// Mine is at index 1 in the sorted grid.
		assertEquals(1, preferences.getInt("preset", -1));
	}

	@Test
	public void removingAPresetRenumbersTheIdsAndMovesTheSelection() {
		PresetFactory factory = new PresetFactory(context);
		for (int i = 0; i < 4; i++) {
			PresetFactory.Preset preset = factory.new Preset();
			preset.setId(i);
			factory.getPresets().add(preset);
		}
		List<PresetFactory.Preset> presets = new ArrayList<>(factory.getPresets());
		// The last of the four presets is selected, so the removal below shifts it down.
		factory.setSelected(3);
		factory.removePreset(1);
		// The selected object stays the same and its index drops from 3 to 2, and the remaining
		// ids run 0, 1, 2 again.
		assertEquals(2, factory.getSelected());
		assertSame(presets.get(3), factory.getPreset());
		for (int i = 0; i < 3; i++)
			assertEquals(i, factory.getPreset(i).getId());
		// Removing the selected preset itself puts the selection on index 0, and that preset is
		// switched on.
		factory.removePreset(2);
		assertEquals(0, factory.getSelected());
		assertTrue(factory.getPreset().isOn());
	}

	@Test
	public void theTimerDialogTellsOffMinutesAndHours() {
		AppHost host = new AppHost();
		host.clickView(R.id.button_clock);
		AlertDialog dialog = AppHost.dialog();
		SeekBar bar = dialog.findViewById(R.id.clock_seekBar);
		TextView text = dialog.findViewById(R.id.clock);
		assertEquals("Shutdown off", text.getText().toString());
		int[] values = { 1, 5, 10, 15 };
		// The texts are compared exactly, and this includes the trailing space after "hours" when
		// there are no minutes.
		String[] texts = { "Shutdown off", "Shutdown in 30 minutes", "Shutdown in 1 hours ", "Shutdown in 1 hours 30 minutes" };
		for (int i = 0; i < values.length; i++) {
			bar.setProgress(values[i]);
			assertEquals(texts[i], text.getText().toString());
		}
	}
}
