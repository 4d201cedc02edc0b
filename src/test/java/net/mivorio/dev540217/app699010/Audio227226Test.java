/*
 * Opens Audio227226 from the home screen and checks its track info, first for the live stream and
 * then for a bundled row.
 */
package net.mivorio.dev540217.app699010;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio227226Test {
	private AndroidHost host;
	private Activity screen;

	/**
	 * Picked on the home screen, Audio227226 lists its playlist as its PlaylistManager expands it.
	 */
	@Before
	public void openFromHome() throws Exception {
		host = new AndroidHost();
		screen = host.openFromHome(Audio227226.class);
	}

	@Test
	public void trackInfoShowsTheStreamsStatusAndThenTheAssetsTagsWithoutIt() {
		// The stream is asked for first. The bundled row's dialog opened after it must then show
		// an empty status rather than the stream's status.
		Dialog dialog = host.trackInfo(screen, 2);
		assertTrue(AndroidHost.shown(dialog, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
		dialog = host.trackInfo(screen, 0);
		assertEquals("Mivorio Test Band", AndroidHost.shown(dialog, R.id.artist_text));
		assertEquals("", AndroidHost.shown(dialog, R.id.shoutcast_text));
	}
}
