package net.mivorio.dev540217.app699010;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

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
		final Activity home = host.launch();
		final ListView titles = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
		final int index = Arrays.asList(home.getResources().getStringArray(R.array.home_screen_titles)).indexOf(home.getString(R.string.Audio227226_activity_title));
		titles.performItemClick(null, index, index);
		screen = host.openNextStarted();
		final List<String> shown = Arrays.asList("Audio 227226", "Bundled tone", "Remote tone", "Live stream");
		// The M3U entry is read over the network, so the list may take a while.
		for (int i = 0; i < 30 && !AndroidHost.visibleTexts(screen).containsAll(shown); i++) {
			host.run(Duration.ofMillis(500));
		}
		assertTrue(AndroidHost.visibleTexts(screen).containsAll(shown));
	}

	@Test
	public void aTappedRowPlays() {
		((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.performClick();
		host.run(Duration.ofMillis(300));
		assertTrue(host.service(AudioService.class).isPlaying());
		assertEquals("Bundled tone", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
	}

	private Dialog trackInfo(final int position) {
		// Robolectric prepares a managed dialog only when it creates it: removed, the next one is prepared.
		screen.removeDialog(2);
		final RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(6);
		screen.onContextItemSelected(item);
		host.run(Duration.ofSeconds(5));
		return ShadowDialog.getLatestDialog();
	}

	private static String shown(final Dialog dialog, final int id) {
		final TextView view = (TextView) dialog.findViewById(id);
		return view.isShown() ? view.getText().toString() : "";
	}

	@Test
	public void trackInfoShowsTheStreamsStatusAndThenTheAssetsTagsWithoutIt() {
		Dialog dialog = trackInfo(2);
		assertTrue(shown(dialog, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
		dialog = trackInfo(0);
		assertEquals("Mivorio Test Band", shown(dialog, R.id.artist_text));
		assertEquals("", shown(dialog, R.id.shoutcast_text));
	}
}
