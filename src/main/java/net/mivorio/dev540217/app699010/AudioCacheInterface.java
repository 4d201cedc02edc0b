/*
 * Declares what screens call on the audio cache: status, progress and cached flags, queuing,
 * cancelling and deleting downloads, and lookups of an entry and its file path.
 */
package net.mivorio.dev540217.app699010;

/**
 * What the screens use of the audio cache, keyed by track uri.
 */
public interface AudioCacheInterface {
	void updateProgress(String key, int position);

	void setItemStatus(String key, CacheItem.CacheState state);

	void setCached(String key, boolean cached);

	boolean enqueueDownload(String key);

	void cancelDownload(String key);

	boolean deleteItem(String key);

	CacheItem getItem(String key);

	boolean hasItem(String key);

	boolean isCached(String key);

	String getFilePath(String key);

	void preloadFile(String file);

	void setCurrentFile(String file);
}
