/*
 * Drives Audio220367_PlaylistManager through startService intents and an AndroidHost, and records
 * each broadcast as its action suffix plus any status extra, such as "PLAYLIST_NOT_LOADED STALE",
 * so tests compare whole sequences. expand sets a shell playlist as the current one before sending
 * EXPAND, and the result is read back from the same static. load asks for the saved file with a
 * maximum age. The static current playlist and the saved file in app storage carry state between
 * calls within one test.
 */
package net.mivorio.dev540217.app699010;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The expandable playlist's life through Audio220367_PlaylistManager as the screen drives it:
 * EXPAND (with the M3U served on this machine) and SAVE, then LOAD fresh, stale or missing.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio220367PlaylistManagerTest {
	/**
	 * The prefix shared by every request extra key these tests send.
	 */
	private static final String PREFIX = "net.mivorio.dev540217.app699010.PlaylistManager.extra.";
	private static final String FILE = "Audio220367_playlist.json";
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> broadcasts = new ArrayList<>();
	private AndroidHost host;

	@Before
	public void listen() {
		// A new host per test runs the started services and lets the EXPAND fetch reach the local
		// server.
		host = new AndroidHost();
		final IntentFilter filter = new IntentFilter();
		for (final String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
			filter.addAction(Audio220367_PlaylistManager.BROADCAST_PREFIX + action);
		}
		// The DEFAULT category lets broadcasts sent with CATEGORY_DEFAULT still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				// The status is appended only when the extra exists, so a plain load success
				// records just PLAYLIST_LOADED.
				broadcasts.add(intent.getAction().substring(Audio220367_PlaylistManager.BROADCAST_PREFIX.length()) + (intent.hasExtra(Audio220367_PlaylistManager.EXTRA_STATUS) ? " " + intent.getStringExtra(Audio220367_PlaylistManager.EXTRA_STATUS) : ""));
			}
		}, filter);
	}

	private void expand() {
		final Playlist.PlaylistBuilder shell = new Playlist.PlaylistBuilder(app);
		shell.folder = "Audio220367/playlist_699010_540217_220367";
		shell.id = "net.mivorio.dev540217.app699010.Audio220367";
		Audio220367_PlaylistManager.setCurrentPlaylist(shell.build());
		final Intent intent = new Intent(Audio220367_PlaylistManager.ACTION_EXPAND, null, app, Audio220367_PlaylistManager.class);
		// Four parallel string arrays describe the tracks.
		intent.putExtra(PREFIX + "FILES_RES_ID", R.array.Audio220367_track_files);
		intent.putExtra(PREFIX + "TITLES_RES_ID", R.array.Audio220367_track_titles);
		intent.putExtra(PREFIX + "DESCRIPTIONS_RES_ID", R.array.Audio220367_track_descriptions);
		intent.putExtra(PREFIX + "TRACK_TYPES_RES_ID", R.array.Audio220367_track_types);
		intent.putExtra(PREFIX + "FILENAME", FILE);
		// Saving after expanding makes one request produce both broadcasts that the first test
		// expects.
		intent.putExtra(PREFIX + "SAVE_AFTER_EXPANDING", true);
		app.startService(intent);
		// Two seconds cover the M3U fetch from the local server and the save.
		host.run(Duration.ofSeconds(2));
	}

	private void load(final long maxAge) {
		final Intent intent = new Intent(Audio220367_PlaylistManager.ACTION_LOAD, null, app, Audio220367_PlaylistManager.class);
		intent.putExtra(PREFIX + "FILENAME", FILE);
		// The age limit is in milliseconds; 0 means no limit, as the second test shows.
		intent.putExtra(PREFIX + "MAX_AGE_MILLISECS", maxAge);
		app.startService(intent);
		host.run(Duration.ofSeconds(1));
	}

	@Test
	public void expandsTheM3uSavesItAndLoadsItBackWhileFresh() throws Exception {
		expand();
		assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
		final Playlist expanded = Audio220367_PlaylistManager.getCurrentPlaylist();
		// Three plain tracks, then the two entries of radio.m3u in place of the playlist row.
		assertEquals(5, expanded.size());
		assertEquals("Loopback Radio", expanded.getItem(3).title);
		assertTrue(expanded.getItem(3).type.isLive());
		assertEquals(AndroidHost.LOOPBACK + "/files/remote-tone.mp3", expanded.getItem(4).uri);
		assertEquals(PlaylistStatus.SAVED, Audio220367_PlaylistManager.readStatus(app));
		assertTrue(app.getFileStreamPath(FILE).exists());

		broadcasts.clear();
		// Clearing the static makes the later state come from the file rather than from memory.
		Audio220367_PlaylistManager.setCurrentPlaylist(null);
		// 86,400,000 ms is one day, so a file saved moments ago counts as FRESH.
		load(86400000L);
		assertEquals(List.of("PLAYLIST_LOADED"), broadcasts);
		assertEquals(PlaylistStatus.FRESH, Audio220367_PlaylistManager.readStatus(app));
		final Playlist loaded = Audio220367_PlaylistManager.getCurrentPlaylist();
		assertTrue(loaded.matches(expanded));
		// The folder is checked separately because it must survive the round trip through the
		// file.
		assertEquals(expanded.folder, loaded.folder);
	}

	@Test
	public void staleOrMissingFileIsNotLoaded() throws Exception {
		load(86400000L);
		// Before any expand there is no saved file, so the status is NOT_FOUND.
		assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), broadcasts);

		expand();
		final File file = app.getFileStreamPath(FILE);
		final JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// Backdating "saved" by two days puts the file past the one-day limit.
		json.put("saved", System.currentTimeMillis() - 2 * 86400000L);
		Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
		broadcasts.clear();
		load(86400000L);
		assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), broadcasts);
		// Without a maximum age any saved file is used.
		broadcasts.clear();
		load(0L);
		assertEquals(List.of("PLAYLIST_LOADED"), broadcasts);
	}

	@Test
	public void unreachablePlaylistFailsTheExpansion() {
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "folder");
		// A playlist entry whose M3U the server lacks makes build return null, and the builder no
		// longer reports running.
		assertNull(builder.addTracks(new String[] { AndroidHost.LOOPBACK + "/files/missing.m3u" }, new String[] { "t" }, new String[] { "d" }, new String[] { "playlist" }).build());
		assertFalse(builder.isRunning());
		final Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder("id", "folder");
		// A builder cancelled before adding tracks also builds null, while the same asset track on
		// a fresh builder builds a playlist.
		cancelled.cancel();
		assertNull(cancelled.addTracks(new String[] { "a.mp3" }, new String[] { "t" }, new String[] { "d" }, new String[] { "asset" }).build());
		assertNotNull(new Playlist.PlaylistBuilder("id", "folder").addTracks(new String[] { "a.mp3" }, new String[] { "t" }, new String[] { "d" }, new String[] { "asset" }).build());
	}
}
