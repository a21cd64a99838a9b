package org.evdatia.soundbubblefree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part of a start, as Android does it: the real SoundService is created and its binder
 * handed to the activity's bindService, then SoundBubbleActivity is launched.
 */
public class AppHost {
	public SoundService service;
	public ActivityController<SoundBubbleActivity> controller;
	public SoundBubbleActivity activity;

	public AppHost() {
		Application application = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(SoundService.class).create().get();
		shadowOf(application).setComponentNameAndServiceForBindService(
				new ComponentName(application, SoundService.class),
				service.onBind(new Intent(application, SoundService.class)));
		controller = Robolectric.buildActivity(SoundBubbleActivity.class).setup();
		activity = controller.get();
	}
}
