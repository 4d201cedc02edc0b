package net.mivorio.dev540217.app699010;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Audio220369Test {
	@Test
	public void opensFromHomeAndPlaysTheTappedTrack() throws Exception {
		final AndroidHost host = new AndroidHost();
		final Activity home = host.launch();
		final ListView titles = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
		final int position = Arrays.asList(home.getResources().getStringArray(R.array.home_screen_classes)).indexOf(Audio220369.class.getName());
		titles.performItemClick(titles.getChildAt(position), position, position);
		final Activity screen = host.openNextStarted();
		// Its list holds a remote playlist, which its PlaylistManager expands over loopback.
		host.run(Duration.ofSeconds(2));
		assertEquals(Audio220369.class, screen.getClass());
		assertTrue(AndroidHost.visibleTexts(screen).containsAll(Arrays.asList("Audio 220369", "Bundled chime")));
		final RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
		// Three tracks of its own and the two entries of the M3U.
		assertEquals(5, rows.getAdapter().getItemCount());

		rows.findViewHolderForAdapterPosition(0).itemView.performClick();
		host.run(Duration.ofMillis(500));
		final AudioService service = host.service(AudioService.class);
		assertTrue(service.isPlaying());
		assertEquals("Bundled chime", service.getCurrentItem().title);
		assertTrue(AndroidHost.visibleTexts(screen).containsAll(Arrays.asList("Bundled chime", screen.getString(R.string.marker_playing))));
	}
}
