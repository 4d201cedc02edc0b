/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Loading reads a file through a PlaylistLoader and
 * can reject it by age. Expanding rebuilds the static current playlist with tracks taken from
 * string-array resources, then can save it. Each step writes a PlaylistStatus both to a field and
 * to private SharedPreferences, so the static helpers can read it with only a context. A cancel
 * intent is handled earlier, on the main thread in onStartCommand, and reaches the running work
 * through volatile fields.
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

public class Audio220392_PlaylistManager extends IntentService {
	/**
	 * Action names and the prefix returned by getActionPrefix are built from this one string, so
	 * changing it changes every action and broadcast name together.
	 */
	private final static String ACTION_PREFIX = "net.mivorio.dev540217.app699010.Audio220392.PlaylistManager";

	// Inbound actions - to this service
	private final static String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	private final static String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	private final static String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	private final static String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

	// Outbound actions - from this service
	private final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";

	// Transfer data for outbound actions - on playlist loaded
	private final static String EXTRA_FILENAME = "net.mivorio.dev540217.app699010.PlaylistManager.extra.FILENAME";
	private final static String EXTRA_PLAYLIST_ID = "net.mivorio.dev540217.app699010.PlaylistManager.extra.PLAYLIST_ID";

	// Transfer data for inbound actions - on playlist load request and expand request
	private final static String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev540217.app699010.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev540217.app699010.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private final static String EXTRA_FILES_RES_ID = "net.mivorio.dev540217.app699010.PlaylistManager.extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = "net.mivorio.dev540217.app699010.PlaylistManager.extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev540217.app699010.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev540217.app699010.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// Transfer data for outbound error broadcast
	private final static String EXTRA_STATUS = "net.mivorio.dev540217.app699010.PlaylistManager.extra.STATUS";

	// Shared preferences holding the last known status
	private final static String PREFS_NAME = "net.mivorio.dev540217.app699010.Audio220392.PlaylistManager";
	private final static String PREF_STATUS = "STATUS";

	/**
	 * Set in onCreate, so every broadcast below assumes onCreate has already run.
	 */
	private LocalBroadcastManager localBroadcastManager;

	public static String getActionPrefix() {
		return ACTION_PREFIX + ".";
	}

	/**
	 * Static, so it outlives any single service instance and is shared with callers of
	 * setCurrentPlaylist and getCurrentPlaylist; loads and expands replace it only on success.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, so it must stay volatile; nothing resets it while this instance lives.
	 */
	private volatile boolean cancelled;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Whichever loader or builder ran most recently, kept so onStartCommand and onDestroy can mark
	 * it cancelled while the worker thread is still using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	public Audio220392_PlaylistManager() {
		super("Audio220392_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio220392_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns the staleness check in loadPlaylist off, so these intents accept a
		// file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. Cancel on
	 * open leaves the status as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		Playlist.PlaylistLoader loader = this.loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
                // The time is taken before loading, so a slow load does not add to the computed
                // file age.
                long timeNow = System.currentTimeMillis();
                loader.load(this, filename);
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// A cancelled load returns null without setting a status, leaving whatever
				// onHandleIntent set before the call.
				if (loader.isCancelled() || loader.isFailed()) {
					return null;
				}
                long lastModified = this.loader.lastModified;
                long fileAge = timeNow - lastModified;
                // The file is stale if it is older than the limit or its timestamp is in the
                // future. For example, with a limit of 86400000 ms, a file modified 90000000 ms
                // ago gives fileAge 90000000, which is over the limit, so the result is STALE and
                // null.
                if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.toPlaylist(this);
                    // toPlaylist can itself mark the loader failed, so the status is checked again
                    // here; the playlist is still handed to AudioService and returned even then.
                    setStatus(loader.isFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
                }
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before IOException because it is a subclass, so
				// a missing file gets NOT_FOUND and not ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored text is not the name of a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read from the field, so setStatus must be called before this method for
		// the broadcast to carry the right reason.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(intent);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips the save and goes straight to
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			Playlist.PlaylistLoader loader = this.loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(intent);
					// The early return keeps the success path from reaching the error status and
					// broadcast below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;
		if (preferences != null && (editor = preferences.edit()) != null) {
			editor.putString(PREF_STATUS, status.name());
			// commit writes synchronously, so a status read right after this call sees the new
			// value.
			editor.commit();
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving, because an expand can
		// end with a save.
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is left running while the status is SAVING, so a save in progress is not marked
		// cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the limit is 86400000 ms, one day; createLoadIntent
				// always sets 0.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// A cancel from onStartCommand can arrive at any point during loadPlaylist, so all
				// three cancel signals are checked only after it returns.
				if (!cancelled && (loader == null || !loader.isCancelled())
						&& (expander == null || !expander.isCancelled())) {
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status set inside loadPlaylist (NOT_FOUND, STALE or ERROR_LOADING)
						// is what tells receivers why nothing was loaded.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					// The old id is kept so error broadcasts can name the playlist even when no
					// new one is built.
					String newPlaylistId = oldPlaylist.id;
					// All four resource ids default to 0, so the caller must supply each one for
					// getStringArray to find an array.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename still reads the flag,
					// and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(filename) ? false :
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist newPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder starts from the old playlist's id and folder and copies
							// its remaining settings below, so the expanded playlist keeps the
							// same identity.
							expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.folder);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.authorEmail = oldPlaylist.authorEmail;
								expander.downloadBaseUrl = oldPlaylist.downloadBaseUrl;
								expander.licensingKey = oldPlaylist.licensingKey;
								expander.metadataUrl = oldPlaylist.metadataUrl;
								newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The cancel check runs before the null check, so a cancelled build is
					// reported as CANCELLED_EXPANDING even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, newPlaylistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced only on success, so a failed or
							// cancelled expand leaves the old one in place.
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							// The save runs after the EXPANDED broadcast and sets its own status
							// and broadcast, so receivers get two messages for one request.
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, newPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current when this intent is handled, which may have
				// been replaced by a load or expand queued earlier.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while another request is still running on the worker thread.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued, and onHandleIntent does nothing with it when it
		// arrives.
		return super.onStartCommand(intent, flags, startId);
	}
}
