/*
 * Opens Audio296386 by class name and checks its track info. The bundled row's dialog must show
 * the file's tags and the item's description, and a stream whose status fetch failed must be
 * recorded and not fetched again.
 */
package net.mivorio.dev540217.app699010;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Audio296386Test {
	/**
	 * Its track info shows a file's tags and the item's description (its one live listener left
	 * the tags blank, and its file callback put the URL in the description), and remembers a stream
	 * whose status page failed (it never did).
	 */
	@Test
	public void trackInfoShowsFileTagsAndDoesNotFetchAFailedStreamAgain() throws Exception {
		final AndroidHost host = new AndroidHost();
		final Audio296386 screen = (Audio296386) host.open(new Intent().setClassName(RuntimeEnvironment.getApplication(), Audio296386.class.getName()));
		host.run(Duration.ofSeconds(2));
		// Id 0 in group 6 asks for the track info of row 0. One second lets its tags be read
		// before the latest dialog is inspected.
		final RoboMenuItem info = new RoboMenuItem(0);
		info.setGroupId(6);
		screen.onContextItemSelected(info);
		host.run(Duration.ofSeconds(1));
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(Arrays.asList("Mivorio Test Band", "Tones", "2024", "A short tone bundled with the app"),
				Arrays.asList(text(dialog, R.id.artist_text), text(dialog, R.id.album_text), text(dialog, R.id.year_text), text(dialog, R.id.description_text)));

		AndroidHost.stopStreamServer();
		final RoboMenuItem live = new RoboMenuItem(2);
		live.setGroupId(6);
		screen.onContextItemSelected(live);
		host.run(Duration.ofSeconds(2));
		// lastBadUri holds the failed stream's URL. A second pick for the same row starts no task,
		// so currentTask stays null.
		assertEquals(AndroidHost.LOOPBACK + "/stream", screen.lastBadUri);
		screen.onContextItemSelected(live);
		assertNull(screen.currentTask);
	}

	/**
	 * Reads a dialog field's text; the cast throws if the id is not a TextView.
	 */
	private static String text(final Dialog dialog, final int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
