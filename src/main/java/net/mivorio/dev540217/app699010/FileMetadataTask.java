/*
 * Reads a track's title, artist, album and year tags on a background thread and hands them to the
 * listener on the main thread. Tags come from a local path or, for http and https sources, over
 * the network. A source that cannot be read yields a TrackInfo with all four fields null rather
 * than an error.
 */
package net.mivorio.dev540217.app699010;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track (title, artist, album, year) with MediaMetadataRetriever, from a local
 * path, or over the network for an http(s) URL.
 */
public class FileMetadataTask extends TrackInfoTask {
	private final TrackInfoListener listener;

	public FileMetadataTask(final TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(final Object... params) {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// params[0] must be a String. Any other type throws ClassCastException, which is a
			// RuntimeException, so it also ends in the empty TrackInfo.
			this.setDataSource(retriever, params[0]);
			return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
		} catch (RuntimeException e) {
			// A file that can't be read has no tags to show; the dialog still opens with the item's own text.
			return new TrackInfo(null, null, null, null);
		} finally {
			try {
				// Runs on both paths; on newer platforms release can throw IOException.
				retriever.release();
			} catch (IOException e) {
				// Nothing is left to free.
			}
		}
	}

	void setDataSource(final MediaMetadataRetriever retriever, final Object source) {
		final String uri = (String) source;
		// Only an http or https prefix selects the network form, which is given an empty header
		// map; anything else is treated as a path.
		if (uri.startsWith("http://") || uri.startsWith("https://")) {
			retriever.setDataSource(uri, new HashMap<String, String>());
		} else {
			retriever.setDataSource(uri);
		}
	}

	@Override
	protected void onPostExecute(final Object result) {
		// Runs on the main thread with the value doInBackground returned.
		this.listener.onTrackInfo((TrackInfo) result);
	}
}
