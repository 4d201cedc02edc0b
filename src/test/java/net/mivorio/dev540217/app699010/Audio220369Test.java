package net.mivorio.dev540217.app699010;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Audio220369Test {
	@Test
	public void opensFromHomeAndPlaysTheTappedTrack() throws Exception {
		opensFromHomeAndPlaysItsFirstTrack(Audio220369.class, "Audio 220369", "Bundled chime");
	}

	/**
	 * Its track info reads a file's tags through its own callback (its shared live listener left
	 * them blank) and remembers a stream whose status page failed (it never did).
	 */
	@Test
	public void trackInfoShowsFileTagsAndDoesNotFetchAFailedStreamAgain() throws Exception {
		final AndroidHost host = new AndroidHost();
		final Audio220369 screen = (Audio220369) host.open(new Intent().setClassName(RuntimeEnvironment.getApplication(), Audio220369.class.getName()));
		host.run(Duration.ofSeconds(2));
		final RoboMenuItem info = new RoboMenuItem(0);
		info.setGroupId(6);
		screen.onContextItemSelected(info);
		host.run(Duration.ofSeconds(2));
		assertEquals(Arrays.asList("Mivorio Test Band", "Tones", "2024"), Arrays.asList(screen.trackInfoArtist, screen.trackInfoAlbum, screen.trackInfoYear));

		AndroidHost.stopStreamServer();
		final RoboMenuItem live = new RoboMenuItem(2);
		live.setGroupId(6);
		screen.onContextItemSelected(live);
		host.run(Duration.ofSeconds(2));
		assertEquals(AndroidHost.LOOPBACK + "/stream", screen.lastBadHtml);
		screen.onContextItemSelected(live);
		assertNull(screen.pendingTask);
		host.run(Duration.ofMillis(200));
		assertEquals("", screen.trackInfoShoutcast);
	}

	/**
	 * Picks the screen on the home screen as a person would, waits for its PlaylistManager to
	 * expand the remote playlist over loopback, and taps the first row.
	 */
	static void opensFromHomeAndPlaysItsFirstTrack(final Class<? extends Activity> type, final String title, final String firstTrack) throws Exception {
		final AndroidHost host = new AndroidHost();
		final Activity home = host.launch();
		final ListView titles = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
		final int position = Arrays.asList(home.getResources().getStringArray(R.array.home_screen_classes)).indexOf(type.getName());
		titles.performItemClick(titles.getChildAt(position), position, position);
		final Activity screen = host.openNextStarted();
		host.run(Duration.ofSeconds(2));
		assertEquals(type, screen.getClass());
		assertTrue(AndroidHost.visibleTexts(screen).containsAll(Arrays.asList(title, firstTrack)));
		final RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
		// Three tracks of its own and the two entries of the M3U.
		assertEquals(5, rows.getAdapter().getItemCount());

		rows.findViewHolderForAdapterPosition(0).itemView.performClick();
		host.run(Duration.ofMillis(500));
		final AudioService service = host.service(AudioService.class);
		assertTrue(service.isPlaying());
		assertEquals(firstTrack, service.getCurrentItem().title);
		assertTrue(AndroidHost.visibleTexts(screen).containsAll(Arrays.asList(firstTrack, screen.getString(R.string.marker_playing))));
	}
}
