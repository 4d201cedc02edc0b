/*
 * Reads a bundled asset's tags by handing its byte range to the retriever, and reuses
 * FileMetadataTask for everything else.
 */
package net.mivorio.dev540217.app699010;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset, opened by the activity with AssetManager.openFd. The task
 * closes the descriptor once read.
 */
public class AssetMetadataTask extends FileMetadataTask {
	public AssetMetadataTask(final TrackInfoListener listener) {
		super(listener);
	}

	@Override
	void setDataSource(final MediaMetadataRetriever retriever, final Object source) {
		final AssetFileDescriptor asset = (AssetFileDescriptor) source;
		try {
			// An asset descriptor covers a slice of the packaged file, so the start offset and
			// length pick out only this asset's bytes.
			retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
		} finally {
			try {
				asset.close();
			} catch (IOException e) {
				// Read already; nothing is lost.
			}
		}
	}
}
