/*
 * Saves the map AudioCacheService holds for the FILENAME extra by Java-serializing it into the
 * app's private file of the same name, replacing what was there. The service runs in the
 * foreground with a notification while it has intents to handle. Each intent ends with a local
 * broadcast whose action suffix says whether the write succeeded. write and notification are
 * shared with AudioCacheUpdater.
 */
package net.mivorio.dev540217.app699010;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the audio cache map registered under FILENAME to that internal file and broadcasts
 * SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Started as a foreground service, so it must show its notification at once.
		startForeground(R.id.audio_cache_notification, notification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String file = intent.getStringExtra("net.mivorio.dev540217.app699010.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getMap(file);
		String result = "ERROR";
		// A name with no registered map gives ERROR and leaves the file untouched.
		if (map != null) {
			try {
				write(this, file, map);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent out = new Intent("net.mivorio.dev540217.app699010.AudioCacheSaver.broadcast." + result);
		out.addCategory(Intent.CATEGORY_DEFAULT);
		out.putExtra("net.mivorio.dev540217.app699010.extra.FILENAME", file);
		LocalBroadcastManager.getInstance(this).sendBroadcast(out);
	}

	static void write(Context context, String file, AudioCacheMap map) throws IOException {
		// The finally block closes the stream, which also flushes the object stream's buffered
		// bytes to the file.
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(context.getFileStreamPath(file)));
		try {
			out.writeObject(map);
		} finally {
			out.close();
		}
	}

	// On AudioCacheService's channel, which exists before anything starts a saver.
	static Notification notification(Context context) {
		// setOnlyAlertOnce keeps the notification from alerting again when a later start posts it
		// anew.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.status_saving_cache))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setOnlyAlertOnce(true)
				.build();
	}
}
