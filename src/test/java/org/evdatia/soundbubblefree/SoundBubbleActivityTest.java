/*
 * Drives the whole app from a user's side through AppHost, and each test gets a fresh service and
 * activity from start(). The tests tap buttons, open the long-click dialogs and move app time with
 * idle. They then check the button grids, the drawable layers on the buttons, the service's two
 * SoundPools, its notification, its phone-state listening and the saved preferences. A sound only
 * counts as played once a test reports its resource loaded through ShadowSoundPool. An
 * IllegalArgumentException from notifyResourceLoaded is taken to mean that the pool never loaded
 * that resource.
 */
package org.evdatia.soundbubblefree;

import static org.evdatia.soundbubblefree.AppHost.dialog;
import static org.evdatia.soundbubblefree.AppHost.idle;
import static org.evdatia.soundbubblefree.AppHost.layers;
import static org.evdatia.soundbubblefree.AppHost.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;

import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class SoundBubbleActivityTest {
	/**
	 * The playing overlay is any one of these three frames, so a test accepts whichever one is
	 * drawn at the moment it looks.
	 */
	private static final List<Integer> PLAYING = List.of(R.drawable.overlay_playing1,
			R.drawable.overlay_playing2, R.drawable.overlay_playing3);
	private AppHost host;

	@Before
	public void start() {
		host = new AppHost();
	}

	/**
	 * There is one notification while the service runs and none once it has stopped.
	 */
	private List<Notification> notifications() {
		return shadowOf((NotificationManager) host.service.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
	}

	private TelephonyManager telephony() {
		return (TelephonyManager) host.service.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * This reads soundSpotPool again on every call, because the service can replace the pool or
	 * set it to null.
	 */
	private ShadowSoundPool spots() {
		return shadowOf(host.service.soundSpotPool);
	}

	private String text(int id) {
		return ((TextView) host.activity.findViewById(id)).getText().toString();
	}

	/**
	 * Layer 1 of a button's stack is its mark: radio, check, modified or off. Layer 0 is the icon
	 * and layer 2 is the playing overlay.
	 */
	private int mark(String text) {
		return layers(host.button(text)).get(1);
	}

	/**
	 * Item 0 of a preset's long-click menu is the save dialog, and OK stores the copy under the
	 * given name.
	 */
	private void saveCopy(String preset, String name) {
		host.button(preset).performLongClick();
		shadowOf(dialog()).clickOnItem(0);
		((EditText) dialog().findViewById(R.id.name)).setText(name);
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
	}

	/**
	 * Steps the bar up the way a key press would, rather than setting its progress directly.
	 */
	private static void right(SeekBar bar) {
		bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
	}

	/**
	 * A full stop means both pools are released, the notification is gone and the service no
	 * longer listens to the phone state.
	 */
	private void assertStopped() {
		assertNull(host.service.soundLoopPool);
		assertNull(host.service.soundSpotPool);
		assertEquals(0, notifications().size());
		assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(telephony()).getEventFlags());
	}

	@Test
	public void startsWithTheGridsTheSelectedPresetAndTheServicePlaying() {
		assertEquals(List.of("Garden", "-Night", "Rainy Day", "Windy Forest"), host.grid(R.id.presets_container));
		assertEquals(List.of("Rain", "Wind"), host.grid(R.id.loops_container));
		assertEquals(List.of("Birds", "Clock", "-Owl", "Thunder"), host.grid(R.id.spots_container));
		// Rainy Day starts selected: it carries the radio mark, and Garden does not.
		assertEquals(R.drawable.overlay_radio, mark("Rainy Day"));
		assertEquals(R.drawable.off, mark("Garden"));
		assertEquals(1, notifications().size());
		// The loop starts only after its resource is reported as loaded.
		shadowOf(host.service.soundLoopPool).notifyResourceLoaded(R.raw.loop_rain, true);
		assertTrue(shadowOf(host.service.soundLoopPool).wasResourcePlayed(R.raw.loop_rain));
		// Playing marks are drawn from 5 s on; Thunder is on, at 1 in 5 a second.
		idle(4.9);
		// Layer 2 is still off before 5 s even though Thunder is on.
		assertEquals(R.drawable.off, (int) layers(host.button("Thunder")).get(2));
		// A minute more at that rate gives Thunder many chances to play, so a playing frame is
		// expected.
		idle(60);
		assertTrue(PLAYING.contains(layers(host.button("Thunder")).get(2)));
	}

	@Test
	public void aTapOnAPresetMovesTheMarkAndTheSoundsAndRestartsTheLoops() {
		SoundPool loops = host.service.soundLoopPool;
		host.click("Windy Forest");
		assertEquals(R.drawable.off, mark("Rainy Day"));
		assertEquals(R.drawable.overlay_radio, mark("Windy Forest"));
		assertEquals("Wind with birdsong ", text(R.id.presets_info));
		assertTrue(host.sound("Wind").isOn() && host.sound("Birds").isOn());
		assertFalse(host.sound("Rain").isOn() || host.sound("Thunder").isOn());
		// A preset tap replaces the loop pool, so the loops restart in a new pool.
		assertNotSame(loops, host.service.soundLoopPool);
		shadowOf(host.service.soundLoopPool).notifyResourceLoaded(R.raw.loop_wind, true);
		assertTrue(shadowOf(host.service.soundLoopPool).wasResourcePlayed(R.raw.loop_wind));
		// Garden has no loop on, so the wind stops.
		host.click("Garden");
		assertFalse(host.sound("Wind").isOn());
		// The new pool after Garden never loaded the wind loop.
		assertThrows(IllegalArgumentException.class,
				() -> shadowOf(host.service.soundLoopPool).notifyResourceLoaded(R.raw.loop_wind, true));
	}

	@Test
	public void aTapOnASoundSwitchesItInTheModifiedPresetAndPlaysItOnce() {
		// Every media file now reports a 400 ms length; the playing mark uses that length.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
		// This gets past the 5 s before which no playing marks are drawn.
		idle(5);
		host.click("Birds");
		assertEquals(R.drawable.overlay_check, mark("Birds"));
		// Switching a sound changes the selected preset, and that preset then shows the modified
		// mark.
		assertEquals(R.drawable.overlay_modified, mark("Rainy Day"));
		assertEquals("Birdsong now and then", text(R.id.spots_info));
		idle(1);
		spots().notifyResourceLoaded(R.raw.spot_bird, true);
		assertTrue(spots().wasResourcePlayed(R.raw.spot_bird));
		// Marked as playing until its 400 ms sample has played.
		idle(0.3);
		assertTrue(PLAYING.contains(layers(host.button("Birds")).get(2)));
		// 0.8 s after the play, past the sample's 400 ms, the playing overlay is off again.
		idle(0.5);
		assertEquals(R.drawable.off, (int) layers(host.button("Birds")).get(2));
		host.click("Birds");
		assertEquals(R.drawable.off, mark("Birds"));
		host.click("Wind");
		// Loops act as a radio group: switching Wind on takes the mark off Rain.
		assertEquals(R.drawable.overlay_radio, mark("Wind"));
		assertEquals(R.drawable.off, mark("Rain"));
		assertEquals("Wind in the trees", text(R.id.loops_info));
		host.click("Wind");
		assertEquals(R.drawable.off, mark("Wind"));
		// With both loops off, no wind loop is loaded.
		assertThrows(IllegalArgumentException.class,
				() -> shadowOf(host.service.soundLoopPool).notifyResourceLoaded(R.raw.loop_wind, true));
	}

	@Test
	public void aSoundsDialogPreviewsAtOnceAndOkStoresWhileCancelPutsBack() {
		host.button("Thunder").performLongClick();
		AlertDialog dialog = dialog();
		SeekBar volume = dialog.findViewById(R.id.volume_seekBar);
		assertEquals(50, volume.getProgress());
		// Thunder's defaults are volume 50 and interval 5. The rate bar is hidden for this sound.
		assertEquals(5, ((SeekBar) dialog.findViewById(R.id.interval_seekbar)).getProgress());
		assertEquals(View.GONE, dialog.findViewById(R.id.rate_seekbar).getVisibility());
		right(volume);
		int stored = volume.getProgress();
		assertTrue(stored > 50);
		// At balance 50 and master 100 the left volume is simply the bar's value over 100. The
		// dialog applies each change at once, before OK is pressed.
		assertEquals(stored / 100f, host.sound("Thunder").getLeftVolume(), 0.001f);
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals(R.drawable.overlay_modified, mark("Rainy Day"));

		host.button("Thunder").performLongClick();
		dialog = dialog();
		volume = dialog.findViewById(R.id.volume_seekBar);
		assertEquals(stored, volume.getProgress());
		right(volume);
		assertEquals(volume.getProgress() / 100f, host.sound("Thunder").getLeftVolume(), 0.001f);
		// Cancel puts back the volume that the first OK stored.
		press(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(stored / 100f, host.sound("Thunder").getLeftVolume(), 0.001f);
	}

	@Test
	public void thePresetMenuSavesDeletesAndRestores() {
		host.button("Rainy Day").performLongClick();
		// The preset menu has two items, save and then a second item whose text depends on the
		// preset.
		assertEquals(2, shadowOf(dialog()).getItems().length);
		shadowOf(dialog()).clickOnItem(0);
		AlertDialog save = dialog();
		((EditText) save.findViewById(R.id.name)).setText("Autumn");
		((EditText) save.findViewById(R.id.description)).setText("Leaves");
		press(save, AlertDialog.BUTTON_POSITIVE);
		assertEquals(List.of("Autumn", "Garden", "-Night", "Rainy Day", "Windy Forest"),
				host.grid(R.id.presets_container));
		assertEquals(R.drawable.user, (int) layers(host.button("Autumn")).get(0));
		// Saving a copy does not move the selection away from Rainy Day.
		assertEquals(R.drawable.overlay_radio, mark("Rainy Day"));

		host.button("Autumn").performLongClick();
		// For a user preset the second item deletes the preset.
		assertEquals("Delete preset", shadowOf(dialog()).getItems()[1]);
		shadowOf(dialog()).clickOnItem(1);
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(List.of("Garden", "-Night", "Rainy Day", "Windy Forest"), host.grid(R.id.presets_container));
		SharedPreferences preferences = host.activity.getPreferences(Context.MODE_PRIVATE);
		// With Autumn gone, Rainy Day is back at index 2, after Garden and Night, and the user
		// preset key is gone as well.
		assertEquals(2, preferences.getInt("preset", -1));
		assertFalse(preferences.contains("preset0"));

		// Tapping Birds modifies Rainy Day, so its second item now restores the preset.
		host.click("Birds");
		host.button("Rainy Day").performLongClick();
		assertEquals("Restore preset", shadowOf(dialog()).getItems()[1]);
		shadowOf(dialog()).clickOnItem(1);
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(R.drawable.overlay_radio, mark("Rainy Day"));
		// Restoring brings back the preset's own sounds, with Birds off and the mark no longer
		// modified.
		assertFalse(host.sound("Birds").isOn());
	}

	@Test
	public void muteStopsNewSoundsAndTheMasterVolumeScalesEveryChannel() {
		host.clickView(R.id.button_mute);
		assertEquals(R.drawable.overlay_mute, (int) layers(host.activity.findViewById(R.id.button_mute)).get(1));
		host.click("Birds");
		idle(2);
		// While muted, Birds is not loaded even 2 s after it was switched on.
		assertThrows(IllegalArgumentException.class, () -> spots().notifyResourceLoaded(R.raw.spot_bird, true));
		host.clickView(R.id.button_mute);
		assertFalse(host.activity.soundFactory.isMute());
		idle(1);
		spots().notifyResourceLoaded(R.raw.spot_bird, true);

		host.activity.findViewById(R.id.button_mute).performLongClick();
		SeekBar bar = dialog().findViewById(R.id.mute_seekBar);
		// The master volume bar starts at 100.
		assertEquals(100, bar.getProgress());
		bar.setProgress(0);
		assertTrue(host.activity.soundFactory.isMute());
		bar.setProgress(50);
		assertFalse(host.activity.soundFactory.isMute());
		// Master 0 means mute and 50 lifts it. Rain's volume of 60 times 0.5 gives 0.3.
		assertEquals(0.3f, host.sound("Rain").getLeftVolume(), 0.001f);
	}

	@Test
	public void theShutdownTimerCountsFromWhenItIsSetFadesTheLoopsThenStops() {
		// Twenty minutes pass first, so the test shows that the ten minutes count from when the
		// timer is set and not from the start.
		idle(20 * 60);
		host.clickView(R.id.button_clock);
		AlertDialog dialog = dialog();
		((SeekBar) dialog.findViewById(R.id.clock_seekBar)).setProgress(3);
		assertEquals("Shutdown in 10 minutes", ((TextView) dialog.findViewById(R.id.clock)).getText().toString());
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		// That is 560 s, before the fade at 570 s, so Rain still has its full 0.6.
		idle(9 * 60 + 20);
		assertEquals(0.6f, host.sound("Rain").getLeftVolume(), 0.001f);
		// At 580 s the fade is under way.
		idle(20);
		assertTrue(host.sound("Rain").getLeftVolume() < 0.5f);
		assertNotNull(host.service.soundLoopPool);
		// At 605 s the 600 s are over and the service has stopped.
		idle(25);
		assertStopped();
	}

	@Test
	public void eachTopRowControlShowsAWordUnderIt() {
		List<String> words = new ArrayList<>();
		// Each top-row control's parent holds its label as the second child.
		for (int id : new int[] { R.id.button_mute, R.id.button_viewdisabled, R.id.button_clock, R.id.button_help, R.id.button_google })
			words.add(((TextView) ((ViewGroup) host.activity.findViewById(id).getParent()).getChildAt(1)).getText().toString());
		assertEquals(List.of("Volume", "Disabled", "Timer", "Help", "Buy"), words);
	}

	@Test
	public void eachHelpButtonSwapsBetweenItsIconAndItsScreen() {
		host.clickView(R.id.button_help);
		int[] ids = { R.id.button_help_1, R.id.button_help_2, R.id.button_help_3, R.id.button_help_4, R.id.button_help_5 };
		int[] icons = { R.drawable.help_icon_1, R.drawable.help_icon_2, R.drawable.help_icon_3, R.drawable.help_icon_4, R.drawable.help_icon_5 };
		int[] screens = { R.drawable.help_screen_1, R.drawable.help_screen_2, R.drawable.help_screen_3, R.drawable.help_screen_4, R.drawable.help_screen_5 };
		// Tapping a page shows its screen and turns the previous page back to its icon.
		for (int i = 0; i < 5; i++) {
			Button button = dialog().findViewById(ids[i]);
			button.performClick();
			assertEquals(screens[i], shadowOf(button.getCompoundDrawables()[1]).getCreatedFromResId());
			assertEquals("Page " + (i + 1), button.getText().toString());
			if (i > 0) {
				Button previous = dialog().findViewById(ids[i - 1]);
				assertEquals(icons[i - 1], shadowOf(previous.getCompoundDrawables()[1]).getCreatedFromResId());
			}
		}
		Button last = dialog().findViewById(ids[4]);
		// Tapping the page that is shown turns it back to its icon.
		last.performClick();
		assertEquals(icons[4], shadowOf(last.getCompoundDrawables()[1]).getCreatedFromResId());
	}

	@Test
	public void disabledItemsHideTenSecondsAfterTheStartAndShowOnRequest() {
		// Disabled items are still listed, marked with a minus, just before 10 s, and they are
		// hidden at 10 s.
		idle(9.9);
		assertTrue(host.grid(R.id.presets_container).contains("-Night"));
		idle(0.1);
		assertEquals(List.of("Garden", "Rainy Day", "Windy Forest"), host.grid(R.id.presets_container));
		assertEquals(List.of("Birds", "Clock", "Thunder"), host.grid(R.id.spots_container));
		// The view-disabled button toggles them, and a second tap hides them again.
		host.clickView(R.id.button_viewdisabled);
		assertEquals(List.of("Birds", "Clock", "-Owl", "Thunder"), host.grid(R.id.spots_container));
		host.clickView(R.id.button_viewdisabled);
		assertEquals(List.of("Garden", "Rainy Day", "Windy Forest"), host.grid(R.id.presets_container));
	}

	@Test
	public void theBuyButtonsOpenTheStorePagesInABrowser() {
		host.clickView(R.id.button_google);
		dialog().findViewById(R.id.button_buy_google).performClick();
		Intent intent = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=org.evdatia.soundbubblefree", intent.getDataString());
		dialog().findViewById(R.id.button_buy_amazon).performClick();
		assertEquals("https://www.amazon.com/gp/mas/dl/android?p=org.evdatia.soundbubblefree",
				shadowOf(host.activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void theBannersShowTenSecondsAfterTheStart() {
		LinearLayout[] slots = { host.activity.findViewById(R.id.adview0), host.activity.findViewById(R.id.adview1) };
		// The banner slots stay gone until 10 s. After that each one is shown and holds an AdView.
		idle(9.9);
		assertEquals(View.GONE, slots[0].getVisibility());
		idle(0.1);
		for (LinearLayout slot : slots) {
			assertEquals(View.VISIBLE, slot.getVisibility());
			assertTrue(slot.getChildAt(0) instanceof AdView);
		}
	}

	@Test
	public void theHouseAdRunsThroughItsFrames() {
		ImageView ad = host.activity.findViewById(R.id.adview2);
		assertEquals(R.drawable.banner0, shadowOf(ad.getDrawable()).getCreatedFromResId());
		// The frames run from banner0 at the start to banner9 at 25 s and are back at banner0 at
		// 40 s.
		idle(25);
		assertEquals(R.drawable.banner9, shadowOf(ad.getDrawable()).getCreatedFromResId());
		idle(15);
		assertEquals(R.drawable.banner0, shadowOf(ad.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void settingsAreSavedOnPauseAndRestoredAndStateSurvivesRecreation() {
		host.click("Windy Forest");
		host.click("Thunder");
		// Two saved copies sort first, so Windy Forest is the sixth of six.
		saveCopy("Windy Forest", "Autumn");
		saveCopy("Windy Forest", "Beach");
		host.activity.findViewById(R.id.button_mute).performLongClick();
		((SeekBar) dialog().findViewById(R.id.mute_seekBar)).setProgress(40);
		// Pausing writes the settings that the next start reads.
		host.controller.pause();

		// A new AppHost builds a new service and activity, as in a new process, and they read back
		// what the pause wrote.
		host = new AppHost();
		assertEquals(R.drawable.overlay_modified, mark("Windy Forest"));
		assertTrue(host.sound("Thunder").isOn());
		assertEquals(40, host.activity.soundFactory.getMasterVolume());

		// Mute is set, and disabled items are hidden before the 10 s hide would do it.
		host.clickView(R.id.button_mute);
		host.clickView(R.id.button_viewdisabled);
		// After recreation, mute and the hidden Night preset are both still in place.
		host.activity = host.controller.recreate().get();
		assertTrue(host.activity.soundFactory.isMute());
		assertEquals(List.of("Autumn", "Beach", "Garden", "Rainy Day", "Windy Forest"), host.grid(R.id.presets_container));
	}

	@Test
	public void quitStopsTheServiceUnbindsAndFinishes() {
		host.clickView(R.id.button_quit);
		assertStopped();
		// A service destroyed before its START stops cleanly as well.
		Robolectric.buildService(SoundService.class).create().destroy();
		assertTrue(host.activity.isFinishing());
		// The activity has unbound its own connection to the service.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections()
				.contains(host.activity.serviceConnection));
	}

	@Test
	public void switchedOnSpotsPlayAtRandomAtTheirLevelsAndWaitForACall() {
		host.click("Windy Forest");
		// While a call is off hook, switched-on spots wait.
		shadowOf(telephony()).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		host.click("Thunder");
		idle(3);
		assertThrows(IllegalArgumentException.class, () -> spots().notifyResourceLoaded(R.raw.spot_thunder_far, true));
		// Once the call ends, Thunder is loaded within a second.
		shadowOf(telephony()).setCallState(TelephonyManager.CALL_STATE_IDLE);
		idle(1);
		// With the wind loop (special 2) on, Thunder (special 1) plays from its lower half.
		spots().notifyResourceLoaded(R.raw.spot_thunder_far, true);
		assertTrue(spots().wasResourcePlayed(R.raw.spot_thunder_far));
		assertFalse(spots().wasResourcePlayed(R.raw.spot_thunder_near));

		// A minute gives Birds, which is on in Windy Forest, time to play at least once.
		idle(60);
		spots().notifyResourceLoaded(R.raw.spot_bird, true);
		List<ShadowSoundPool.Playback> plays = spots().getResourcePlaybacks(R.raw.spot_bird);
		assertFalse(plays.isEmpty());
		for (ShadowSoundPool.Playback play : plays) {
			// Volume 70, balance 30: left 0.7 and right 0.42, each played at 25 % to 100 %.
			assertTrue(play.leftVolume >= 0.175f - 0.001f && play.leftVolume <= 0.7f + 0.001f);
			assertTrue(play.rightVolume >= 0.105f - 0.001f && play.rightVolume <= 0.42f + 0.001f);
		}
	}

	@Test
	public void theClockChimesOnlyOnTheHourOncePerHour() {
		// Garden is the preset these chime checks run under.
		host.click("Garden");
		TimeZone zone = TimeZone.getDefault();
		try {
			// At 3:00:30 it is not on the hour, so no chime is loaded.
			wallClockAt(3, 0, 30);
			idle(1);
			assertThrows(IllegalArgumentException.class, () -> spots().notifyResourceLoaded(R.raw.spot_chime, true));
			wallClockAt(3, 0, 0);
			idle(1);
			spots().notifyResourceLoaded(R.raw.spot_chime, true);
			ShadowSoundPool.Playback chime = spots().getResourcePlaybacks(R.raw.spot_chime).get(0);
			// A SoundPool loop count of 2 plays the chime three times, once for each hour at three
			// o'clock.
			assertEquals(2, chime.loop);
			assertEquals(0.5f, chime.leftVolume, 0.001f);
			// One o'clock chimes once: no repeats.
			wallClockAt(1, 0, 0);
			idle(1);
			spots().notifyResourceLoaded(R.raw.spot_chime, true);
			assertTrue(spots().getResourcePlaybacks(R.raw.spot_chime).stream().anyMatch(play -> play.loop == 0));
		} finally {
			// The default time zone is shared by the whole JVM, so it is put back even when a
			// check fails.
			TimeZone.setDefault(zone);
		}
	}

	/** Sets the default time zone so that the wall clock reads h:m:s now. */
	private static void wallClockAt(int h, int m, int s) {
		long day = 24 * 3600000L;
		// The offset moves now onto h:m:s plus 20 ms, and floorMod keeps it within [0, one day).
		// For example, with now at 10:00 UTC and a target of 3:00, the offset is 17 h plus 20 ms.
		long offset = Math.floorMod(((h * 60 + m) * 60 + s) * 1000L + 20 - System.currentTimeMillis(), day);
		// An offset over half a day is folded to a negative one, so the 17 h of the example above
		// becomes −7 h plus 20 ms.
		TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "test"));
	}

	@Test
	public void anUncaughtExceptionShowsTheErrorDialogWhoseOkQuits() throws Exception {
		// A RuntimeException is handed straight to the process's default uncaught-exception
		// handler.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException());
		AlertDialog dialog = null;
		// This polls up to 500 times at 10 ms each, because the dialog may not be there at once.
		for (int i = 0; i < 500 && dialog == null; i++, Thread.sleep(10))
			dialog = dialog();
		assertEquals("Error", shadowOf(dialog).getTitle());
		// The negative button is the one that quits.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		for (int i = 0; i < 500 && !host.activity.isFinishing(); i++)
			Thread.sleep(10);
		// This runs what the quit posted to the main looper before the stop is checked.
		idle(0);
		assertTrue(host.activity.isFinishing());
		assertStopped();
	}
}
