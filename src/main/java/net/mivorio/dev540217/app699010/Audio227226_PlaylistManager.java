/*
 * Loads, expands and saves a playlist on the IntentService worker thread, which handles queued
 * request intents one at a time. The current playlist lives in a static field that loads and
 * expansions replace and that expansions and saves read. Progress is kept twice: in the volatile
 * status field and as a string in private SharedPreferences, which the static isX helpers read
 * from any context. Outcomes go out as local broadcasts. A CANCEL intent is caught first in
 * onStartCommand on the main thread, which cancels the running loader or builder and stops the
 * service.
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

public class Audio227226_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives a single service instance. It changes only after a successful load,
     * after a successful expansion or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     * setStatus keeps it equal to the stored preference value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the loader of the latest load or save, so that onStartCommand and onDestroy can set
     * its state to CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Builder of the latest expansion, kept so the main thread can cancel it while the worker
     * builds.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set by a CANCEL intent and checked after a load and before an expansion builds.
     */
    private volatile boolean cancelled;

    public Audio227226_PlaylistManager() {
        super("Audio227226_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a load started here never ends as
     * STALE. A LOAD intent without this extra defaults to one day instead.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent("net.mivorio.dev540217.app699010.Audio227226.PlaylistManager.action.LOAD", null, context, Audio227226_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * The action and broadcast strings used here all begin with this text, but the extra keys do
     * not.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev540217.app699010.Audio227226.PlaylistManager.";
    }

    /**
     * Returns null when the file is missing, too old, unreadable, cancelled or failed. Status
     * tells the caller which, except that a cancel inside the loader leaves it at LOADING, as set
     * by the caller.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMS) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so age is measured from the start of the load
                // and not its end.
                final long start = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    // Loading was cancelled or failed, so there is nothing to return
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // For example, with maxAgeMS 86400000 and a file last modified 25 hours before
                    // start, age is 90000000, which exceeds the limit and gives STALE. A
                    // modification time after start gives a negative age and is also STALE.
                    final long age = start - loader.lastModified;
                    // A max age of 0 or less skips the age test entirely.
                    if (maxAgeMS > 0L) {
                        if (age < 0L || age > maxAgeMS) {
                            /*
                        	 * The playlist is too old, so we haven't really loaded it. This isn't
                        	 * an error.
                        	 */
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    result = loader.toPlaylist(this);
                    // toPlaylist can itself fail, so the failure flag is read again after
                    // conversion rather than trusting the check above.
                    setStatus(loader.isFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
                    // AudioService receives the result whether or not the conversion failed.
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException e) {
                // This catch must come before IOException because FileNotFoundException is its
                // subclass. It gives a missing file its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Reading the stored value instead of the field lets callers outside the service see the
        // last state. UNKNOWN is returned if nothing was ever stored.
        SharedPreferences prefs = context.getSharedPreferences("net.mivorio.dev540217.app699010.Audio227226.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string names no PlaylistStatus
            // constant.
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    private void broadcastError(final String filename, final String listId) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev540217.app699010.Audio227226.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status is current, so callers must call setStatus before broadcasting.
        // Null filename or listId extras are simply left out.
        intent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.FILENAME", filename);
        }
        if (listId != null) {
            intent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.PLAYLIST_ID", listId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Lets other components seed the playlist that later EXPAND and SAVE requests work on.
     */
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio227226_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {

        // Starts as true, so a null playlist, a null filename or an empty filename falls through
        // to ERROR_SAVING and an error broadcast.
        boolean error = true;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            error = false;
            // Replaces the shared loader, so a CANCEL during the save reaches this loader.
            // onDestroy, however, leaves it alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            } else {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("net.mivorio.dev540217.app699010.Audio227226.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(intent);
                } catch (IOException e) {
                    // Only an IOException from save ends here. The PLAYLIST_SAVED broadcast has
                    // then been skipped.
                    error = true;
                    e.printStackTrace();
                }
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field is set before the preference write, so the worker's own broadcasts use the new
        // value at once.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev540217.app699010.Audio227226.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so a getStatus call right after this returns the
                // new value.
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        // Also true while EXPANDING.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        // Also true while EXPANDING, even though an expansion saves only when asked to.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled. All broadcasts from this service go through it and
        // stay within the app process.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is not cancelled when the service is destroyed. Loads and expansions are.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // Any resource-id extra missing from the intent is read as 0.
            final int RESID_FALLBACK = 0;
            final String action = intent.getAction();
            if ("net.mivorio.dev540217.app699010.Audio227226.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.FILENAME");
                // The default of one day applies only when the intent has no max-age extra.
                long maxAgeMS = intent.getLongExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMS);
                // Checked even when loadPlaylist returned a playlist, so a cancel overrides FRESH.
                // It also turns the LOADING that a loader cancel leaves behind into
                // CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("net.mivorio.dev540217.app699010.Audio227226.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast, so receivers calling getCurrentPlaylist already
                    // see the new list.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.FILENAME", filename);
                    loadedIntent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcaster.sendBroadcast(loadedIntent);
                } else {
                    Intent intentNotLoaded = new Intent();
                    intentNotLoaded.setAction("net.mivorio.dev540217.app699010.Audio227226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing loaded, for example NOT_FOUND, STALE
                    // or ERROR_LOADING.
                    intentNotLoaded.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.STATUS", status.name());
                    intentNotLoaded.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(intentNotLoaded);
                }
            } else if ("net.mivorio.dev540217.app699010.Audio227226.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist = null;
                String listId = null;
                // A local copy keeps the base fixed even if setCurrentPlaylist runs on another
                // thread during the expansion.
                final Playlist baseList = currentPlaylist;
                if (baseList != null) {
                    listId = baseList.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final int filesResId = intent.getIntExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.FILES_RES_ID", RESID_FALLBACK);
                final int titlesResId = intent.getIntExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.TITLES_RES_ID", RESID_FALLBACK);
                final int descriptionsResId = intent.getIntExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.DESCRIPTIONS_RES_ID", RESID_FALLBACK);
                final int trackTypesResId = intent.getIntExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.TRACK_TYPES_RES_ID", RESID_FALLBACK);
                final String filename = intent.getStringExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.FILENAME");
                // A null filename passes the empty check. If saving is requested, savePlaylist
                // then reports ERROR_SAVING for it.
                final boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				boolean error = false;
				Resources res = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, baseList.id);
                    return;
                }

                if (baseList != null) {
                    res = getResources();
                    if (res == null) {
                        error = true;
                    }
                } else {
                    error = true;
                }

                if (!error) {
                    String[] files = null;
                    String[] titles = null;
                    String[] descriptions = null;
                    String[] trackTypes = null;
                    if (baseList != null) {
                        // The builder takes the base list's id and folder, and the lines below
                        // copy its mediaBase, type and extension across.
                        expander = new Playlist.PlaylistBuilder(baseList.id, baseList.folder);
                        if (expander != null) {
                            files = res.getStringArray(filesResId);
                            titles = res.getStringArray(titlesResId);
                            descriptions = res.getStringArray(descriptionsResId);
                            trackTypes = res.getStringArray(trackTypesResId);
                            expander.mediaBase = baseList.mediaBase;
                            expander.folder = baseList.folder;
                            expander.type = baseList.type;
                            expander.extension = baseList.extension;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel that arrives while the tracks are added or built wins over any playlist
                // that was produced.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, listId);
                    return;
                }
                if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told first. The static field is then replaced before the
					// broadcast so receivers read the expanded list.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					Intent expandedIntent = new Intent();
					expandedIntent.setAction("net.mivorio.dev540217.app699010.Audio227226.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					expandedIntent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					currentPlaylist = expandedPlaylist;
					broadcaster.sendBroadcast(expandedIntent);
					if (shouldSave) {
						// Runs after the EXPANDED broadcast, so status then moves on to SAVING and
						// then SAVED or ERROR_SAVING.
						savePlaylist(expandedPlaylist, filename);
					}
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, listId);
                }
            } else if ("net.mivorio.dev540217.app699010.Audio227226.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again when its input is valid. An invalid input moves
                // straight from here to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.FILENAME"));
            } else if ("net.mivorio.dev540217.app699010.Audio227226.PlaylistManager.action.CANCEL".equals(action)) {
                // Reached when super.onStartCommand has queued the CANCEL intent after
                // onStartCommand already handled it.
                cancelled = true;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("net.mivorio.dev540217.app699010.Audio227226.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which checks the loader and builder again. A save
                // in progress is exempt there.
                stopSelf();
            }
        }
        // The intent is still passed on, so a CANCEL also reaches onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
