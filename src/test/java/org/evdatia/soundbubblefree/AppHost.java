package org.evdatia.soundbubblefree;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The host's part of a start, as Android does it in a new process: the real SoundService is
 * created and its binder handed to the activity's bindService, then SoundBubbleActivity is
 * launched. Also the user's and the clock's part for the tests.
 */
public class AppHost {
	public SoundService service;
	public ActivityController<SoundBubbleActivity> controller;
	public SoundBubbleActivity activity;

	public AppHost() {
		Application application = RuntimeEnvironment.getApplication();
		SoundService.soundFactory = null; // a new process
		service = Robolectric.buildService(SoundService.class).create().get();
		shadowOf(application).setComponentNameAndServiceForBindService(
				new ComponentName(application, SoundService.class),
				service.onBind(new Intent(application, SoundService.class)));
		controller = Robolectric.buildActivity(SoundBubbleActivity.class).setup();
		activity = controller.get();
		idle(0);
	}

	/** Runs the main looper for this many seconds of app time. */
	public static void idle(double seconds) {
		shadowOf(Looper.getMainLooper()).idleFor((long) (seconds * 1000), TimeUnit.MILLISECONDS);
	}

	/** The texts of the buttons in a grid, in order; a disabled one is marked with a minus. */
	public List<String> grid(int id) {
		List<String> texts = new ArrayList<>();
		for (Button button : buttons(id))
			texts.add((button.isEnabled() ? "" : "-") + button.getText());
		return texts;
	}

	public List<Button> buttons(int id) {
		List<Button> buttons = new ArrayList<>();
		ViewGroup table = activity.findViewById(id);
		for (int r = 0; r < table.getChildCount(); r++) {
			ViewGroup row = (ViewGroup) table.getChildAt(r);
			for (int c = 0; c < row.getChildCount(); c++)
				buttons.add((Button) row.getChildAt(c));
		}
		return buttons;
	}

	/** The preset or sound button with this text, in whichever grid shows it. */
	public Button button(String text) {
		for (int id : new int[] { R.id.presets_container, R.id.loops_container, R.id.spots_container })
			for (Button button : buttons(id))
				if (button.getText().toString().equals(text))
					return button;
		throw new AssertionError("no button " + text);
	}

	public SoundFactory.Sound sound(String text) {
		for (SoundFactory.Sound sound : activity.soundFactory.getSounds())
			if (sound.getText().equals(text))
				return sound;
		throw new AssertionError("no sound " + text);
	}

	public void click(String text) {
		button(text).performClick();
		idle(0);
	}

	public void clickView(int id) {
		activity.findViewById(id).performClick();
		idle(0);
	}

	/** The drawable resources stacked on a button (its top drawable) or image button. */
	public static List<Integer> layers(View view) {
		Drawable drawable = view instanceof Button ? ((TextView) view).getCompoundDrawables()[1]
				: ((android.widget.ImageView) view).getDrawable();
		List<Integer> ids = new ArrayList<>();
		LayerDrawable layers = (LayerDrawable) drawable;
		for (int i = 0; i < layers.getNumberOfLayers(); i++)
			ids.add(shadowOf(layers.getDrawable(i)).getCreatedFromResId());
		return ids;
	}

	public static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	public static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle(0);
	}
}
