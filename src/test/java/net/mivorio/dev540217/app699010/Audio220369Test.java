/*
 * Opens Audio220369 by class name and asks for track info first on the bundled row, then on the
 * live stream with the server stopped. It reads the screen's fields to check that the tags are
 * filled and that a failed stream is not fetched a second time.
 */
package net.mivorio.dev540217.app699010;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Audio220369Test {
	/**
	 * Its track info reads a file's tags through its own callback (its shared live listener left
	 * them blank) and remembers a stream whose status page failed (it never did).
	 */
	@Test
	public void trackInfoShowsFileTagsAndDoesNotFetchAFailedStreamAgain() throws Exception {
		final AndroidHost host = new AndroidHost();
		final Audio220369 screen = (Audio220369) host.open(new Intent().setClassName(RuntimeEnvironment.getApplication(), Audio220369.class.getName()));
		// Two seconds of host time let the playlist load before a row is picked.
		host.run(Duration.ofSeconds(2));
		// Id 0 in group 6 asks for the track info of row 0.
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
		// lastBadUri holds the stream whose status fetch failed. Asking for it again starts no
		// task, and the status text ends up empty.
		assertEquals(AndroidHost.LOOPBACK + "/stream", screen.lastBadUri);
		screen.onContextItemSelected(live);
		assertNull(screen.pendingTask);
		host.run(Duration.ofMillis(200));
		assertEquals("", screen.trackInfoShoutcast);
	}
}
