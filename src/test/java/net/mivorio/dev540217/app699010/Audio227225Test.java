package net.mivorio.dev540217.app699010;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class Audio227225Test {
	/**
	 * Picked on the home screen, Audio227225 lists its expanded playlist; a row tap plays the
	 * bundled tone, and the elapsed time blinks while paused, not while playing.
	 */
	@Test
	public void opensFromHomeAndPlaysTheTappedTrack() throws Exception {
		final AndroidHost host = new AndroidHost();
		final Activity home = host.launch();
		final ListView titles = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
		final int index = Arrays.asList(home.getResources().getStringArray(R.array.home_screen_titles)).indexOf(home.getString(R.string.Audio227225_activity_title));
		titles.performItemClick(null, index, index);
		final Activity screen = host.openNextStarted();
		final List<String> shown = Arrays.asList("Audio 227225", "Bundled tone", "Remote tone", "Live stream");
		// The list comes from the PlaylistManager's expansion, which reads the M3U over the network.
		for (int i = 0; i < 30 && !AndroidHost.visibleTexts(screen).containsAll(shown); i++) {
			host.run(Duration.ofMillis(500));
		}
		assertTrue(AndroidHost.visibleTexts(screen).containsAll(shown));

		((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.performClick();
		host.run(Duration.ofMillis(300));
		final AudioService service = host.service(AudioService.class);
		assertTrue(service.isPlaying());
		assertEquals("Bundled tone", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		final View time = screen.findViewById(R.id.time_current);
		assertEquals(Collections.singleton(View.VISIBLE), visibilities(host, time));

		screen.findViewById(R.id.pause).performClick();
		host.run(Duration.ofMillis(100));
		assertTrue(service.isPaused());
		assertTrue(visibilities(host, time).contains(View.INVISIBLE));
	}

	private static Set<Integer> visibilities(final AndroidHost host, final View view) {
		final Set<Integer> seen = new HashSet<>();
		for (int i = 0; i < 6; i++) {
			host.run(Duration.ofMillis(100));
			seen.add(view.getVisibility());
		}
		return seen;
	}
}
