/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, one queued
 * intent at a time. Each outcome goes out as a LocalBroadcastManager broadcast. Progress is
 * recorded as a PlaylistStatus in both a field and SharedPreferences, so other components can poll
 * it through the static helpers. A successful load or expand replaces the static currentPlaylist,
 * and expanding can save the result afterwards. Cancel intents act in onStartCommand on the main
 * thread, flagging any loader or builder that the worker thread is using.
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

public class Audio220367_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names come from this prefix; extras use the separate prefix below.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev540217.app699010.Audio220367." + "PlaylistManager" + ".";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    public static final String EXTRA_PREFIX = "net.mivorio.dev540217.app699010." + "PlaylistManager" + ".extra.";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Name of the preferences file; the status is stored under SP_VALUE_STATUS as the enum
     * constant's name.
     */
    public static final String SP_KEY = "net.mivorio.dev540217.app699010.Audio220367." + "PlaylistManager";

    public static final String SP_VALUE_STATUS = "STATUS";

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy touch these from the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Static, so the playlist stays reachable through getCurrentPlaylist after this service
     * instance is destroyed.
     */
    private static Playlist currentPlaylist = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never cleared here, so it affects every later intent
     * handled by this instance.
     */
    private volatile boolean cancelled;

    public Audio220367_PlaylistManager() {
        super("Audio220367_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so the file is loaded whatever
     * its modification time.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio220367_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns UNKNOWN when nothing has been stored; valueOf throws IllegalArgumentException if the
     * stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = wrapper.getSharedPreferences(SP_KEY, Context.MODE_PRIVATE);
        if (pref != null && pref.contains(SP_VALUE_STATUS)) {
            status = PlaylistStatus.valueOf(pref.getString(SP_VALUE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is marked cancelled unless a save is in progress, because
        // savePlaylist also works through the loader field; an active builder is always cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                saveStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 24 hours (86,400,000 ms); createLoadIntent always
                // passes 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                // A null or empty filename is reported at once as ERROR_LOADING, without a
                // filename extra when it is null.
                if (filename == null || "".equals(filename)) {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked after loading returns, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist was produced. A builder left over from
                    // an earlier expand counts here too.
                    if (cancelled || ((loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled()))) {
                        saveStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else {
                        // A null result carries in EXTRA_STATUS the reason that loadPlaylist
                        // stored, such as STALE, NOT_FOUND or ERROR_LOADING.
                        if (loadedPlaylist == null) {
                            // Send broadcast to notify playlist not loaded
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);

                        } else if (loadedPlaylist != null) {
                            // Send broadcast to notify playlist loaded successfully
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only after a load that succeeded and
                            // was not cancelled.
                            currentPlaylist = loadedPlaylist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                saveStatus(PlaylistStatus.EXPANDING);

                // Expansion works on whatever the last load, expand or setCurrentPlaylist left in
                // place.
                Playlist mainPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;

                if (mainPlaylist == null) {
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                } else {
                    String playlistId = mainPlaylist.id;

                    // Each resource id defaults to 0, and Resources.getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so all four
                    // extras are effectively required.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, in which case savePlaylist records
                    // ERROR_SAVING.
                    final boolean savePlaylistAfterExpanding = !"".equals(savePlaylistFilename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // The cancel flag is checked before building starts, and this path returns
                    // without building.
                    if (cancelled) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, mainPlaylist.id);
                        return;

                    } else if (mainPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The expanded playlist keeps the current id and folder, and the four
                            // group fields are copied over, so listeners can match it by id.
                            builder = new Playlist.PlaylistBuilder(mainPlaylist.id, mainPlaylist.folder);

                            if (builder != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                builder.groupName = mainPlaylist.groupName;
                                builder.groupId = mainPlaylist.groupId;
                                builder.groupSortKey = mainPlaylist.groupSortKey;
                                builder.parentGroupId = mainPlaylist.parentGroupId;
                                expandedPlaylist = builder
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancel during the build wins over any playlist that the build returned.
                    if (builder != null && builder.isCancelled()) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (expandedPlaylist != null) {
                        // The status becomes EXPANDED before AudioService and listeners are told;
                        // an optional save afterwards moves it on to SAVING and then SAVED or
                        // ERROR_SAVING.
                        saveStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // Send broadcast to notify playlist expanded successfully
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // Save the expanded playlist if the extra was passed in the intent
                        if (savePlaylistAfterExpanding) {
                            savePlaylist(expandedPlaylist, savePlaylistFilename);
                        }

                    } else {
                        // Reached when getResources returned null or the builder produced no
                        // playlist.
                        saveStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Saves the shared playlist; a null playlist or a missing filename ends in
                // ERROR_SAVING and an error broadcast.
                saveStatus(PlaylistStatus.SAVING);
                final String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, savePlaylistFilename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle a cancel request now instead of waiting for this task to be dequeued in the onHandleIntent() method.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Runs on the main thread before the intent is queued, so a load or expand already
            // running can see the flag. The cancel intent is still passed to super and queued,
            // where onHandleIntent ignores it.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Load a playlist from a file
     *
     * @return Playlist or null if there was a problem
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long loadStart = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Age is measured from the file's lastModified to the load start. With a
                    // 24-hour limit, a file written 25 hours earlier gives 90,000,000 > 86,400,000
                    // and is STALE, and a future timestamp (negative age) is stale too. Either way
                    // the result is null.
                    final long elapsed = loadStart - loader.lastModified;
                    if (maxAgeMillisecs > 0 && (elapsed < 0 || elapsed > maxAgeMillisecs)) {
                        saveStatus(PlaylistStatus.STALE);

                    } else {
                        playlist = loader.toPlaylist(this);
                        // Conversion can itself mark the loader failed, so failure is checked
                        // again here; AudioService.onPlaylistLoaded is called in both cases.
                        saveStatus(loader.isFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                saveStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                saveStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Save a playlist to a file
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            saveStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        } else {
            saveStatus(PlaylistStatus.SAVING);
            // The loader field is reused to wrap the playlist for writing; onDestroy leaves it
            // alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    saveStatus(PlaylistStatus.SAVED);

                    // Send broadcast to notify playlist saved successfully
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);

                } catch (IOException e) {
                    e.printStackTrace();
                    saveStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field is set first so that the next broadcast carries the new status. commit writes
     * synchronously, so readStatus in other components sees the value once this returns.
     */
    private void saveStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;

        SharedPreferences pref = getSharedPreferences(SP_KEY, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(SP_VALUE_STATUS, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS holds the current status, so callers must save the error status before calling
     * this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Replaces the shared playlist without touching the stored status.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
