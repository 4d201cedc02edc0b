/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome through local broadcasts. Every step writes a PlaylistStatus both to a
 * volatile field and to a private SharedPreferences entry, so other components can poll progress
 * through the static readStatus, isLoading, isExpanding and isBusy helpers without binding to the
 * service. A loaded or expanded playlist is kept in the static currentPlaylist. Expanding and
 * saving both read that playlist, so a successful load or a setCurrentPlaylist call has to come
 * first. Cancel requests are handled in onStartCommand on the main thread, which flags the loader
 * or builder currently in use while the worker thread is still busy with it.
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
 * IntentService hands queued intents to onHandleIntent one after another on a single worker
 * thread, so those calls never overlap. onStartCommand and onDestroy run on the main thread, and
 * the volatile fields below are the state the two threads share.
 */
public class Audio220368_PlaylistManager extends IntentService {
    /**
     * Extra keys use a shorter prefix than the action and broadcast strings, so they do not start
     * with the getActionPrefix value.
     */
    private static final String FILENAME_EXTRA = "net.mivorio.dev540217.app699010.PlaylistManager.extra.FILENAME";
    private static final String ACTION_CANCEL = "net.mivorio.dev540217.app699010.Audio220368.PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD = "net.mivorio.dev540217.app699010.Audio220368.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.mivorio.dev540217.app699010.Audio220368.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.mivorio.dev540217.app699010.Audio220368.PlaylistManager.action.SAVE";
    private static final String MAX_AGE_MILLISECS_EXTRA = "net.mivorio.dev540217.app699010.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_ID_EXTRA = "net.mivorio.dev540217.app699010.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXPANDED_FILES_RES_ID_EXTRA = "net.mivorio.dev540217.app699010.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXPANDED_TITLES_RES_ID_EXTRA = "net.mivorio.dev540217.app699010.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXPANDED_DESCRIPTIONS_RES_ID_EXTRA = "net.mivorio.dev540217.app699010.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXPANDED_TRACK_TYPES_RES_ID_EXTRA = "net.mivorio.dev540217.app699010.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = "net.mivorio.dev540217.app699010.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String STATUS_EXTRA = "net.mivorio.dev540217.app699010.PlaylistManager.extra.STATUS";
    /**
     * Receivers of ERROR_BROADCAST and PLAYLIST_NOT_LOADED_BROADCAST get the PlaylistStatus name
     * in STATUS_EXTRA, plus the filename or playlist id when known.
     */
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = "net.mivorio.dev540217.app699010.Audio220368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_LOADED_BROADCAST = "net.mivorio.dev540217.app699010.Audio220368.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = "net.mivorio.dev540217.app699010.Audio220368.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVE_BROADCAST = "net.mivorio.dev540217.app699010.Audio220368.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR_BROADCAST = "net.mivorio.dev540217.app699010.Audio220368.PlaylistManager.broadcast.ERROR";
    /**
     * Name of the preferences file. The status is stored under STATUS_PREF_KEY as the enum
     * constant's name, so readStatus can parse it back with valueOf.
     */
    private static final String PREFERENCES_KEY = "net.mivorio.dev540217.app699010.Audio220368.PlaylistManager";
    private static final String STATUS_PREF_KEY = "STATUS";
    /**
     * Static, so it outlives this service instance, which stops itself once its queue is empty. It
     * is replaced only after a successful load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcaster;
    /**
     * Set to true by a CANCEL intent and never reset in this class, so every later load or expand
     * handled by the same instance reports a cancellation.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Mirrors the last value written by updateStatus. onDestroy and broadcastError read it from
     * memory instead of reading the preferences.
     */
    private volatile PlaylistStatus status;

    /**
     * UNKNOWN here is only in memory. The preferences keep whatever status an earlier instance
     * stored until the first updateStatus call.
     */
    public Audio220368_PlaylistManager() {
        super("Audio220368_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A zero max age switches off the staleness check in loadPlaylist, so a file of any age is
     * accepted. An intent without this extra falls back to one day in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio220368_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }

    /**
     * Every action and broadcast constant begins with this string, including its trailing dot. The
     * extra keys and the preference key do not.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev540217.app699010.Audio220368.PlaylistManager.";
    }

    /**
     * Returns null when the file is stale, missing, unreadable, or when the loader was cancelled or
     * failed. The status records which of these happened.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Kept in a field so onStartCommand or onDestroy can mark it cancelled from the main
        // thread while load runs here.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before the read, so age is measured from the start of the
                // request, not from the end of a slow load.
                long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    // Example with a max age of 86400000: a file modified 90000000 ms before the
                    // request has that age, which is over the limit, so the result is STALE and
                    // null. A lastModified later than the clock gives a negative age and is
                    // rejected the same way.
                    long age = currentTimeMillis - this.loader.lastModified;
                    // A positive max age rejects files that are too old or dated in the future
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        updateStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // Conversion can fail on its own, so failure is checked again. Even then the
                    // playlist is returned and passed to AudioService, with status ERROR_LOADING.
                    playlist = this.loader.toPlaylist(this);
                    updateStatus(this.loader.isFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                // Reached only for a cancelled or failed loader. A cancelled load leaves the
                // status at LOADING, and onHandleIntent changes it to CANCELLED_LOADING.
                if (this.loader.isFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Works from any ContextWrapper, whether or not the service is running. Returns UNKNOWN when
     * nothing has been stored. A stored name that matches no constant makes valueOf throw.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        return (sharedPreferences == null || !sharedPreferences.contains(STATUS_PREF_KEY)) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_PREF_KEY, playlistStatus.name()));
    }

    /**
     * Sends the status already held in the field, so callers must call updateStatus before this. A
     * null filename or playlistId leaves that extra out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(STATUS_EXTRA, this.status.name());
        if (filename != null) {
            intent.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        // LocalBroadcastManager only delivers to receivers registered with it inside this app's
        // process.
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE work on, without a load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Arguments are checked before any loader is created, so a null playlist or a null or empty
     * filename gives ERROR_SAVING and an error broadcast with no write.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is stored before the write, so isBusy reports true and onDestroy does not cancel
        // this loader.
        updateStatus(PlaylistStatus.SAVING);
        // The new loader replaces any earlier one in the field, so a later CANCEL or onDestroy
        // acts on this save loader.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, filename);
            updateStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_SAVE_BROADCAST);
            intent.addCategory("android.intent.category.DEFAULT");
            // The success broadcast carries only the filename, not the playlist id.
            intent.putExtra(FILENAME_EXTRA, filename);
            this.broadcaster.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void updateStatus(PlaylistStatus playlistStatus) {
        // The field is set before the preferences are touched, so broadcastError still sends the
        // new status even when no editor is available.
        this.status = playlistStatus;
        SharedPreferences.Editor edit;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (sharedPreferences == null || (edit = sharedPreferences.edit()) == null) {
            return;
        }
        edit.putString(STATUS_PREF_KEY, playlistStatus.name());
        // commit writes synchronously, so a receiver that calls readStatus after the following
        // broadcast sees the new status.
        edit.commit();
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading. isBusy below counts saving and expanding but not LOADING.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isBusy(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, because every path in onHandleIntent and
        // savePlaylist ends in a broadcast.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish. A loader in any other state is cancelled by setting
        // its state directly.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean saveAfterExpanding = false;
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                // Without this extra the limit is 86400000 ms, one day. createLoadIntent always
                // sends 0, which turns the check off.
                long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 86400000L);
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked before the result, so a playlist loaded just as CANCEL
                // arrived is discarded and reported as CANCELLED_LOADING.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        // The static playlist is replaced only here on the load path, just before
                        // the success broadcast with the filename and the new id.
                        currentPlaylist = loadedPlaylist;
                        broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                        broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, loadedPlaylist.id);
                        this.broadcaster.sendBroadcast(broadcastIntent);
                        return;
                    }
                    return;
                } else {
                    // STATUS_EXTRA carries whatever status loadPlaylist left, such as STALE,
                    // NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was loaded.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    broadcastIntent.putExtra(STATUS_EXTRA, this.status.name());
                    broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                    this.broadcaster.sendBroadcast(broadcastIntent);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Stored first, so isExpanding, isLoading and isBusy report true for the whole
                // expansion, including its early exits until they overwrite the status.
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist basePlaylist = currentPlaylist;
                if (basePlaylist != null) {
                    String playlistId = basePlaylist.id;
                    // Each id defaults to 0 when its extra is missing. getStringArray throws
                    // Resources.NotFoundException for an id with no resource, so senders must
                    // supply all four arrays.
                    int filesResId = intent.getIntExtra(EXPANDED_FILES_RES_ID_EXTRA, 0);
                    int titlesResId = intent.getIntExtra(EXPANDED_TITLES_RES_ID_EXTRA, 0);
                    int descriptionsResId = intent.getIntExtra(EXPANDED_DESCRIPTIONS_RES_ID_EXTRA, 0);
                    int trackTypesResId = intent.getIntExtra(EXPANDED_TRACK_TYPES_RES_ID_EXTRA, 0);
                    String filename = intent.getStringExtra(FILENAME_EXTRA);
                    // A missing filename is null, not "", so it passes this test, and savePlaylist
                    // later reports ERROR_SAVING for it.
                    if (!"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false)) {
                        saveAfterExpanding = true;
                    }
                    Playlist playlist = null;
                    if (this.cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder starts from the base playlist's id and folder, and the
                            // lines below copy its description, album, artist and artwork. Keeping
                            // it in a field lets CANCEL stop it during addTracks or build.
                            this.expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.folder);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder playlistExpander = this.expander;
                                playlistExpander.description = basePlaylist.description;
                                playlistExpander.album = basePlaylist.album;
                                playlistExpander.artist = basePlaylist.artist;
                                playlistExpander.artwork = basePlaylist.artwork;
                                playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after build, so a builder cancelled partway reports
                    // CANCELLED_EXPANDING even when build returned a playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast. Replacing currentPlaylist
                        // means a later SAVE writes the expanded version.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                            this.broadcaster.sendBroadcast(broadcastIntent);
                        }
                        if (!saveAfterExpanding) {
                            return;
                        }
                        // The save runs inside this same intent, so the status moves from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING, with a second broadcast.
                        savePlaylist(playlist, filename);
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist, the error broadcast carries only STATUS_EXTRA.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist stores SAVING again. If no playlist is current, it overwrites this
                // with ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
            } else {
                ACTION_CANCEL.equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here on the main thread because the worker may be inside the very load or build
        // being cancelled. stopSelf ends the service once that work returns.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent still goes to super and is queued, so it later reaches onHandleIntent,
        // which takes no action on it.
        return super.onStartCommand(intent, flags, startId);
    }
}
