/*
 * Starts each screen's playlist manager service by intent, as the screens do, and records that
 * manager's local broadcasts. Each test loops over SCREENS. For each screen, listen registers a
 * receiver for that screen's broadcast actions. Then start sends one action with the file name and
 * a max age of 0, and host.run gives the manager time to answer. Receivers of earlier screens in
 * the loop stay registered, but they only match their own prefix, so each list gets only its own
 * screen's broadcasts.
 */
package net.mivorio.dev540217.app699010;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * What each screen's PlaylistManager reports when a load fails or a cancel comes before an
 * expansion, started by intent as the screens start them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
	/**
	 * Each id names both the AudioNNN prefix of the actions and the AudioNNN_PlaylistManager class
	 * loaded by name. An id without such a class makes start throw ClassNotFoundException.
	 */
	private static final String[] SCREENS = { "220367", "220368", "220369", "220392", "220393", "220394", "220395", "227225", "227226", "296385", "296386" };
	private static final String EXTRA = "net.mivorio.dev540217.app699010.PlaylistManager.extra.";
	private static final String FILE = "playlist.json";
	private final Application app = RuntimeEnvironment.getApplication();
	private final AndroidHost host = new AndroidHost();

	/**
	 * The support library keeps one LocalBroadcastManager per process, where the screens of earlier
	 * tests stay registered and would answer these managers' broadcasts: this test starts a new one.
	 */
	@Before
	public void forgetEarlierScreens() throws Exception {
		// mInstance is the support library's static singleton. Clearing it makes the next
		// getInstance build a fresh manager with no receivers. If the field is renamed,
		// getDeclaredField throws NoSuchFieldException.
		final Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/**
	 * For example, "220367" gives net.mivorio.dev540217.app699010.Audio220367.PlaylistManager.
	 * with a trailing dot, to which "action." or "broadcast." and the name are appended.
	 */
	private static String prefix(final String screen) {
		return "net.mivorio.dev540217.app699010.Audio" + screen + ".PlaylistManager.";
	}

	/**
	 * Records the manager's broadcasts as "ACTION STATUS".
	 */
	private List<String> listen(final String screen) {
		final List<String> broadcasts = new ArrayList<>();
		final IntentFilter filter = new IntentFilter();
		for (final String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
			filter.addAction(prefix(screen) + "broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				// The prefix and "broadcast." are cut from the action, and the STATUS extra is
				// added if present. For example, an ERROR with STATUS CANCELLED_EXPANDING becomes
				// "ERROR CANCELLED_EXPANDING", while a loaded broadcast without that extra is just
				// "PLAYLIST_LOADED".
				broadcasts.add(intent.getAction().substring(prefix(screen).length() + "broadcast.".length()) + (intent.hasExtra(EXTRA + "STATUS") ? " " + intent.getStringExtra(EXTRA + "STATUS") : ""));
			}
		}, filter);
		return broadcasts;
	}

	private void start(final String screen, final String action) throws ClassNotFoundException {
		final Intent intent = new Intent(prefix(screen) + "action." + action, null, app, Class.forName("net.mivorio.dev540217.app699010.Audio" + screen + "_PlaylistManager"));
		intent.putExtra(EXTRA + "FILENAME", FILE);
		intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L);
		app.startService(intent);
	}

	@Test
	public void savedFileThatIsNoPlaylistIsALoadError() throws Exception {
		// Dated, so the file is read, but it holds no playlist.
		Files.write(app.getFileStreamPath(FILE).toPath(), ("{\"saved\":" + System.currentTimeMillis() + "}").getBytes(StandardCharsets.UTF_8));
		for (final String screen : SCREENS) {
			final List<String> broadcasts = listen(screen);
			start(screen, "LOAD");
			host.run(Duration.ofMillis(500));
			assertEquals(screen, List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), broadcasts);
			// The preferences name is the prefix without its trailing dot, for example
			// "...Audio220367.PlaylistManager". The manager must have stored the same status under
			// the key STATUS.
			assertEquals(screen, "ERROR_LOADING", app.getSharedPreferences(prefix(screen).substring(0, prefix(screen).length() - 1), Context.MODE_PRIVATE).getString("STATUS", null));
		}
	}

	@Test
	public void expansionAfterACancelIsReportedOnceAsCancelled() throws Exception {
		// A one-track playlist is saved under the same file name, so each LOAD succeeds and
		// reports PLAYLIST_LOADED.
		final Playlist playlist = new Playlist.PlaylistBuilder("id", "folder").addTracks(new String[] { "a.mp3" }, new String[] { "t" }, new String[] { "d" }, new String[] { "asset" }).build();
		new Playlist.PlaylistLoader(playlist).save(app, FILE);
		for (final String screen : SCREENS) {
			final List<String> broadcasts = listen(screen);
			start(screen, "LOAD");
			host.run(Duration.ofMillis(500));
			// CANCEL and EXPAND are started back to back with no host time between them. The
			// expected result is a single ERROR with CANCELLED_EXPANDING and no PLAYLIST_EXPANDED.
			start(screen, "CANCEL");
			start(screen, "EXPAND");
			host.run(Duration.ofMillis(500));
			assertEquals(screen, List.of("PLAYLIST_LOADED", "ERROR CANCELLED_EXPANDING"), broadcasts);
		}
	}
}
