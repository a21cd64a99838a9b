package org.evdatia.soundbubblefree;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SoundBubbleActivityTest {

	/** The texts of the buttons in a grid, in order; a disabled one is marked with a minus. */
	static List<String> grid(SoundBubbleActivity activity, int id) {
		List<String> texts = new ArrayList<>();
		ViewGroup table = activity.findViewById(id);
		for (int r = 0; r < table.getChildCount(); r++) {
			ViewGroup row = (ViewGroup) table.getChildAt(r);
			for (int c = 0; c < row.getChildCount(); c++) {
				Button button = (Button) row.getChildAt(c);
				texts.add((button.isEnabled() ? "" : "-") + button.getText());
			}
		}
		return texts;
	}

	@Test
	public void startsWithTheGridsAndTheServiceBound() {
		AppHost host = new AppHost();
		assertEquals(List.of("Garden", "-Night", "Rainy Day", "Windy Forest"),
				grid(host.activity, R.id.presets_container));
		assertEquals(List.of("Rain", "Wind"), grid(host.activity, R.id.loops_container));
		assertEquals(List.of("Birds", "Clock", "-Owl", "Thunder"), grid(host.activity, R.id.spots_container));
		NotificationManager notificationManager = (NotificationManager) host.service
				.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(notificationManager).getAllNotifications().size());
	}
}
