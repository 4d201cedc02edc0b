/*
 * Plays the first row of Audio227225, then samples the elapsed-time view over host time. The view
 * must stay visible while playing and blink while paused.
 */
package net.mivorio.dev540217.app699010;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class Audio227225Test {
	/**
	 * The elapsed time blinks while paused, not while playing (its start and stop were swapped).
	 */
	@Test
	public void elapsedTimeBlinksOnlyWhilePaused() throws Exception {
		final AndroidHost host = new AndroidHost();
		final Activity screen = host.openFromHome(Audio227225.class);
		host.tapRow(screen, 0);
		final AudioService service = host.service(AudioService.class);
		assertTrue(service.isPlaying());
		assertEquals("Bundled tone", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		final View time = screen.findViewById(R.id.time_current);
		// Six samples taken 100 ms apart while playing must all read VISIBLE.
		assertEquals(Collections.singleton(View.VISIBLE), visibilities(host, time));

		screen.findViewById(R.id.pause).performClick();
		host.run(Duration.ofMillis(100));
		assertTrue(service.isPaused());
		// After pausing, at least one sample within 600 ms must be INVISIBLE.
		assertTrue(visibilities(host, time).contains(View.INVISIBLE));
	}

	/**
	 * Collects the distinct visibility values seen over six 100 ms steps of host time. A set with
	 * one value means the view never changed.
	 */
	private static Set<Integer> visibilities(final AndroidHost host, final View view) {
		final Set<Integer> seen = new HashSet<>();
		for (int i = 0; i < 6; i++) {
			host.run(Duration.ofMillis(100));
			seen.add(view.getVisibility());
		}
		return seen;
	}
}
