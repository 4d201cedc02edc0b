/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and keeps the last loaded or expanded playlist in a static field that other classes read and
 * set. Each step writes a status name under the "STATUS" key of private shared preferences, so the
 * static isLoading, isSaving and isExpanding checks can read progress from any context. Results go
 * out as local broadcasts, and failures as an error broadcast that carries the status just
 * persisted. A cancel request is handled in onStartCommand on the main thread, where it flags the
 * service and cancels the current loader and expander.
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

public class Audio220395_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "net.mivorio.dev540217.app699010.Audio220395.PlaylistManager.";
    /**
     * Extra keys use a shorter prefix than actions, so they must come from these constants rather
     * than be built from getActionPrefix().
     */
    private static final String EXTRA_PREFIX = "net.mivorio.dev540217.app699010.PlaylistManager.";
    private static final String PREFERENCES_NAME = "net.mivorio.dev540217.app699010.Audio220395.PlaylistManager";

    private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Shared by every instance and read through getCurrentPlaylist. It is set by
     * setCurrentPlaylist and, inside this class, after a successful load or expand, always before
     * the matching broadcast is sent.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * Once true it is never reset, so later loads and expands on this instance are reported as
     * cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Kept in a field so onStartCommand and onDestroy, running on the main thread, can cancel the
     * expand in progress.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Holds the loader of the current load or save, so onStartCommand and onDestroy can mark it
     * cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Mirrors the last persisted status. Broadcasts read it to say why a request ended, and
     * onDestroy checks it before cancelling the loader.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    public Audio220395_PlaylistManager() {
        super("Audio220395_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
     * accepted. Without this extra, onHandleIntent falls back to one day.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio220395_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns null when the read is cancelled or fails, or when the file is too old, missing or
     * unreadable. A cancelled read leaves the status untouched, so it is still LOADING from the
     * caller; a failed one reports ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long playlistMaxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the read, so the age compares the file's modification
                // time with when the load began, not when it ended.
                final long loadFileStart = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long age = loadFileStart - loader.lastModified;
                    // A max age of zero or less accepts any age; otherwise the age must lie
                    // between 0 and the max. With a max of 86,400,000 and a file modified
                    // 3,600,000 ms before the start, the age is 3,600,000 and the file is used. A
                    // modification time after the start gives a negative age and leads to STALE.
                    if (playlistMaxAge <= 0 || age >= 0 && age <= playlistMaxAge) {
                        result = loader.toPlaylist(this);
                        // isFailed is read again after toPlaylist, so a failure flag set during
                        // conversion yields ERROR_LOADING instead of FRESH.
                        persistStatus(loader.isFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);

                        // The playlist goes to the audio service here, before onHandleIntent
                        // stores it as current and broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        persistStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    // A cancelled read sets no status here; onHandleIntent turns that case into
                    // CANCELLED_LOADING.
                    persistStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                // A missing file gets its own status, so receivers of NOT_LOADED can tell an
                // absent file from an unreadable one.
                persistStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                persistStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the status that persistStatus wrote, from any context, and returns UNKNOWN when
     * nothing has been stored yet. persistStatus stores only enum names, so valueOf gets a valid
     * constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences playlistSettings = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (playlistSettings != null) {
            if (playlistSettings.contains("STATUS")) {
                status = PlaylistStatus.valueOf(playlistSettings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Sends the status currently held in the field, so every caller persists the failing status
     * first. The filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Lets other classes replace the shared playlist without going through a load.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist or a null or empty filename skips the write and goes straight to
        // ERROR_SAVING with an error broadcast. An IOException ends the same way, while a
        // successful write returns early after broadcasting SAVED.
        if (playlist != null && filename != null && !"".equals(filename)) {
            persistStatus(PlaylistStatus.SAVING);
            // The loader field is reused for writing. onStartCommand can mark it cancelled, but
            // onDestroy skips it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                persistStatus(PlaylistStatus.SAVED);

                {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        persistStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and commits synchronously, so a readStatus call made right after, from any
     * component, already sees the new value.
     */
    private void persistStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences playlistSettings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (playlistSettings != null) {
            final SharedPreferences.Editor playlistSettingsEditor = playlistSettings.edit();
            if (playlistSettingsEditor != null) {
                playlistSettingsEditor.putString("STATUS", status.name());
                playlistSettingsEditor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an expand builds a
     * playlist and may then save it.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, because every branch of onHandleIntent may
        // broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is not marked cancelled; otherwise a pending or
        // running loader is.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is stored before the filename is checked, so even a rejected request
                // passes through it before ERROR_LOADING.
                persistStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a file older than one day (86,400,000 ms) counts as stale;
                // createLoadIntent overrides this with 0.
                final long playlistMaxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, playlistMaxAge);
                    // A cancel from onStartCommand, a cancelled loader or a cancelled expander
                    // each turn the outcome into CANCELLED_LOADING, even if a playlist was read.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast is sent, so receivers that call
                                // getCurrentPlaylist get this playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status set by loadPlaylist, such as STALE, NOT_FOUND or
                            // ERROR_LOADING, tells receivers why nothing was loaded.
                            broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        persistStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename never reaches loadPlaylist.
                    persistStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else {
                if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                    persistStatus(PlaylistStatus.EXPANDING);
                    // Takes a local copy of the shared reference, so a setCurrentPlaylist call
                    // elsewhere cannot change the base during the build.
                    final Playlist basePlaylist = currentPlaylist;
                    Playlist expandedPlaylist = null;
                    if (basePlaylist != null) {
                        final String playlistId = basePlaylist.id;
                        // Each id defaults to 0, which is not a valid resource id, so callers must
                        // pass all four array ids.
                        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        final String filename = intent.getStringExtra(EXTRA_FILENAME);
                        // An empty filename turns off the save; a null one does not, and
                        // savePlaylist then reports ERROR_SAVING.
                        final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                        // A cancel that arrived before this point is reported before any resources
                        // are read.
                        if (cancelled) {
                            persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, basePlaylist.id);
                            return;
                        } else if (basePlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // Stored in the field before tracks are added, so onStartCommand
                                // and onDestroy can cancel it while it works.
                                expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.folder);
                                if (expander != null) {
                                    final String[] fileNames = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // The constructor takes only id and folder; the remaining
                                    // metadata is copied here.
                                    expander.author = basePlaylist.author;
                                    expander.imageUrl = basePlaylist.imageUrl;
                                    expander.description = basePlaylist.description;
                                    expander.link = basePlaylist.link;
                                    expandedPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                        // A cancelled expander takes priority over a built result and reports
                        // CANCELLED_EXPANDING.
                        if (expander == null || !expander.isCancelled()) {
                            if (expandedPlaylist != null) {
                                // The status, the audio service, the shared field and the
                                // broadcast are updated in that order, and any save runs only
                                // after EXPANDED has been broadcast.
                                persistStatus(PlaylistStatus.EXPANDED);

                                AudioService.onPlaylistExpanded(expandedPlaylist);

                                if (expandedPlaylist != null) {
                                    final Intent broadcastIntent = new Intent();
                                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    currentPlaylist = expandedPlaylist;
                                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                    broadcastManager.sendBroadcast(broadcastIntent);
                                }
                                {
                                    if (saveAfterExpanding) {
                                        savePlaylist(expandedPlaylist, filename);
                                    }
                                }
                            } else {
                                persistStatus(PlaylistStatus.ERROR_EXPANDING);
                                broadcastError(null, playlistId);
                            }
                        } else {
                            persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        // With no current playlist there is nothing to expand, so no playlist id
                        // can be reported.
                        persistStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                    // SAVING is stored here and again inside savePlaylist, which also handles a
                    // null current playlist or filename.
                    persistStatus(PlaylistStatus.SAVING);
                    savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                } else if (ACTION_CANCEL.equals(action)) {
                    // handled in onStartCommand
                }
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while
        // onHandleIntent is still busy with an earlier request.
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
        // The cancel intent is still handed to super, which queues it; onHandleIntent then does
        // nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
