/*
 * Loads, expands and saves a playlist on the IntentService worker thread. Each step records a
 * PlaylistStatus in private shared preferences, which the static readStatus helpers read back, and
 * sends its outcome as a local broadcast carrying the file name, playlist id or status name. Load
 * reads a file through a PlaylistLoader, rejects it if it is too old, hands it to AudioService and
 * keeps it in the static currentPlaylist. Expand builds a new playlist from currentPlaylist plus
 * four resource string arrays and can go on to save it. Cancel is handled in onStartCommand on the
 * main thread: it sets the volatile flag and stops the active loader or builder, and
 * onHandleIntent checks for that after the work returns.
 */
package net.mivorio.dev540217.app699010;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio296385_PlaylistManager extends IntentService
{
	/**
	 * Names the preferences file that holds the persisted status, and is also the base of every
	 * action and broadcast name.
	 */
	private static final String PREFS_NAME = "net.mivorio.dev540217.app699010.Audio296385.PlaylistManager";
	private static final String PREFIX = PREFS_NAME + ".";

	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";

	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	private static final String BROADCAST_COMMON_PREFIX = PREFIX + "broadcast.";
	public static final String BROADCAST_ERROR = BROADCAST_COMMON_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_COMMON_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_COMMON_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_COMMON_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_COMMON_PREFIX + "PLAYLIST_NOT_LOADED";

	// extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_COMMON_PREFIX = "net.mivorio.dev540217.app699010.PlaylistManager.extra.";
	private static final String EXTRA_STATUS = EXTRA_COMMON_PREFIX + "STATUS";
	private static final String EXTRA_FILENAME = EXTRA_COMMON_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_COMMON_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_COMMON_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_COMMON_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_COMMON_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_COMMON_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_COMMON_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_COMMON_PREFIX + "SAVE_AFTER_EXPANDING";
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, so it is
	 * volatile to make the write visible there.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so a loaded playlist outlives this service instance for as long as the process
	 * lives, and later expand or save requests can use it.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Mirrors the value that setStatus persists; broadcastError and the not-loaded broadcast send
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio296385_PlaylistManager()
	{
		super("Audio296385_PlaylistManager");
	}

	/**
	 * Sets a max age of 0, which loadPlaylist treats as no limit, so a file of any age is
	 * accepted; an intent without this extra gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio296385_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getPrefix()
	{
		return PREFIX;
	}

	/**
	 * Returns null when cancelled, failed, stale, not found or on I/O error. Every case except
	 * cancelled records its own status.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before loading, so the time spent reading does not count
				// toward the file's age.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				// A cancelled load returns null without recording a status, leaving onHandleIntent
				// to set CANCELLED_LOADING.
				if (loader.isCancelled() || loader.isFailed()) return playlist;
				long age = now - loader.lastModified;
				// For example, with maxAge 86400000 and a file modified 90000000 ms ago, age
				// exceeds the limit and the file is STALE; a negative age (a timestamp in the
				// future) is stale too, and maxAge 0 skips the check.
				if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.toPlaylist(this);
				// toPlaylist can mark the loader failed, so the status is checked again, yet the
				// playlist is still given to AudioService and returned.
				setStatus(loader.isFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; Enum.valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS"))
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * Carries the current status name so receivers can tell which step failed; a null file name or
	 * id is left out of the extras.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			intent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// IntentService calls onCreate before any onHandleIntent, so the manager exists before any
		// broadcast is sent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader is not cancelled while saving, so an in-progress save can finish; otherwise a
		// pending or running loader is marked cancelled through its state field.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	// do work in background thread
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored before the file name is checked, so isLoading reports true as
				// soon as work starts.
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (fileName == null || "".equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
				// Also true if the builder from an earlier expand on this instance was cancelled.
				if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				if (playlist != null)
				{
					if (playlist != null)
					{
						Intent plIntent = new Intent();
						plIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						plIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only after a load succeeds.
						currentPlaylist = playlist;
						plIntent.putExtra(EXTRA_FILENAME, fileName);
						plIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(plIntent);
					}
				}
				else
				{
					// The status tells receivers why nothing was loaded, for example STALE,
					// NOT_FOUND or ERROR_LOADING.
					Intent plIntent = new Intent();
					plIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					plIntent.addCategory(Intent.CATEGORY_DEFAULT);
					plIntent.putExtra(EXTRA_STATUS, status.name());
					plIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(plIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist current = currentPlaylist;
				// Expanding needs a playlist set by an earlier load, expand or setCurrentPlaylist.
				if (current == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = current.id;
				// All four array ids must be supplied; the default 0 is not a valid resource id
				// for getStringArray.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null file name passes this test, but savePlaylist then rejects it and reports
				// ERROR_SAVING.
				boolean save = (! "".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				Playlist playlist = null;
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
					return;
				}
				else if (current != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						expander = new Playlist.PlaylistBuilder(current.id, current.folder);
						if (expander != null)
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The builder takes over the current playlist's status, titles,
							// descriptions and track types before the new arrays are added.
							expander.status = current.status;
							expander.titles = current.titles;
							expander.descriptions = current.descriptions;
							expander.trackTypes = current.trackTypes;
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Set when onStartCommand called expander.cancel() while the build was running.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (playlist != null)
				{
					// If a save follows, savePlaylist overwrites EXPANDED with SAVING and then
					// SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null)
					{
						Intent plIntent = new Intent();
						plIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						plIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						plIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(plIntent);
					}
					if (save)
					{
						savePlaylist(playlist, fileName);
						return;
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
				{
					// Saves the static currentPlaylist; if none has been loaded, savePlaylist
					// reports ERROR_SAVING.
					setStatus(PlaylistStatus.SAVING);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					savePlaylist(currentPlaylist, fileName);
				}
				else if (ACTION_CANCEL.equals(action))
				{
					// cancellation is handled in onStartCommand
				}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// the worker is busy; the cancel intent is still passed to super and later reaches the
		// empty branch in onHandleIntent.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so onDestroy sees this saving loader, and the SAVING
			// status keeps it from being cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try
			{
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent saveIntent = new Intent();
				saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
				saveIntent.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(saveIntent);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty file name, or an IOException during save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// commit writes synchronously, so readStatus from another component sees the new value
		// once setStatus returns.
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper wrapper)
	{
		return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		// When the status is EXPANDING, isExpanding, isLoading and isSaving all return true.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

}
