/*
 * Deletes the file at the first given path on a background thread and passes the result of
 * File.delete to the callback on the main thread.
 */
package net.mivorio.dev540217.app699010;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells the callback on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onResult(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only paths[0] is used. The result is false when the file does not exist or cannot be
		// deleted.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		// A null callback is allowed; the result is then dropped.
		if (callback != null) callback.onResult(success);
	}
}
