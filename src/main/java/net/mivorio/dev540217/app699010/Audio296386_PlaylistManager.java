/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one request
 * intent at a time, and reports each outcome through local broadcasts. A load reads a file and
 * keeps it only if it is recent enough. An expansion appends tracks from string-array resources to
 * the shared playlist and can then save it. A save writes the shared playlist to a file. Each step
 * records a PlaylistStatus both in a field and in shared preferences, so the static helpers can
 * query it from elsewhere. A CANCEL request is handled at once in onStartCommand on the main
 * thread, which flags the current loader and expander.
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

import net.mivorio.dev540217.app699010.Playlist.PlaylistBuilder;
import net.mivorio.dev540217.app699010.Playlist.PlaylistLoader;

public class Audio296386_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "net.mivorio.dev540217.app699010.Audio296386" + ".PlaylistManager.";
	private static final String EXTRA_PREFIX = "net.mivorio.dev540217.app699010.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * The preferences file name reuses the action namespace, so status is stored under a name
	 * private to this service.
	 */
	private static final String SHARED_PREFS = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1); // remove the trailing '.'
	private static final String SHARED_PREFS_STATUS = "STATUS";
	
	// Playlist shared with the rest of the app.
	static private Playlist sharedPlaylist = null;

	static void setSharedPlaylist(Playlist newPlaylist) {
		sharedPlaylist = newPlaylist;
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * Volatile because it is written on the worker thread and read in onDestroy on the main
	 * thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by onStartCommand on the main thread and polled by the worker thread between steps.
	 */
	private volatile boolean cancelled = false;

	/**
	 * Replaced by each load or save; the main thread marks whichever instance is current as
	 * cancelled.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;
	
	public Audio296386_PlaylistManager() {
		super("Audio296386_PlaylistManager");
	}

	// Builds an intent that loads the given playlist file regardless of its age.
	static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio296386_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A zero max age makes loadPlaylist skip the age check; an intent without this extra gets
        // a one-day limit in onHandleIntent instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	}

	static public String getActionPrefix() {
		return ACTION_PREFIX;
	}

	// Returns null if the file is older than maxAge (when maxAge > 0), or if loading fails or is cancelled.
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;

		loader = new PlaylistLoader();
		if (loader == null) {
			return result;
		}

		PlaylistStatus failStatus = PlaylistStatus.ERROR_LOADING;
		try {
			long now = System.currentTimeMillis();
			
			loader.load(this, filename);
			// A cancelled load returns null here and leaves the status unchanged; a failed one
			// reports ERROR_LOADING.
			if (!loader.isCancelled()) {
				if (!loader.isFailed()) {
					// For example, with maxAge 86,400,000 and a file modified two hours earlier,
					// age is 7,200,000 and the playlist is accepted. A negative age, from a
					// modification time after now, is rejected as STALE whenever maxAge is
					// positive.
					long age = now - loader.lastModified;
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						result = loader.toPlaylist(this);
						// Failure is checked again because converting to a Playlist can also fail;
						// the result is still returned and AudioService is still notified.
						setStatus(loader.isFailed() ? failStatus : PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(result);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else {
					setStatus(failStatus);
				}
			}
			return result;
		
		} catch (FileNotFoundException exception) {
			failStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException exception) {
			exception.printStackTrace();
		} 

		setStatus(failStatus);

		return result;
	}
	
	/**
	 * Static so other components can query progress without a service instance. It returns UNKNOWN
	 * when nothing has been stored yet. The stored value is persisted, so it can outlast the
	 * service.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(SHARED_PREFS_STATUS)) {
				value = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return value;
	}

	/**
	 * EXPANDING counts here and in isSavingOrExpanding, because an expansion may finish with a
	 * save.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING||status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING||status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Carries the current status name so receivers can tell which failure happened; every caller
	 * sets the status before calling this.
	 */
	private void broadcastError(String fileName, String playlistID) {
		Intent error = new Intent();
	    error.setAction(BROADCAST_ERROR);
	    error.addCategory(Intent.CATEGORY_DEFAULT);
	    error.putExtra(EXTRA_STATUS, status.name());
	    if (fileName != null) {
	    	error.putExtra(EXTRA_FILENAME, fileName);
	    }
	    if (playlistID != null) {
	    	error.putExtra(EXTRA_PLAYLIST_ID, playlistID);
	    }
	    broadcastManager.sendBroadcast(error);
	}
	
	/**
	 * A null or empty filename, or a null playlist, fails at once with ERROR_SAVING and no file
	 * access.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null  ||  filename == null  ||  "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Assigning the field lets a CANCEL mark this saver. onDestroy, however, leaves the loader
		// alone while the status is SAVING.
		loader = new PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);

			setStatus(PlaylistStatus.SAVED);

			Intent broadcast = new Intent();
		    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    broadcast.putExtra(EXTRA_FILENAME, filename);
		    broadcastManager.sendBroadcast(broadcast);
		    
			return;
		} catch (IOException e) {
            e.printStackTrace();
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	// Records the status in memory and in the shared preferences.
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
		if (prefs != null) {
		    SharedPreferences.Editor edit = prefs.edit();
		    if (edit == null) {
		        return;
		    }
		    edit.putString(SHARED_PREFS_STATUS, status.name());
			edit.commit();
		}
	}
	    
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because onCreate runs before any onHandleIntent call, and every path that
		// broadcasts uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
        // Cancel a running load (unless saving) and a running expansion.
        if (status != PlaylistStatus.SAVING) {
        	if (loader != null) {
        		if (loader.isRunning()||loader.isPending()) {
        			loader.state = PlaylistLoader.LoaderState.CANCELLED;
        		}
        	}
        }
        if (expander != null) {
            if (expander.isRunning()||expander.isPending()) {
            	expander.cancel();
            }
        }
 		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
    		setStatus(PlaylistStatus.LOADING);
    		
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L*60L*60L*1000L);
				
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
			// Cancellation is checked three ways: the service flag, the loader state, and the
			// expander state. Any one of them turns the result into CANCELLED_LOADING, even if a
			// playlist was loaded.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (loader != null && loader.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (loadedPlaylist != null) {
				if (loadedPlaylist != null) {
					Intent broadcast = new Intent();
				    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
				    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				    setSharedPlaylist(loadedPlaylist);
				    broadcast.putExtra(EXTRA_FILENAME, filename);
				    broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
				    broadcastManager.sendBroadcast(broadcast);
				}
			}
			else {
				// The status tells receivers why nothing was loaded, for example STALE, NOT_FOUND
				// or ERROR_LOADING.
				Intent broadcast = new Intent();
			    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			    broadcast.putExtra(EXTRA_STATUS, status.name());
			    broadcast.putExtra(EXTRA_FILENAME, filename);
			    broadcastManager.sendBroadcast(broadcast);
			}
        }
        
        else if (ACTION_EXPAND.equals(action)) {
    		setStatus(PlaylistStatus.EXPANDING);

    		// Expansion always starts from the current shared playlist; with none, it ends in
    		// ERROR_EXPANDING with a null playlist id.
    		Playlist origPlaylist = sharedPlaylist;
    		Playlist returnedPlaylist = null;
    		
        	String origPlaylistID = null;
			if (origPlaylist != null) {
	        	origPlaylistID = origPlaylist.id;

	        	// A missing extra yields 0, so callers must supply all four array resource ids.
	        	int filesResID         = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResID        = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResID  = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResID    = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename        = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// An empty filename turns off the save. A null filename still reaches
				// savePlaylist, which rejects it with ERROR_SAVING.
				if ("".equals(filename)) {
					saveAfterExpanding = false;
				}

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, origPlaylist.id);
	    			return;
				}
				else if (origPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The builder keeps the original id and folder, and the copied fields
						// below carry its settings, attributes, properties and metadata into the
						// expanded playlist.
						expander = new PlaylistBuilder(origPlaylist.id, origPlaylist.folder);
						if (expander != null) {
							String[] files        = resources.getStringArray(filesResID);
							String[] titles       = resources.getStringArray(titlesResID);
							String[] descriptions = resources.getStringArray(descriptionsResID);
							String[] trackTypes   = resources.getStringArray(trackTypesResID);
							
							PlaylistBuilder playlistExpander = expander;
			    			playlistExpander.settings = origPlaylist.settings;
			    			playlistExpander.attributes = origPlaylist.attributes;
			    			playlistExpander.properties = origPlaylist.properties;
			    			playlistExpander.metadata = origPlaylist.metadata;
			    			
			    			// The four arrays are passed together as the parallel columns of the
			    			// added tracks.
			    			returnedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Checked after build, so a cancel that arrives during addTracks discards the
				// result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			        broadcastError(null, origPlaylistID);
		        	return;
				}

				if (returnedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService receives the expanded playlist before the shared copy is
					// replaced and receivers are told.
					AudioService.onPlaylistExpanded(returnedPlaylist);

					if (returnedPlaylist != null) {
						Intent broadcast = new Intent();
					    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					    setSharedPlaylist(returnedPlaylist);
					    broadcast.putExtra(EXTRA_PLAYLIST_ID, returnedPlaylist.id);
					    broadcastManager.sendBroadcast(broadcast);
					}
					
					if (saveAfterExpanding) {
						// After a successful expansion the status moves from EXPANDED to SAVING,
						// then to SAVED or ERROR_SAVING.
						savePlaylist(returnedPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
			        broadcastError(null, origPlaylistID);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
		        broadcastError(null, origPlaylistID);
			}
        }
        
        else if (ACTION_SAVE.equals(action)) {
    		setStatus(PlaylistStatus.SAVING);

        	String filename = intent.getStringExtra(EXTRA_FILENAME);

        	// Saves whatever the shared playlist currently is; if it is null, savePlaylist reports
        	// ERROR_SAVING.
        	savePlaylist(sharedPlaylist, filename);
        }
        
        else if (ACTION_CANCEL.equals(action)) {
        	// Cancelling is handled in onStartCommand.
        }
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, so a cancel takes effect
        // while the worker is still busy with an earlier intent. The CANCEL intent is still handed
        // to super and queued, where onHandleIntent ignores it.
        if (intent != null) {
    		String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
        		cancelled = true;
            	if (loader != null) {
            		loader.state = PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (expander != null) {
            		expander.cancel();
            	}
                // Stopping the service leads to onDestroy, which cancels a running expansion too.
                stopSelf();
            }
        }
		return super.onStartCommand(intent, flags, startId);
	}
}
