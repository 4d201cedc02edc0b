/*
 * Builds four-track playlists with a chosen playlist mode and repeat mode and checks which index
 * next and previous move to. Each track uses its file name as its title and description and is of
 * type asset.
 */
package net.mivorio.dev540217.app699010;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/**
 * What follows a track under the repeat and shuffle modes, as the service advances the playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private static Playlist playlist(final Playlist.PlaylistMode mode, final Playlist.RepeatMode repeat) {
		final String[] files = { "a.mp3", "b.mp3", "c.mp3", "d.mp3" };
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "folder");
		builder.playlistMode = mode;
		builder.repeatMode = repeat;
		return builder.addTracks(files, files, files, new String[] { "asset", "asset", "asset", "asset" }).build();
	}

	@Test
	public void sequentialRepeatModes() {
		final Playlist off = playlist(Playlist.PlaylistMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
		// With repeat off on the last track, completion returns false. A manual next still wraps
		// from 3 to 0 and returns true, and previous wraps from 0 back to 3.
		off.setCurrentIndex(3);
		assertFalse(off.next(Playlist.AdvanceReason.COMPLETION));
		assertTrue(off.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, off.getCurrentIndex());
		off.previous();
		assertEquals(3, off.getCurrentIndex());

		final Playlist one = playlist(Playlist.PlaylistMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
		// ONE_TRACK replays index 2 on completion, but a manual next still moves on to 3.
		one.setCurrentIndex(2);
		assertTrue(one.next(Playlist.AdvanceReason.COMPLETION));
		assertEquals(2, one.getCurrentIndex());
		assertTrue(one.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(3, one.getCurrentIndex());
	}

	@Test
	public void shufflePlaysEachTrackOnceFromTheCurrentOne() {
		final Playlist shuffled = playlist(Playlist.PlaylistMode.SHUFFLE, Playlist.RepeatMode.OFF);
		shuffled.setCurrentIndex(2);
		shuffled.shuffle();
		final Set<Integer> played = new HashSet<>();
		played.add(shuffled.getCurrentIndex());
		// After shuffling from index 2, three completions must reach the other three tracks. The
		// four distinct indices show that no track repeats, and a fourth completion returns false
		// because repeat is off.
		for (int i = 0; i < 3; i++) {
			assertTrue(shuffled.next(Playlist.AdvanceReason.COMPLETION));
			played.add(shuffled.getCurrentIndex());
		}
		assertEquals(4, played.size());
		assertFalse(shuffled.next(Playlist.AdvanceReason.COMPLETION));
	}
}
