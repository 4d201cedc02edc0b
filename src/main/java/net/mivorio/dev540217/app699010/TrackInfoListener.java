/*
 * The single callback through which a metadata read hands back its TrackInfo.
 */
package net.mivorio.dev540217.app699010;

/**
 * Told the tags FileMetadataTask or AssetMetadataTask read, on the main thread. The TrackInfo is
 * never null; a file whose tags can't be read gives one with null fields.
 */
public interface TrackInfoListener {
	void onTrackInfo(TrackInfo info);
}
