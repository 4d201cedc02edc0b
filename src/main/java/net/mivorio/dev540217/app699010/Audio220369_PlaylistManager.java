/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent picks a branch by action. Loading
 * and saving go through Playlist.PlaylistLoader, and expanding builds a new playlist with
 * Playlist.PlaylistBuilder from the static currentPlaylist. Load and expand replace that playlist
 * on success, and save reads it. Each status change is written both to the volatile status field
 * and to shared preferences under "STATUS", so other components can query it through readStatus
 * and the is… helpers. A cancel intent is acted on in onStartCommand on the main thread, which
 * sets the volatile flags and cancels whatever loader or builder the worker holds.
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

/**
 * An IntentService that loads, expands and saves playlists on a background
 * thread and reports the results with local broadcasts.
 * <p>
 * Actions and broadcasts are prefixed with {@link #getActionPrefix()}:
 * <ul>
 * <li>
 * An "action.LOAD" intent loads a playlist from a file.
 * </li>
 * <li>
 * An "action.EXPAND" intent appends items read from string array resources
 * to the current playlist and optionally saves it afterwards.
 * </li>
 * <li>
 * An "action.SAVE" intent saves the current playlist to a file.
 * </li>
 * <li>
 * An "action.CANCEL" intent cancels all loading and expanding.
 * </li>
 * </ul>
 * The current status is kept in the shared preferences.
 */
public class Audio220369_PlaylistManager extends IntentService {
	
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
	 * broadcastError and the NOT_LOADED broadcast send its name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by every load and save. It is kept in a volatile field so onStartCommand and
	 * onDestroy on the main thread can mark the one in use as cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Created anew by each expand. The field outlives that expand, so later load checks still see
	 * it.
	 */
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Set by a cancel in onStartCommand. The load branch checks it after loading, and the expand
	 * branch checks it before building.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives this service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Doubles as the name of the shared preferences file that holds the status.
	 */
	private static final String PREFIX = "net.mivorio.dev540217.app699010.Audio220369.PlaylistManager";
	// Extras use a shorter prefix than actions and broadcasts.
	private static final String EXTRA_PREFIX = "net.mivorio.dev540217.app699010.PlaylistManager";
	private static final String ACTION_LOAD = PREFIX + ".action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
	private static final String ACTION_SAVE =  PREFIX + ".action.SAVE";
	private static final String ACTION_CANCEL =  PREFIX + ".action.CANCEL";
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	
	private static final String BROADCAST_PLAYLIST_LOADED  = PREFIX + ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED  = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED  = PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + ".broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_ERROR = PREFIX + ".broadcast.ERROR";
	
	// Default max age of  1 day, in milliseconds.
	/** Constant <code>DEFAULT_MAX_AGE_MILLISECS=86400000L</code> */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
		
	/**
	 * <p>Constructor for Audio220369_PlaylistManager.</p>
	 */
	public Audio220369_PlaylistManager() {
	       super("Audio220369_PlaylistManager");
	 }
	   
    public static String getActionPrefix() {
		// Receivers append "action.X" or "broadcast.X" to this to rebuild the full names.
		return PREFIX + ".";
	}
    
	/**
	 * The explicit component sends the intent to this service. Max age 0 turns off the staleness
	 * check in loadPlaylist, so a file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				ACTION_LOAD, 
				null, 
				context, 
				Audio220369_PlaylistManager.class);
		intent.putExtra(
				EXTRA_FILENAME, 
				filename);
		intent.putExtra(
				EXTRA_MAX_AGE_MILLISECS, 
				0L);

		return intent;
	}
    /**
     * Load a Playlist from a file.
     *
     * @param filename a {@link java.lang.String} file name of the playlist file.
     * @param maxAgeMillisecs the max age of the cached playlist in milliseconds.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist playlist = null;
    	
    	// Stored in the field before load starts, so a cancel arriving during the read can reach
    	// it.
    	loader = new Playlist.PlaylistLoader();
    	if (loader == null) {
    		return playlist;
    	}
    	
		try {
			// Taken before the read, so the file's age is measured from the start of the load.
			long time =  System.currentTimeMillis();

			loader.load(this, filename);
			// On cancel this returns null without touching the status, and the caller decides
			// what to report. A failure reports ERROR_LOADING.
			if (loader.isCancelled()) {
				return playlist;
			}
			if (loader.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
						
			long fileAge =  time - loader.lastModified;
			
			// A max age of zero or less skips the check entirely.
			if (maxAgeMillisecs > 0 ) {
				if (fileAge < 0 || fileAge > maxAgeMillisecs) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}
			playlist = loader.toPlaylist(this);

			// isFailed is checked again because the conversion itself can fail. The status then
			// reads ERROR_LOADING, but the playlist is still returned and passed on.
			setStatus(loader.isFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
			
			// AudioService hears about the playlist before onHandleIntent sends the LOADED
			// broadcast.
			AudioService.onPlaylistLoaded(playlist);
			
		} catch (FileNotFoundException e) {
			// This catch must come before the IOException catch because FileNotFoundException is a
			// subclass of it.
			setStatus(PlaylistStatus.NOT_FOUND);
        }catch (IOException e) {
        	e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
        }
    	
    	return playlist;
    }

    /**
     * Reads from preferences rather than the field, so it works without a running service
     * instance. A missing key gives UNKNOWN. valueOf throws IllegalArgumentException for a stored
     * name that is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = null;
		preferences = context.getSharedPreferences(
				PREFIX, Context.MODE_PRIVATE);
		
		if (preferences != null) {
			
			String statusName = PlaylistStatus.UNKNOWN.name();
			
			if (preferences.contains("STATUS")) {
				statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);			
			}			
		}
		return status;
	}
    
    /**
     * Receivers learn which failure happened from the current status field, so callers set the
     * status before calling this. Filename and id are attached only when non-null.
     */
    private void broadcastError(String filename, String id) {
    	// Broadcast the error
	    Intent result = new Intent();
	    result.setAction(Audio220369_PlaylistManager.BROADCAST_PLAYLIST_ERROR);
	    result.addCategory(Intent.CATEGORY_DEFAULT);
	    result.putExtra(
	    		EXTRA_STATUS,
	    				status.name());
	    if (filename != null) {
	    	result.putExtra(
	    			EXTRA_FILENAME,
	    			filename);
	    }
	    if (id != null) {
	    	result.putExtra(
	    			EXTRA_PLAYLIST_ID,
	    			id);
	    }
  
	    broadcaster.sendBroadcast(result);
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	// Stores the caller's reference; later loads and expands overwrite it.
    	currentPlaylist = playlist;
    }
    
	private void savePlaylist(Playlist playlist, String filename) {
		
		// Returns before SAVING is set, so a null or empty filename leads straight to ERROR_SAVING
		// and an error broadcast.
		if (playlist == null|| filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
    		return;
		}
		
		// While the status is SAVING, onDestroy leaves the loader running so the write is not
		// interrupted.
		setStatus(PlaylistStatus.SAVING);
    	
		// This loader wraps the playlist to be written and replaces any loader left from a load.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
    		return;
    	}
		try {		
			loader.save(this, filename);
    		
    		setStatus(PlaylistStatus.SAVED);

			// Broadcast that the playlist was saved
		    Intent result = new Intent();
		    result.setAction(Audio220369_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		    result.addCategory(Intent.CATEGORY_DEFAULT);
		    result.putExtra(
		    		EXTRA_FILENAME,
		    		filename);
		    
		    broadcaster.sendBroadcast(result);
		    
		} catch (IOException e){
			e.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		
	}
	/**
	 * Updates the field first, then persists the name. commit writes synchronously on this thread
	 * before returning.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences preferences = null;

		preferences = getSharedPreferences(
				PREFIX, Context.MODE_PRIVATE);
		
		if (preferences != null) {
			SharedPreferences.Editor editor  = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}			
		}
	}

	static Playlist getCurrentPlaylist() {

		return Audio220369_PlaylistManager.currentPlaylist;
	}

	
	/**
	 * This and the next two helpers rely on readStatus, so they reflect the last persisted status
	 * even when no service instance exists.
	 */
	static boolean isExpanding(ContextWrapper context) {
			
		PlaylistStatus status = readStatus(context);
		 
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * True while a load or an expand is in progress.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) { 
		
		 PlaylistStatus status = readStatus(context);
		 
		return status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING;
	}
	
  
	/**
	 * True while a save or an expand is in progress.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {  
  		PlaylistStatus status = readStatus(context);
		 
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	/** {@inheritDoc} */
    @Override
    public void onCreate() {
  
    	super.onCreate();
    	
    	broadcaster = LocalBroadcastManager.getInstance(this);
   }

    /** {@inheritDoc} */
    @Override
    public void onDestroy() {

    	// During a save the loader is left alone. Otherwise a pending or running loader is marked
    	// cancelled by setting its state directly.
    	if (status != PlaylistStatus.SAVING) {
    		if (loader != null) {
    			if (loader.isPending() || loader.isRunning()) {
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    		}
    	}

    	if (builder != null) {
    		// An unfinished builder is cancelled whatever the status.
    		if (builder.isPending() || builder.isRunning()) {
    			builder.cancel();
    		}
    	}
        super.onDestroy();
    }

	/**
     * Accept intents to load, append to, or save a playlist.
     *
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	
    	// IntentService calls this on one worker thread, one intent at a time, in the order they
    	// arrived.
    	Playlist playlist = null;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is set before anything else so isLoadingOrExpanding reports true while
            	// the file is read.
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                
                // An empty or missing filename fails before any loader is created.
                if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                	return;
                }
                
                playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Cancellation is checked before the null check, so a cancelled load reports
                // CANCELLED_LOADING even if a playlist came back. A builder cancelled during an
                // earlier expand in this service instance also counts.
                if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
                	return;
                }

                if (playlist != null) {
                	
                	if (playlist != null) {
                		// Broadcast that the playlist was loaded
                	    Intent result = new Intent();
                	    result.setAction(Audio220369_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                	    result.addCategory(Intent.CATEGORY_DEFAULT);

                	    // Replaced before the broadcast, so receivers that call getCurrentPlaylist
                	    // see the new playlist.
                	    currentPlaylist = playlist;
                	    
                	    result.putExtra(
                	    		EXTRA_FILENAME,
	                    		filename);
                	    
                	    result.putExtra(
                	    		EXTRA_PLAYLIST_ID,
                	    		playlist.id);
                	    
                	    // Broadcasts the Intent to receivers in this app.
                	    broadcaster.sendBroadcast(result);       
                	 }
                	return;
                }
                // Broadcast that the load failed
        	    Intent result = new Intent();
        	    // EXTRA_STATUS carries the status set by loadPlaylist, such as NOT_FOUND, STALE or
        	    // ERROR_LOADING.
        	    result.setAction(Audio220369_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        	    result.addCategory(Intent.CATEGORY_DEFAULT);
        	    result.putExtra(
        	    		EXTRA_STATUS,
        	    				status.name());
        	    result.putExtra(
        	    		EXTRA_FILENAME,
        	    		filename);
        	    
        	    broadcaster.sendBroadcast(result);
                
           } else if (ACTION_EXPAND.equals(action)) {
            	
               setStatus(PlaylistStatus.EXPANDING);

               // Expanding always starts from the static current playlist. Without one, the branch
               // ends with ERROR_EXPANDING and a broadcast that has neither filename nor id.
               playlist = currentPlaylist;
            
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                boolean saveAfterExpanding = false;
                String filename = null;
                String id = null;
                if (playlist != null) {
                	id = playlist.id;
		
                	// Each id defaults to 0 when the extra is absent, and each must name a string
                	// array resource for getStringArray below.
                	filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	filename = intent.getStringExtra(
                			EXTRA_FILENAME);
                	// Only an empty string skips the save flag. A missing filename passes this
                	// test, and savePlaylist then reports ERROR_SAVING.
                	if (!"".equals(filename)) {
	                	saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                	}
                } else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                	return;
                }
                
                // A cancel that arrived before building starts ends the branch here, without
                // touching resources.
                if (cancelled) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, playlist.id);
                	return;
                }
                if (playlist != null) {
                	
	               	Resources res  = getResources();
	               	if (res != null) {
	               		// The builder starts from the same id and folder, and the lines below copy
	               		// the remaining metadata so that the expanded playlist keeps it.
	               		builder = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);
	
	               		if (builder != null) {
	                		// The four arrays are read up front and passed together to addTracks.
	                		String[] files = res.getStringArray(filesResId);
	                		String[] titles = res.getStringArray(titlesResId);
	                		String[] descriptions = res.getStringArray(descriptionsResId);
	                		String[] trackTypes = res.getStringArray(trackTypesResId);
	               			
		            		// Only these four fields are copied by hand; id and folder go through
		            		// the constructor.
		            		builder.creator = playlist.creator;
		            		builder.info = playlist.info;
		            		builder.annotation = playlist.annotation;
		            		builder.image = playlist.image;
	               			
		            		playlist = builder.addTracks( 
									files,
									titles,
									descriptions,
									trackTypes).build();

	               		} else  {
	               			playlist = null;
	               		}
	
	               	} else  {
	               		playlist = null;
	               	}
               	}
                // Handle cancel during expanding.
                if (builder != null && builder.isCancelled()) {
                	// Tests the builder just created, which a cancel in onStartCommand may have
                	// flagged while addTracks or build ran.
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, id);
                	return;

                }
                if (playlist != null) {
            		// The order is: EXPANDED, notify AudioService, replace currentPlaylist,
            		// broadcast, then optionally save. A save moves the status on to SAVED or
            		// ERROR_SAVING and sends its own broadcast.
            		setStatus(PlaylistStatus.EXPANDED);
            		
            		AudioService.onPlaylistExpanded(playlist);
                	
                	 // Broadcast that the playlist was expanded
            	    Intent result = new Intent();
            	    result.setAction(Audio220369_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            	    result.addCategory(Intent.CATEGORY_DEFAULT);
            	    currentPlaylist = playlist;
            	    
            	    result.putExtra(
	                    		EXTRA_PLAYLIST_ID,
	                    		playlist.id);
            	    
	                // Broadcasts the Intent to receivers in this app.
	          	    broadcaster.sendBroadcast(result);         
	                	
            	
            	    if (saveAfterExpanding) {
            	    	savePlaylist(playlist, filename);
            	    }
            	    return;
                } else  {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, id);
                	return;
                }
            } else if (ACTION_SAVE.equals(action)) {

            	// savePlaylist sets SAVING again after validating, or ERROR_SAVING if validation
            	// fails.
            	setStatus(PlaylistStatus.SAVING);

                playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlist, filename);
            	
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand().
            }
        }
    }
    
    /** {@inheritDoc} */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

    	// Runs on the main thread before the intent is queued, so a cancel takes effect while the
    	// worker is still busy. The cancel intent is still queued afterwards and reaches
    	// onHandleIntent, where it does nothing.
    	if (intent != null) {
            final String action = intent.getAction();

	    	if (Audio220369_PlaylistManager.ACTION_CANCEL.equals(action)) {
	    		cancelled =true;
	    		if (loader != null) {
	    			// Marks the loader cancelled by setting its state directly; the builder
	    			// instead gets its cancel method.
	    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
	    		if (builder != null) {
	    			builder.cancel();
	    		}
	    		stopSelf();
	     	}
    	}
    	return super.onStartCommand(intent,  flags,  startId);
    }
}
