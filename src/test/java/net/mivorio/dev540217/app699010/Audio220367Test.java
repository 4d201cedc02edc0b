/*
 * Drives Audio220367 through an AndroidHost that opens it from the home screen, runs queued work
 * for a given span of time and hands out the bound AudioService. The tests cover playback, the
 * repeat and shuffle modes, playlist refresh, track info dialogs and sharing. Each test starts
 * from a new host with the saved playlist file deleted, so no state carries over from another
 * test. Helpers click a view and then advance the host by half a second, so the service's work
 * reaches the screen before anything is asserted. Shares are read back as the next activity the
 * application was asked to start.
 */
package net.mivorio.dev540217.app699010;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;

/**
 * What Audio220367 does through its own code, opened from the home screen as a person would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class Audio220367Test {
	/**
	 * The URL the second row plays and shares. It is built on the host's loopback address so the
	 * failing-track test can register an exception for exactly this data source.
	 */
	private static final String REMOTE_TONE = AndroidHost.LOOPBACK + "/files/remote-tone.mp3";
	private AndroidHost host;
	private Audio220367 screen;

	@Before
	public void openFromHome() throws Exception {
		// Deleting the saved playlist makes the screen build its list from its arrays and the
		// served M3U, not from a list an earlier test expanded or changed.
		RuntimeEnvironment.getApplication().deleteFile("Audio220367_playlist.json");
		host = new AndroidHost();
		screen = (Audio220367) host.openFromHome(Audio220367.class);
	}

	/**
	 * Reads a view's text; the cast throws if the id is not a TextView.
	 */
	private String text(final int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Clicks the view, then lets 500 ms of host time pass so the commands and UI updates the click
	 * posts have run before the caller asserts.
	 */
	private void tap(final int id) {
		screen.findViewById(id).performClick();
		host.run(Duration.ofMillis(500));
	}

	/**
	 * Simulates a context-menu pick. The RoboMenuItem's id carries the row position and its group
	 * id the action, and onContextItemSelected reads both; the result is whether the screen
	 * handled the pick.
	 */
	private boolean rowMenu(final int group, final int position) {
		final RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		return screen.onContextItemSelected(item);
	}

	/**
	 * Group 0 means the toolbar share action and any other group a row's context menu. The result
	 * is whatever the application was next asked to start, or null when nothing was started, which
	 * share(4, 99) relies on.
	 */
	private Intent share(final int group, final int position) {
		if (group == 0) {
			screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		} else {
			rowMenu(group, position);
		}
		// getNextStartedActivity takes the intent off the shadow's queue, so successive shares
		// each see only their own intent.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/**
	 * The options menu as the toolbar builds it.
	 */
	private static Menu optionsMenu(final Activity activity) {
		// A MenuBuilder lets the screen inflate its real menu without a toolbar, so items such as
		// refresh and the mode checks can be found by id.
		final Menu menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		return menu;
	}

	private AudioService service() {
		return host.service(AudioService.class);
	}

	@Test
	public void opensWithTitleControlsAndExpandedRowsAndUpReturnsHome() throws Exception {
		assertEquals("Audio 220367", screen.getTitle().toString());
		assertNotNull(screen.findViewById(R.id.music_controls));
		assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
		// The three tracks of the arrays and the two entries of the served M3U in its place.
		assertTrue(AndroidHost.visibleTexts(screen).containsAll(java.util.Arrays.asList("Bundled tone", "Remote tone", "Live stream", "Loopback Radio", "Remote Tone")));
		// android.R.id.home is the Up button. The screen must handle it, finish itself and start
		// HomeActivity.
		assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		assertTrue(screen.isFinishing());
		assertEquals(HomeActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void playsPausesResumesMovesAndStops() {
		host.tapRow(screen, 0);
		assertTrue(service().isPlaying());
		assertEquals("Bundled tone", text(R.id.track_title));
		// A duration above 1900 ms shows that the real length was read from the prepared track
		// rather than left at zero.
		assertTrue("duration " + service().getDuration(), service().getDuration() > 1900);
		assertEquals(TimeFormatter.format(service().getDuration()), text(R.id.time_total));
		// Playing puts the service in the foreground with a notification; stopping must remove it,
		// as checked at the end of this test.
		assertNotNull(shadowOf(service()).getLastForegroundNotification());

		tap(R.id.pause);
		assertTrue(service().isPaused());
		// Visibility is sampled, then 500 ms pass; a different value afterwards shows the elapsed
		// time is being toggled on a timer while paused.
		final View elapsed = screen.findViewById(R.id.time_current);
		final int before = elapsed.getVisibility();
		host.run(Duration.ofMillis(500));
		assertNotEquals("the elapsed time blinks while paused", before, elapsed.getVisibility());

		tap(R.id.play);
		assertTrue(service().isPlaying());
		// Resuming must leave the elapsed time visible, not stuck in the hidden half of a blink.
		assertEquals(View.VISIBLE, elapsed.getVisibility());

		// Next moves from row 0 to row 1 and prev moves back; both the service and the title must
		// follow.
		tap(R.id.next);
		assertEquals("Remote tone", service().getNowPlayingText());
		assertEquals("Remote tone", text(R.id.track_title));
		tap(R.id.prev);
		assertEquals("Bundled tone", service().getNowPlayingText());
		// A seek made directly on the service to 1000 ms must show as 0:01 after the next UI tick,
		// within 100 ms.
		service().seekTo(1000);
		host.run(Duration.ofMillis(100));
		assertEquals("0:01", text(R.id.time_current));

		tap(R.id.stop);
		assertTrue(service().isStopped());
		assertEquals("", text(R.id.track_title));
		assertNull(shadowOf(service()).getLastForegroundNotification());
	}

	@Test
	public void repeatAllFollowsTheLastTrackWithTheFirstAndModesSurviveReopening() throws Exception {
		// Two taps step the repeat mode twice from its starting value, ending at ALL_TRACKS.
		tap(R.id.indicator_repeat);
		tap(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
		// Row 4 is the last row, the second entry of the served M3U. Once its short track ends
		// within 4 s of host time, repeat-all wraps the playlist back to index 0.
		host.tapRow(screen, 4);
		assertEquals("Remote Tone", service().getNowPlayingText());
		host.run(Duration.ofSeconds(4));
		// The failure message carries state, duration and position to show where playback stopped.
		assertEquals(service().getState() + " " + service().getDuration() + " " + service().getCurrentPosition(), 0, service().getPlaylist().getCurrentIndex());
		assertEquals("Bundled tone", text(R.id.track_title));

		// Shuffle is switched on, then the screen is finished and a new one is opened.
		// onPrepareOptionsMenu must check both modes, so they outlive the finished activity.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
		screen.finish();
		final Audio220367 reopened = (Audio220367) host.open(new Intent(screen, Audio220367.class));
		final Menu menu = optionsMenu(reopened);
		reopened.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void repeatOffStopsAfterTheLastTrackAndAFailingTrackShowsTheError() {
		// With the repeat mode at its default, the last row's end leaves the service stopped
		// instead of wrapping around.
		host.tapRow(screen, 4);
		host.run(Duration.ofSeconds(4));
		assertTrue(service().isStopped());
		// ShadowMediaPlayer throws the registered IOException when this data source is set.
		// Tapping row 1 therefore fails, and the title shows the error text with the track's name.
		ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE_TONE), new IOException("refused"));
		host.tapRow(screen, 1);
		assertEquals(screen.getString(R.string.error_unable_to_play, "Remote tone"), text(R.id.track_title));
	}

	@Test
	public void refreshExpandsWithASpinnerAndAnUnreachablePlaylistStopsIt() throws Exception {
		final MenuItem refresh = optionsMenu(screen).findItem(R.id.refresh);
		// Selecting refresh puts a spinner action view on the item while the playlist expands.
		// After one second of host time the expansion has ended and the action view is cleared.
		screen.onOptionsItemSelected(refresh);
		assertNotNull(MenuItemCompat.getActionView(refresh));
		host.run(Duration.ofSeconds(1));
		assertNull(MenuItemCompat.getActionView(refresh));

		// With the stream server stopped the expansion fails. The spinner must still be removed
		// and the status must read ERROR_EXPANDING, while the entries from the earlier expansion
		// stay listed.
		AndroidHost.stopStreamServer();
		screen.onOptionsItemSelected(refresh);
		host.run(Duration.ofSeconds(1));
		assertNull(MenuItemCompat.getActionView(refresh));
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio220367_PlaylistManager.readStatus(screen));
		assertTrue(AndroidHost.visibleTexts(screen).toString(), AndroidHost.visibleTexts(screen).contains("Remote Tone"));
	}

	@Test
	public void trackInfoShowsAssetTagsAndTheLiveStreamsStatus() {
		// Row 0 is a bundled asset whose embedded tags fill every field of the info dialog.
		Dialog dialog = host.trackInfo(screen, 0);
		assertEquals("Bundled Tone", AndroidHost.shown(dialog, R.id.title_text));
		assertEquals("Mivorio Test Band", AndroidHost.shown(dialog, R.id.artist_text));
		assertEquals("Tones", AndroidHost.shown(dialog, R.id.album_text));
		assertEquals("2024", AndroidHost.shown(dialog, R.id.year_text));
		assertEquals("A short tone bundled with the app", AndroidHost.shown(dialog, R.id.description_text));

		// Row 2 is the live stream. Its status comes from the loopback server, so the text starts
		// with the online label and contains the bitrate string formatted with 64; the stream has
		// no artist.
		dialog = host.trackInfo(screen, 2);
		assertTrue(AndroidHost.shown(dialog, R.id.title_text), AndroidHost.shown(dialog, R.id.title_text).endsWith("Stand-in tone"));
		final String status = AndroidHost.shown(dialog, R.id.shoutcast_text);
		assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
		assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 64)));
		assertEquals("", AndroidHost.shown(dialog, R.id.artist_text));
	}

	@Test
	public void aStreamWhoseStatusFailedIsShownBareAndNotFetchedAgain() throws Exception {
		// With the server stopped the status fetch fails, so the dialog shows only the row's own
		// title and an empty status.
		AndroidHost.stopStreamServer();
		Dialog dialog = host.trackInfo(screen, 2);
		assertEquals("Live stream", AndroidHost.shown(dialog, R.id.title_text));
		assertEquals("", AndroidHost.shown(dialog, R.id.shoutcast_text));
		// A new AndroidHost brings the server back, as the other track-info tests rely on. The
		// status still stays empty because the screen remembers the failed stream and does not
		// fetch it again.
		new AndroidHost();
		dialog = host.trackInfo(screen, 2);
		assertEquals("", AndroidHost.shown(dialog, R.id.shoutcast_text));
	}

	@Test
	public void cancellingTheProgressDialogDropsTheFetch() throws Exception {
		AndroidHost.stopStreamServer();
		// A server that takes the connection and never answers keeps the fetch running.
		try (ServerSocket silent = new ServerSocket()) {
			// setReuseAddress lets the bind go through even if earlier connections on the port are
			// still in TIME_WAIT.
			silent.setReuseAddress(true);
			silent.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 18765));
			// Group 6 on row 2 asks for the live stream's track info, which shows a progress
			// dialog while the fetch hangs on the silent socket.
			rowMenu(6, 2);
			final Dialog progress = ShadowDialog.getLatestDialog();
			// Cancelling must drop the fetch. After a second no info dialog has replaced the
			// progress one, showingTrackInfo is false, and the progress dialog is no longer
			// showing.
			progress.cancel();
			host.run(Duration.ofSeconds(1));
			assertFalse(screen.showingTrackInfo);
			assertTrue(progress == ShadowDialog.getLatestDialog());
			assertFalse(progress.isShowing());
		}
	}

	@Test
	public void sharesWhatIsPlayingOrTheTrackOrTheApp() {
		// Each share(0, 0) call starts a separate ACTION_SEND, so the action and the text are
		// checked on two intents.
		assertEquals(Intent.ACTION_SEND, share(0, 0).getAction());
		assertEquals("Listening to Bundled tone", share(0, 0).getStringExtra(Intent.EXTRA_TEXT));
		// The context-menu share for row 4 adds the entry's artist in parentheses and its URL.
		assertEquals("Listening to Remote Tone (Loopback Players) " + REMOTE_TONE, share(4, 4).getStringExtra(Intent.EXTRA_TEXT));
		host.tapRow(screen, 1);
		// Once row 1 plays, the toolbar share names the playing track and appends its URL.
		assertEquals("Listening to Remote tone " + REMOTE_TONE, share(0, 0).getStringExtra(Intent.EXTRA_TEXT));
		// Position 99 is past the last row, so nothing is started and a toast reports that the
		// item could not be found.
		assertNull(share(4, 99));
		assertEquals(screen.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withNoPlaylistTheShareTextNamesTheApp() throws Exception {
		// Without the server and without a saved playlist there are no rows, and the share text
		// falls back to the app's name.
		AndroidHost.stopStreamServer();
		RuntimeEnvironment.getApplication().deleteFile("Audio220367_playlist.json");
		final Audio220367 empty = (Audio220367) host.open(new Intent(screen, Audio220367.class));
		// One second lets the failed expansion finish before sharing.
		host.run(Duration.ofSeconds(1));
		empty.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		assertEquals("Listening to Mivorio Audio", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}
}
