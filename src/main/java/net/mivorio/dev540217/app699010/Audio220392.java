/*
 * Drives a screen that lists audio tracks and controls a bound AudioService that plays them.
 * onCreate either builds the Playlist straight from resource arrays or asks
 * Audio220392_PlaylistManager to load or expand it. PlaylistManagerReceiver later swaps the result
 * into the shared playlist field and pushes it to the service through syncServicePlaylist. onStart
 * binds the service and registers three local broadcast receivers, and onStop undoes both, so
 * service-driven UI updates (seek bar, play/pause buttons, title, row states) only flow between
 * those two calls. Context menu actions find tracks by the item id, which carries the playlist
 * position, and lead to ringtone setting after permission checks, sharing, caching, or a two-stage
 * track info dialog whose fields survive rotation in the saved instance state.
 */
package net.mivorio.dev540217.app699010;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and its own item and
 * context-menu listener for PlaylistAdapter rows. In each row callback the int it receives is a
 * playlist position, and onCreateItemContextMenu stores that position as the menu item id so
 * onContextItemSelected can find the track again.
 */
@SuppressWarnings("unused")
public class Audio220392 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * Bundle key under which onSaveInstanceState stores lastBadUri, so a stream whose status
     * lookup failed is still skipped after rotation.
     */
    private static final String LAST_BAD_URI = "LastBad7Html";
    /**
     * Bundle key for trackInfoItem; onCreate treats a non-null item under this key as a sign that
     * the activity is being recreated while a lookup was under way.
     */
    private static final String TRACK_INFO = "GettingTrackInfo";
    /**
     * Key in the activity's own getPreferences file for the first fully visible row, written by
     * savePrefs and read by updatePlaylistView to restore the scroll position.
     */
    private static final String LIST_INDEX = "listIndex";
    /**
     * Bundle key for statusText, the title line, so onCreate can show it again at once, before the
     * service reconnects.
     */
    private static final String STATUS_TEXT = "StatusText";
    /**
     * Used as the playlist's folder. For asset tracks onPrepareDialog prefixes the track uri with
     * it (folder + '/' + uri) before opening the asset, and falls back to this constant when the
     * playlist has not loaded yet.
     */
    private static final String PLAYLIST_KEY = "Audio220392/playlist_699010_540217_220392";
    /**
     * File name handed to the playlist manager for load, expand and save requests, so all three
     * act on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio220392_playlist.json";
    /**
     * Passed to the cache service as its current file as soon as cacheConnection connects.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * Keys in getPlayerPrefs holding enum names such as "ONE_TRACK" or "SHUFFLE". getRepeatMode
     * and getShuffleMode read them back with valueOf, so a stored name that matches no constant
     * throws IllegalArgumentException.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * savePrefs stores the playlist's playback state name under this key in the activity's own
     * preferences, next to "currentTrack".
     */
    private static final String PLAYER_STATE = "playerState";
    private static final String BASE_PACKAGE_NAME = "net.mivorio.dev540217.app699010";
    /**
     * Event codes for trySetAs. They must keep the same values as the REQ_PERMISSIONS_ constants:
     * trySetAs passes the event code straight to requestPermissions, and
     * onRequestPermissionsResult switches on the REQ_PERMISSIONS_ values.
     */
    private static final int RC_SET_RINGTONE = 1;
    private static final int RC_SET_NOTIFICATION_SOUND = 2;
    private static final int RC_SET_ALARM_SOUND = 3;
    private static final int REQ_PERMISSIONS_SET_RINGTONE = 1;
    private static final int REQ_PERMISSIONS_SET_NOTIFICATION_SOUND = 2;
    private static final int REQ_PERMISSIONS_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult acts only on this code.
     */
    private static final int REQ_PERMISSIONS_WRITE_SETTINGS = 50;
    /**
     * Context menu group ids. onContextItemSelected picks the action by group id and treats the
     * item id as the playlist position, so each action needs its own group value; the numbers only
     * have to differ from one another.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_GET_TRACK_INFO = 6;
    private static final int MENU_GROUP_PLAY_INTENT = 11;
    private static final int MENU_GROUP_CACHE = 12;
    private static final int MENU_GROUP_CANCEL_CACHE = 13;
    private static final int MENU_GROUP_PLAY_SET_CURRENT_TRACK = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_REMOVE_FROM_CACHE = 19;
    /**
     * Managed dialog ids for showDialog and removeDialog. DIALOG_GET_TRACK_INFO is the progress
     * dialog shown while metadata is read, and DIALOG_TRACK_INFO is the result dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. The product is computed in int arithmetic and
     * stays well below Integer.MAX_VALUE before it widens to long.
     */
    private static final long ONE_DAY = 1000 * 60 * 60 * 24;
    /**
     * Keys for the track info dialog state. They are saved in onSaveInstanceState and restored in
     * onCreate, so an open dialog can be rebuilt with the same text and scroll offset after
     * rotation.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Holds refreshPending, so a refresh spinner requested before the options menu existed is
     * started once onCreateOptionsMenu runs in the new instance.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    /**
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item; the next key
     * saves playlistExpandable, which onRestart and onStop consult.
     */
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Intent extra naming a track position to start playing as soon as both the playlist and the
     * service are available; the default of -1 means none.
     */
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION = "fromNotification";
    private static boolean sFlag = true;
    /**
     * Shared by all instances; isParentReachable delegates to it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * -1 means not resolved yet. onCreate replaces it with AppInfo.getAccentColor, and the share
     * actions pass it when they look up the app name.
     */
    int accentColor = -1;
    /**
     * Set just before the result dialog is shown and cleared when the user presses OK or cancels
     * it. onPrepareDialog fills the dialog only while it is true, and onSaveInstanceState reads
     * the dialog's scroll offset only then.
     */
    boolean showingTrackInfo;
    /**
     * Written by TrackInfoHtmlCallback.onError and read on the UI thread by differsFromLastBadUri;
     * volatile makes the write visible whichever thread the callback runs on.
     */
    volatile String lastBadUri;
    /**
     * Texts shown in the track info dialog. showTrackInfo, TrackInfoFileCallback or
     * TrackInfoFailure fill them, and onPrepareDialog reads them; a null or empty value hides that
     * section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The metadata lookup in flight, if any. The progress dialog's cancel listener and onDestroy
     * cancel it, and each result path sets it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Track whose info is being fetched. It is set before DIALOG_GET_TRACK_INFO is shown and
     * cleared when a result arrives. If it is still set in saved state, onPrepareDialog can start
     * the lookup again for the restored dialog.
     */
    AudioItem trackInfoItem;
    int trackInfoScrollY;
    /**
     * -1 means nothing pending. The two fields hold the action and playlist position across the
     * permission or settings round trip, and every ending (grant handled, denial, dialog
     * cancelled) resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    private int toolbarColor;
    /**
     * Replaced in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private boolean cacheBound;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until playerConnection connects. onServiceDisconnected leaves it set and onDestroy
     * clears it, so callers check it for null themselves.
     */
    private AudioService audioService;
    /**
     * The list this screen shows. PlaylistManagerReceiver, or onServiceConnected with the
     * service's own instance, may replace it wholesale, so an old reference must not be kept
     * across those events.
     */
    private Playlist playlist;
    private AudioCacheService cacheService;
    /**
     * Last text passed to setTrackTitle. refreshPlayerUi and the receivers compare it with the
     * no_track string to decide whether a real title is showing.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast reused by showToast, so a new message replaces the previous one instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Starting values only; applyColors in onCreate overwrites both before any icon is tinted with
     * them.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart skips binding while either is true, and onStop unbinds if either is, so an
     * unfinished bind is still released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for context menu entries; each is checked both when the menu is built and again
     * when an item is chosen.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped by each blink tick. The current-time view is shown when it is true at tick time and
     * hidden otherwise, so visibility alternates.
     */
    private boolean blinkVisible = false;
    private SeekBar seekBar;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread; the track info result paths use it to reach the UI.
     */
    private final Handler handler = new Handler();
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className,
                                       final IBinder service) {
            // serviceReference may yield null, so the steps below check audioService before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // This runs before the playlist hand-off below, so it shows the no-track state unless
            // the service already held an equal list.
            refreshPlayerUi();
            if (audioService != null) {
                // A service paused on this list starts the blinking time display, the same cue
                // that AudioServiceReceiver gives on a Paused broadcast.
                if (isCurrentPlaylistPlaying()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service is given this screen's list without starting playback: start
                // index 0 and auto play off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already holds an equal list, its instance is adopted and
                    // given to the adapter, so the rows reflect the service's current index and
                    // state. A different list in the service is left alone.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                if (autoPlayTrack >= 0) {
                    // As in updatePlaylistView, it never starts over something already playing.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    // autoPlayTrack is used up whether or not playback started, so a later
                    // reconnect does not play it again.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0); // Play first track.
                    autoPlayPending = false;
                }
            }
            // The icons are drawn from the saved preferences, not from the service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its reference, and serviceBinding stays
            // true, so onStart does not bind again until onStop resets both.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className,
                                       final IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The current file is set and preloading starts as soon as the cache service connects,
            // before any menu action uses it.
            cacheService.setCurrentFile(CACHE_FILENAME);
            cacheService.preloadFile("Audio220392_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheInterface = null;
        }
    };
    /**
     * Blink ticks run this runnable. BlinkController.start begins it when playback pauses, and
     * stopBlink ends it and forces the view visible.
     */
    private BlinkController blinkController = new BlinkController(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        if (blinkVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = !blinkVisible;
                    }
                }
            });
    private AudioCacheInterface cacheInterface;
    private CacheSyncTask cacheSyncTask;
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop ends quietly if the service or seek bar is gone; onStop nulls seekBar,
            // which stops it once the activity is hidden.
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            // -1 means the service has no position. The bar then gets -1, which ProgressBar clamps
            // to its minimum, and the text shows 0:00.
            int seekPosition = audioService.getCurrentPosition();
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                setCurrentTime(TimeFormatter.format(seekPosition));
            } else {
                seekBar.setProgress(seekPosition);
                setCurrentTime("0:00");
            }
            // Reposts itself every 1000 ms only while playing. Once playback stops the chain ends,
            // and refreshPlayerUi starts it again later.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };
    private View trackInfoView;
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    private MenuItem refreshItem;
    private boolean refreshPending;
    private boolean needRefreshAction;
    private int autoPlayTrack = -1;

    /**
     * Returns "audio_event": the lower-cased type name with a suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share line for one track. Example: title "Song", album artist "Band", artist
     * "Singer" and an empty genre give "Song (Band, Singer)"; a cacheable track then gets a space
     * and its uri appended. A track with no title falls back to its uri, and a null track gives an
     * empty name. The result is always wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem track) {
        String nowPlaying = "";
        if (track != null) {
            String trackTitle = track.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String albumArtist = track.albumArtist;
                String trackArtist = track.artist;
                String genre = track.genre;
                boolean hasAlbumArtist = false;
                boolean hasTrackArtist = false;
                boolean hasGenre = false;
                if (albumArtist != null && albumArtist.length() > 0) {
                    hasAlbumArtist = true;
                }
                if (trackArtist != null && trackArtist.length() > 0) {
                    hasTrackArtist = true;
                }
                if (genre != null && genre.length() > 0) {
                    hasGenre = true;
                }
                // Only non-empty parts are joined with ", " inside one pair of brackets, so there
                // are no empty brackets or stray commas.
                if (hasAlbumArtist || hasTrackArtist || hasGenre) {
                    trackTitle += " (";
                    if (hasAlbumArtist) {
                        trackTitle += albumArtist;
                        if (hasTrackArtist) {
                            trackTitle += ", " + trackArtist;
                        }
                        if (hasGenre) {
                            trackTitle += ", " + genre;
                        }
                    } else if (hasTrackArtist) {
                        trackTitle += trackArtist;
                        if (hasGenre) {
                            trackTitle += ", " + genre;
                        }
                    } else {
                        if (hasGenre) {
                            trackTitle += genre;
                        }
                    }
                    trackTitle += ")";
                }
                if (track.isCacheable()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += track.uri;
                }
                nowPlaying = trackTitle;
            } else {
                String url = track.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Sets a track as ringtone, notification or alarm sound once the storage write permission is
     * granted. Without it, a rationale dialog or the system prompt is shown, and the event code
     * doubles as the permission request code. onRequestPermissionsResult then finishes the job
     * using pendingPosition. With the permission, setMediaAs runs at once and the pending pair is
     * cleared.
     */
    private void trySetAs(int eventType, int position) {
        pendingRequestCode = eventType;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(Audio220392.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // OK starts the system prompt with the pending code. The cancel button, any other
                // button or dismissing the dialog clears the pending pair, so a later result
                // cannot act on a stale position.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio220392.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Audio220392.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        eventType);
            }
        } else {
            // A code other than the three known ones does nothing but still clears the pending
            // pair.
            switch (eventType) {
                case RC_SET_RINGTONE:
                    setMediaAs(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case RC_SET_NOTIFICATION_SOUND:
                    setMediaAs(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case RC_SET_ALARM_SOUND:
                    setMediaAs(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the file name and
     * a maximum age in milliseconds. onCreate passes 0 while track info state is being restored
     * and ONE_DAY otherwise; onRestart passes ONE_DAY. The outcome comes back as a PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED broadcast.
     */
    private void startLoadService(long maxAgeMillisecs) {
        Intent playlistMgrIntent = new Intent("net.mivorio.dev540217.app699010.Audio220392.PlaylistManager.action.LOAD",
                null, Audio220392.this, Audio220392_PlaylistManager.class);
        playlistMgrIntent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        playlistMgrIntent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(playlistMgrIntent);
    }

    private void expandPlaylist() {
        // Refresh the playlist.
        Intent playlistMgrIntent = new Intent("net.mivorio.dev540217.app699010.Audio220392.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio220392_PlaylistManager.class);
        // A playlist built with this screen's folder, saved modes and class-name id becomes the
        // manager's current playlist. The intent then asks for expansion from the four resource
        // arrays and for the result to be saved to PLAYLIST_FILENAME.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = PLAYLIST_KEY;
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // The intent carries no playlist; the playlist is handed over through this static slot,
        // which is set before the service is started.
        Audio220392_PlaylistManager.setCurrentPlaylist(builder.build());
        playlistMgrIntent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio220392_track_files);
        playlistMgrIntent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio220392_track_titles);
        playlistMgrIntent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio220392_track_descriptions);
        playlistMgrIntent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio220392_track_types);
        playlistMgrIntent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        playlistMgrIntent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistMgrIntent);

        // The refresh spinner starts here and stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING
        // status arrives.
        startRefresh();
    }

    /**
     * Shows the current playlist. It creates the adapter on the first call and swaps the list into
     * it afterwards, restores the saved scroll position, then handles a pending auto-play once
     * both the playlist and the service exist.
     */
    private void updatePlaylistView() {

        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The activity is passed as context, item click listener and context menu listener,
            // with the row layout for this screen.
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_audio220392));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore UI state if possible.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Restored from the index savePrefs wrote, or 0 when nothing was saved.
            int listIndex = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // autoPlayTrack is cleared even when playback is skipped because the service is busy
            // with this or another list; the shared line below then clears autoPlayPending.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    // Need to set the playlist and start playing from autoPlayTrack.
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    // We need to set the playlist and start playing from position 0.
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Player settings live in a named preferences file, separate from the activity-only file that
     * getPreferences returns for the scroll index.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("net.mivorio.dev540217.app699010.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the repeat mode saved by setRepeatMode, with OFF as the default. valueOf either
     * returns a constant or throws, so the fallbacks to the playlist, the service and OFF are
     * reached only if the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same pattern for the shuffle mode, with SEQUENTIAL as the default; an unknown stored name
     * makes valueOf throw.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode playlistMode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            String shuffleModeName =
                    prefs.getString(PLAYLIST_MODE, Playlist.PlaylistMode.SEQUENTIAL.name());
            playlistMode = Playlist.PlaylistMode.valueOf(shuffleModeName);
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.playlistMode;
            } else if (audioService != null) {
                playlistMode = audioService.getPlaylistMode();
            } else {
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Saves the first fully visible row, plus the playlist's state and current index. When no row
     * is fully visible the layout manager reports -1, which is saved as 0. commit writes
     * synchronously, so the values exist before onPause returns or before expandPlaylist rebuilds
     * the list.
     */
    private void savePrefs() {

        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            // Save UI state.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a list equal to this screen's, whether playing, paused or
     * stopped. The UI uses it to decide whether service state belongs on this screen.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android M, writing system settings needs no runtime grant, so the answer is true
     * there.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * A missing TelephonyManager counts as cellular; only a phone type of NONE rules the device
     * out.
     */
    private boolean isCellularDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Replaces the refresh menu item with a progress view. If the menu is not built yet, the
     * request is kept in refreshPending and replayed by onCreateOptionsMenu.
     */
    private void startRefresh() {

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Also clears refreshPending, so a stopped refresh is not restarted by a later menu rebuild.
     */
    private void stopRefresh() {

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshPending = false;
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. The seek
     * bar is looked up each time because onStop nulls it, and without a seek bar nothing is
     * updated.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isCurrentPlaylistPlaying()) {
            // Player has not been created or does not match current playlist.

            // Disable the seekbar and reset everything back to a "no track playing" state.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayControls(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            // recyclerView is set in onCreate before any call here; the rows are redrawn so none
            // keeps a playing marker.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        seekBar.setEnabled(true);

        // Duration and position are read only once the service is prepared. Before that, the bar
        // stays enabled at 0 and only the listener and buttons below are set.
        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());

            // The title is replaced only when nothing meaningful is showing. playTrack nulls
            // titleView to force this branch, so the new track's text appears.
            if (this.titleView == null || statusText == null
                    || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int seekPosition = audioService.getCurrentPosition();
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                setCurrentTime(TimeFormatter.format(seekPosition));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int max = audioService.getDuration();
            if (max != -1) {
                setTotalTime(TimeFormatter.format(max));
            } else {
                setTotalTime("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek, and only when the service holds this list. The setProgress
                // calls from the updater and the receivers pass fromUser false, so they do not
                // seek back.
                if (fromUser) {
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            }
        });

        // updatePlayControls checks isPlaying again against the service's playlist.
        updatePlayControls(audioService.isPlaying());
    }

    /**
     * Asks the manager to save the current playlist to PLAYLIST_FILENAME. As in expandPlaylist,
     * the list goes through the static setCurrentPlaylist slot rather than the intent.
     */
    private void savePlaylistFile() {

        Intent playlistMgrIntent = new Intent("net.mivorio.dev540217.app699010.Audio220392.PlaylistManager.action.SAVE",
                null, Audio220392.this, Audio220392_PlaylistManager.class);
        playlistMgrIntent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio220392_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistMgrIntent);
    }

    /**
     * Stopping the blink also forces the time to be visible, so it is never left hidden on an off
     * tick.
     */
    private void stopBlink() {
        if (blinkController == null) {
            return;
        }
        if (currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Hands the new playlist to the audio service, keeping the track that is currently playing selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // Both receivers that call this have already set playlist to newPlaylist. If the
                // service's list neither matches it nor is an equal list, the service keeps its
                // own list and nothing is handed over. Otherwise the current index is carried
                // across: the service's index is kept when it points at the item being played,
                // else the item is searched in the new list with indexOf and then by uri. Example:
                // the service is at index 2 but plays item X, which sits at 5 in the new list, so
                // 5 is selected.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, and the service then gets
                // the new list with start index 0.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Looks the view up on first use and caches it; unlike titleView and seekBar, it is not
     * cleared in onStop.
     */
    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Applies the repeat mode everywhere it is kept: service, playlist, icon and saved
     * preferences. A null or empty message shows no toast, which is how the options menu calls it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Tints the shuffle button. SEQUENTIAL resets the drawable and uses the inactive colour;
     * SHUFFLE keeps the drawable and uses the active colour.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode mode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int newColor;
            switch (mode) {
                case SEQUENTIAL:
                    newColor = inactiveColor;
                    shuffleIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    newColor = activeColor;
                    break;
                default:
                    shuffleIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIcon.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Turning shuffle on reorders this screen's list. The service's list is also set to SHUFFLE
     * and shuffled, unless hasSameOrder reports that it already follows this list's order. The
     * mode is then saved and the message shown.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String message) {
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The pause button shows only while the service plays this screen's list; otherwise the play
     * button shows. A true argument becomes false when the service holds another list.
     */
    private void updatePlayControls(boolean isPlaying) {

        if (isPlaying) {
            isPlaying = isCurrentPlaylistPlaying();
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Picks drawable and tint for each repeat mode. ONE_TRACK uses the repeat-one drawable; OFF is
     * tinted with the inactive colour, ONE_TRACK and ALL_TRACKS with the active colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int newColor;
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    newColor = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    newColor = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(
                            ThemeUtils.resolveColor(Audio220392.this, R.attr.colorPrimary));
                    newColor = activeColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * False for a null uri and for the uri whose last status lookup failed. onPrepareDialog then
     * shows empty stream info instead of going to the network again.
     */
    private boolean differsFromLastBadUri(String uri) {
        return uri != null && !uri.equals(lastBadUri);
    }

    /**
     * Explains why system settings access is needed and, on OK, opens the system write-settings
     * screen for BASE_PACKAGE_NAME. The pending pair survives that trip and onActivityResult
     * retries trySetAs with it; the cancel button or dismissing clears it.
     */
    private void requestWriteSettings(int eventType, int position) {

        pendingRequestCode = eventType;
        pendingPosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + BASE_PACKAGE_NAME));
                                startActivityForResult(intent, REQ_PERMISSIONS_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Empty messages are ignored. The single Toast is created with empty text and then updated, so
     * consecutive messages replace each other.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * -1 means no foreground colour was given. The active colour then comes from the toolbar
     * theme's primary text colour, and keeps its earlier value if the theme attribute is missing.
     * The inactive colour is the theme's secondary colour derived from the active one, or equal to
     * it without a theme. Buttons, title and times get the active tint; shuffle and repeat start
     * with the inactive one.
     */
    private void applyColors(int foregroundColor) {
        if (foregroundColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                Context swatch = ThemeUtils.resolveTheme(this, theme);
                activeColor = ThemeUtils.getPrimaryTextColor(swatch);
            }
        } else {
            activeColor = foregroundColor;
        }
        inactiveColor = activeColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            Context swatch = ThemeUtils.resolveTheme(this, theme);
            inactiveColor = ThemeUtils.getSecondaryColor(swatch, activeColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(activeColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Passes the chosen track to SetRingtoneService after these checks, in order: external storage
     * mounted, playlist present, valid position, not a live stream, and a cellular device for
     * ringtones. A failed check shows a long toast instead.
     */
    private void setMediaAs(int position, int type) {

        String extState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extState)) {
            if (playlist != null) {
                AudioItem track =
                        playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (track != null) {
                    if (track.type.isLive()) {
                        // Not suitable for ringtone, notification or alarm.
                        Toast.makeText(Audio220392.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)), Toast.LENGTH_LONG).show();

                    } else if (!isCellularDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio220392.this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the playlist folder and the
                        // RingtoneManager type. Its outcome is broadcast as RINGTONE_SET or ERROR,
                        // the actions SetRingtoneReceiver is registered for.
                        Intent intent =
                                new Intent(Audio220392.this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev540217.app699010.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("net.mivorio.dev540217.app699010.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev540217.app699010.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio220392.this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio220392.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio220392.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Selects the position in the list and tells the service to play it. The track is taken from
     * the adapter, which shows this same playlist; nothing happens without a track or a connected
     * service. The service's list is replaced first, so TRACK_INDEX refers to this list.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audio220392.this,
                    audioService.getClass());
            intent.putExtra("net.mivorio.dev540217.app699010.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing titleView makes refreshPlayerUi replace the title with the service's
            // now-playing text.
            titleView = null;
            // If the service is not bound, binding with the same play intent lets
            // onServiceConnected refresh the UI; otherwise the UI is refreshed right away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // A negative index (no adapter position) is ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. Each entry uses the row position as its item id and the action
     * as its group id. Track info is offered only when the track exists, the ringtone entry only
     * on cellular devices, and the others according to their switches.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {

        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem track = playlist.getItem(position);
        if (track != null) {
            menu.setHeaderTitle(track.title);
            menu.add(MENU_GROUP_GET_TRACK_INFO, position, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && isCellularDevice()) {
            menu.add(MENU_GROUP_SET_RINGTONE, position, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(MENU_GROUP_SET_ALARM_SOUND, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(MENU_GROUP_SHARE, position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * Also records the text in statusText, which onSaveInstanceState stores so the title survives
     * rotation.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio220392_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * "material" is passed as is to the shared checker.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Class names of possible parent activities, taken from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen. The permission is checked again because
     * the user may come back without granting it. If it is granted and a request is pending,
     * trySetAs runs it, which may still ask for storage permission. Without the grant, the pending
     * pair is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == REQ_PERMISSIONS_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    trySetAs(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators by view id. Play hands
     * this list to the service and starts the list's current index, or 0 without a list. Pause and
     * stop only forward the service's own actions. Previous and next go to the service when it
     * holds this list; otherwise they just move the list's selection and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this,
                    audioService.getClass());
            int index = 0;
            if (playlist != null) {
                index = playlist.getCurrentIndex();
            }
            intent.putExtra("net.mivorio.dev540217.app699010.extra.TRACK_INDEX",
                    index);
            intent.putExtra("net.mivorio.dev540217.app699010.extra.PLAYER_TYPE", 0);
            startService(intent);
            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.pause) {
            if (audioService == null) {
                return;
            }
            Intent intent = new Intent(audioService.getPauseAction(),
                    null, this, audioService.getClass());
            startService(intent);
        } else if (id == R.id.stop) {
            if (audioService == null) {
                return;
            }
            Intent intent = new Intent(audioService.getStopAction(),
                    null,
                    this,
                    audioService.getClass());
            startService(intent);
        } else if (id == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                // Playlist that is currently playing matches current playlist.
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                // Just go to the previous item in the current list.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio220392.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                // Playlist that is currently playing matches current playlist.
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                // Just go to the next item in the current list.
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio220392.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, starting from the saved mode.
            if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs a row action: the group id selects it and the item id is the row position. Items with
     * id -1 and unknown groups go to the superclass. Handled actions return true, including pause
     * and stop requests that do not apply to the current track.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Shows the progress dialog; onPrepareDialog then starts the lookup for
                // trackInfoItem.
                case MENU_GROUP_GET_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(id);
                        if (track != null) {
                            track.type.isLive();
                            trackInfoItem = track;
                            Audio220392.this.showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                case MENU_GROUP_SET_RINGTONE:
                    if (ringtoneEnabled) {
                        // With settings writable, trySetAs runs directly; otherwise the
                        // write-settings request comes first and onActivityResult resumes it.
                        if (canWriteSettings()) {
                            trySetAs(RC_SET_RINGTONE, id);
                        } else {
                            requestWriteSettings(RC_SET_RINGTONE, id);
                        }
                    }
                    break;
                case MENU_GROUP_SET_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            trySetAs(RC_SET_NOTIFICATION_SOUND, id);
                        } else {
                            requestWriteSettings(RC_SET_NOTIFICATION_SOUND, id);
                        }
                    }
                    break;
                case MENU_GROUP_SET_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            trySetAs(RC_SET_ALARM_SOUND, id);
                        } else {
                            requestWriteSettings(RC_SET_ALARM_SOUND, id);
                        }
                    }
                    break;
                case MENU_GROUP_SHARE:
                    Intent shareIntent = null;
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(id);
                            if (track != null) {
                                // Shares the row's now-playing text, or the app name if that text
                                // is empty; toasts report a missing playlist or track.
                                String text = getNowPlayingText(track);
                                if (text.length() == 0) {
                                    String appName = AppInfo.getAppName(this, accentColor);
                                    text = getString(R.string.listening_to, appName);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(Audio220392.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio220392.this,
                                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                // Queues a download for a cacheable, non-live track, through the bound cache
                // service or, when it is not bound, a DOWNLOAD intent with AUTOPLAY false.
                case MENU_GROUP_CACHE:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(id);
                        if (track != null && track.isCacheable() && !track.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(track.uri);
                            } else {
                                Intent intent =
                                        new Intent("net.mivorio.dev540217.app699010.AudioCache.action.DOWNLOAD",
                                                null, Audio220392.this.getApplicationContext(),
                                                AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev540217.app699010.extra.FROM_URI", track.uri);
                                intent.putExtra("net.mivorio.dev540217.app699010.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case MENU_GROUP_CANCEL_CACHE:
                    // Cancelling works only with a bound cache service.
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(id);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                // For a cacheable, non-live track, builds a PendingIntent for the audio service's
                // PLAY action. It carries the position, playlist id, manager prefix, title and a
                // PendingIntent to reload the playlist file. It is given to the cache service with
                // the track uri, directly or through a DOWNLOAD intent with AUTOPLAY true.
                case MENU_GROUP_PLAY_INTENT:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(id);
                        if (track != null && track.isCacheable() && !track.type.isLive()) {
                            int requestCode = IdGenerator.next();
                            // This local variable shadows the field and refers to the same list.
                            Playlist playlist = this.playlist;
                            String title = track.title;

                            Intent intent = new Intent("net.mivorio.dev540217.app699010.audio.action.PLAY",
                                    null, this, AudioService.class);
                            intent.putExtra("net.mivorio.dev540217.app699010.extra.TRACK_INDEX", id);
                            intent.putExtra("net.mivorio.dev540217.app699010.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                intent.putExtra("net.mivorio.dev540217.app699010.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("net.mivorio.dev540217.app699010.extra.PLAYLIST_MANAGER_PREFIX", Audio220392_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("net.mivorio.dev540217.app699010.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio220392_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            intent.putExtra("net.mivorio.dev540217.app699010.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            // PendingIntents whose Intents differ only in extras match each other,
                            // so a fresh IdGenerator request code keeps this one from matching one
                            // issued earlier for another track.
                            PendingIntent pi = PendingIntent.getService(this, requestCode, intent, 0);
                            if (pi != null) {
                                if (cacheService != null) {
                                    cacheService.download(track.uri, false, true, pi);
                                } else {
                                    intent = new Intent("net.mivorio.dev540217.app699010.AudioCache.action.DOWNLOAD",
                                            null, Audio220392.this.getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev540217.app699010.extra.FROM_URI", track.uri);
                                    intent.putExtra("net.mivorio.dev540217.app699010.extra.AUTOPLAY", true);
                                    intent.putExtra("net.mivorio.dev540217.app699010.extra.AUTOPLAY_INTENT", pi);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Both play groups start the track through playTrack.
                case MENU_GROUP_PLAY_SET_CURRENT_TRACK:
                case MENU_GROUP_PLAY:
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_GROUP_PAUSE:
                    // Pause acts only when the service holds this list and the row is its current
                    // track; otherwise the item is consumed without effect. Stop below follows the
                    // same rule.
                    if (audioService != null && playlist != null) {
                        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (!isSamePlaylist || !playlist.isCurrentIndex(id)) {
                            return true;
                        }
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent svcIntent = new Intent(audioService.getPauseAction(), null,
                                Audio220392.this, audioService.getClass());
                        startService(svcIntent);
                    }
                    break;
                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (!isSamePlaylist || !playlist.isCurrentIndex(id)) {
                            return true;
                        }
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent svcIntent = new Intent(audioService.getStopAction(), null,
                                Audio220392.this, audioService.getClass());
                        startService(svcIntent);
                    }
                    break;
                case MENU_GROUP_RESET:
                    // Restarts the row from zero. For the current track of the service's list it
                    // seeks the player to 0 and resets the cached progress; for any other row it
                    // only resets the cached progress, which needs the cache service. The rows are
                    // redrawn when something changed.
                    boolean completed = false;
                    if (audioService != null && playlist != null) {
                        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isSamePlaylist && playlist.isCurrentIndex(id)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                String url = playlist.getItemKey(id);
                                cacheService.updateProgress(url, 0);
                            }
                            completed = true;
                        } else if (cacheService != null) {
                            String url = playlist.getItemKey(id);
                            cacheService.updateProgress(url, 0);
                            completed = true;
                        }
                    }
                    if (completed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                    break;
                case MENU_REMOVE_FROM_CACHE:
                    // Deletes the cached copy through the bound service or a DELETE intent; the
                    // item is always consumed.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(id);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(track.uri);
                            } else {
                                Intent intent =
                                        new Intent("net.mivorio.dev540217.app699010.AudioCache.action.DELETE",
                                                null, Audio220392.this.getApplicationContext(),
                                                AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev540217.app699010.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the screen in order. The music controls stub is inflated first because the transport
     * buttons live in it; then listeners and the list are set, saved state is restored and the
     * playlist is obtained. recyclerView must exist in the layout, because later code uses it
     * without a null check.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio220392_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID makes the inflated layout keep its own id instead of taking one from the stub.
            musicControls.setInflatedId(View.NO_ID);
            View inflatedView = musicControls.inflate();
            if (inflatedView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setOnClickListener(this);
        }
        ImageButton repeatIcon = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        boolean fromConfigurationChanged;
        Bundle bundleState = savedInstanceState != null ? savedInstanceState : null;
        if (bundleState != null) {
            showingTrackInfo = bundleState.getBoolean(SHOWING_TRACK_INFO);
            lastBadUri = bundleState.getString(LAST_BAD_URI);
            trackInfoItem = bundleState.getParcelable(TRACK_INFO);
            // A saved trackInfoItem means a metadata lookup was under way, which here counts as a
            // configuration change.
            fromConfigurationChanged = (trackInfoItem != null);
            trackInfoTitle = bundleState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = bundleState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = bundleState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = bundleState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = bundleState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = bundleState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = bundleState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = bundleState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = bundleState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = bundleState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = bundleState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            fromConfigurationChanged = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // An AUTO_PLAY_TRACK extra asks for that position to start once the playlist and the
            // service are both ready.
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }
        autoPlayPending = false;
        // When the manager is not already loading, an expandable playlist is fetched through the
        // load service and arrives later by broadcast, while a fixed one is built from the
        // resource arrays at once. While the manager is loading, its pending broadcast will
        // deliver the list.
        if (!Audio220392_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio220392_track_types, R.array.Audio220392_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Get latest version of playlist JSON file.
                // But, if it hasn't been updated today then don't bother.
                long maxFileAge =
                        (showingTrackInfo || fromConfigurationChanged) ? 0 : ONE_DAY;
                startLoadService(maxFileAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = PLAYLIST_KEY;
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(Audio220392.this,
                        R.array.Audio220392_track_files,
                        R.array.Audio220392_track_titles,
                        R.array.Audio220392_track_descriptions,
                        R.array.Audio220392_track_types);
                // The built list carries the saved shuffle and repeat modes and this class's name
                // as its id, the same id that expandPlaylist uses.
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.playlistMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();
                this.playlist = trackBuilder.build();
                updatePlaylistView();
            }
        } else {
            // Load service is in process. Update may be needed after it completes.
            if (savedInstanceState == null) {
                // Only a fresh start works out expandability again; after recreation the values
                // restored above are kept.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio220392_track_types, R.array.Audio220392_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio220392_PlaylistManager.isExpanding(this)) {
                // Playlist is currently being expanded.
                startRefresh();
            }
        }

        // The following ensures that the volume control will always control this application's
        // stream, which is AudioManager.STREAM_MUSIC.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {

            lastRotation = display.getRotation();
        }
        // -1 makes applyColors take the foreground colour from the toolbar theme;
        // onToolbarSwatchReady can apply a given colour later.
        applyColors(-1);
    }

    /**
     * Builds the two managed dialogs. The result dialog's view is kept in trackInfoView so that
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset. Cancelling
     * the progress dialog cancels the lookup and removes the dialog, so the next showDialog builds
     * a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progressDialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GET_TRACK_INFO:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            Audio220392.this.removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is shown as a permanent action with its icon, or removed when sharing is
        // off.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only while needRefreshAction is set. Keeping the reference lets
        // startRefresh swap in the progress view, and a refresh requested before the menu existed
        // starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any lookup and drops the references to the item and the service before the base
        // class tears down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Share builds its text from the service when it is prepared,
     * otherwise from the list's current item, and falls back to the app name. Refresh saves the
     * scroll state and expands the playlist again. Repeat items act only with a playlist, and
     * unhandled items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            Audio220392.this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
                String extraText = "";
                // With a prepared service, its now-playing text is used unless it equals the
                // no_track string, and a cacheable current item adds its uri.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0) {
                        if (!nowPlaying.equals(getString(R.string.no_track))) {
                            extraText = getString(R.string.listening_to, nowPlaying);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isCacheable()) {
                            if (extraText.length() > 0) {
                                extraText += " ";
                            }
                            extraText += currentItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    int position = playlist.getCurrentIndex();
                    if (position != -1) {
                        extraText = getNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (extraText.length() == 0) {
                    String appName = AppInfo.getAppName(this, accentColor);
                    extraText = getString(R.string.listening_to, appName);
                }
                Intent msg = new Intent(Intent.ACTION_SEND);
                msg.setType("text/plain");
                msg.putExtra(Intent.EXTRA_TEXT, extraText);
                startActivity(msg);
                handled = true;
                break;
            case R.id.refresh:
                savePrefs();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        // Saves scroll and playback state each time the screen leaves the foreground.
        super.onPause();
        savePrefs();
        retainingInstance = false;
    }

    /**
     * Fills a managed dialog before it shows. In the result dialog, each section (artist, album,
     * year, stream status, description) is shown only when its text is non-empty. For the progress
     * dialog, the lookup for trackInfoItem starts here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        AudioItem track;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is filled only while showingTrackInfo is set; otherwise the dialog
                // keeps what it showed before.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText =
                            (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    View artistHeading =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine =
                            trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText =
                            (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading =
                            trackInfoView.findViewById(R.id.album_heading);
                    View albumLine =
                            trackInfoView.findViewById(R.id.album_line);
                    TextView albumText =
                            (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading =
                            trackInfoView.findViewById(R.id.year_heading);
                    View yearLine =
                            trackInfoView.findViewById(R.id.year_line);
                    TextView yearText =
                            (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText =
                            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading =
                            trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine =
                            trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText =
                            (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting makes the saved offset apply after the new text has been
                                // laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GET_TRACK_INFO:
                // Chooses the lookup by kind of track. Live streams query their status page over
                // the network unless that uri failed last time, assets are opened from the app's
                // assets, and anything else is read by uri. Results reach the UI through the
                // callbacks.
                track = trackInfoItem;
                if (track != null) {
                    if (track.type.isLive()) {
                        // It's a live stream. Do it over the network.
                        if (differsFromLastBadUri(track.uri)) {
                            trackInfoItem = track;
                            TrackInfoHtmlCallback callback =
                                    new TrackInfoHtmlCallback(Audio220392.this, track);
                            LiveMetadataTask task = new LiveMetadataTask(callback);
                            trackInfoTask = task;
                            task.execute(track.uri);
                        } else {
                            // Last getting metadata for a live stream was unsuccessful.
                            StreamInfo streamInfo = StreamInfo.empty();
                            showTrackInfo(track, streamInfo);
                        }
                    } else {
                        trackInfoItem = track;
                        TrackInfoFileCallback callback =
                                new TrackInfoFileCallback(Audio220392.this, track);
                        if (track.isAsset()) {
                            // It's an asset.
                            AssetMetadataTask assetMetadataTask = new AssetMetadataTask(callback);
                            trackInfoTask = assetMetadataTask;
                            try {
                                String assetUrl = track.uri;
                                // A dialog restored after a turn is prepared before the playlist
                                // has loaded again.
                                String folder = playlist != null ? playlist.folder : PLAYLIST_KEY;
                                if (folder != null && !"".equals(folder)) {
                                    assetUrl = folder + '/' + assetUrl;
                                }
                                // openFd throws IOException when the asset is missing or stored
                                // compressed; the failure runnable then shows the item's own title
                                // and description.
                                assetMetadataTask.execute(getAssets().openFd(assetUrl));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    // Posted rather than run inline, so removeDialog runs after
                                    // showDialog has finished with the dialog being prepared.
                                    handler.post(new TrackInfoFailure(Audio220392.this, track));
                                }
                            }
                        } else {
                            // Assume it's a file with an external url.
                            FileMetadataTask fileMetadataTask = new FileMetadataTask(callback);
                            trackInfoTask = fileMetadataTask;
                            fileMetadataTask.execute(track.uri);
                        }
                    }
                } else {
                    if (handler != null) {
                        // With no track to look up, the progress dialog is closed and only a toast
                        // is shown.
                        handler.post(new TrackInfoNotFound(Audio220392.this));
                    }
                }
                break;
            default:

                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        SubMenu subMenu;
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaylistMode mode = getShuffleMode();
                int itemId = mode == Playlist.PlaylistMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a ringtone, notification or alarm request after the permission prompt. The request
     * code is the event code that trySetAs passed. An empty result array (an interrupted request)
     * or a denial does nothing, and the pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case REQ_PERMISSIONS_SET_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAs(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQ_PERMISSIONS_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAs(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQ_PERMISSIONS_SET_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAs(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // When the screen returns with an expandable playlist, an EXPANDED status expands it again
        // and a SAVED status reloads the file with ONE_DAY as its maximum age; other statuses do
        // nothing.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio220392_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startLoadService(ONE_DAY);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state and the refresh flags that onCreate restores. trackInfoItem is
     * written only when set, because its presence marks an interrupted lookup; the scroll offset
     * is taken from the live dialog only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable(TRACK_INFO, trackInfoItem);
        }
        outState.putString(LAST_BAD_URI, lastBadUri);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshPending);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds to the audio service with the START action unless a bind is already under way,
     * registers each of the three local receivers once, and draws the player UI, which shows the
     * no-track state until the connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev540217.app699010.audio.action.START", null,
                    Audio220392.this,
                    AudioService.class);
            intent.putExtra("net.mivorio.dev540217.app699010.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev540217.app699010.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev540217.app699010.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev540217.app699010.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev540217.app699010.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev540217.app699010.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // Registered with LocalBroadcastManager, so only broadcasts sent through it inside
                // this app arrive.
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev540217.app699010.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev540217.app699010.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev540217.app699010.Audio220392.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev540217.app699010.Audio220392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev540217.app699010.Audio220392.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev540217.app699010.Audio220392.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev540217.app699010.Audio220392.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlayerUi();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless a save is already running, cancels
     * the cache sync, unbinds the service, unregisters the receivers, and drops cached views so
     * the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio220392_PlaylistManager.isSaving(this)) {
                savePlaylistFile();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            // unbindService also runs when a bind was only requested, because a pending
            // bindService has to be released too.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        stopRefresh();
    }

    /**
     * A backgroundColor of -1 means no swatch is available, and the controls keep their
     * background. Colours are applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            // The last swatch background is kept in toolbarColor and also painted behind the music
            // controls.
            toolbarColor = backgroundColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Sets audio_main as the layout; it holds the views that onCreate and the UI helpers look
        // up.
        setContentView(R.layout.audio_main);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; dismissing
     * without a button goes to onCancel.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClick,
                                      DialogInterface.OnCancelListener onCancel) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {

        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Turns a stream status result into the result dialog. The task and item are cleared at once
     * so a later rotation does not restart the lookup, and the rest is posted to the UI thread.
     * For real info the title gets the current song after a blank line, and the status text lists
     * online state, current and unique listeners, peak, maximum and bitrate, one per line.
     * StreamInfo.empty() is compared by reference and gives a dialog with just the title.
     */
    private void showTrackInfo(final AudioItem track, final StreamInfo streamInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String status = "";
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = track.title + lineSeparator + lineSeparator + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }
                        int resId = streamInfo.online != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline;
                        status = getString(resId);
                        status += lineSeparator;
                        status += getString(R.string.metadata_current_listeners,
                                streamInfo.currentListeners, streamInfo.uniqueListeners);
                        status += lineSeparator;
                        status += getString(R.string.metadata_peak_listeners,
                                streamInfo.peakListeners);
                        status += lineSeparator;
                        status += getString(R.string.metadata_max_listeners,
                                streamInfo.maxListeners);
                        status += lineSeparator;
                        status += getString(R.string.metadata_bitrate,
                                streamInfo.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                    }
                    trackInfoShoutcast = status;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio220392.this.showDialog(DIALOG_TRACK_INFO);
                    Audio220392.this.differsFromLastBadUri(track.uri);
                }
            });
        }
    }

    /**
     * Hears how a live stream's status page lookup ended.
     */
    static final class TrackInfoHtmlCallback implements LiveMetadataTask.ResultListener {

        /**
         * The callback writes into the owner's fields and keeps the owner reachable for as long as
         * the task holds the callback.
         */
        final Audio220392 owner;
        final AudioItem item;

        TrackInfoHtmlCallback(final Audio220392 owner, final AudioItem item) {
            super();
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onError(String uri, int code) {
            // Codes -3 and -1 both keep the uri in lastBadUri; any other code is ignored.
            switch (code) {
            case LiveMetadataTask.ERROR_NOT_STATUS:
                owner.lastBadUri = uri;
                break;

            case LiveMetadataTask.ERROR_NO_PAGE:
                owner.lastBadUri = uri;
                break;
            }
        }

        @Override
        public final void onResult(StreamInfo info) {
            // Hands the result to showTrackInfo, which posts the UI work.
            owner.showTrackInfo(item, info);
        }

    }

    /**
     * Shows the tags an asset or file lookup read.
     */
    static final class TrackInfoFileCallback implements TrackInfoListener {

        final Audio220392 owner;
        final AudioItem item;

        TrackInfoFileCallback(final Audio220392 owner, final AudioItem item) {
            super();
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {

            // Closes the progress dialog, clears the lookup state and fills the dialog fields from
            // the tags read. A null result leaves artist, album and year empty, which hides those
            // sections.
            owner.removeDialog(DIALOG_GET_TRACK_INFO);
            owner.trackInfoTask = null;
            owner.trackInfoItem = null;
            owner.trackInfoTitle = item.title;
            if (info != null) {
                owner.trackInfoArtist = info.artist;
                owner.trackInfoAlbum = info.album;
                owner.trackInfoYear = info.year;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";

            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.showDialog(DIALOG_TRACK_INFO);

        }

    }

    /**
     * Shows the item's own title and description when its asset could not be opened.
     */
    static final class TrackInfoFailure implements Runnable {

        final Audio220392 owner;
        final AudioItem item;

        TrackInfoFailure(final Audio220392 owner, final AudioItem item) {
            super();
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {

            // Closes the progress dialog and shows the result dialog with only the title and
            // description.
            owner.removeDialog(DIALOG_GET_TRACK_INFO);
            owner.trackInfoTask = null;
            owner.trackInfoItem = null;

            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";

            owner.trackInfoDescription = item.description;
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.showDialog(DIALOG_TRACK_INFO);

        }

    }

    /**
     * Tells that there was no track to look up.
     */
    static final class TrackInfoNotFound implements Runnable {

        final Audio220392 owner;

        TrackInfoNotFound(final Audio220392 owner) {
            super();
            this.owner = owner;
        }

        @Override
        public final void run() {
            // Closes the progress dialog and tells the user the info is not available.
            owner.removeDialog(DIALOG_GET_TRACK_INFO);

            Toast
                    .makeText(
                            owner,
                            R.string.unable_to_get_track_info,
                            Toast.LENGTH_LONG)
                    .show();
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String event = intent.getAction();
            if (!"net.mivorio.dev540217.app699010.SetRingtoneService.RINGTONE_SET".equals(event)) {
                "net.mivorio.dev540217.app699010.SetRingtoneService.ERROR".equals(event);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Handles playlist manager broadcasts. LOADED and EXPANDED replace the playlist, apply
            // the saved modes again, sync the service and redraw. NOT_LOADED starts an expansion
            // from resources, and an ERROR with status ERROR_EXPANDING stops the refresh spinner.
            String event = intent.getAction();
            if ("net.mivorio.dev540217.app699010.Audio220392.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(event)) {
                // Worked out before playlist is replaced. It is true when the service has no list
                // or one equal to the old list, and the service is then given the new list too.
                boolean isSamePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio220392_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // LOADED also writes the list back to the file and refreshes the player UI,
                    // restarting the blink when the service is paused on this list; EXPANDED does
                    // neither but stops the spinner.
                    savePlaylistFile();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkController != null) {
                                    blinkController.start();
                                }
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev540217.app699010.Audio220392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(event)) {
                expandPlaylist();
            } else if ("net.mivorio.dev540217.app699010.Audio220392.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(event)) {
                boolean isSamePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio220392_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefresh();
            } else if (!"net.mivorio.dev540217.app699010.Audio220392.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(event)
                    && "net.mivorio.dev540217.app699010.Audio220392.PlaylistManager.broadcast.ERROR".equals(event)) {

                // Reached only for ERROR; PLAYLIST_SAVED broadcasts pass this chain with no
                // action. The status extra must name a PlaylistStatus constant, or valueOf throws.
                String reason = intent.getStringExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.STATUS");
                if (reason != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(reason);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /* Receiving broadcasts from AudioService */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Updates this screen from AudioService broadcasts only while the service holds this
            // list; broadcasts about another list are dropped.
            String event = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("net.mivorio.dev540217.app699010.broadcast.STATE_CHANGED".equals(event)) {
                // The STATE extra must name an AudioService.PlaybackState constant; a missing or
                // unknown name makes valueOf throw.
                String stateName = intent.getStringExtra("net.mivorio.dev540217.app699010.extra.STATE");
                intent.getIntExtra("net.mivorio.dev540217.app699010.extra.PLAYER_TYPE", 0);
                // Preparing shows the pause button and resets time and bar. Stopped resets them,
                // shows play and blanks a real title. Playing redraws the whole player, which
                // restarts the progress loop. Paused shows play and starts the time display
                // blinking.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayControls(false);
                        stopBlink();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayControls(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayControls(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after any state change so their markers follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev540217.app699010.broadcast.POSITION_CHANGED".equals(event)) {
                // Position updates apply only while the seek bar is held, which is between onStart
                // and onStop.
                if (seekBar != null) {
                    int position =
                            intent.getIntExtra("net.mivorio.dev540217.app699010.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev540217.app699010.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(event)) {
                String nowPlayingText =
                        intent.getStringExtra("net.mivorio.dev540217.app699010.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track string; while the service is stopped, a real title
                // is blanked instead of showing the new text.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (!"net.mivorio.dev540217.app699010.broadcast.TRACK_CHANGED".equals(event)
                    && "net.mivorio.dev540217.app699010.broadcast.ERROR".equals(event)) {
                // Player encountered an error.
                String errorMessage =
                        intent.getStringExtra("net.mivorio.dev540217.app699010.extra.ERROR_MESSAGE");
                // ERROR shows the message in the title line; TRACK_CHANGED is ignored.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache service's per-track states in line with the files on disk and with the
     * player, then redraws the list if anything changed. activity must be set before execute, and
     * each loop stops early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio220392 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isQueueEnabled();
                if (this.activity.audioService != null) {
                    // When the service holds another list the current item is AudioItem.empty().
                    // currentTrack is only used together with samePlaylist, so such rows are never
                    // marked as playing.
                    boolean samePlaylist =
                            this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean currentTrack = item.isSameAs(currentItem);

                        // Check for status change based on the cached files.
                        if (this.activity.cacheService.hasItem(url)) {
                            CacheItem cacheItem = this.activity.cacheService.getItem(url);
                            // A cached item whose file is gone, or with caching off, becomes
                            // uncached. A DOWNLOADED item becomes cached when its file exists and
                            // goes back to NONE otherwise, and either way a change is reported.
                            if (cacheItem.cached) {
                                boolean fileAvailable = cacheEnabled && this.activity.cacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(this.activity.cacheService.getFilePath(
                                        cacheItem.fileName)).exists();
                                if (!fileAvailable) {
                                    this.activity.cacheService.setCached(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileAvailable = cacheEnabled && this.activity.cacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(this.activity.cacheService.getFilePath(
                                        cacheItem.fileName)).exists();
                                if (fileAvailable) {
                                    this.activity.cacheService.setCached(url, true);
                                } else {
                                    this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // Check for status change based on current download state.
                            CacheItem.CacheState current = cacheItem.state;
                            // With queuing on, QUEUED items that can be cached are queued with the
                            // service again. Otherwise a PLAYING or STREAMING marker left on a row
                            // that is not the current track becomes STOPPED.
                            if (queueEnabled && current == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLive()) {
                                    this.activity.cacheService.enqueueDownload(item.uri);
                                }
                            } else {
                                boolean playing = current == CacheItem.CacheState.PLAYING
                                        || current == CacheItem.CacheState.STREAMING;
                                if (playing && (!samePlaylist || !currentTrack)) {
                                    this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // Check for status change for currently playing track.
                        if (samePlaylist && currentTrack) {
                            // The current track gets STREAMING or PLAYING while the service plays
                            // and PAUSED while it is paused; a stopped service leaves its state as
                            // it is.
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (this.activity.audioService.isPaused()) {
                                this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and rows the cache service does
                    // not know are skipped.
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;

                        // Check for status change based on the cached files.
                        if (!this.activity.cacheService.hasItem(url)) {
                            continue;
                        }
                        CacheItem cacheItem = this.activity.cacheService.getItem(url);
                        if (cacheItem.cached) {
                            boolean fileAvailable = cacheEnabled
                                    && this.activity.cacheService != null
                                    && cacheItem.fileName != null
                                    && cacheItem.fileName.length() > 0
                                    && new File(this.activity.cacheService.getFilePath(
                                    cacheItem.fileName)).exists();
                            if (!fileAvailable) {
                                this.activity.cacheService.setCached(url, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean fileAvailable = cacheEnabled && this.activity.cacheService != null
                                    && cacheItem.fileName != null
                                    && cacheItem.fileName.length() > 0
                                    && new File(this.activity.cacheService.getFilePath(
                                    cacheItem.fileName)).exists();
                            if (fileAvailable) {
                                this.activity.cacheService.setCached(url, true);
                            } else {
                                this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }
            // The Boolean tells onPostExecute whether to redraw.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread; a cancelled task or an unchanged result skips the redraw.
            Boolean changedResult = (Boolean) result;
            if (!this.isCancelled() && changedResult) {
                if (this.activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
