/*
 * Runs playlist jobs on the IntentService worker thread and reports each outcome through local
 * broadcasts: loading a playlist file, expanding the current playlist from built-in string-array
 * resources, and saving it to a file. Each step records a PlaylistStatus in a volatile field and
 * also in private SharedPreferences under "STATUS", so the static helpers such as isLoading can
 * read progress through any ContextWrapper. A successful load or expansion replaces the static
 * current playlist, which expand and save then read, so a load or setCurrentPlaylist must come
 * first. A cancel intent is handled in onStartCommand, which flags the service and the active
 * loader or builder; onHandleIntent checks those flags once its work returns.
 */
package net.mivorio.dev540217.app699010;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio220393_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "net.mivorio.dev540217.app699010.Audio220393.PlaylistManager";
	private static final String BROADCAST_PREFIX = "net.mivorio.dev540217.app699010.Audio220393.PlaylistManager";
	/**
	 * Extra names use this prefix, while actions, broadcasts and the status preferences file use
	 * ACTION_PREFIX.
	 */
	private static final String PREFIX = "net.mivorio.dev540217.app699010.PlaylistManager";

	// Actions which can be performed by the PlaylistManager Service
	public static final String ACTION_LOAD   = ACTION_PREFIX + ".action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
	
	// Parameter names which may be passed to PlaylistManager Service
	public static final String EXTRA_MAX_AGE_MILLISECS      = PREFIX + ".extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = PREFIX +".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = PREFIX + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = PREFIX + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID  = PREFIX + ".extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME       = PREFIX + ".extra.FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = PREFIX + ".extra.STATUS";
	
	// Broadcasts sent by the PlaylistManager Service
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".broadcast.ERROR";
	
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread, and both sides read or cancel the same loader or
	 * builder.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once a cancel intent sets this, it stays true for this service instance, so load and expand
	 * requests handled afterwards by the same instance report cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so the playlist outlives the service instance, which IntentService destroys when its
	 * queue is empty; expand and save read it.
	 */
	private static Playlist currentPlaylist;
	
	public Audio220393_PlaylistManager() {
		super("Audio220393_PlaylistManager");
	}

	/**
	 * Adds a trailing dot, giving the common start of the action names built above.
	 */
	public static String getPrefix () {
		return ACTION_PREFIX + ".";
	}

	static boolean isExpanding (ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts here and in isSaving, so both return true during an expansion.
	 */
	static boolean isLoading (ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving (ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Falls back to UNKNOWN when the key is absent; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus (ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = wrapper.getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
		if ( settings != null && settings.contains("STATUS") ) {
			String statusName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}



	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file is used however
	 * old it is. A LOAD intent without this extra gets one day instead.
	 */
	static Intent createLoadIntent (Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio220393_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While saving, playlistLoader holds the loader that savePlaylist is writing with, so it is
	 * left untouched. The loader is cancelled by setting its state directly, and the expander
	 * through cancel().
	 */
	@Override
	public void onDestroy() {
		// Cancel a busy loader unless a save is in progress
		if ( status != PlaylistStatus.SAVING ) {
			if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()) ) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as soon as an intent arrives, before
		// IntentService queues it, so a cancel reaches work that onHandleIntent is still doing.
		// The cancel intent is still passed to super and queued, where onHandleIntent ignores it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is one day; it applies only when the extra is missing.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a playlist that did load is
					// still reported as CANCELLED_LOADING and is not made current. By then
					// loadPlaylist may already have handed it to AudioService.
					if ( cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null ) {
						broadcastPlaylist(playlist, filename);
					}
					else {
						
						// Nothing was loaded, so broadcast an appropriate message.
						Intent broadcastIntent = new Intent();
						// Covers STALE, NOT_FOUND and ERROR_LOADING, which a loader failure
						// also reports.
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// status is whatever loadPlaylist set, such as STALE, NOT_FOUND or
						// ERROR_LOADING. A cancelled loader leaves it at LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
				else {
					// Reached for a null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				/* Expand the current playlist (typically the one that was just loaded) with the
				 * titles, descriptions and track types taken from string array resources built
				 * into the application.
				 */				
				Playlist playlist = null;
				// Takes a local copy of the static field, so the rest of this branch works on one
				// playlist even if the field changes.
				Playlist basePlaylist = currentPlaylist;
				if (basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = basePlaylist.id;
				
				// Get the resource ids for the arrays containing the data from which we will expand the playlist.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				// Get the filename passed in via the Intent
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Determine whether we need to save the playlist when expanding is done
				final boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if ( cancelled ) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				}

				else if (basePlaylist != null) {
					Resources resources = this.getResources();
					if (resources != null) {
						
						// The builder is stored in the field so a cancel from the main thread can
						// reach it while addTracks runs. It starts from the base playlist's id and
						// folder, and the base playlist's title, artwork, description and track
						// type are copied across before the four resource arrays are added.
						playlistExpander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.folder);
						if ( playlistExpander != null ) {
							// Get string arrays from which to expand the playlist
							String[] uris           = resources.getStringArray(filesResId);
							String[] titles   = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes      = resources.getStringArray(trackTypesResId);
		
							playlistExpander.title = basePlaylist.title;
							playlistExpander.artwork = basePlaylist.artwork;
							playlistExpander.description = basePlaylist.description;
							playlistExpander.trackType = basePlaylist.trackType;
							playlist = playlistExpander.addTracks(uris, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// A builder cancelled during the build wins over a playlist it may have returned.
				if ( playlistExpander != null && playlistExpander.isCancelled() ) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}

				else {
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// Let the AudioService know that the playlist has been expanded
						AudioService.onPlaylistExpanded(playlist);

						// Broadcast an intent to notify that the playlist has been expanded.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced before the broadcast is sent, so
						// receivers that call getCurrentPlaylist see the expanded one.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
						
						// If required, write the expanded version of the playlist to the given file
						if (saveAfterExpanding) {
							// A null filename also reaches this call, because saveAfterExpanding
							// excludes only the empty string. savePlaylist then records
							// ERROR_SAVING and broadcasts an error.
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; if there is none, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand, which runs before onHandleIntent.
			}
		}
	}



	/**
	 * commit writes synchronously, so a getStatus call right after this returns reads the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status  = status;
		SharedPreferences settings = getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}


	/**
	 * now is taken before the load, and age is measured against the loader's lastModified. For
	 * example, with maxAgeMillis 86400000 and a file modified 90000000 ms before now, age exceeds
	 * the limit, so the status is STALE and the result is null. A negative age, meaning
	 * lastModified is later than now, is also treated as STALE. When maxAgeMillis is 0, the check
	 * is skipped.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if ( ! (playlistLoader.isCancelled() || playlistLoader.isFailed()) ) {
					// If no age is specified, load it (sure to be newer than 0 a.k.a. now!)
					long age = (now - playlistLoader.lastModified);
					if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						// If age appears negative or too old, load nothing here
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// isFailed is checked again after toPlaylist, so a failure during
						// conversion still records ERROR_LOADING even though the playlist is
						// returned and passed to AudioService.
						playlist = playlistLoader.toPlaylist(this);


						// Hand the loaded playlist to the AudioService.
						setStatus(playlistLoader.isFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file maps to NOT_FOUND and any other IOException maps to
				// ERROR_LOADING. Both leave the result null, so the caller broadcasts
				// PLAYLIST_NOT_LOADED with that status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void broadcastPlaylist(Playlist playlist, String filename) {
		if ( playlist != null ) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Only a successful load changes the current playlist, and it does so before the
			// broadcast goes out.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}
	
	/**
	 * The broadcast carries the current status name so receivers can tell which failure occurred.
	 * The filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcaster.sendBroadcast(intent);

	}

	/**
	 * Writes through a PlaylistLoader wrapped around the playlist and stored in the shared
	 * playlistLoader field. Success records SAVED and broadcasts PLAYLIST_SAVED with the filename;
	 * an IOException records ERROR_SAVING and broadcasts an error.
	 */
	private void savePlaylist (Playlist playlist, String filename) {

		if ( playlist == null || filename == null || "".equals(filename) ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

		else {
			// After an expansion, this moves the status from EXPANDED to SAVING, so onDestroy
			// leaves the saving loader alone.
			setStatus(PlaylistStatus.SAVING);

			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if ( playlistLoader == null ) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);				
			}
		}
	}
	
}
