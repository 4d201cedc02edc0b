/*
 * Takes the live map registered with AudioCacheService for the file and falls back to reading it
 * from disk. It then applies the three changes in order and writes the whole map back with
 * AudioCacheSaver.write. All request extras are copied into the result broadcast, so receivers get
 * KEY, PATH and the file name back.
 */
package net.mivorio.dev540217.app699010;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in the cache file it was started for (AUDIO_CACHE_FILENAME) when
 * that file is no longer AudioCacheService's current one: marks KEY downloaded at PATH, saves the
 * file and broadcasts SAVED or ERROR with the starting intent's extras.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String file = intent.getStringExtra("net.mivorio.dev540217.app699010.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("net.mivorio.dev540217.app699010.extra.KEY");
		String result = "ERROR";
		try {
			AudioCacheMap map = AudioCacheService.getMap(file);
			// A missing file throws FileNotFoundException, which is an IOException, so that case
			// also ends as ERROR.
			if (map == null) map = AudioCacheLoader.read(this, file);
			map.setDownloaded(key, true);
			// setFilePath may start deleting the file the key used before; a map read from disk
			// has no listeners, because they are transient, so nobody hears that result.
			map.setFilePath(key, intent.getStringExtra("net.mivorio.dev540217.app699010.extra.PATH"));
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			AudioCacheSaver.write(this, file, map);
			result = "SAVED";
		} catch (IOException | ClassNotFoundException | ClassCastException e) {
			e.printStackTrace();
		}
		Intent out = new Intent("net.mivorio.dev540217.app699010.AudioCacheUpdater.broadcast." + result);
		out.addCategory(Intent.CATEGORY_DEFAULT);
		out.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(out);
	}
}
