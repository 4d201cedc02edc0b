/*
 * A single callback taking the cache key and its newly recorded state.
 */
package net.mivorio.dev540217.app699010;

/**
 * Told of every status an audio cache map records.
 */
public interface StatusListener {
	void setItemStatus(String key, CacheItem.CacheState state);
}
