/*
 * AppStart runs as a JUnit test inside Robolectric, started from main or by the test runner and
 * steered by system properties. It builds an AndroidHost, opens a screen and replays -Dsteps,
 * letting the host run a second after each step. show then prints the texts, the dialog, the
 * default sounds and any shared text, and writes a PNG. listenToServices registers once before the
 * first step, so broadcasts from any step print between the screen dumps. playlist and row reach
 * into the screen's private playlist field by reflection to turn a row number into its AudioItem.
 */
package net.mivorio.dev540217.app699010;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

/**
 * The app's start under Robolectric: launches the launcher activity as Android does (or the
 * screen named as the first argument or by -Dscreen=, e.g. Audio220367), prints the texts it shows
 * and saves a screenshot as target/screenshots/NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	public static void main(final String[] args) {
		// The test runs in Robolectric's own class loader, so the screen travels as a property.
		if (args.length > 0) {
			// Set before JUnitCore runs, so the test reads it when it starts.
			System.setProperty("screen", args[0]);
		}
		final Result result = new JUnitCore().run(AppStart.class);
		result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
		// Exits with 1 on any failure, after printing each failure's trace.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/**
	 * Opens the app, then does each step of -Dsteps (comma-separated) as a person would, showing
	 * the screen after each: row:N taps row N, info:N and share:N pick the row menu's track info or
	 * share, menu:NAME picks an options menu item (e.g. menu:refresh), wait:S lets S seconds pass,
	 * and any other name taps the view of that id (play, pause, stop, prev, next, indicator_shuffle,
	 * indicator_repeat). download:N, cancel:N and delete:N ask AudioCacheService, and
	 * ringtone:N:TYPE SetRingtoneService, for row N's track, as the screens' switched-off menu
	 * entries would.
	 */
	@Test
	public void start() throws Exception {
		// The host comes first, because its constructor registers the media and the bindable
		// AudioService a screen may use in onCreate.
		final AndroidHost host = new AndroidHost();
		final String screen = System.getProperty("screen");
		// A screen name is resolved in this class's package: Audio220367 opens
		// net.mivorio.dev540217.app699010.Audio220367.
		final Activity activity = screen == null ? host.launch()
				: host.open(new Intent().setClassName(RuntimeEnvironment.getApplication(), getClass().getPackage().getName() + "." + screen));
		// Three seconds let the screen's first background work finish before the first dump.
		host.run(Duration.ofSeconds(3));
		listenToServices(activity);
		show(activity, "");
		final String steps = System.getProperty("steps", "");
		// An empty property gives no steps; splitting "" would give one empty step.
		for (final String step : steps.isEmpty() ? new String[0] : steps.split(",")) {
			final String[] parts = step.split(":");
			// Every step looks up its last colon-separated part as a view id (0 when no such id
			// exists); only menu and the default case use it.
			final int id = activity.getResources().getIdentifier(parts[parts.length - 1], "id", activity.getPackageName());
			switch (parts[0]) {
				case "row":
					((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(Integer.parseInt(parts[1])).itemView.performClick();
					break;
				case "info":
					// Robolectric prepares a managed dialog only when it creates it, where Android
					// prepares it at each showDialog: an info dialog left from before is removed.
					activity.removeDialog(2);
				// info reaches here without a break after removing the dialog, and takes group 6
				// where share takes 4.
				case "share":
					final RoboMenuItem item = new RoboMenuItem(Integer.parseInt(parts[1]));
					item.setGroupId(parts[0].equals("info") ? 6 : 4);
					activity.onContextItemSelected(item);
					break;
				case "menu":
					activity.onOptionsItemSelected(new RoboMenuItem(id));
					break;
				case "download":
				case "delete":
					// The action is the AudioCache action prefix plus the step name in upper case
					// (DOWNLOAD or DELETE), and the row's uri goes as FROM_URI.
					final Intent cache = new Intent("net.mivorio.dev540217.app699010.AudioCache.action." + parts[0].toUpperCase(), null, activity, AudioCacheService.class);
					activity.startService(cache.putExtra("net.mivorio.dev540217.app699010.extra.FROM_URI", row(activity, parts[1]).uri));
					break;
				case "cancel":
					// Calls the service instance the host keeps, so an earlier download step must
					// have started it.
					host.service(AudioCacheService.class).cancelDownload(row(activity, parts[1]).uri);
					break;
				case "ringtone":
					final Intent ringtone = new Intent(activity, SetRingtoneService.class);
					ringtone.putExtra("net.mivorio.dev540217.app699010.SetRingtoneService.AUDIO_ITEM", row(activity, parts[1]));
					ringtone.putExtra("net.mivorio.dev540217.app699010.SetRingtoneService.AUDIO_FOLDER", playlist(activity).folder);
					// TYPE is parsed as a number: ringtone:0:1 sends type 1 for row 0.
					ringtone.putExtra("net.mivorio.dev540217.app699010.SetRingtoneService.RINGTONE_TYPE", Integer.parseInt(parts[2]));
					activity.startService(ringtone);
					break;
				case "wait":
					host.run(Duration.ofSeconds(Long.parseLong(parts[1])));
					break;
				default:
					activity.findViewById(id).performClick();
			}
			// Every step gets one more second; the dump then names the step with colons made
			// dashes, so row:2 on Audio220367 gives Audio220367-row-2.png.
			host.run(Duration.ofSeconds(1));
			show(activity, "-" + step.replace(':', '-'));
		}
	}

	private static Playlist playlist(final Activity activity) throws ReflectiveOperationException {
		// getDeclaredField finds only a field declared on the activity's own class, not an
		// inherited one.
		final Field field = activity.getClass().getDeclaredField("playlist");
		field.setAccessible(true);
		return (Playlist) field.get(activity);
	}

	private static AudioItem row(final Activity activity, final String position) throws ReflectiveOperationException {
		return playlist(activity).getItem(Integer.parseInt(position));
	}

	/**
	 * Prints what the cache and ringtone services report, as the screens' (switched off) receivers
	 * would get it.
	 */
	private static void listenToServices(final Activity activity) {
		final IntentFilter filter = new IntentFilter();
		for (final String action : new String[] { "STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "DELETED", "ALREADY_IN_CACHE", "CANCELLED", "ERROR" }) {
			filter.addAction("net.mivorio.dev540217.app699010.AudioCache.broadcast." + action);
		}
		filter.addAction("net.mivorio.dev540217.app699010.SetRingtoneService.RINGTONE_SET");
		filter.addAction("net.mivorio.dev540217.app699010.SetRingtoneService.ERROR");
		// The DEFAULT category lets broadcasts sent with CATEGORY_DEFAULT still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				// The greedy pattern strips everything up to the last dot, leaving DOWNLOADED or
				// RINGTONE_SET.
				final StringBuilder line = new StringBuilder("== broadcast: " + intent.getAction().replaceFirst(".*\\.", ""));
				// Only the extras present as strings are printed, always in this order.
				for (final String key : new String[] { "STATUS", "FROM_URI", "TO_PATH", "FILE", "ERROR_MESSAGE" }) {
					final String value = intent.getStringExtra("net.mivorio.dev540217.app699010.extra." + key);
					if (value != null) {
						line.append(' ').append(key).append('=').append(value);
					}
				}
				System.out.println(line);
			}
		}, filter);
	}

	/**
	 * Prints the texts the screen shows (and a dialog or a sent text on top of it) and saves a
	 * screenshot.
	 */
	private static void show(final Activity activity, final String suffix) throws Exception {
		System.out.println("== " + activity.getClass().getSimpleName() + suffix + " shows:");
		for (final String text : AndroidHost.visibleTexts(activity)) {
			System.out.println(text);
		}
		final Dialog dialog = ShadowDialog.getLatestDialog();
		// getLatestDialog keeps returning a dismissed dialog, so isShowing tells a dialog on
		// screen from an old one.
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== dialog:");
			AndroidHost.collect(dialog.getWindow().getDecorView(), System.out::println);
		}
		// Prints the default URI of each of the three sound types, and only those that are set.
		for (final int type : new int[] { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM }) {
			final Uri sound = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
			if (sound != null) {
				System.out.println("== default sound " + type + ": " + sound);
			}
		}
		// Takes the next started-activity intent off the record; only a share (ACTION_SEND) is
		// printed, and any other intent is dropped.
		final Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (sent != null && Intent.ACTION_SEND.equals(sent.getAction())) {
			System.out.println("== sent: " + sent.getStringExtra(Intent.EXTRA_TEXT));
		}
		final View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's size, which follows the qualifiers: 360x640 dp at
		// xhdpi, 2 px per dp.
		final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		final File file = new File("target/screenshots/" + activity.getClass().getSimpleName() + suffix + ".png");
		// mkdirs creates target/screenshots on first use.
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screenshot: " + file.getPath());
	}
}
