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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Audio296386Test {
	private final AndroidHost host = new AndroidHost();

	// Picks the screen on the home list, as a person does, and waits for its rows.
	private Activity openFromHome() throws Exception {
		final Activity home = host.launch();
		final int row = Arrays.asList(home.getResources().getStringArray(R.array.home_screen_classes)).indexOf(Audio296386.class.getName());
		final ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
		list.performItemClick(null, row, row);
		final Activity screen = host.openNextStarted();
		// The rows come from the PlaylistManager's expansion, which reads the M3U over the network.
		for (int i = 0; i < 30 && !AndroidHost.visibleTexts(screen).contains("Bundled tone"); i++) {
			host.run(Duration.ofMillis(500));
		}
		return screen;
	}

	@Test
	public void opensFromHomeAndPlaysTheTappedTrack() throws Exception {
		final Activity screen = openFromHome();
		final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.findViewHolderForAdapterPosition(0).itemView.performClick();
		host.run(Duration.ofSeconds(1));
		final AudioService service = host.service(AudioService.class);
		assertTrue(service.isPlaying());
		assertEquals("tone.mp3", service.getCurrentItem().uri);
		assertTrue(AndroidHost.visibleTexts(screen).contains(service.getNowPlayingText()));
	}

	@Test
	public void trackInfoOfABundledTrackShowsItsTagsAndDescription() throws Exception {
		final Activity screen = openFromHome();
		// Row 0's "Track info" entry of its context menu (group 6, item id = row).
		screen.onContextItemSelected(new RoboMenu(screen).add(6, 0, 0, R.string.audio_context_menu_track_info));
		host.run(Duration.ofSeconds(1));
		final Dialog info = ShadowDialog.getLatestDialog();
		assertEquals(Arrays.asList("Mivorio Test Band", "Tones", "2024", "A short tone bundled with the app"),
				Arrays.asList(text(info, R.id.artist_text), text(info, R.id.album_text), text(info, R.id.year_text), text(info, R.id.description_text)));
	}

	private static String text(final Dialog dialog, final int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
