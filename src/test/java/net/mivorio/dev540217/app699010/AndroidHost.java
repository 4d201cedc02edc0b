/*
 * One AndroidHost serves one test. Its constructor mounts storage, starts the shared server,
 * creates AudioService for binding and registers every bundled and served MP3 with Robolectric's
 * media shadows, all before any screen opens. The services map is shared by bindable, service and
 * deliverStartedServices, so a service bound early is the same instance that later receives
 * startService intents. run is the clock every other step relies on: each 50 ms slice delivers
 * queued service starts, advances the main looper and sleeps so real threads progress.
 */
package net.mivorio.dev540217.app699010;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Plays the part of Android's system for the app under Robolectric, which records started
 * services without running them: it starts the launcher activity, runs each service the app
 * starts or binds (one instance per class, as Android keeps), and lets the main looper and the
 * background threads work. Media files are described to Robolectric as a device would decode them.
 */
final class AndroidHost {
	/**
	 * Where the playlists' remote tracks point: the stand-in servers of stubs/ on this machine.
	 */
	static final String LOOPBACK = "http://127.0.0.1:18765";
	/**
	 * Folder, relative to the working directory, whose .mp3 files the server publishes under
	 * /files/ and the constructor registers with the media shadows.
	 */
	private static final String STUB_FILES = "stubs/files";
	/**
	 * Static so one server outlives each host; it stays null when another process already held the
	 * port at start.
	 */
	private static StreamServer streamServer;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Keyed by class name because a started-service intent carries only its component's class
	 * name; one controller per class keeps one instance per service.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Maps each live activity to its controller, which turn needs in order to recreate that
	 * activity.
	 */
	private final Map<Activity, ActivityController<? extends Activity>> activities = new HashMap<>();
	/**
	 * startId for startCommand, incremented before each delivery, so the first delivery gets 1 and
	 * ids never repeat within one host.
	 */
	private int startId;

	AndroidHost() {
		// A device with its shared storage mounted, where the cache and the sounds go.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		startStreamServer();
		// Created here so that a screen binding in onCreate is connected at once.
		bindable(AudioService.class);
		try {
			// Starts the recursive walk at the top of the assets, where each child's path is just
			// its name.
			describeMedia("");
			// Each served file is registered under the URL the server publishes it at, so a player
			// given that URL gets the real file's duration and tags.
			final File[] served = new File(STUB_FILES).listFiles((dir, name) -> name.endsWith(".mp3"));
			for (final File file : served) {
				describe(DataSource.toDataSource(LOOPBACK + "/files/" + file.getName()), Files.readAllBytes(file.toPath()));
			}
		} catch (IOException | InvalidDataException | UnsupportedTagException e) {
			throw new IllegalStateException(e);
		}
		// A live stream reports no duration and never ends: its only event lies beyond any run.
		final ShadowMediaPlayer.MediaInfo live = new ShadowMediaPlayer.MediaInfo(-1, 100);
		// Clearing the events drops whatever the MediaInfo constructor scheduled, and the no-op at
		// Integer.MAX_VALUE ms leaves nothing due in any run.
		live.events.clear();
		live.scheduleEventAtOffset(Integer.MAX_VALUE, (player, shadow) -> { });
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LOOPBACK + "/stream"), live);
	}

	/**
	 * Tells Robolectric's MediaPlayer and MediaMetadataRetriever, which decode nothing, what a
	 * device reports for each bundled asset: its duration and tags, read from the real file.
	 */
	private void describeMedia(final String folder) throws IOException, InvalidDataException, UnsupportedTagException {
		final AssetManager assets = app.getAssets();
		// Assets are stored uncompressed in the resources package, so an asset's offset tells it apart.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		for (final String name : assets.list(folder)) {
			final String path = folder.isEmpty() ? name : folder + "/" + name;
			// Any entry not ending in .mp3 is walked as a folder.
			if (!name.endsWith(".mp3")) {
				describeMedia(path);
				continue;
			}
			final byte[] bytes;
			// The bytes are read through a plain stream because Mp3File needs a file on disk; the
			// descriptor below only supplies the key the app's player will use.
			try (InputStream in = assets.open(path)) {
				bytes = in.readAllBytes();
			}
			try (AssetFileDescriptor fd = assets.openFd(path)) {
				describe(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()), bytes);
			}
		}
	}

	/**
	 * Writes the bytes to a temporary file for mp3agic and registers the duration under source
	 * with a 100 ms preparation delay, plus the four text tags when an ID3v2 tag exists. The
	 * temporary file is deleted even when parsing throws.
	 */
	private static void describe(final DataSource source, final byte[] bytes) throws IOException, InvalidDataException, UnsupportedTagException {
		final File file = File.createTempFile("media", ".mp3");
		try {
			Files.write(file.toPath(), bytes);
			final Mp3File mp3 = new Mp3File(file);
			// getLengthInMilliseconds returns a long; the int cast holds any track shorter than
			// about 24.8 days.
			ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo((int) mp3.getLengthInMilliseconds(), 100));
			// Without an ID3v2 tag nothing is registered for the retriever under this source.
			if (mp3.hasId3v2Tag()) {
				final ID3v2 tag = mp3.getId3v2Tag();
				ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, tag.getTitle());
				ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, tag.getArtist());
				ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, tag.getAlbum());
				ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, tag.getYear());
			}
		} finally {
			file.delete();
		}
	}

	/**
	 * The stand-in stream and file server of stubs/, started once; one already running on the
	 * port (started as the README says) serves as well.
	 */
	private static synchronized void startStreamServer() {
		// Checked under the class lock, so hosts created at the same time start a single server.
		if (streamServer == null) {
			try {
				streamServer = new StreamServer(18765, "/stream", 32, "Stand-in tone", new File(STUB_FILES));
			} catch (java.net.BindException e) {
				System.err.println("Using the stream server already running on port 18765");
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Takes the stand-in stream server down, as a server that fails; the next host starts it again.
	 */
	static synchronized void stopStreamServer() throws IOException {
		if (streamServer != null) {
			streamServer.close();
			// Clearing the field lets the next startStreamServer create a fresh server.
			streamServer = null;
		}
	}

	/**
	 * Creates the service now, so binding to it connects as Android's would.
	 */
	<T extends Service> T bindable(final Class<T> type) {
		final ServiceController<T> controller = Robolectric.buildService(type).create();
		services.put(type.getName(), controller);
		// onBind runs once here and its binder is registered for the component, so every
		// bindService to this class receives that same binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), controller.get().onBind(new Intent(app, type)));
		return controller.get();
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(final Class<T> type) {
		final ServiceController<? extends Service> controller = services.get(type.getName());
		// Null when the class was neither made bindable nor started yet.
		return controller != null ? (T) controller.get() : null;
	}

	/**
	 * The activity the launcher starts: the app's MAIN/LAUNCHER entry in its manifest.
	 */
	Activity launch() throws ClassNotFoundException {
		final Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		final ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
		// setClassName gives the intent the component that open loads by name.
		return open(main.setClassName(app, info.activityInfo.name));
	}

	Activity open(final Intent intent) throws ClassNotFoundException {
		// The class must be on the test class path; asSubclass throws ClassCastException for a
		// class that isn't an activity.
		final Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup runs create, start, postCreate, resume and visible, so the returned activity is
		// already on screen.
		final ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		activities.put(controller.get(), controller);
		// 200 ms of run lets posted work, and any service starts from onCreate, happen before the
		// caller looks.
		run(Duration.ofMillis(200));
		return controller.get();
	}

	/**
	 * Turns the device at once, as a person may at any moment: Android saves the screen's state and
	 * creates the screen again from it. Returns the new screen.
	 */
	Activity turn(final Activity screen) {
		// The old entry is removed because recreate yields a new instance, which becomes the new
		// key.
		final ActivityController<? extends Activity> controller = activities.remove(screen).recreate();
		activities.put(controller.get(), controller);
		return controller.get();
	}

	/**
	 * The activity the app asked Android to start last, opened; null when it asked for none.
	 */
	Activity openNextStarted() throws ClassNotFoundException {
		// getNextStartedActivity takes the intent off Robolectric's record, so the same intent
		// isn't returned twice.
		final Intent next = shadowOf(app).getNextStartedActivity();
		return next != null ? open(next) : null;
	}

	/**
	 * Picks the screen on the home screen as a person would and waits until its PlaylistManager
	 * has listed the expanded playlist (its M3U entry is read over the network).
	 */
	Activity openFromHome(final Class<? extends Activity> type) throws ClassNotFoundException {
		final Activity home = launch();
		// The home screen's list is the first child of android.R.id.content, and its row index is
		// the position of type's name in R.array.home_screen_classes.
		final ListView titles = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
		final int index = Arrays.asList(home.getResources().getStringArray(R.array.home_screen_classes)).indexOf(type.getName());
		titles.performItemClick(titles.getChildAt(index), index, index);
		final Activity screen = openNextStarted();
		final RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
		// Polls at most 30 half-second runs (15 seconds) until the recycler has an adapter with at
		// least 5 rows, and returns the screen either way.
		for (int i = 0; i < 30 && (rows.getAdapter() == null || rows.getAdapter().getItemCount() < 5); i++) {
			run(Duration.ofMillis(500));
		}
		return screen;
	}

	void tapRow(final Activity screen, final int position) {
		((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView.performClick();
		// Half a second lets the work the click posts run before the caller checks.
		run(Duration.ofMillis(500));
	}

	/**
	 * Picks track info in a row's menu and waits for the info dialog.
	 */
	Dialog trackInfo(final Activity screen, final int position) {
		// Robolectric prepares a managed dialog only when it creates it, where Android prepares it
		// at each showDialog: the info dialog is removed so that the next one is prepared.
		screen.removeDialog(2);
		// The row position travels as the menu item's id, with group id 6.
		final RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(6);
		screen.onContextItemSelected(item);
		// Five seconds covers the background tag read and the dialog it then opens.
		run(Duration.ofSeconds(5));
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * The text of a dialog's view, or "" when the view is hidden.
	 */
	static String shown(final Dialog dialog, final int id) {
		final TextView view = (TextView) dialog.findViewById(id);
		// isShown also checks every ancestor, so a view inside a hidden container counts as
		// hidden.
		return view.isShown() ? view.getText().toString() : "";
	}

	/**
	 * Lets time pass in steps: started services get their intents, the main looper runs what is
	 * due, and background threads (IntentService workers, network) get as much real time.
	 */
	void run(final Duration duration) {
		// One step per 50 ms and at least one, so 120 ms gives 2 steps and 10 ms gives 1; a
		// remainder under 50 ms is dropped.
		final long steps = Math.max(1, duration.toMillis() / 50);
		for (long i = 0; i < steps; i++) {
			deliverStartedServices();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// Restores the interrupt flag and returns early, without the final delivery and
				// idle.
				Thread.currentThread().interrupt();
				return;
			}
		}
		// A last delivery and idle run what the final slice queued.
		deliverStartedServices();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void deliverStartedServices() {
		Intent intent;
		// Loops until the queue is empty, so a service started from another service's
		// onStartCommand is delivered in the same call.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			final String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> controller = services.get(name);
			if (controller == null) {
				try {
					// A service not yet created is built with this intent and kept, so later
					// starts reach the same instance.
					controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
				services.put(name, controller);
			}
			controller.withIntent(intent).startCommand(0, ++startId);
		}
	}

	/**
	 * The texts a person sees on the screen, top to bottom.
	 */
	static List<String> visibleTexts(final Activity activity) {
		final List<String> texts = new ArrayList<>();
		// Starts from the decor view, so texts anywhere in the window are included.
		collect(activity.getWindow().getDecorView(), texts::add);
		return texts;
	}

	static void collect(final View view, final Consumer<String> texts) {
		// A hidden view hides its whole subtree, so the walk stops there.
		if (!view.isShown()) {
			return;
		}
		// Empty TextViews are skipped; texts come depth first in child order.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.accept(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			final ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}
}
