/*
 * Holds one CacheItem per track uri; AudioCacheService registers and hands out these maps by file
 * name. Every write goes through edit, which creates the entry on first use and stamps it with the
 * current time, and merge relies on that stamp to keep the newer of two entries. Entries hold file
 * names only, and the directory is computed from external storage on each call. Status changes go
 * to statusListener, and the result of deleting a file that an entry stopped using goes to
 * deleteListener.
 */
package net.mivorio.dev540217.app699010;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.File;
import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's entries by track uri. AudioCacheSaver and AudioCacheLoader write and read it
 * whole; the listeners are not saved. Entries keep only the file's name, so the map still holds
 * when the storage's path changes.
 */
public class AudioCacheMap implements Serializable {
	private static final long serialVersionUID = 1L;

	public interface DeleteResultListener {
		void onResult(String key, String path, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public transient DeleteResultListener deleteListener;
	public transient StatusListener statusListener;
	// Savers read it on their own thread while the service changes it.
	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap(DeleteResultListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/**
	 * Returns the existing entry, or a new one stored under key, and marks it changed now; a null
	 * key throws, because ConcurrentHashMap rejects null keys.
	 */
	private CacheItem edit(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		// Stamping on every write is what lets merge prefer this entry over an older copy of it
		// from another map.
		item.changed = System.currentTimeMillis();
		return item;
	}

	public void setStatus(String key, CacheItem.CacheState state) {
		edit(key).state = state;
		if (statusListener != null) statusListener.setItemStatus(key, state);
	}

	public CacheItem.CacheState getStatus(String key) {
		return getItem(key).state;
	}

	/**
	 * A null or unknown key yields CacheItem.empty() instead of null, so getStatus and isCached
	 * need no null checks.
	 */
	public CacheItem getItem(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		return item != null ? item : CacheItem.empty();
	}

	public void setDownloaded(String key, boolean cached) {
		edit(key).cached = cached;
	}

	public boolean isCached(String key) {
		return getItem(key).cached;
	}

	/**
	 * True when the map has an entry for the key, whatever its state.
	 */
	public boolean hasItem(String key) {
		return key != null && items.containsKey(key);
	}

	public void updateProgress(String key, int position) {
		edit(key).position = position;
	}

	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/" + R.class.getPackage().getName() + "/cache/audio").getPath();
	}

	/**
	 * A path in the cache directory named after the uri's file, numbered when that name is on
	 * disk or held by another entry, so a download never lands on an older file.
	 */
	public String makeFilePath(String key) {
		// For a uri ending in song.mp3, base is song and extension is .mp3; if song.mp3 exists or
		// another entry holds it, the loop tries song-1.mp3, then song-2.mp3, and so on.
		String name = URLUtil.guessFileName(key, null, null);
		int dot = name.lastIndexOf('.');
		// dot > 0 keeps a name such as .hidden whole, with no extension split off.
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		File file = new File(getDirectory(), name);
		for (int n = 1; file.exists() || isHeld(file.getName()); n++) {
			file = new File(getDirectory(), base + "-" + n + extension);
		}
		return file.getPath();
	}

	/**
	 * Scans every entry, once for each candidate name that makeFilePath tries.
	 */
	private boolean isHeld(String name) {
		for (CacheItem item : items.values()) {
			if (name.equals(item.fileName)) return true;
		}
		return false;
	}

	/**
	 * A file the key held before is deleted, since no entry points at it any more.
	 */
	public void setFilePath(final String key, String path) {
		CacheItem item = edit(key);
		String old = item.fileName;
		item.fileName = new File(path).getName();
		final String oldPath = new File(getDirectory(), old).getPath();
		// Deletes only when there was an earlier name, the new name differs and the old file is on
		// disk; the listener gets the key and the full old path.
		if (old.length() > 0 && !old.equals(item.fileName) && new File(oldPath).exists()) {
			new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
				@Override
				public void onResult(boolean success) {
					if (deleteListener != null) deleteListener.onResult(key, oldPath, success);
				}
			}).execute(oldPath);
		}
	}

	/**
	 * The file path of a key's entry; a string that is no key is taken as a file name in the
	 * cache directory. "" when there is no name.
	 */
	public String getFilePath(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		// A string that is not a key, such as song.mp3, resolves to that name inside the cache
		// directory.
		String name = item != null ? item.fileName : key;
		return name == null || name.length() == 0 ? "" : new File(getDirectory(), name).getPath();
	}

	/**
	 * Takes the entries of other that this map lacks or that changed later there.
	 */
	public void merge(AudioCacheMap other) {
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			CacheItem item = items.get(entry.getKey());
			// On equal stamps this map's entry wins; the other map's CacheItem objects are put in
			// by reference, so both maps then share them.
			if (item == null || item.changed < entry.getValue().changed) {
				items.put(entry.getKey(), entry.getValue());
			}
		}
	}
}
