/*
 * Runs the same three checks once for each audio screen class named in screens(). Opened from
 * home, a screen must show its title and five rows and play a tapped row. It must show track info
 * asked for before a configuration change. It must unbind from AudioService when stopped before
 * the connection arrives. Resources are found by the screen's simple name, so each screen needs a
 * <name>_track_titles array and a <name>_activity_title string.
 */
package net.mivorio.dev540217.app699010;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Each audio screen, picked on the home screen, lists its expanded playlist under its title and
 * plays a tapped row through AudioService.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class AudioScreensTest {
	private final String screenClass;

	public AudioScreensTest(final String screenClass) {
		this.screenClass = screenClass;
	}

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		final List<Object[]> screens = new ArrayList<>();
		// Full class names are passed so each case loads its class with Class.forName, and the
		// parameter name labels each run.
		for (final String name : new String[] { "Audio220367", "Audio220368", "Audio220369", "Audio220392", "Audio220393", "Audio220394", "Audio220395", "Audio227225", "Audio227226", "Audio296385", "Audio296386" }) {
			screens.add(new Object[] { "net.mivorio.dev540217.app699010." + name });
		}
		return screens;
	}

	@Test
	public void opensFromHomeListsItsTracksAndPlaysATappedRow() throws Exception {
		final AndroidHost host = new AndroidHost();
		final Activity screen = host.openFromHome(Class.forName(screenClass).asSubclass(Activity.class));
		assertEquals(screenClass, screen.getClass().getName());
		final String name = screen.getClass().getSimpleName();
		// getIdentifier returns 0 for a missing array, and getStringArray(0) then throws, so a
		// screen without its titles array fails here.
		final int titles = screen.getResources().getIdentifier(name + "_track_titles", "array", screen.getPackageName());
		final String firstTrack = screen.getResources().getStringArray(titles)[0];
		assertEquals(screen.getString(screen.getResources().getIdentifier(name + "_activity_title", "string", screen.getPackageName())), screen.getTitle().toString());
		// The screen's own tracks, then the two entries of the served M3U in place of its row.
		assertEquals(5, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertTrue(AndroidHost.visibleTexts(screen).contains(firstTrack));

		host.tapRow(screen, 0);
		final AudioService service = host.service(AudioService.class);
		assertTrue(service.isPlaying());
		// The service's playlist id must equal the screen's full class name.
		assertEquals(screenClass, service.getPlaylist().id);
		assertEquals(firstTrack, ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		// The row that plays shows the playing marker.
		assertTrue(AndroidHost.visibleTexts(screen).contains(RuntimeEnvironment.getApplication().getString(R.string.marker_playing)));
	}

	/**
	 * Turned while a bundled row's tags are read, the screen prepares the restored progress dialog
	 * before it has loaded its playlist again (it crashed), and shows the tags. Robolectric restores
	 * no managed dialog, so the test prepares it as Android does.
	 */
	@Test
	public void trackInfoAskedForBeforeATurnIsShownAfterIt() throws Exception {
		final AndroidHost host = new AndroidHost();
		final Activity screen = host.openFromHome(Class.forName(screenClass).asSubclass(Activity.class));
		final RoboMenuItem info = new RoboMenuItem(0);
		info.setGroupId(6);
		// Id 0 in group 6 asks for row 0's track info, which is still being read when the screen
		// turns.
		screen.onContextItemSelected(info);
		// host.turn recreates the activity as a configuration change would.
		final Activity turned = host.turn(screen);
		// Showing dialog 3 on the new activity does the progress-dialog restore that Android would
		// do.
		turned.showDialog(3);
		host.run(Duration.ofSeconds(2));
		// After two seconds the info dialog, id 2, must show the tags read for row 0.
		assertEquals("Mivorio Test Band", AndroidHost.shown(shadowOf(turned).getDialogById(2), R.id.artist_text));
	}

	/**
	 * Left before AudioService has connected, the screen gives up the bind it asked for (it kept
	 * it, and skipped binding at its next start).
	 */
	@Test
	public void leftBeforeTheServiceConnectsItUnbinds() throws Exception {
		// The activity is built directly rather than opened through the host, so it is created and
		// started with no host time run for the service connection.
		new AndroidHost();
		final ActivityController<? extends Activity> controller = Robolectric.buildActivity(Class.forName(screenClass).asSubclass(Activity.class)).create().start();
		// Starting the activity asks for exactly one bind.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
		// Stopping before any connection callback must leave no bound connection behind.
		controller.stop();
		assertEquals(Collections.emptyList(), shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections());
	}
}
