/*
 * Runs one set of track-info checks against Audio220392 and against Audio220394, each opened from
 * the home screen through the same kind of host. The checks cover the bundled row's tags, the live
 * stream's online status, and that a stream whose status page failed is not fetched again once the
 * server is back. The helper reads the screen field, so each test must set it before calling the
 * helper.
 */
package net.mivorio.dev540217.app699010;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;

/**
 * What Audio220392 and Audio220394 do through their own code, each opened from the home screen
 * as a person would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class Audio220392And220394Test {
	/**
	 * Created per test instance, so each test gets its own host and server.
	 */
	private final AndroidHost host = new AndroidHost();
	private Activity screen;

	private void showsTheAssetsTagsAndTheStreamsStatusAndRemembersAFailedStream() throws IOException {
		Dialog dialog = host.trackInfo(screen, 0);
		assertEquals("Bundled tone", AndroidHost.shown(dialog, R.id.title_text));
		assertEquals("Mivorio Test Band", AndroidHost.shown(dialog, R.id.artist_text));
		assertEquals("A short tone bundled with the app", AndroidHost.shown(dialog, R.id.description_text));

		// Row 2 is the live stream. Its status comes from the loopback server, and it carries no
		// artist.
		dialog = host.trackInfo(screen, 2);
		assertTrue(AndroidHost.shown(dialog, R.id.title_text), AndroidHost.shown(dialog, R.id.title_text).endsWith("Stand-in tone"));
		assertTrue(AndroidHost.shown(dialog, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
		assertEquals("", AndroidHost.shown(dialog, R.id.artist_text));

		// With the server stopped the status fetch fails, and only the row's own title is shown.
		AndroidHost.stopStreamServer();
		assertEquals("Live stream", AndroidHost.shown(host.trackInfo(screen, 2), R.id.title_text));
		// Back up, the server is not asked again for the stream whose status page failed.
		new AndroidHost();
		assertEquals("", AndroidHost.shown(host.trackInfo(screen, 2), R.id.shoutcast_text));
	}

	@Test
	public void audio220392ShowsTrackInfoThroughItsCallbacks() throws Exception {
		screen = host.openFromHome(Audio220392.class);
		showsTheAssetsTagsAndTheStreamsStatusAndRemembersAFailedStream();
	}

	@Test
	public void audio220394ShowsTrackInfoThroughItsListenersAndTasks() throws Exception {
		screen = host.openFromHome(Audio220394.class);
		showsTheAssetsTagsAndTheStreamsStatusAndRemembersAFailedStream();
	}
}
