/*
 * Runs a background worker that loads a playlist file, adds tracks to the current playlist from
 * string-array resources, and saves playlists, reporting each outcome through local broadcasts.
 * Requests queue up as intents and onHandleIntent handles them one at a time on the worker thread.
 * Cancel requests are caught earlier in onStartCommand on the main thread, which sets a flag and
 * cancels the active loader or builder. The loaded or expanded playlist lives in a static field
 * that outlasts the service instance, and every status change is also written to shared
 * preferences, so the static helpers can report status with only a Context. Expanding works from
 * that static playlist, so a load or setCurrentPlaylist must come first.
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

public class Audio227225_PlaylistManager extends IntentService {
    /**
     * An IntentService must always have a constructor that calls the super
     * constructor. The string supplied to the super constructor is used to give
     * a name to the IntentService's background thread.
     */
    public Audio227225_PlaylistManager() {
        super("Audio227225_PlaylistManager");
    }
    
    /**
     * Builds a load request with a maximum age of 0, which loadPlaylist treats as no age limit, so
     * a file of any age is accepted; an intent without this extra gets the one-day default
     * instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio227225_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Request actions are the shared prefix plus a suffix, e.g. the prefix followed by
     * "action.LOAD".
     */
    static final String ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD";
    static final String ACTION_EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND";
    static final String ACTION_SAVE_PLAYLIST = getActionPrefix() + "action.SAVE";
    static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    
    /**
     * Reply actions are sent through LocalBroadcastManager, so only receivers registered in this
     * app's process get them.
     */
    static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";

    static final String EXTRA_FILENAME = "net.mivorio.dev540217.app699010.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev540217.app699010.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev540217.app699010.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "net.mivorio.dev540217.app699010.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILES_RES_ID = "net.mivorio.dev540217.app699010.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev540217.app699010.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev540217.app699010.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev540217.app699010.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev540217.app699010.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Written on the worker thread and read on the main thread in onDestroy, hence volatile;
     * setStatus also mirrors every change to shared preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Static so the playlist survives after the IntentService stops itself once its queue is
     * empty; other code reads and replaces it through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Assigned on the worker thread and read on the main thread by onStartCommand and onDestroy to
     * cancel work; loader also holds the saver during a save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a cancel intent and checked after loading and before expanding.
     */
    private volatile boolean cancelled;

    /**
     * Besides prefixing actions, this string minus its trailing dot names the shared preferences
     * file used by setStatus and getStatus.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev540217.app699010.Audio227225.PlaylistManager.";
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the limit is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms.
                final long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);
                
                // A missing or empty name fails at once; with a null name the error broadcast
                // carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                
                // Cancellation is checked before the result, so a playlist that finished loading
                // while a cancel arrived is reported as CANCELLED_LOADING and not stored.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is set before the broadcast, because the broadcast
                        // carries only the id and receivers fetch the playlist through
                        // getCurrentPlaylist.
                        currentPlaylist = loadedPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // A null result without cancellation is reported with the status loadPlaylist
                    // left behind, such as NOT_FOUND, STALE or ERROR_LOADING, so receivers can
                    // tell the causes apart.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // Copied to a local so a setCurrentPlaylist call during the expansion does not
                // change the playlist being worked on.
                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;
                
                if (playlist != null) {
                    playlistId = playlist.id;
                    // All four resource ids default to 0, which is not a valid resource id;
                    // getStringArray then throws Resources.NotFoundException, which nothing here
                    // catches, so callers must supply every id.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so with the flag set savePlaylist is still
                    // called and reports ERROR_SAVING; only an empty name skips the save.
                    boolean saveAfterExpanding = 
                            (!("".equals(expandedFilename)) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before building so a cancel arriving on the main
                            // thread can stop it midway.
                            expander = new Playlist.PlaylistBuilder(
                                    playlist.id,
                                    playlist.folder
                            );
                            if (expander != null) {
                                String[] recordings = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                
                                // The builder only takes id and folder, so the rest of the metadata
                                // is copied from the current playlist.
                                expander.description = playlist.description;
                                expander.imageUri = playlist.imageUri;
                                expander.author = playlist.author;
                                expander.copyright = playlist.copyright;
                                
                                // The four arrays are passed together as parallel lists of file,
                                // title, description and type.
                                expandedPlaylist = expander.addTracks(recordings, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    
                    // A builder cancelled during addTracks or build is reported as cancelled even
                    // if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            
                            // AudioService is notified before the static field changes and before
                            // receivers hear of the expansion.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            
                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            
                            // Runs after the EXPANDED broadcast, so status moves on to SAVING and
                            // then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, expandedFilename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else {
                    // Nothing has been loaded, so playlistId is still null and the error broadcast
                    // has no playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or an empty name makes savePlaylist report ERROR_SAVING.
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // should happen via onStartCommand instead
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                
                if (loader != null) {
                    // The loader is cancelled by setting its state directly, while the builder has
                    // its own cancel method.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                
                if (expander != null) {
                    expander.cancel();
                }
                
                // Asks the service to stop; onDestroy then cancels any loader or builder still
                // pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save is left to finish because during SAVING the loader field holds the saver.
        if (status != PlaylistStatus.SAVING &&
                loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        
        if (expander != null &&
                (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        
        // Assigned to the field before load so onStartCommand and onDestroy can cancel it during
        // the read.
        loader = new Playlist.PlaylistLoader();
        Playlist loadedPlaylist = null;
        
        if (loader != null) {
            try {
                // Taken before reading so the age is measured from when the load began.
                long loadStartMillis = System.currentTimeMillis();
                
                loader.load(this, filename);
                
                // Returns null, and leaves the status at LOADING unless reading failed.
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (loader.isCancelled() || loader.isFailed()) {
                    // reading did not complete
                    return loadedPlaylist;
                }
                
                long lastSavedMillis = loader.lastModified;
                // Example: with the one-day limit of 86,400,000 ms and a file saved two days
                // earlier, age is 172,800,000 ms, over the limit, so the result is STALE and null.
                long ageMillis = loadStartMillis - lastSavedMillis;
                
                // A negative age means the file is stamped later than the load start and also
                // counts as stale; a limit of 0 or less skips the age check entirely.
                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    // too old
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                
                // fresh enough, or no maximum age was given
                
                loadedPlaylist = loader.toPlaylist(this);
                // Conversion can fail on its own, so the loader's failure state is checked again
                // before marking the playlist FRESH.
                setStatus(loader.isFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
                
                // AudioService is told about the playlist here, before onHandleIntent checks for
                // cancellation, so it is notified even when the load is then reported as
                // cancelled.
                AudioService.onPlaylistLoaded(loadedPlaylist);
            }
            catch (FileNotFoundException fnfe) {
                // This catch must stay ahead of the IOException catch, since FileNotFoundException
                // is a subclass; a missing file gets its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return loadedPlaylist;
    }
    
    /**
     * Either broadcasts SAVED with the filename or falls through to an ERROR broadcast, so each
     * call ends in exactly one broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            
            // Replaces the loader field with one that wraps this playlist; because status is
            // already SAVING, onDestroy will not cancel it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty filename, or an IOException while writing.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Uses commit, which writes synchronously, so getStatus called right afterwards from any
     * component reads the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }
    
    /**
     * Reads the persisted value, so it reports the last status even when no service instance
     * exists, and UNKNOWN if none was ever written; valueOf throws IllegalArgumentException if the
     * stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }
    
    /**
     * The current status goes in every error broadcast so receivers can tell cancellation from
     * failure; filename and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio227225_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both return true during an
     * expansion.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus playlistStatus = Audio227225_PlaylistManager.getStatus(context);
        return (playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus playlistStatus = Audio227225_PlaylistManager.getStatus(context);
        return (playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = Audio227225_PlaylistManager.getStatus(context);
        return (playlistStatus == PlaylistStatus.EXPANDING);
    }

}
