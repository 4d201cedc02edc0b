package net.mivorio.dev540217.app699010;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * Audio220392's and Audio220394's jobs through their own code, each opened from the home screen
 * as a person would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class Audio220392And220394Test {
	private static final List<String> ROWS = Arrays.asList("Bundled tone", "Remote tone", "Live stream", "Loopback Radio", "Remote Tone");
	private final AndroidHost host = new AndroidHost();
	private Activity screen;

	private void openFromHome(final Class<? extends Activity> type) throws Exception {
		final Activity home = host.launch();
		final ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
		final int index = Arrays.asList(home.getResources().getStringArray(R.array.home_screen_classes)).indexOf(type.getName());
		list.performItemClick(list.getChildAt(index), index, index);
		screen = host.openNextStarted();
		// The M3U entry is read over the network, so the list may take a while.
		for (int i = 0; i < 30 && !AndroidHost.visibleTexts(screen).containsAll(ROWS); i++) {
			host.run(Duration.ofMillis(500));
		}
	}

	private void listsItsExpandedTracksAndPlaysOneFromItsRow(final String title) {
		assertEquals(title, screen.getTitle().toString());
		assertTrue(AndroidHost.visibleTexts(screen).containsAll(ROWS));
		((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.performClick();
		host.run(Duration.ofMillis(500));
		assertTrue(host.service(AudioService.class).isPlaying());
		assertEquals("Bundled tone", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
	}

	private Dialog trackInfo(final int position) {
		// Robolectric prepares a managed dialog only when it creates it: removed, the next one is prepared.
		screen.removeDialog(2);
		final RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(6);
		screen.onContextItemSelected(item);
		host.run(Duration.ofSeconds(1));
		return ShadowDialog.getLatestDialog();
	}

	private static String shown(final Dialog dialog, final int id) {
		final TextView view = (TextView) dialog.findViewById(id);
		return view.isShown() ? view.getText().toString() : "";
	}

	private void showsTheAssetsTagsAndTheStreamsStatusAndRemembersAFailedStream() throws IOException {
		Dialog dialog = trackInfo(0);
		assertEquals("Bundled tone", shown(dialog, R.id.title_text));
		assertEquals("Mivorio Test Band", shown(dialog, R.id.artist_text));
		assertEquals("A short tone bundled with the app", shown(dialog, R.id.description_text));

		dialog = trackInfo(2);
		assertTrue(shown(dialog, R.id.title_text), shown(dialog, R.id.title_text).endsWith("Stand-in tone"));
		assertTrue(shown(dialog, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
		assertEquals("", shown(dialog, R.id.artist_text));

		AndroidHost.stopStreamServer();
		assertEquals("Live stream", shown(trackInfo(2), R.id.title_text));
		// Back up, the server is not asked again for the stream whose status page failed.
		new AndroidHost();
		assertEquals("", shown(trackInfo(2), R.id.shoutcast_text));
	}

	@Test
	public void audio220392ListsItsTracksAndPlays() throws Exception {
		openFromHome(Audio220392.class);
		listsItsExpandedTracksAndPlaysOneFromItsRow("Audio 220392");
	}

	@Test
	public void audio220392ShowsTrackInfoThroughItsCallbacks() throws Exception {
		openFromHome(Audio220392.class);
		showsTheAssetsTagsAndTheStreamsStatusAndRemembersAFailedStream();
	}

	@Test
	public void audio220394ListsItsTracksAndPlays() throws Exception {
		openFromHome(Audio220394.class);
		listsItsExpandedTracksAndPlaysOneFromItsRow("Audio 220394");
	}

	@Test
	public void audio220394ShowsTrackInfoThroughItsMovedPieces() throws Exception {
		openFromHome(Audio220394.class);
		showsTheAssetsTagsAndTheStreamsStatusAndRemembersAFailedStream();
	}
}
