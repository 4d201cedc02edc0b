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
 * Handles load, expand and save requests one at a time on the IntentService worker thread. Each
 * step's status is written to shared preferences so other components can poll it through
 * readStatus. Outcomes go out as local broadcasts.
 */
public class Audio220368_PlaylistManager extends IntentService {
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
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = "net.mivorio.dev540217.app699010.Audio220368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_LOADED_BROADCAST = "net.mivorio.dev540217.app699010.Audio220368.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = "net.mivorio.dev540217.app699010.Audio220368.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVE_BROADCAST = "net.mivorio.dev540217.app699010.Audio220368.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR_BROADCAST = "net.mivorio.dev540217.app699010.Audio220368.PlaylistManager.broadcast.ERROR";
    private static final String PREFERENCES_KEY = "net.mivorio.dev540217.app699010.Audio220368.PlaylistManager";
    private static final String STATUS_PREF_KEY = "STATUS";
    /**
     * Static, so the last loaded or expanded playlist outlives this service instance and is shared
     * with callers of getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
     * them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status;

    public Audio220368_PlaylistManager() {
        super("Audio220368_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context context, String str) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio220368_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, str);
        // A max age of 0 turns off the staleness check in loadPlaylist, which applies only when
        // the age is positive.
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return "net.mivorio.dev540217.app699010.Audio220368.PlaylistManager.";
    }

    /**
     * Returns null when the file is stale, missing, unreadable, or when the loader was cancelled or
     * failed. The status records which of these happened.
     */
    private Playlist loadPlaylist(String str, long j) {
        PlaylistStatus playlistStatus;
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, str);
                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    long j2 = currentTimeMillis - this.loader.lastModified;
                    // A positive max age rejects files that are too old or dated in the future
                    if (j > 0 && (j2 < 0 || j2 > j)) {
                        updateStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = this.loader.toPlaylist(this);
                    updateStatus(this.loader.isFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                if (this.loader.isFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e3) {
                playlistStatus = PlaylistStatus.NOT_FOUND;
                updateStatus(playlistStatus);
            } catch (IOException e4) {
                e4.printStackTrace();
                playlistStatus = PlaylistStatus.ERROR_LOADING;
                updateStatus(playlistStatus);
            }
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_KEY, 0);
        // Returns UNKNOWN when nothing has been stored. A stored name must match a PlaylistStatus
        // constant, or valueOf throws.
        return (sharedPreferences == null || !sharedPreferences.contains(STATUS_PREF_KEY)) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_PREF_KEY, playlistStatus.name()));
    }

    private void broadcastError(String str, String str2) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory("android.intent.category.DEFAULT");
        // Always carries the current status. The filename and playlist ID are added only when they
        // are non-null.
        intent.putExtra(STATUS_EXTRA, this.status.name());
        if (str != null) {
            intent.putExtra(FILENAME_EXTRA, str);
        }
        if (str2 != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, str2);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String str) {
        // A null playlist or a null or empty filename fails straight away, without touching the
        // file.
        if (playlist == null || str == null || "".equals(str)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(str, null);
            return;
        }
        updateStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, str);
            updateStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_SAVE_BROADCAST);
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra(FILENAME_EXTRA, str);
            this.broadcaster.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(str, null);
        }
    }

    private void updateStatus(PlaylistStatus playlistStatus) {
        // The in-memory status is set first, so broadcasts report it even when preferences cannot
        // be opened.
        this.status = playlistStatus;
        SharedPreferences.Editor edit;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_KEY, 0);
        if (sharedPreferences == null || (edit = sharedPreferences.edit()) == null) {
            return;
        }
        edit.putString(STATUS_PREF_KEY, playlistStatus.name());
        // commit writes synchronously, so the stored status is up to date before any broadcast
        // that follows.
        edit.commit();
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        // EXPANDING also counts as loading.
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isBusy(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        // LOADING does not count as busy; only SAVING and EXPANDING do.
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override // android.app.Service
    public void onDestroy() {
        // A loader that is saving is not marked cancelled, so a save in progress is left to
        // finish.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override // android.app.IntentService
    protected void onHandleIntent(Intent intent) {
        boolean z = false;
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so a bad request briefly shows
                // as loading and then as ERROR_LOADING.
                updateStatus(PlaylistStatus.LOADING);
                String stringExtra = intent.getStringExtra(FILENAME_EXTRA);
                // If the extra is absent, the default max age is 86,400,000 ms, which is 24 hours.
                long longExtra = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 86400000L);
                if (stringExtra == null || "".equals(stringExtra)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(stringExtra, null);
                    return;
                }
                Playlist loadPlaylist = loadPlaylist(stringExtra, longExtra);
                // Cancellation is checked after loading and takes precedence over any playlist
                // that was built.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(stringExtra, null);
                    return;
                } else if (loadPlaylist != null) {
                    if (loadPlaylist != null) {
                        Intent intent2 = new Intent();
                        intent2.setAction(PLAYLIST_LOADED_BROADCAST);
                        intent2.addCategory("android.intent.category.DEFAULT");
                        // Set before the broadcast, so receivers calling getCurrentPlaylist see
                        // the new playlist.
                        currentPlaylist = loadPlaylist;
                        intent2.putExtra(FILENAME_EXTRA, stringExtra);
                        intent2.putExtra(PLAYLIST_ID_EXTRA, loadPlaylist.id);
                        this.broadcaster.sendBroadcast(intent2);
                        return;
                    }
                    return;
                } else {
                    Intent intent3 = new Intent();
                    intent3.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                    intent3.addCategory("android.intent.category.DEFAULT");
                    // The status tells receivers why nothing loaded, for example STALE or
                    // NOT_FOUND.
                    intent3.putExtra(STATUS_EXTRA, this.status.name());
                    intent3.putExtra(FILENAME_EXTRA, stringExtra);
                    this.broadcaster.sendBroadcast(intent3);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist playlist2 = currentPlaylist;
                if (playlist2 != null) {
                    String str2 = playlist2.id;
                    // Each of the four array resource IDs must be supplied. The default 0 is not a
                    // valid resource, so getStringArray would throw.
                    int intExtra = intent.getIntExtra(EXPANDED_FILES_RES_ID_EXTRA, 0);
                    int intExtra2 = intent.getIntExtra(EXPANDED_TITLES_RES_ID_EXTRA, 0);
                    int intExtra3 = intent.getIntExtra(EXPANDED_DESCRIPTIONS_RES_ID_EXTRA, 0);
                    int intExtra4 = intent.getIntExtra(EXPANDED_TRACK_TYPES_RES_ID_EXTRA, 0);
                    String stringExtra2 = intent.getStringExtra(FILENAME_EXTRA);
                    // Saves only when requested and the filename is not empty. A null filename
                    // passes this check, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(stringExtra2) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false)) {
                        z = true;
                    }
                    Playlist playlist = null;
                    if (this.cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist2.id);
                        return;
                    } else if (playlist2 != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistBuilder(playlist2.id, playlist2.folder);
                            if (this.expander != null) {
                                String[] stringArray = resources.getStringArray(intExtra);
                                String[] stringArray2 = resources.getStringArray(intExtra2);
                                String[] stringArray3 = resources.getStringArray(intExtra3);
                                String[] stringArray4 = resources.getStringArray(intExtra4);
                                Playlist.PlaylistBuilder bVar = this.expander;
                                bVar.description = playlist2.description;
                                bVar.album = playlist2.album;
                                bVar.artist = playlist2.artist;
                                bVar.artwork = playlist2.artwork;
                                playlist = bVar.addTracks(stringArray, stringArray2, stringArray3, stringArray4).build();
                            }
                        }
                    }
                    // A cancel that arrives while building wins over the built playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, str2);
                        return;
                    }
                    if (playlist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent intent4 = new Intent();
                            intent4.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            intent4.addCategory("android.intent.category.DEFAULT");
                            // Replaced before the broadcast, so receivers reading
                            // getCurrentPlaylist get the expanded playlist.
                            currentPlaylist = playlist;
                            intent4.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                            this.broadcaster.sendBroadcast(intent4);
                        }
                        if (!z) {
                            return;
                        }
                        // Saving starts only after the expanded broadcast has gone out, so
                        // receivers learn of the expansion before the save result.
                        savePlaylist(playlist, stringExtra2);
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, str2);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current. If none has been loaded, this reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
            } else {
                ACTION_CANCEL.equals(action);
            }
        }
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int i, int i2) {
        // Cancel is handled here because IntentService queues intents. A cancel reaching
        // onHandleIntent would run only after the current work had finished.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The flag is never cleared, so later expand and load requests to this instance also
            // end as cancelled.
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued by the superclass, but onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, i, i2);
    }
}
