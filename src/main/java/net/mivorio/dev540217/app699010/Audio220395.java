package net.mivorio.dev540217.app699010;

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
import android.content.res.AssetFileDescriptor;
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

public class Audio220395 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    private static boolean fallbackEnabled = true;
    /**
     * Shared by every instance of the screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Background colour from the last toolbar swatch whose background was not -1, painted behind
     * the music controls.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, so it can
     * be saved under "StatusText" and shown again. Several checks compare it with the no_track
     * string to decide whether to overwrite it.
     */
    private String currentStatusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Almost every use checks
     * it for null first, because clicks and broadcasts can arrive before the bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared only by cacheConnection.
     */
    private boolean cacheBound;
    /**
     * Cache service taken from cacheConnection. Context-menu cache actions call it directly when
     * it is set, and otherwise send the same request to AudioCacheService as a started-service
     * intent.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * onStop cancels it and drops the reference, so a sync never outlives the visible screen.
     */
    private Audio220395.CacheSyncTask cacheSyncTask;
    /**
     * Content view of managed dialog 2. onCreateDialog inflates it, onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info description. It is saved across a restart and reapplied
     * after layout in onPrepareDialog; it is reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * These fields hold the text shown in dialog 2. The stream, file and callback paths set them,
     * and instance state saves and restores them, so the dialog can be rebuilt after a
     * configuration change without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while progress dialog 3 is up. onPrepareDialog(3)
     * starts the fetch from it, and it is saved as "GettingTrackInfo" so a restarted screen can
     * resume the request.
     */
    AudioItem pendingItem;
    /**
     * Metadata task now running, of any of the three kinds. Cancelling dialog 3 or destroying the
     * screen cancels it; a finished fetch sets it to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream URI whose last metadata fetch failed. onPrepareDialog skips a new fetch for that same
     * URI and shows empty stream info instead. Being volatile, a write made on another thread is
     * seen by later reads.
     */
    volatile String lastBadUri;
    /**
     * True when Playlist.isExpandable says the resource arrays must go through the playlist
     * manager. This flag chooses the load path in onCreate and enables the save in onStop and the
     * reload in onRestart.
     */
    private boolean isPlaylistExpandable;
    /**
     * When set, the next refreshList or service connection plays track 0, but only if that would
     * not interrupt other playback. Both consumers clear it.
     */
    private boolean reloadPending;
    /**
     * Set while the framework retains a non-configuration instance; onPause sets it false again.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item. While the playlist expands, its action view becomes a progress spinner;
     * it is null when the menu does not exist yet or the refresh action is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the spinner was wanted before the menu existed. onCreateOptionsMenu applies it
     * once the item is available, and instance state saves it.
     */
    private boolean startProgressBarWhenActionReady;
    /**
     * Keeps the refresh item in the options menu; only expandable playlists set it.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is up or should be rebuilt. The dialog's OK and cancel
     * handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist. After onServiceConnected it may be the very object the service
     * holds, so changes to one appear in the other.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheInterface cacheInterface;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The value -1 means unresolved; onCreate fills it with the app accent colour. It is passed to
     * AppInfo.getAppName when share text falls back to the app name.
     */
    int themeColor = -1;
    /**
     * Pending ringtone request across the permission dialogs: the request code is the context-menu
     * group (1 ringtone, 2 notification, 3 alarm) and the item index is the playlist index. Both
     * are -1 when nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionItemIndex = -1;
    /**
     * Refreshed from podcast preferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast that is reused, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Tint for play, pause, previous, next, times and title, and for an active shuffle or repeat
     * indicator. applyToolbarColors replaces the default.
     */
    private int iconColor = 0xDFFFFFFF;
    /**
     * Tint for shuffle and repeat indicators in their inactive state, derived from iconColor in
     * applyToolbarColors.
     */
    private int indicatorColor = 0xDFFFFFFF;

    /**
     * The two flags together track the bind. bindRequested is set when bindService is called and
     * serviceBound when the connection arrives. onStop unbinds if either is set, so a bind still
     * pending is also released, and then clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These four flags gate the long-press menu entries: the first three add the ringtone,
     * notification and alarm groups, and shareAllowed adds the share group. onContextItemSelected
     * checks them again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Phase of the blinking current-time text; each blinker tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it from the metadata
     * callbacks run there and may touch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra; -1 means none. The first of refreshList
     * and onServiceConnected that can act on it uses it once and resets it.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is reached through the reference the binder carries; the null checks
            // below allow for it being absent.
            Audio220395.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audio220395.this.serviceBound = true;
            // Redraws the controls from the service at once, before any broadcast arrives.
            Audio220395.this.updateServiceState();
            // A service paused on this playlist gets the blinking time text at once, the same as a
            // Paused broadcast would produce.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // This step reconciles the two playlists. If the service already holds a non-empty
            // copy of this playlist, the screen and the adapter adopt the service's object so both
            // share index and state. If the service holds nothing or an empty list, it receives
            // ours. A different non-empty playlist in the service is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // The playlist hand-overs in this file follow each setPlaylist with
                        // startIndex 0 and setAutoPlay(false).
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                if (autoPlayTrack >= 0) {
                    // As in refreshList, it never starts over something already playing.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    // Reset even when nothing was played, so the intent's track is tried only
                    // once.
                    autoPlayTrack = -1;
                    reloadPending = false;
                } else if (reloadPending) {
                    playTrack(0);
                    reloadPending = false;
                }
            }

            // Reached on every connection, whether or not a playlist exists yet.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last value.
            Audio220395.this.serviceBound = false;
        }
    };
    /**
     * Connection for the cache service. On connect it stores the service, then passes it two data
     * file names for the current file and a preload.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio220395.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio220395.this.cacheBound = true;
            Audio220395.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Audio220395.this.audioCacheService.preloadFile("Audio220395_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio220395.this.cacheBound = false;
            Audio220395.this.cacheInterface = null;
        }
    };
    /**
     * Each tick flips currentTimeView between visible and invisible. With blinkVisible false the
     * first tick hides the text and sets the flag; the next shows it and clears the flag.
     * startBlinking starts it when playback pauses, and stopBlinking ends it with the text forced
     * visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Before the time view has been looked up, a tick does nothing and the phase does not
            // change.
            if (Audio220395.this.currentTimeView != null) {
                int visibility;
                TextView view;
                if (Audio220395.this.blinkVisible) {
                    view = Audio220395.this.currentTimeView;
                    visibility = View.VISIBLE;
                } else {
                    view = Audio220395.this.currentTimeView;
                    visibility = View.INVISIBLE;
                }

                view.setVisibility(visibility);
                Audio220395.this.blinkVisible = !Audio220395.this.blinkVisible;
            }
        }
    });
    /**
     * Progress ticker. Each run copies the service position to the seek bar and the time text,
     * then posts itself again 1000 ms later only while the service is playing. The chain therefore
     * ends by itself on pause or stop, and updateServiceState starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio220395.this.audioService != null) {
                if (Audio220395.this.seekBar != null) {
                    int position = Audio220395.this.audioService.getCurrentPosition();
                    // The value -1 means no position is known. The bar still receives it, and the
                    // text shows "0:00".
                    if (position != -1) {
                        Audio220395.this.seekBar.setProgress(position);
                        Audio220395.this.setCurrentTimeText(formatTime(position));
                    } else {
                        Audio220395.this.seekBar.setProgress(position);
                        Audio220395.this.setCurrentTimeText("0:00");
                    }

                    if (Audio220395.this.audioService.isPlaying()) {
                        Audio220395.this.seekBar.postDelayed(Audio220395.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text "listening to" for one item. A title gets a parenthesised list of
     * whichever of artist, album and year exist, joined by ", ". For example, title "Song", artist
     * "A" and year "1999" give "Song (A, 1999)"; title "Song" and year "1999" alone give "Song
     * (1999)". Cacheable items add their URI after a space. With no title the URI is used, and
     * with neither the format string is filled with an empty string.
     */
    private String formatTrackText(AudioItem item) {
        String text = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                StringBuilder sb;
                // Without artist, album or year, the title is used bare, with no parentheses.
                if (hasArtist || hasAlbum || hasYear) {
                    String title = itemTitle + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }

                        if (hasYear) {
                            sb = new StringBuilder();
                            title = sb.append(title).append(", ").append(year).toString();
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            sb = new StringBuilder();
                            title = sb.append(title).append(year).toString();
                        }
                    } else {
                        title = title + album;
                        if (hasYear) {
                            sb = new StringBuilder();
                            title = sb.append(title).append(", ").append(year).toString();
                        }
                    }

                    itemTitle = title + ")";
                }

                // Only cacheable items expose their URI in the shared text.
                if (item.isCacheable()) {
                    text = (itemTitle.length() > 0 ? itemTitle + " " : itemTitle) + item.uri;
                } else {
                    text = itemTitle;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // The result always goes through the listening_to format string, even when text is empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * Entry point for ringtone, notification and alarm requests once write-settings access is
     * known. type is the context-menu group (1, 2 or 3) and position the playlist index. Both are
     * parked in permissionRequestCode and permissionItemIndex so a storage-permission result can
     * finish the request later.
     */
    private void setRingtoneWithPermission(final int type, final int position) {
        this.permissionRequestCode = type;
        this.permissionItemIndex = position;
        // This check comes second, after write-settings access. Without storage permission, a
        // rationale dialog comes first when the system advises one; otherwise the system is asked
        // directly, with the group number as request code.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only the positive
                        // button asks the system, and it reuses the group number as the request
                        // code so onRequestPermissionsResult can tell the three types apart.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio220395.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                                return;
                            default:
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                    }
                });
                return;
            }
            // The answer comes to onRequestPermissionsResult under code 1, 2 or 3, which then
            // reads permissionItemIndex.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // With permission held, the menu group is mapped to a RingtoneManager type. Group 3
        // becomes TYPE_ALARM, whose value is 4, so setRingtone never sees 3 from here.
        switch (type) {
            case 1:
                this.setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // The request is finished, so nothing may be pending for a later permission result.
        this.permissionRequestCode = -1;
        this.permissionItemIndex = -1;
    }

    /**
     * Asks the playlist manager service to load this screen's playlist file. maxAgeMillis goes
     * along as the maximum age extra; callers pass 86400000, which is 24 hours, or 0. The outcome
     * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev540217.app699010.Audio220395.PlaylistManager.action.LOAD", null, this, Audio220395_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.FILENAME", "Audio220395_playlist.json");
        intent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * One listener serves both buttons, so each caller tells them apart with the which argument.
     * Back or an outside tap reaches onCancel instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Fills the track-info fields for a live stream. A null info, or the value StreamInfo.empty()
     * returns (compared by reference), leaves only the item title. Otherwise the title gets a
     * blank line and the current song, and the stream section gets five lines: online status,
     * current and unique listeners, peak, maximum and bitrate. Artist, album and year are cleared
     * because stream info does not supply them.
     */
    private void setTrackInfoFromStream(AudioItem item, StreamInfo info) {
        String shoutcastText;
        if (info != null && info != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Posts the dialog change to the handler, so a callback from any thread ends up showing the
     * dialog on the main thread. The progress dialog is removed before info dialog 2 is shown.
     * Task and pending item are cleared first, so a save made before the post runs does not record
     * a finished fetch as pending.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfoFromStream(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBadUri(item.uri);
                }
            });
        }
    }

    // values holds title, artist, album and year; null when no metadata could be read
    private void showFileTrackInfo(AudioItem item, String[] values) {
        removeDialog(3);
        // The tag title wins only when it is non-empty. Missing slots become empty strings: values
        // {"", "A"} give the item title, artist "A", and empty album and year.
        trackInfoTitle = values != null && values.length > 0 && values[0] != null && values[0].length() > 0
                ? values[0] : item.title;
        trackInfoArtist = values != null && values.length > 1 ? values[1] : "";
        trackInfoAlbum = values != null && values.length > 2 ? values[2] : "";
        trackInfoYear = values != null && values.length > 3 ? values[3] : "";
        trackInfoShoutcast = "";
        trackInfoDescription = item.description;
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(2);
    }

    /**
     * Sequential mode draws the shuffle icon in the inactive indicator colour. Shuffle mode keeps
     * the current drawable and tints it with iconColor. Any other mode falls back to the inactive
     * look.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;
                case SHUFFLE:
                    color = iconColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on this screen's playlist and on the service's, if it holds one. Each is
     * reshuffled when shuffle is turned on, but the service's list only when its order differs
     * from ours or when we have no playlist. The mode is then saved by name and an optional toast
     * is shown.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String message) {
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored as the enum name, which getShuffleMode reads back with valueOf. commit
                // writes synchronously, so a following read sees the new value.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive colour. ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both tinted with the active colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = iconColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = iconColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode goes to the service first, then this playlist, then the indicator and preferences.
     * A playlist from the manager later takes the saved mode through getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pause is shown only when the service is playing this screen's playlist; otherwise play is
     * shown, so exactly one of the pair is visible. The buttons are looked up lazily because the
     * controls come from a ViewStub.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * A null URL counts as not differing, so a live item without a URI skips the fetch and shows
     * empty info.
     */
    private boolean differsFromLastBadUri(String url) {
        return url != null && !url.equals(lastBadUri);
    }

    /**
     * False unless the cache service is bound and a non-empty file name is given; otherwise it
     * checks the file at the path the service reports.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Stores the pending ringtone request, then offers the system screen for modifying system
     * settings for this package. The result comes back to onActivityResult with request code 50,
     * which continues the request if access was granted. Declining or cancelling clears the
     * pending request.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        this.permissionRequestCode = type;
        this.permissionItemIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.mivorio.dev540217.app699010"));
                        Audio220395.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        });
    }

    /**
     * Empty or null text is ignored.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping its current track. Callers have
     * already stored it in this.playlist. If the service holds a playlist that does not match ours
     * and is not the same playlist as the new one, the service keeps its own and nothing is handed
     * over. Otherwise the new list's current index is taken from the service's index when that
     * index still points at the service's current item, or else is found by item and then by URI.
     * For example, if the current item now sits at position 5, the new list's index becomes 5.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.sync runs before the comparisons.
                Playlist.sync();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // A stale service index, one that no longer matches the service's current
                    // item, is replaced by a search in the new list; not finding the item leaves
                    // -1.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, so the adapter and
                // savePrefs report what the service is doing.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * A foregroundColor of -1 means that no swatch colour is known. Then iconColor becomes the
     * toolbar theme's primary text colour, or keeps its previous value if the theme attribute does
     * not resolve. indicatorColor is the theme's secondary colour derived from iconColor, or
     * iconColor itself. Every control found is then tinted, and any view not present is skipped.
     */
    private void applyToolbarColors(int foregroundColor) {
        if (foregroundColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                foregroundColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, themeResId));
                this.iconColor = foregroundColor;
            }
        } else {
            this.iconColor = foregroundColor;
        }

        this.indicatorColor = this.iconColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeResId), this.iconColor);
        }

        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.iconColor);
        }

        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.iconColor);
        }

        imageView = (ImageView) this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.iconColor);
        }
    }

    /**
     * index is the playlist index and type is the ringtone type (1
     * ringtone, 2 notification sound, 4 alarm sound). Type 3 reaches getRingtoneTypeName on the
     * error paths and throws there.
     */
    private void setRingtone(int index, int type) {
        // Only the "mounted" state lets the request through; anything else gets a toast naming the
        // ringtone type.
        String state = Environment.getExternalStorageState();
        if ("mounted".equals(state)) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }

                if (item != null) {
                    // Live streams cannot become ringtones of any type.
                    if (item.type.isLive()) {
                        String typeName = getRingtoneTypeName(type);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, its playlist folder and the type go to SetRingtoneService,
                        // which reports back through the broadcasts SetRingtoneReceiver listens
                        // for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev540217.app699010.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev540217.app699010.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("net.mivorio.dev540217.app699010.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both time setters look their view up lazily and skip silently when the layout does not
     * contain it.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Makes track the current index and, when the adapter has an item there and the service
     * exists, hands the playlist over and sends the play action with the index. Clearing
     * trackTitleView makes the next updateServiceState pass its null check and show the service's
     * now-playing text. If the connection has not arrived yet, the same intent is also used to
     * bind.
     */
    private void playTrack(int track) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(track);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(track);
        }

        // Without a service nothing plays, but the index chosen above stays set on the playlist.
        if (item != null && this.audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev540217.app699010.extra.TRACK_INDEX", track);
            this.startService(intent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateServiceState();
            }
        }
    }

    /**
     * Produces "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps RingtoneManager types 1, 2 and 4 to display names.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                return getString(resId);
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                return getString(resId);
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                return getString(resId);
        }
    }

    /**
     * The text is stored before the view lookup, so it survives when the view is missing.
     */
    private void setTrackTitle(String text) {
        currentStatusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Starts a full rebuild of the playlist through the manager. A fresh playlist with this
     * screen's folder, saved modes and class-name id is published as the manager's current
     * playlist before the service starts, because the manager expands into that object. The four
     * resource arrays and the file name go in the intent, with saving afterwards. The spinner
     * starts at once, and PLAYLIST_EXPANDED or an ERROR broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev540217.app699010.Audio220395.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio220395_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio220395/playlist_699010_540217_220395";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio220395_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.FILES_RES_ID", R.array.Audio220395_track_files);
        intent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio220395_track_titles);
        intent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio220395_track_descriptions);
        intent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio220395_track_types);
        intent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.FILENAME", "Audio220395_playlist.json");
        intent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshAction();
    }

    /**
     * Builds the adapter on the first call and later only swaps its playlist, then scrolls to the
     * row savePrefs stored. Pending playback runs only when it would not interrupt anything: the
     * service must be stopped, or paused on a different playlist. For example, a service paused on
     * this same playlist leaves it alone, but autoPlayTrack is still consumed.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio220395));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Neither an auto-play track nor a reload is pending, so playback is left as it
                // is.
                if (!reloadPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            reloadPending = false;
        }
    }

    /**
     * Shuffle and repeat modes live in this named file. Scroll position, player state and current
     * track go to getPreferences, a separate per-activity file.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("net.mivorio.dev540217.app699010.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A missing key yields "OFF", so the fallbacks to the playlist and the service run only when
     * preferences are unavailable. A stored name that is not a RepeatMode constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.RepeatMode mode;
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Works like getRepeatMode, with SEQUENTIAL as the default, and valueOf throws on an unknown
     * stored name in the same way.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.PlaylistMode mode;
        if (preferences != null) {
            mode = Playlist.PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.playlistMode;
            }
            if (audioService != null) {
                return audioService.getPlaylistMode();
            }
            mode = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves the first fully visible row as "listIndex", using 0 when no row is fully visible,
     * along with the playback state name and current index. Without a layout manager nothing is
     * written, including the playlist fields.
     */
    private void savePrefs() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds this screen's playlist, whether it is playing, paused or
     * stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 the setting needs no runtime grant, so it always counts as writable.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony being present; only PHONE_TYPE_NONE reports
     * false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows the spinner now if the menu item exists; otherwise records that onCreateOptionsMenu
     * must show it.
     */
    private void updateRefreshAction() {
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        startProgressBarWhenActionReady = startWhenReady;
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Also clears the deferred flag, so a menu built later shows no spinner.
     */
    private void stopRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressBarWhenActionReady = false;
    }

    /**
     * Redraws every control from the service. The seek bar is looked up again each time because
     * onStop drops it. When the service holds this playlist, the bar is enabled and, once the
     * service is prepared, gets its maximum, position, total time and progress ticker, and the
     * seek listener is attached. Otherwise everything is reset to "no track", blinking stops and
     * the list is redrawn.
     */
    private void updateServiceState() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when none is shown or it reads no_track, so a
                    // broadcast title or error message is not overwritten.
                    if (trackTitleView == null || currentStatusText == null || currentStatusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the one-second chain in progressRunnable, which stops by itself when
                    // playback stops.
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only drags by the user move playback, and only while the service still
                        // holds this playlist; the time text follows the thumb in either case.
                        if (fromUser && Audio220395.this.audioService != null) {
                            if (Audio220395.this.isCurrentPlaylistPlaying()) {
                                Audio220395.this.audioService.seekTo(progress);
                            }
                            Audio220395.this.setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // The service is absent or holds another playlist, so the controls cannot reflect this
            // screen.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Publishes this playlist as the manager's current one, then asks it to write the JSON file;
     * the manager answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev540217.app699010.Audio220395.PlaylistManager.action.SAVE", null,
                this, Audio220395_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.FILENAME", "Audio220395_playlist.json");
        Audio220395_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops only once the time view exists and forces it visible, since the blinker may stop
     * during a hidden phase.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position means no valid row.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * The long-press menu encodes the action in the group id (6 info, 1 ringtone, 2 notification,
     * 3 alarm, 4 share) and the playlist position in the item id, and onContextItemSelected reads
     * both back. Ringtone also needs telephony, and info needs a non-null item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio220395_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Candidate parent screens come from the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the system settings screen opened by requestWriteSettingsPermission. If
        // access is now granted and a request is pending, it continues to the storage check;
        // otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.permissionItemIndex != -1) {
                    this.setRingtoneWithPermission(this.permissionRequestCode, this.permissionItemIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.permissionItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this screen's playlist to the service and starts its current index (0
            // with no playlist), replacing whatever the service held.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev540217.app699010.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev540217.app699010.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only when it holds this playlist. Otherwise
                // only the local current index moves and the list redraws, and nothing starts
                // playing.
                if (this.isCurrentPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isCurrentPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between sequential and shuffle. The repeat button
                // cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
                if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.PlaylistMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 carries no playlist position, so the menu item is passed to the
        // superclass.
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                int changed = 0;
                // Within the inner switch, "break groups" leaves both switches and reaches the
                // final "return true". A plain break, as in cases 11, 14 and 15, instead ends on
                // the analytics calls below that switch.
                groups:
                switch (groupId) {
                    // Groups 1 to 3 first need system-settings write access; without it the
                    // request is parked and the settings screen is offered.
                    case 1:
                        if (ringtoneAllowed) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(1, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(2, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(3, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    // Share sends the formatted track text as plain text, or the app name wrapped
                    // in listening_to when that text is empty.
                    case 4:
                        if (shareAllowed) {
                            if (this.playlist != null) {
                                AudioItem selected = this.playlist.getItem(itemId);
                                if (selected != null) {
                                    String text = formatTrackText(selected);
                                    String shareText = text.length() == 0
                                            ? getString(R.string.listening_to, AppInfo.getAppName(this, themeColor)) : text;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default: {
                        Intent downloadIntent;
                        Intent serviceIntent;
                        switch (groupId) {
                            // Download-then-play for a cacheable, non-live item. A PendingIntent
                            // is built that plays this index in AudioService, carrying the
                            // playlist id, the manager's action prefix, the title and a nested
                            // PendingIntent that reloads the playlist file. The cache service
                            // fires it once the download is done. Each PendingIntent gets its own
                            // IdGenerator request code, because the system reuses a PendingIntent
                            // whose request code and intent match, ignoring extras.
                            case 11:
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null && selected.isCacheable() && !selected.type.isLive()) {
                                        int requestCode = IdGenerator.next();
                                        Playlist currentPlaylist = this.playlist;
                                        String title = selected.title;
                                        Intent playIntent = new Intent("net.mivorio.dev540217.app699010.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        playIntent.putExtra("net.mivorio.dev540217.app699010.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("net.mivorio.dev540217.app699010.extra.PLAYER_TYPE", 0);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("net.mivorio.dev540217.app699010.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }
                                        playIntent.putExtra("net.mivorio.dev540217.app699010.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio220395_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("net.mivorio.dev540217.app699010.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Audio220395_PlaylistManager.createLoadIntent(this, "Audio220395_playlist.json");
                                        playIntent.putExtra("net.mivorio.dev540217.app699010.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (playPendingIntent != null) {
                                            // A bound cache service takes the download directly;
                                            // otherwise a DOWNLOAD intent with autoplay on starts
                                            // the service.
                                            if (audioCacheService != null) {
                                                audioCacheService.download(selected.uri, false, true, playPendingIntent);
                                                break;
                                            }
                                            Intent cacheIntent = new Intent("net.mivorio.dev540217.app699010.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            cacheIntent.putExtra("net.mivorio.dev540217.app699010.extra.FROM_URI", selected.uri);
                                            cacheIntent.putExtra("net.mivorio.dev540217.app699010.extra.AUTOPLAY", true);
                                            cacheIntent.putExtra("net.mivorio.dev540217.app699010.extra.AUTOPLAY_INTENT", playPendingIntent);
                                            startService(cacheIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break groups;
                            // Queues a download without playback, under the same cacheable,
                            // non-live rule.
                            case 12:
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null && selected.isCacheable() && !selected.type.isLive()) {
                                        if (audioCacheService != null) {
                                            audioCacheService.enqueueDownload(selected.uri);
                                            return true;
                                        }
                                        downloadIntent = new Intent("net.mivorio.dev540217.app699010.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("net.mivorio.dev540217.app699010.extra.FROM_URI", selected.uri);
                                        downloadIntent.putExtra("net.mivorio.dev540217.app699010.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            // Cancelling needs the bound cache service; with no binding the menu
                            // item does nothing.
                            case 13:
                                if (this.playlist != null && audioCacheService != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null) {
                                        audioCacheService.cancelDownload(selected.uri);
                                        return true;
                                    }
                                }
                                break groups;
                            case 14:
                            case 15:
                                playTrack(itemId);
                                break;
                            case 16:
                                // Pause and stop act only on the track the service is currently on
                                // in this playlist.
                                if (audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);
                                    serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(serviceIntent);
                                    return true;
                                }
                                break groups;
                            case 17:
                                if (audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);
                                    serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(serviceIntent);
                                    return true;
                                }
                                break groups;
                            // Restart from the beginning. The current track is also rewound in the
                            // service, and the stored cache progress under the item's key is reset
                            // to 0 when the cache service is bound. changed records that something
                            // was reset, so the list redraws.
                            case 18:
                                if (audioService != null && this.playlist != null) {
                                    if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        audioService.startIndex = 0;
                                        audioService.setAutoPlay(false);
                                        audioService.seekTo(0);
                                        if (audioCacheService != null) {
                                            audioCacheService.updateProgress(this.playlist.getItemKey(itemId), 0);
                                        }
                                        changed = 1;
                                    } else if (audioCacheService != null) {
                                        audioCacheService.updateProgress(this.playlist.getItemKey(itemId), 0);
                                        changed = 1;
                                    }
                                    if (changed != 0) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            // Deletes the cached copy, directly or through a DELETE intent when
                            // the cache service is not bound.
                            case 19:
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.deleteItem(selected.uri);
                                            return true;
                                        }
                                        downloadIntent = new Intent("net.mivorio.dev540217.app699010.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("net.mivorio.dev540217.app699010.extra.FROM_URI", selected.uri);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
            } else if (this.playlist != null) {
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    selected.type.isLive();
                    // The selected item is parked before dialog 3 is shown, because
                    // onPrepareDialog(3) starts the metadata fetch from pendingItem.
                    pendingItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio220395_activity_title);
        // The music controls come from a ViewStub, so every control is looked up only after
        // inflation. A null inflate result hides the stub.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) this.findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) this.findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Row changes do not alter the RecyclerView's own size, which fixed size tells it.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeColor == -1) {
            this.themeColor = AppInfo.getAccentColor(this);
        }

        boolean restoringTrackInfo;
        // Restores dialog state, status text and refresh flags. A pending fetch counts as
        // restoring track info, because dialog 3 will reappear and restart it.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadUri = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.currentStatusText = bundle.getString("StatusText");
            if (this.currentStatusText != null) {
                this.setTrackTitle(this.currentStatusText);
            }

            this.startProgressBarWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.isPlaylistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // A value of -1 means no auto-play was asked for.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared here, so no reload is pending until something sets it.
        this.reloadPending = false;
        // When the manager is not already loading, the playlist is either built directly from
        // resources and shown at once, or requested from the manager, with the refresh menu
        // enabled. The maximum age is one day, or 0 while an info dialog is shown or being
        // restored.
        if (!Audio220395_PlaylistManager.isLoading(this)) {
            this.isPlaylistExpandable = Playlist.isExpandable(this, R.array.Audio220395_track_types, R.array.Audio220395_track_files);
            if (this.isPlaylistExpandable) {
                this.needRefreshAction = true;
                this.loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio220395/playlist_699010_540217_220395";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio220395_track_files, R.array.Audio220395_track_titles,
                        R.array.Audio220395_track_descriptions, R.array.Audio220395_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.playlistMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.id = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshList();
            }
        } else {
            // A load already in progress answers by broadcast. Expandability is recomputed only on
            // a fresh start, because a restored bundle already carries it, and the spinner resumes
            // if the manager is expanding.
            if (bundle == null) {
                this.needRefreshAction = this.isPlaylistExpandable = Playlist.isExpandable(this, R.array.Audio220395_track_types,
                        R.array.Audio220395_track_files);
            }

            if (Audio220395_PlaylistManager.isExpanding(this)) {
                this.updateRefreshAction();
            }
        }

        // With STREAM_MUSIC the hardware volume keys adjust music volume
        // on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The rotation is recorded once at creation.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // The theme-derived colours stay until onToolbarSwatchReady supplies swatch colours.
        this.applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track-info view, whose sections onPrepareDialog fills; closing it either
        // way clears showingTrackInfo. Dialog 3 is the indeterminate progress shown while metadata
        // loads.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling with a task running stops it and removes the dialog, so the
                        // next show builds it afresh through onCreateDialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share appears as an action icon when there is room; otherwise it is removed from the
        // menu.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists, and a spinner asked for before
        // the menu existed is applied now.
        if (needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressBarWhenActionReady) {
                this.updateRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The metadata task is cancelled and the service reference dropped, so nothing here calls
        // the service after destruction.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // With this screen's menu, this entry always shows the "no current track" toast.
            case R.id.goto_current_track: {
                String message = this.getString(R.string.no_current_track);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Saves the scroll position and track before a rebuild, which replaces the
                // playlist.
                this.savePrefs();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The repeat entries take effect only with a playlist loaded; otherwise they go to the
            // superclass.
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                String shareText = "";

                // A prepared service supplies the now-playing text, ignored when it reads
                // no_track, with the URI added for cacheable items. Otherwise the playlist's
                // current item is formatted.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isCacheable()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = formatTrackText(playlist.getCurrentItem());
                }

                String text = shareText.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, themeColor)) : shareText;

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // The shuffle entries change the mode but leave handled false, so the item also
            // reaches the superclass.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves list position and playback on every pause, because the screen may not return.
        this.savePrefs();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For dialog 2, the title falls back to the track_has_no_title string. Each of the other
        // sections (artist, album, year, stream, description) shows its heading, divider and text
        // only when its value is non-empty, and hides all three otherwise.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View view = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The saved scroll is applied in a posted runnable, after the dialog has
                        // laid out the new text, so the offset is not lost on a view that has not
                        // been measured.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for pendingItem. Live streams use the stream metadata
            // task, unless the URI equals lastBadUri. Asset items open a file descriptor from the
            // APK assets, and other items read tags by URI.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLive()) {
                    if (this.differsFromLastBadUri(item.uri)) {
                        this.pendingItem = item;
                        LiveMetadataCallback liveCallback = new LiveMetadataCallback(item);
                        LiveMetadataTask liveTask = new LiveMetadataTask(liveCallback);
                        trackInfoTask = liveTask;
                        liveTask.execute(new String[]{item.uri});
                        return;
                    }
                    // This stream failed before, so the dialog shows the title alone without
                    // another network attempt.
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                this.pendingItem = item;
                // The same callback serves both asset and file tasks.
                FileMetadataCallback fileCallback = new FileMetadataCallback(item);
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(fileCallback);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        // A dialog restored after a turn is prepared before the playlist has
                        // loaded again.
                        String folder = this.playlist != null ? this.playlist.folder : "Audio220395/playlist_699010_540217_220395";
                        // Asset paths are relative to the playlist folder when one is set, e.g.
                        // folder "a" and URI "b.mp3" open "a/b.mp3".
                        String filePath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // A missing asset raises IOException here; the item's own title and
                        // description are then shown instead of an error.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showFileTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }
                FileMetadataTask fileTask = new FileMetadataTask(fileCallback);
                trackInfoTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to fetch, and the progress dialog is removed
            // in a posted runnable, after the prepare call returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry matching the saved shuffle mode, then does the same for the
        // repeat mode, with OFF as the default.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.PlaylistMode shuffleMode = this.getShuffleMode();
                int shuffleModeItemId;
                if (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL) {
                    shuffleModeItemId = R.id.shuffle_mode_off;
                } else {
                    shuffleModeItemId = R.id.shuffle_mode_on;
                }

                MenuItem shuffleModeItem = shuffleSubMenu.findItem(shuffleModeItemId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        Playlist.RepeatMode repeatMode;
        int repeatModeItemId;

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                    default:
                        repeatModeItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;
                }

                MenuItem repeatModeItem = repeatSubMenu.findItem(repeatModeItemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the ringtone groups from setRingtoneWithPermission; a grant
        // continues with the stored playlist index. Whatever the result, including denial and
        // codes passed to the superclass, the pending request is cleared afterwards.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.permissionRequestCode = -1;
        this.permissionItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The manager's saved status decides what happens on return. EXPANDED means the file must
        // be rebuilt, and SAVED means it is reloaded if it is at most a day old.
        if (isPlaylistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio220395_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the framework is keeping state across a configuration change; onPause resets
        // the flag.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // A fetch in progress is saved, so onCreate brings back dialog 3 and restarts it.
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }

        bundle.putString("LastBad7Html", this.lastBadUri);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read only while the dialog is showing; otherwise the field keeps
        // its earlier value, which is still written below only if read here.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressBarWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.isPlaylistExpandable);
        bundle.putString("StatusText", this.currentStatusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Player type is re-read on every start, because preferences may have changed while the
        // screen was hidden.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binds with a START intent unless a bind exists or is pending. onServiceConnected then
        // reconciles playlists and draws the controls.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("net.mivorio.dev540217.app699010.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev540217.app699010.extra.PLAYER_TYPE", 0);
            this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Service state, position, now-playing text, track change and error broadcasts all go to
        // one receiver, registered with the local broadcast manager.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("net.mivorio.dev540217.app699010.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("net.mivorio.dev540217.app699010.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("net.mivorio.dev540217.app699010.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("net.mivorio.dev540217.app699010.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("net.mivorio.dev540217.app699010.broadcast.ERROR");
            audioServiceFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new Audio220395.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("net.mivorio.dev540217.app699010.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("net.mivorio.dev540217.app699010.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        // Load, not-loaded, saved, expanded and error results from the playlist manager reach
        // PlaylistManagerReceiver.
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("net.mivorio.dev540217.app699010.Audio220395.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("net.mivorio.dev540217.app699010.Audio220395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("net.mivorio.dev540217.app699010.Audio220395.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("net.mivorio.dev540217.app699010.Audio220395.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("net.mivorio.dev540217.app699010.Audio220395.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new Audio220395.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // Runs before the connection arrives; without a service it shows the "no track" state.
        this.updateServiceState();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is written back unless the manager is already saving it.
        if (isPlaylistExpandable && !Audio220395_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinds even when the connection is still pending, then clears both flags so onStart
        // binds again.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next updateServiceState and setTrackTitle look them up
        // again.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 means the swatch has none, and the controls keep their background.
        // The foreground goes to applyToolbarColors either way, where -1 selects the theme
        // colours.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Result listener for a live-stream metadata fetch, bound to the one item being looked up.
     */
    final class LiveMetadataCallback implements LiveMetadataTask.ResultListener {
        private final AudioItem item;

        LiveMetadataCallback(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onResult(StreamInfo result) {
            // A failed fetch (null) is shown as empty info.
            showTrackInfo(item, result instanceof StreamInfo ? result : StreamInfo.empty());
        }

        @Override
        public void onError(String uri, int code) {
            // Recording the failed URI makes the next request for the same stream skip the fetch.
            // The null result that follows shows the dialog.
            lastBadUri = item.uri;
        }
    }

    /**
     * The tags are passed on as title, artist, album and year; a missing title shows the item's
     * own.
     */
    final class FileMetadataCallback implements TrackInfoListener {
        private final AudioItem item;

        FileMetadataCallback(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            // Task and pending item are cleared at once, so a save before the post runs does not
            // record a finished fetch as pending.
            trackInfoTask = null;
            pendingItem = null;
            // The slot order matches what showFileTrackInfo reads: title, artist, album, year.
            final String[] values = {info.title, info.artist, info.album, info.year};
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        showFileTrackInfo(item, values);
                    }
                });
            }
        }
    }

    /**
     * Listens for the ringtone service's success and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev540217.app699010.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev540217.app699010.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results. On LOADED or EXPANDED, the new playlist replaces this
     * screen's, takes the saved modes, is synced to the service and redrawn. NOT_LOADED falls back
     * to a full expansion. An ERROR carrying ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean autoPlay = true;
            if ("net.mivorio.dev540217.app699010.Audio220395.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // autoPlay stays true only when the service exists and holds no playlist or this
                // same one, so the later setPlaylist call always has a service. The comparison
                // uses the playlist held before the loaded one replaces it.
                if (Audio220395.this.audioService == null
                        || Audio220395.this.audioService.getPlaylist() != null
                        && !Audio220395.this.audioService.getPlaylist().isSamePlaylist(Audio220395.this.playlist)) {
                    autoPlay = false;
                }
                Playlist.RepeatMode repeatMode = Audio220395.this.getRepeatMode();
                Playlist.PlaylistMode playlistMode = Audio220395.this.getShuffleMode();
                Playlist loaded = Audio220395_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    // The saved modes override those read from the file, so the indicators and the
                    // service agree with the user's last choice.
                    Audio220395.this.playlist = loaded;
                    Audio220395.this.playlist.repeatMode = repeatMode;
                    Audio220395.this.playlist.playlistMode = playlistMode;
                    Audio220395.this.syncServicePlaylist(Audio220395.this.playlist);
                    Audio220395.this.refreshList();
                    Audio220395.this.updateModeIndicators();
                    // The loaded playlist is saved straight back through the manager.
                    Audio220395.this.savePlaylist();
                    if (autoPlay) {
                        Audio220395.this.audioService.setPlaylist(Audio220395.this.playlist);
                        Audio220395.this.audioService.startIndex = 0;
                    }
                    Audio220395.this.updateServiceState();
                    if (Audio220395.this.audioService != null && Audio220395.this.isCurrentPlaylistPlaying()
                            && Audio220395.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio220395.this.startBlinking();
                    }
                }
                return;
            }
            if ("net.mivorio.dev540217.app699010.Audio220395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays.
                Audio220395.this.expandPlaylist();
                return;
            }
            if ("net.mivorio.dev540217.app699010.Audio220395.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio220395.this.audioService == null
                        || Audio220395.this.audioService.getPlaylist() != null
                        && !Audio220395.this.audioService.getPlaylist().isSamePlaylist(Audio220395.this.playlist)) {
                    autoPlay = false;
                }
                Playlist.RepeatMode repeatMode = Audio220395.this.getRepeatMode();
                Playlist.PlaylistMode playlistMode = Audio220395.this.getShuffleMode();
                Playlist expanded = Audio220395_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio220395.this.playlist = expanded;
                    Audio220395.this.playlist.repeatMode = repeatMode;
                    Audio220395.this.playlist.playlistMode = playlistMode;
                    Audio220395.this.syncServicePlaylist(Audio220395.this.playlist);
                    Audio220395.this.refreshList();
                    Audio220395.this.updateModeIndicators();
                    if (autoPlay) {
                        Audio220395.this.audioService.setPlaylist(Audio220395.this.playlist);
                        Audio220395.this.audioService.startIndex = 0;
                    }
                }
                // Runs even when the manager had no playlist to publish, so the spinner never
                // stays on.
                Audio220395.this.stopRefreshAction();
                return;
            }
            // Only ERROR passes this test; PLAYLIST_SAVED and unknown actions need no handling.
            if (!"net.mivorio.dev540217.app699010.Audio220395.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev540217.app699010.Audio220395.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must name a PlaylistStatus constant, or valueOf throws.
                    // Only ERROR_EXPANDING changes anything here.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio220395.this.stopRefreshAction();
                            return;
                        default:
                            return;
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

    /**
     * Applies service broadcasts to the controls. Every broadcast is ignored while the service
     * holds another playlist, so a different screen's playback never shows here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio220395.this.isCurrentPlaylistPlaying()) {
                return;
            }
            if ("net.mivorio.dev540217.app699010.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev540217.app699010.extra.STATE");
                intent.getIntExtra("net.mivorio.dev540217.app699010.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant. Preparing shows the pause
                // button and resets progress, Stopped resets everything and blanks the title,
                // Playing redraws from the service, and Paused starts blinking. The list is
                // redrawn afterwards in every case.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (Audio220395.this.audioService != null) {
                            Audio220395.this.setTrackTitle(Audio220395.this.audioService.getNowPlayingText());
                        }
                        Audio220395.this.updatePlayPauseButtons(true);
                        Audio220395.this.stopBlinking();
                        if (Audio220395.this.seekBar != null) {
                            Audio220395.this.seekBar.setProgress(0);
                        }
                        Audio220395.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Audio220395.this.resetProgress();
                        Audio220395.this.updatePlayPauseButtons(false);
                        Audio220395.this.stopBlinking();
                        // A title other than no_track is blanked, and the no_track text is left as
                        // it is.
                        if (Audio220395.this.currentStatusText != null
                                && !Audio220395.this.currentStatusText.equals(Audio220395.this.getString(R.string.no_track))) {
                            Audio220395.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio220395.this.updateServiceState();
                        Audio220395.this.updatePlayPauseButtons(true);
                        Audio220395.this.stopBlinking();
                        break;
                    case Paused:
                        Audio220395.this.updatePlayPauseButtons(false);
                        Audio220395.this.startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Audio220395.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("net.mivorio.dev540217.app699010.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio220395.this.seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev540217.app699010.extra.SEEK_POSITION", 0);
                    Audio220395.this.seekBar.setProgress(position);
                    Audio220395.this.setCurrentTimeText(formatTime(position));
                }
                return;
            }
            if ("net.mivorio.dev540217.app699010.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("net.mivorio.dev540217.app699010.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text is blanked while the service is
                // stopped and something other than no_track is shown, matching the Stopped
                // handling above.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Audio220395.this.audioService != null
                            && Audio220395.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio220395.this.currentStatusText != null
                            && !Audio220395.this.currentStatusText.equals(Audio220395.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio220395.this.getString(R.string.no_track);
                }
                Audio220395.this.setTrackTitle(nowPlaying);
                return;
            }
            // Only ERROR reaches the message display; TRACK_CHANGED is accepted by the filter but
            // changes nothing.
            if (!"net.mivorio.dev540217.app699010.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev540217.app699010.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev540217.app699010.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio220395.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache records for every playlist item with the files on disk
     * and with the service's current track. The activity field must be set before execute, because
     * doInBackground reads it first. The loops stop early when the task is cancelled, as onStop
     * does.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio220395 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean foundChange = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean downloadingEnabled = CacheSettings.isQueueEnabled();
                // With a service, queued downloads are resumed and playback states are brought up
                // to date; without one, only the file checks below run.
                if (activity.audioService != null) {
                    boolean serviceMatchesPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, the empty item stands in as
                    // current, so no item here matches it.
                    AudioItem currentItem = serviceMatchesPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    foundChange = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                // A cached record whose file is gone, or whose caching is switched
                                // off, is marked uncached. A DOWNLOADED record becomes cached if
                                // its file exists, and is reset to NONE otherwise.
                                if (cacheItem.cached) {
                                    if (!(cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setCached(key, false);
                                        foundChange = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(key, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    foundChange = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items are handed to the download queue again when
                                // queueing is enabled, but only cacheable, non-live ones. Items
                                // marked playing or streaming that are not the service's current
                                // track become STOPPED.
                                if (downloadingEnabled && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!serviceMatchesPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    foundChange = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; any other state leaves its record alone.
                            if (serviceMatchesPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(key, newStatus);
                                foundChange = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    foundChange = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                if (cacheItem.cached) {
                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(key, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(key, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                foundChange = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The result says whether any record changed, which decides the redraw in
            // onPostExecute.
            return new Boolean(foundChange);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean foundChange = (Boolean) result;
            // The list is redrawn only after a change and only if the task was not cancelled in
            // the meantime.
            if (!this.isCancelled() && foundChange && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Static stream-metadata listener that holds its activity and item explicitly. A result, even
     * null, goes straight to showTrackInfo.
     */
    static final class TrackInfoResultListener implements LiveMetadataTask.ResultListener {

        TrackInfoResultListener(Audio220395 audio, AudioItem audioItem) {
            activity = audio;
            item = audioItem;
        }

        @Override
        public final void onError(String uri, int code) {
            // Only codes -3 and -1 store the URI. Every other code leaves lastBadUri
            // unchanged.
            switch (code) {
                case LiveMetadataTask.ERROR_NOT_STATUS:
                case LiveMetadataTask.ERROR_NO_PAGE:
                    activity.lastBadUri = uri;
            }
        }

        @Override
        public final void onResult(StreamInfo trackResult) {
            activity.showTrackInfo(item, trackResult);
        }

        final Audio220395 activity;
        final AudioItem item;
    }

    /**
     * Fills the track-info fields from tags and shows dialog 2 directly, without posting through
     * the handler. The title is always the item's own; a null result leaves artist, album and year
     * empty.
     */
    static final class TrackInfoCallback implements TrackInfoListener {

        TrackInfoCallback(Audio220395 audio, AudioItem audioItem) {
            activity = audio;
            item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            activity.removeDialog(3);
            activity.trackInfoTask = null;
            activity.pendingItem = null;
            activity.trackInfoTitle = item.title;
            if (trackInfo != null) {
                activity.trackInfoArtist = trackInfo.artist;
                activity.trackInfoAlbum = trackInfo.album;
                activity.trackInfoYear = trackInfo.year;
            } else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }

        final Audio220395 activity;
        final AudioItem item;
    }

    /**
     * Shows the info dialog with only the item's title and description, after removing the
     * progress dialog and clearing the fetch state.
     */
    static final class ShowTrackInfoTask implements Runnable {

        ShowTrackInfoTask(Audio220395 audio, AudioItem audioItem) {
            activity = audio;
            item = audioItem;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            activity.trackInfoTask = null;
            activity.pendingItem = null;
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }

        final Audio220395 activity;
        final AudioItem item;
    }

    /**
     * Removes the progress dialog and reports that the track info could not be read; pendingItem
     * and trackInfoTask are left as they are.
     */
    static final class TrackInfoErrorTask implements Runnable {

        TrackInfoErrorTask(Audio220395 audio) {
            activity = audio;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audio220395 activity;
    }
}
