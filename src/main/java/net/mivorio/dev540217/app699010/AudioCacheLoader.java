/*
 * Runs on the IntentService's worker thread. It takes a cache file name from the FILENAME extra,
 * deserializes the AudioCacheMap stored under that name in the app's private files, and registers
 * it with AudioCacheService. It then announces the outcome in a local broadcast whose action ends
 * in the result. MERGE_AND_DELETE is copied from the request unchanged, so the receiver learns how
 * the load was requested.
 */
package net.mivorio.dev540217.app699010;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads an audio cache map from an internal file, registers it with AudioCacheService under the
 * file's name and broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String file = intent.getStringExtra("net.mivorio.dev540217.app699010.extra.FILENAME");
		// Stays ERROR on an I/O failure, an unknown class, or a stored object that is not an
		// AudioCacheMap; only a missing file gets its own result.
		String result = "ERROR";
		try {
			// Registered before LOADED goes out: the service takes the map from the registry.
			AudioCacheService.registerMap(file, read(this, file));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException | ClassNotFoundException | ClassCastException e) {
			e.printStackTrace();
		}
		Intent out = new Intent("net.mivorio.dev540217.app699010.AudioCacheLoader.broadcast." + result);
		out.addCategory(Intent.CATEGORY_DEFAULT);
		out.putExtra("net.mivorio.dev540217.app699010.extra.FILENAME", file);
		out.putExtra("net.mivorio.dev540217.app699010.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("net.mivorio.dev540217.app699010.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(out);
	}

	static AudioCacheMap read(Context context, String file) throws IOException, ClassNotFoundException {
		// getFileStreamPath resolves the name inside the app's private files directory, and the
		// finally block closes the stream even when readObject throws.
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(context.getFileStreamPath(file)));
		try {
			return (AudioCacheMap) in.readObject();
		} finally {
			in.close();
		}
	}
}
