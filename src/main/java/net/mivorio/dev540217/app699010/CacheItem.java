/*
 * One cache map entry for a track: its download or playback state, file name, resume position and
 * the time it last changed; it is serialized with the map.
 */
package net.mivorio.dev540217.app699010;

import java.io.Serializable;

/**
 * One entry of the audio cache map, keyed by the track's uri. It is saved with the map.
 */
public class CacheItem implements Serializable {
	/**
	 * Fixed so saved maps still deserialize while the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public CacheState state = CacheState.NONE;
	// Set while the file is known to be complete in the cache.
	public boolean cached;
	// The file's name in the cache directory, "" before a download is queued.
	public String fileName = "";
	// Where playback resumes, 0 = from the start.
	public int position;
	// When the entry last changed, so a merge keeps the newer of two entries.
	long changed;

	/**
	 * A new entry in state NONE with an empty file name and position 0.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
