/*
 * Handles requests one after another on IntentService's worker thread. Each request opens the
 * track from its source (asset, network or file), inserts a MediaStore row describing the copy,
 * streams the bytes into that row and makes it the default of the requested kind. Success and
 * failure each end in a toast and a local broadcast. Any IOException or RuntimeException along the
 * way aborts the request with the failure message.
 */
package net.mivorio.dev540217.app699010;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a playlist track as the ringtone, notification sound or alarm sound: copies it into the
 * public folder of that kind, records it in MediaStore and makes it the default. The screens check
 * storage, permissions and the kind of track before they start it; the screens' receivers do
 * nothing with its broadcasts, so it tells the user by toast.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "net.mivorio.dev540217.app699010.SetRingtoneService.";
	private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	private static final String BROADCAST_ERROR = PREFIX + "ERROR";

	/**
	 * Toasts are posted to the main thread because onHandleIntent runs on a worker thread without
	 * a Looper.
	 */
	private final Handler main = new Handler(Looper.getMainLooper());

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		// RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4)
		final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		// Any value other than alarm or notification is named as a ringtone here and is filed in
		// the ringtones folder by describe.
		final String typeName = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
		// try-with-resources closes the source whatever happens; the row is inserted only after
		// the source has opened, so a missing source leaves no empty row.
		try (InputStream in = open(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER))) {
			final Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, describe(item, type));
			// No row means nothing to point at: a null uri would clear the default instead
			if (uri == null) {
				throw new IOException("MediaStore refused " + item.uri);
			}
			// The bytes go through the content resolver into the file behind the new row.
			try (OutputStream out = getContentResolver().openOutputStream(uri)) {
				final byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			}
			// Done last, so the default only ever points at a row whose bytes were fully written.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			report(BROADCAST_RINGTONE_SET, getString(R.string.ringtone_set, item.title, typeName));
		} catch (IOException | RuntimeException e) {
			// RuntimeException: a SecurityException when a permission was withdrawn since the screen checked
			report(BROADCAST_ERROR, getString(R.string.ringtone_not_set, typeName));
		}
	}

	private void report(final String action, final String message) {
		main.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			}
		});
		final Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers must list CATEGORY_DEFAULT in their filters, since every category of the
		// intent has to appear in a filter for it to match.
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	private InputStream open(final AudioItem item, final String folder) throws IOException {
		// Assets live under the playlist's folder when one is given: folder "songs" and uri
		// "a.mp3" open "songs/a.mp3".
		if (item.isAsset()) {
			// The same asset path AudioService plays from
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		}
		if (item.isCacheable()) {
			// Cacheable tracks are read straight from the network here, not from the audio cache.
			return new URL(item.uri).openStream();
		}
		// A local file, as a path or a file:// uri
		return new FileInputStream(Uri.parse(item.uri).getPath());
	}

	/**
	 * The MediaStore row of the copy: a file in the public folder of its kind, flagged for that kind alone.
	 */
	private ContentValues describe(final AudioItem item, final int type) {
		final String kind = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
		// The copy keeps the source's file name: a uri ending in "/music/a.mp3" gives "a.mp3".
		final String name = Uri.parse(item.uri).getLastPathSegment();
		final ContentValues values = new ContentValues();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// MediaStore places the file itself and refuses a path
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, kind + "/");
		} else {
			final File dir = Environment.getExternalStoragePublicDirectory(kind);
			// The folder must exist before the DATA column names a file inside it.
			dir.mkdirs();
			values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
		}
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
		// At most one of the three kind flags is true, matching the folder chosen above; IS_MUSIC
		// false keeps the copy out of music queries that filter on that column.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		return values;
	}
}
