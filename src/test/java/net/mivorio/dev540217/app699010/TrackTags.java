package net.mivorio.dev540217.app699010;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Robolectric's MediaMetadataRetriever reads no file: this feeds it the tags a device would read
 * from a bundled track, read from the real file under src/main/assets with mp3agic.
 */
final class TrackTags {
	private TrackTags() {
	}

	/**
	 * For the descriptors the app opens with AssetManager.openFd. Robolectric tells descriptors
	 * apart by object, and each openFd makes a new one, so they are told apart by their offset in
	 * the resources package instead, which is the asset's own.
	 */
	static void registerAsset(final String path) throws Exception {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		try (AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd(path)) {
			register(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()), "src/main/assets/" + path);
		}
	}

	/** For a track the app opens by its path. */
	static void registerFile(final String path) throws Exception {
		register(DataSource.toDataSource(path), path);
	}

	private static void register(final DataSource source, final String file) throws Exception {
		final ID3v2 tag = new Mp3File(file).getId3v2Tag();
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, tag.getTitle());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, tag.getArtist());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, tag.getAlbum());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, tag.getYear());
	}
}
