package net.mivorio.dev540217.app699010;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

/**
 * Audio220393 and Audio220395 open from the home screen as a person opens them, list their
 * expanded playlist and play its bundled tone through AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio220393And220395Test {
	@Test
	public void audio220395PlaysItsBundledTone() throws Exception {
		openFromHomeAndPlayFirstRow(Audio220395.class);
	}

	@Test
	public void audio220393PlaysItsBundledTone() throws Exception {
		openFromHomeAndPlayFirstRow(Audio220393.class);
	}

	private static void openFromHomeAndPlayFirstRow(final Class<? extends Activity> screenClass) throws Exception {
		final AndroidHost host = new AndroidHost();
		final Activity home = host.launch();
		final ListView list = (ListView) ((android.view.ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
		final int row = Arrays.asList(home.getResources().getStringArray(R.array.home_screen_classes)).indexOf(screenClass.getName());
		list.performItemClick(null, row, row);
		final Activity screen = host.openNextStarted();
		assertEquals(screenClass, screen.getClass());
		// The manager finds no saved playlist, expands the arrays (the M3U from this machine) and saves it:
		// three plain rows, then the two entries of radio.m3u in place of the playlist row.
		final RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		for (int i = 0; i < 30 && (recycler.getAdapter() == null || recycler.getAdapter().getItemCount() != 5); i++) {
			host.run(Duration.ofMillis(500));
		}
		assertEquals(5, recycler.getAdapter().getItemCount());
		assertTrue(AndroidHost.visibleTexts(screen).contains("Bundled tone"));
		recycler.findViewHolderForAdapterPosition(0).itemView.performClick();
		host.run(Duration.ofSeconds(1));
		final AudioService service = host.service(AudioService.class);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals(screenClass.getName(), service.getPlaylist().id);
		assertEquals("Bundled tone", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
	}
}
