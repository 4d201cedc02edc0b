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

import net.mivorio.dev540217.app699010.Playlist.PlaylistMode;
import net.mivorio.dev540217.app699010.Playlist.RepeatMode;

/**
 * One instance takes the transport-button clicks, the adapter's row taps and the adapter's row
 * context-menu callbacks, so every user action on the list and the controls arrives at methods of
 * this activity.
 */
public class Audio220394 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
    /**
     * Set true in cacheConnection when the cache service connects and false when it disconnects.
     */
    private boolean cacheBound;
    /**
     * Obtained from the cache binder. Every user is expected to check it for null: the download,
     * queue and delete actions fall back to explicit intents to AudioCacheService when it is
     * absent, while cancel and progress reset do nothing without it.
     */
    private AudioCacheService cacheService;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingConfig;

    /**
     * Created while the activity is constructed on the main thread, so the runnables posted to it
     * (showing track info, removing the progress dialog) run on the main thread whatever thread
     * posts them.
     */
    private final Handler handler = new Handler();

    /**
     * Gates the share entry of the row context menu and its handler in onContextItemSelected; it
     * starts true, so sharing a row is offered.
     */
    private boolean shareEnabled = true;
    /**
     * Together with the two flags below, gates one ringtone-type entry of the row menu and the
     * matching handler; at false onCreateItemContextMenu adds no such entry and
     * onContextItemSelected ignores that group.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean ringtoneEnabled = false;
    /**
     * Row and ringtone kind (1 ringtone, 2 notification, 3 alarm) held across the settings screen
     * and the permission request. -1 in either means nothing is pending. The kind also serves as
     * the permission request code, which is how onRequestPermissionsResult knows which type to
     * set.
     */
    private int pendingItemIndex = -1;
    private int pendingPermissionType = -1;
    /**
     * True while the track-info dialog (id 2) is showing. It is saved in the instance state, and
     * when restored onCreate loads the playlist with a max age of 0.
     */
    boolean showingTrackInfo = false;
    /**
     * The list the adapter shows. It is null until it is built from resources or delivered by the
     * playlist manager, and onServiceConnected swaps in the service's own instance when both
     * describe the same playlist, so the two then share current index and state.
     */
    private Playlist playlist = null;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing, saved
     * across restarts and compared with the no-track placeholder in several places.
     */
    private String statusText;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    protected android.support.v7.widget.RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioCacheInterface cacheInterface;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * A single Toast reused by showToast, so each new message replaces the text of the same toast.
     */
    private Toast toast = null;
    /**
     * Display rotation taken in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Refresh entry of the options menu. It is null before the menu exists or when needsRefresh is
     * false, and startRefreshAnimation then only records the request.
     */
    private MenuItem refreshItem;
    /**
     * Whether the refresh entry stays in the options menu. onCreate sets it true only for
     * expandable playlists, and it is saved across restarts.
     */
    private boolean needsRefresh;
    /**
     * Set when a spinner was asked for before refreshItem existed; onCreateOptionsMenu starts the
     * spinner once it finds the item. It is saved across restarts under the key
     * "StartProgressWhenActionReady".
     */
    private boolean refreshAnimating;
    /**
     * Tint for the buttons, title and time labels. applyToolbarColor replaces this start value
     * when it gets a foreground color, or else when the toolbar theme resolves.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off; applyToolbarColor derives
     * it from primaryColor through the toolbar theme.
     */
    private int secondaryColor = -536870913;
    /**
     * When false, onCreateOptionsMenu removes the share entry; at true the entry is forced into
     * the action bar with its icon.
     */
    private boolean shareMenuVisible = true;
    private int toolbarColor;
    /**
     * Whether the track arrays describe a playlist that the manager must expand. It decides
     * whether onStop saves the list and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Request to start row 0 once both a playlist and a service are known. onCreate sets it false,
     * and updateAdapter or onServiceConnected clears it after use.
     */
    private boolean autoPlayFirst;
    /**
     * Row index taken from the "AutoPlayTrack" extra of the starting intent, -1 for none. It is
     * used by updateAdapter or onServiceConnected, whichever first sees both a playlist and a
     * service, and is then reset to -1.
     */
    private int pendingAutoPlayTrack = -1;
    /**
     * Both buttons are looked up lazily and cached; updatePlayPauseButtons keeps exactly one of
     * them visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Phase of the current-time blink: the runnable below shows the label when this is true and
     * hides it when false, then flips it, so successive runs alternate.
     */
    private boolean blinkVisible = false;

    /**
     * startTitleBlinking starts this blinker when playback pauses. stopBlinking stops it and
     * forces the label visible again, so a stop during the hidden phase does not leave the time
     * invisible.
     */
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            // The label is found only by setCurrentTimeText, so before its first lookup there is
            // nothing to toggle.
            if (currentTimeView == null)
            {
                return;
            }

            // Toggle the current time between visible and hidden
            if (blinkVisible)
            {
                currentTimeView.setVisibility(View.VISIBLE);
            }
            else
            {
                currentTimeView.setVisibility(View.INVISIBLE);
            }

            blinkVisible = !blinkVisible;
        }
    });

    /**
     * Keeps the seek bar and current-time label in step with the service. Each run copies the
     * current position and posts itself again one second later only while the service reports
     * isPlaying, so a pause or stop ends the chain; updatePlaybackUi starts a new chain when
     * playback resumes.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // The runnable may still be queued after the service reference or the seek bar has
            // been dropped, so each run checks both.
            if (audioService == null)
            {
                return;
            }

            if (seekBar == null)
            {
                return;
            }

            int pos = audioService.getCurrentPosition();

            // -1 from getCurrentPosition means no position is available, and the label then shows
            // 0:00.
            if (pos != -1)
            {
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormatter.format(pos));
            }
            else
            {
                seekBar.setProgress(pos);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying())
            {
                // Posting through the seek bar queues the next run on that view's message queue.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    private View trackInfoView;
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    volatile String lastBadUri;

    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;

    private static boolean defaultEnabled = true;

    private int accentColor = -1;

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * The binder is expected to be a ServiceBinder whose serviceReference yields the AudioService.
     * audioService can still be null afterwards, so every use below checks it.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Refreshes the controls from the new service before the two playlists are reconciled
            // below.
            updatePlaybackUi();

            // A service paused on this playlist makes the time label blink, just as a Paused
            // STATE_CHANGED broadcast would.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startTitleBlinking();
            }

            // Reconciles the two playlists. When the service already has a non-empty list that is
            // the same playlist, the screen adopts the service's instance and the adapter shows
            // it; when the service list is null or empty, the service is given this screen's list.
            // A non-empty service list for another playlist is left as it is.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        // startIndex 0 and autoplay off mean that handing the list over does not
                        // start playback by itself.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // pendingAutoPlayTrack takes precedence over autoPlayFirst; clearing both here
                // keeps updateAdapter from acting on them a second time.
                if (pendingAutoPlayTrack >= 0)
                {
                    // As in updateAdapter, it never starts over something already playing.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))
                    {
                        playTrack(pendingAutoPlayTrack);
                    }
                    pendingAutoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    // The row-0 request is started without any check on the service's current
                    // state.
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // The indicators read the saved modes from the preferences, so they show those rather
            // than the service's own modes.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // As soon as it connects, the cache service is told its current file name and asked to
            // preload this screen's own cache file.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Audio220394_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheInterface = null;
        }
    };

    /**
     * Lower-cases the activity type and appends "_event", giving "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Type label for analytics; the title comes from the activity title string below.
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio220394_activity_title);
    }

    /**
     * Builds the listening_to text for one item. With a non-empty title, the non-empty album,
     * artist and year follow inside parentheses in that order, joined by ", ", and a cacheable
     * item also gets its uri after a space. Without a title the uri alone is used, and with
     * neither the format gets an empty string. Example: title "Song", album "A", no artist and
     * year "1999" give "Song (A, 1999)"; with a cacheable uri "u" it becomes "Song (A, 1999) u".
     */
    private String buildNowPlayingText(AudioItem track)
    {
        String nowPlaying = "";

        if (track != null)
        {
            String title = track.title;

            if (title != null && title.length() > 0)
            {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parentheses are added only when at least one of the three parts is present,
                // so a bare title stays bare.
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";

                    if (hasAlbum)
                    {
                        title += album;

                        if (hasArtist)
                        {
                            title += ", " + artist;

                            if (hasYear)
                            {
                                title += ", " + year;
                            }
                        }
                        else if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        title += artist;

                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                if (track.isCacheable())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }

                    // Only cacheable items carry their uri in the text; title is non-empty on this
                    // path, so a space always separates the two.
                    title += track.uri;
                }

                nowPlaying = title;
            }
            else
            {
                String url = track.uri;

                if (url != null && url.length() > 0)
                {
                    nowPlaying = track.uri;
                }
            }
        }

        // An empty nowPlaying is still passed through the format string.
        return getString(R.string.listening_to, nowPlaying);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the static checker whether the parent is reachable, passing the fixed key
        // "material".
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Reports whether the app may write system settings. Before Android M it returns true without
     * asking; from M on Settings.System.canWrite decides. onContextItemSelected uses it to choose
     * between the storage-permission step and the settings screen.
     */
    private boolean canWriteSettings()
    {
        boolean gotSettingsPermission = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Writing system settings needs a separate grant on Android 6.0 and later.
            gotSettingsPermission = Settings.System.canWrite(this);
        }

        return gotSettingsPermission;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only a device that reports
     * PHONE_TYPE_NONE counts as having none, and that blocks the ringtone entry and the ringtone
     * type.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps a RingtoneManager type to its display name for the failure toasts. Any other value
     * throws IllegalArgumentException, so callers must pass one of the three constants.
     */
    private String getSoundTypeName(int soundType)
    {
        int stringId;

        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(stringId);
    }

    /**
     * Last step of the ringtone chain. It checks in turn for mounted external storage, a loaded
     * playlist, a valid row with a non-null item, a non-live item, and telephony when the type is
     * RINGTONE; each failure shows its own long toast and returns. When all pass,
     * SetRingtoneService receives the item, the playlist folder and the type, and reports back by
     * broadcast to SetRingtoneReceiver.
     */
    private void setAsRingtone(int itemIndex, int type)
    {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // The field is read once into a local, so every check and the intent use the same list
        // even if playlist is replaced meanwhile.
        Playlist list = playlist;

        if (list == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = list.isValidIndex(itemIndex) ? list.getItem(itemIndex) : null;

        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLive())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // Ringtones can only be set on devices with telephony.
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent serviceIntent = new Intent(this, SetRingtoneService.class);

        serviceIntent.putExtra("net.mivorio.dev540217.app699010.SetRingtoneService.AUDIO_ITEM", item);
        serviceIntent.putExtra("net.mivorio.dev540217.app699010.SetRingtoneService.AUDIO_FOLDER", list.folder);
        serviceIntent.putExtra("net.mivorio.dev540217.app699010.SetRingtoneService.RINGTONE_TYPE", type);

        startService(serviceIntent);
    }

    /**
     * Second step of the chain begun in onContextItemSelected. It records the request, then asks
     * for WRITE_EXTERNAL_STORAGE when it is not held, with whichRingtone as the request code. When
     * a rationale is due, a confirm dialog comes first, and Cancel or dismissal clears the pending
     * request. When the permission is already held, the type is set at once through the 1, 2, 3
     * mapping and the pending fields are cleared.
     */
    private void setRingtoneWithPermission(int whichRingtone, int itemIndex)
    {
        pendingPermissionType = whichRingtone;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // Check if we should explain to the user why we need this permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio220394.this,
                                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, whichRingtone);
            }
        }
        else
        {
            // Permission has been granted. Save the ringtone.
            switch (whichRingtone)
            {
                // A kind outside 1 to 3 sets nothing, but the pending fields below are still
                // cleared.
                case 1:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument; leaving the
     * dialog by back or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Request code 50 is the return from the write-settings screen opened by requestWriteSettings.
     * resultCode is ignored and the grant is checked again directly; when granted, the stored
     * request moves on to the storage-permission step, otherwise it is dropped. Every request
     * code, including 50, is then passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // Both fields must still be set; declining in the earlier dialog would have reset
                // them to -1.
                if (pendingPermissionType != -1 && pendingItemIndex != -1)
                {
                    setRingtoneWithPermission(pendingPermissionType, pendingItemIndex);
                }
            }
            else
            {
                // The user didn't grant the permission so we clear the pending permission request.
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * First step when settings cannot be written: it stores the pending request and offers to open
     * the system write-settings screen for this package, while Cancel or dismissal clears the
     * request.
     */
    private void requestWriteSettings(int whichRingtone, int itemIndex)
    {
        // The request is continued in onActivityResult once the user returns from the settings screen.
        pendingPermissionType = whichRingtone;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The "package:" uri opens the settings screen on this app's own entry.
                        intent.setData(Uri.parse("package:net.mivorio.dev540217.app699010"));
                        // 50 is the request code that onActivityResult matches.
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 are the ringtone kinds that setRingtoneWithPermission used as
        // codes, and the row comes from pendingItemIndex. An empty grantResults, as with an
        // interrupted request, or a denial sets nothing.
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending fields are cleared for every request code, including codes handed to the
        // superclass.
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Does nothing until setCurrentTimeText has found the label; otherwise it stops the blinker
     * and makes the label visible again.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from
     * getPreferences, where savePlaybackState keeps the list position and playback state.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("net.mivorio.dev540217.app699010.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to the local playlist when each exists, updates the
     * icon, then persists the mode with a synchronous commit so that getRepeatMode returns it at
     * once. A null or empty message skips the toast, which is what the options-menu path passes.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Chooses icon and tint from the mode: OFF gets the plain repeat icon in secondaryColor,
     * ONE_TRACK the repeat-one icon in primaryColor, and ALL_TRACKS the plain icon in
     * primaryColor. The method returns quietly when the layout has no indicator.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator == null)
        {
            return;
        }

        int color;

        switch (repeatMode)
        {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = secondaryColor;
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = primaryColor;
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = primaryColor;
                break;
            // Any other value gets the plain icon in secondaryColor and returns before the common
            // tint below.
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Shows exactly one of the two buttons: pause only when isPlaying is true and the service
     * holds this playlist, play otherwise, so while another playlist plays this screen shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean isPlayingPlaylist = isPlaying && isPlayingPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setVisibility(isPlayingPlaylist ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setVisibility(isPlayingPlaylist ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The lookup is retried on each call until the label is found, and the found view is kept for
     * later calls and for the blinker.
     */
    private void setCurrentTimeText(String value)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(value);
        }
    }

    private void setTotalTimeText(String value)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(value);
        }
    }

    /**
     * A null url never counts as different. While lastBadUri is null, any non-null url does.
     */
    private boolean differsFromLastBadUri(String url)
    {
        return url != null && !url.equals(lastBadUri);
    }

    /**
     * True only with a bound cache service, a non-empty file name and an existing file at the path
     * the service reports. CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFilePresent(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist with an age limit in milliseconds;
     * the answer arrives as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR in
     * PlaylistManagerReceiver. onCreate passes 0 while track info is shown or being fetched and
     * otherwise 86400000 (24 hours), and onRestart passes 86400000.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent loadIntent = new Intent("net.mivorio.dev540217.app699010.Audio220394.PlaylistManager.action.LOAD", null, Audio220394.this, Audio220394_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.FILENAME", "Audio220394_playlist.json");
        loadIntent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * SEQUENTIAL sets the shuffle icon tinted with secondaryColor, SHUFFLE tints the button's
     * current drawable with primaryColor, and any other value falls back to the icon in
     * secondaryColor.
     */
    private void updateShuffleIndicator(PlaylistMode shuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator == null)
        {
            return;
        }

        int color;

        switch (shuffleMode)
        {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = secondaryColor;
                break;
            case SHUFFLE:
                color = primaryColor;
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Central refresh of the control area, called on bind, in onStart, after playTrack, on a
     * Playing broadcast and after a playlist load. While the service holds this playlist it
     * enables the seek bar; when the service is prepared it copies duration, position and both
     * times and restarts the progress poll if playing. In every other case it disables and zeroes
     * the controls, shows the no-track title, stops blinking and redraws the rows. The seek bar is
     * looked up anew on each call, and the method returns early when the layout lacks it.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null)
        {
            return;
        }

        if (audioService != null && isPlayingPlaylist())
        {
            seekBar.setEnabled(true);

            if (audioService.isPrepared())
            {
                seekBar.setMax(audioService.getDuration());

                // The title is rewritten only when there is no cached title view, no text yet, or
                // the placeholder; playTrack nulls trackTitleView precisely to force this rewrite
                // after starting a track.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                String timeText;
                int pos = audioService.getCurrentPosition();

                if (pos != -1)
                {
                    seekBar.setProgress(pos);
                    timeText = TimeFormatter.format(pos);
                }
                else
                {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }

                setCurrentTimeText(timeText);

                int duration = audioService.getDuration();
                // -1 from getDuration is shown as 0:00. Example: a duration of 0 still goes
                // through TimeFormatter, only -1 is replaced.
                timeText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                setTotalTimeText(timeText);

                if (audioService.isPlaying())
                {
                    // Starts the one-second poll, which progressUpdater keeps going itself only
                    // while playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }

            // A fresh listener replaces the old one on each refresh. Only drags by the user seek,
            // and only while the service still holds this playlist; the time label follows the
            // drag in both cases.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser && audioService != null)
                    {
                        if (isPlayingPlaylist())
                        {
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            // audioService is non-null here, as the enclosing condition checked.
            updatePlayPauseButtons(audioService.isPlaying());
        }
        else
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // Redrawing the rows lets the adapter show that nothing from this list is playing.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * True when the service holds the same playlist as this screen, in any playback state;
     * isPlaying is not consulted. It gates the service broadcasts, the seek listener and the prev
     * and next routing.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Reads REPEAT_MODE with OFF as the default, so whenever getPrefs returns a file the playlist
     * and service fallbacks are never reached. A stored string that is no RepeatMode constant
     * makes valueOf throw IllegalArgumentException.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL; a stored string
     * that is no PlaylistMode constant makes valueOf throw.
     */
    private PlaylistMode getPlaylistMode()
    {
        PlaylistMode playlistMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            playlistMode = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
        }

        if (playlistMode == null)
        {
            if (playlist != null)
            {
                playlistMode = playlist.playlistMode;
            }
            else if (audioService != null)
            {
                playlistMode = audioService.getPlaylistMode();
            }
            else
            {
                playlistMode = PlaylistMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * The playlist reaches the manager only through the static shared slot, because the intent
     * carries just the file name, so the slot must be filled before the service starts. The
     * manager reports PLAYLIST_SAVED afterwards.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("net.mivorio.dev540217.app699010.Audio220394.PlaylistManager.action.SAVE", null, Audio220394.this, Audio220394_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.FILENAME", "Audio220394_playlist.json");
        Audio220394_PlaylistManager.setSharedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Saves the first fully visible row, or 0 when none is, as listIndex for updateAdapter to
     * scroll back to, plus the playlist's playback state name and current index when a playlist
     * exists. Nothing is saved before the layout manager exists, which is created in onCreate.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int index = 0;
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisibleItem != android.support.v7.widget.RecyclerView.NO_POSITION)
            {
                index = firstVisibleItem;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Puts the progress action view on the refresh entry. When the menu has not been built yet it
     * sets refreshAnimating instead, and onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshAnimating = false;
        }
        else
        {
            refreshAnimating = true;
        }
    }

    /**
     * Clears both the action view and the deferred flag, so a spinner waiting for the menu is
     * cancelled as well.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }

        refreshAnimating = false;
    }

    private void startTitleBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * Marks the row current, then, when the adapter has an item there and the service reference
     * exists, gives the service this playlist and sends its play action with the row index.
     * Without a service reference nothing is sent, although the current index has already moved.
     * When not yet bound it binds with the same play intent and onServiceConnected refreshes the
     * controls; otherwise they are refreshed at once.
     */
    private void playTrack(int playIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(playIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(playIndex) : null;

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio220394.this, audioService.getClass());
                intent.putExtra("net.mivorio.dev540217.app699010.extra.TRACK_INDEX", playIndex);
                startService(intent);

                // Dropping the cached title view makes the next updatePlaybackUi write the new
                // track's now-playing text.
                trackTitleView = null;

                if (!serviceBound)
                {
                    // Marking the bind as pending keeps onStart from issuing a second bind and
                    // lets onStop unbind it.
                    serviceBindPending = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Starts the manager's EXPAND action. A playlist configured like the resource-built one
     * (folder, automatic loading, saved modes, class-name id) goes into the shared slot, and the
     * four track arrays are passed by resource id; SAVE_AFTER_EXPANDING asks for the JSON to be
     * written afterwards. The refresh spinner starts here and stops on PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("net.mivorio.dev540217.app699010.Audio220394.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio220394_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio220394/playlist_699010_540217_220394";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playlistMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        // The class name is the same id onCreate gives the resource-built playlist, so both ways
        // of building produce the same playlist id.
        builder.id = getClass().getName();
        Audio220394_PlaylistManager.setSharedPlaylist(builder.build());
        expandIntent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.FILES_RES_ID", R.array.Audio220394_track_files);
        expandIntent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio220394_track_titles);
        expandIntent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio220394_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio220394_track_types);
        expandIntent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.FILENAME", "Audio220394_playlist.json");
        expandIntent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Lets the service adopt a freshly loaded playlist without losing its place. When the
     * service's list does not match the screen's but is the same playlist as newPlaylist, the
     * current index is carried over: the service list's own index is kept when it still points at
     * the service's current item; otherwise that item is searched in newPlaylist, by equality
     * first and then by uri. The service's playback state is copied in, and a different playlist
     * held by the service is left untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist audioServicePlaylist = audioService.getPlaylist();

            if (audioServicePlaylist != null)
            {
                Playlist.sync();

                // Both callers assign newPlaylist to the playlist field first, so in practice this
                // compares the service list with the new list itself.
                if (!audioServicePlaylist.matches(playlist))
                {
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    int itemIndex = audioServicePlaylist.getCurrentIndex();

                    if (itemIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(itemIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            itemIndex = newPlaylist.indexOf(currentItem);

                            if (itemIndex == -1)
                            {
                                itemIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            itemIndex = -1;
                        }
                    }

                    // When neither search finds the item, newPlaylist keeps its own current index.
                    if (newPlaylist.isValidIndex(itemIndex))
                    {
                        newPlaylist.setCurrentIndex(itemIndex);
                    }
                }

                // A null service list skips the carry-over, and newPlaylist is then installed as
                // it is.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // A tap starts its row at once; negative positions such as RecyclerView.NO_POSITION are
        // ignored.
        if (position >= 0)
        {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the row menu. Each entry uses the row position as its item id and the action as its
     * group id (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected
     * decodes. Track info is offered only for a non-null item, and the ringtone entry also needs
     * telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null || !playlist.isValidIndex(position))
        {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasTelephony())
        {
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled)
        {
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled)
        {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled)
        {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches the transport and mode buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Play always hands this playlist to the service and asks it to play the
                // playlist's current index, or 0 without a playlist, with player type 0.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev540217.app699010.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev540217.app699010.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // While the service holds this playlist, prev and next go to the service; otherwise
            // they only move the local current index and redraw the rows, without starting
            // playback, and with no playlist a toast reports it.
            if (isPlayingPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The toggle reads the saved mode, so each press flips between SEQUENTIAL and SHUFFLE
            // with a toast.
            if (getPlaylistMode() == PlaylistMode.SEQUENTIAL)
            {
                setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Each press cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
            // naming the new mode.
            switch (getRepeatMode())
            {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the playlist row position set in onCreateItemContextMenu. -1 means the
        // item does not belong to this list.
        int itemIndex = item.getItemId();

        if (itemIndex == -1)
        {
            return super.onContextItemSelected(item);
        }

        // The group id picks the action. Groups 1 to 3 check the settings grant first and go on to
        // the storage-permission step or to the settings screen; 4 shares; 6 opens track info; 11
        // to 13 and 19 work the cache; 14 to 18 control the row's playback. A disabled group 1 to
        // 4, or a failed share, breaks out and still returns true.
        switch (item.getGroupId())
        {
            case 1:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(1, itemIndex);
                        return true;
                    }
                    else
                    {
                        requestWriteSettings(1, itemIndex);
                        return true;
                    }
                }
                break;
            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(2, itemIndex);
                        return true;
                    }
                    else
                    {
                        requestWriteSettings(2, itemIndex);
                        return true;
                    }
                }
                break;
            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(3, itemIndex);
                        return true;
                    }
                    else
                    {
                        requestWriteSettings(3, itemIndex);
                        return true;
                    }
                }
                break;
            case 4:
                if (shareEnabled)
                {
                    Intent sendIntent = null;
                    Playlist list = playlist;

                    if (list != null)
                    {
                        AudioItem selectedItem = list.getItem(itemIndex);

                        if (selectedItem != null)
                        {
                            // The share text describes the selected row, not what the service is
                            // playing.
                            String status = buildNowPlayingText(selectedItem);

                            if (status.length() == 0)
                            {
                                status = getString(R.string.listening_to, AppInfo.getAppName(Audio220394.this, accentColor));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, status);
                        }
                        else
                        {
                            Toast.makeText(Audio220394.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(Audio220394.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                break;
            case 6:
            {
                Playlist list = playlist;

                if (list != null)
                {
                    AudioItem selectedItem = list.getItem(itemIndex);

                    if (selectedItem != null)
                    {
                        selectedItem.type.isLive();
                        trackInfoItem = selectedItem;
                        // trackInfoItem must be set before this call: dialog 3 is the progress
                        // dialog, and onPrepareDialog starts the metadata scan for that item.
                        showDialog(3);
                    }
                }

                return true;
            }
            case 11:
            {
                Playlist list = playlist;

                if (list != null)
                {
                    AudioItem downloadItem = list.getItem(itemIndex);

                    if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLive())
                    {
                        // Each PendingIntent below gets its own request code from IdGenerator.
                        int playRequestCode = IdGenerator.next();
                        Playlist trackPlaylist = playlist;
                        String trackTitle = downloadItem.title;

                        // The play intent is complete in itself: it names the row, player type 0,
                        // the playlist id when there is one, the manager's action prefix, the
                        // title when non-empty, and a PendingIntent that reloads the saved
                        // playlist.
                        Intent playIntent = new Intent("net.mivorio.dev540217.app699010.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev540217.app699010.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("net.mivorio.dev540217.app699010.extra.PLAYER_TYPE", 0);

                        if (trackPlaylist != null)
                        {
                            playIntent.putExtra("net.mivorio.dev540217.app699010.extra.PLAYLIST_ID", trackPlaylist.id);
                        }

                        playIntent.putExtra("net.mivorio.dev540217.app699010.extra.PLAYLIST_MANAGER_PREFIX", Audio220394_PlaylistManager.getActionPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty())
                        {
                            playIntent.putExtra("net.mivorio.dev540217.app699010.extra.TITLE", trackTitle);
                        }

                        Intent playlistIntent = Audio220394_PlaylistManager.createLoadIntent(this, "Audio220394_playlist.json");
                        PendingIntent loadIntent = PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0);
                        playIntent.putExtra("net.mivorio.dev540217.app699010.extra.PLAYLIST_LOAD_INTENT", loadIntent);
                        PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);

                        if (playPendingIntent != null)
                        {
                            // With a bound cache service the download is requested directly;
                            // otherwise a DOWNLOAD intent with AUTOPLAY true and the play
                            // PendingIntent starts the cache service.
                            if (cacheService != null)
                            {
                                cacheService.download(downloadItem.uri, false, true, playPendingIntent);
                            }
                            else
                            {
                                Intent dlIntent = new Intent("net.mivorio.dev540217.app699010.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                dlIntent.putExtra("net.mivorio.dev540217.app699010.extra.FROM_URI", downloadItem.uri);
                                dlIntent.putExtra("net.mivorio.dev540217.app699010.extra.AUTOPLAY", true);
                                dlIntent.putExtra("net.mivorio.dev540217.app699010.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(dlIntent);
                            }
                        }
                        else
                        {
                            // A null PendingIntent aborts before any download starts, and the
                            // toast reports it.
                            Toast.makeText(Audio220394.this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                            return true;
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }

                return true;
            }
            case 12:
            {
                Playlist list = playlist;

                if (list != null)
                {
                    AudioItem downloadItem = list.getItem(itemIndex);

                    if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLive())
                    {
                        // Queues the row's download without autoplay, either on the bound cache
                        // service or through a DOWNLOAD intent with AUTOPLAY false. Live and
                        // non-cacheable items are skipped.
                        if (cacheService != null)
                        {
                            cacheService.enqueueDownload(downloadItem.uri);
                        }
                        else
                        {
                            Intent dlIntent = new Intent("net.mivorio.dev540217.app699010.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            dlIntent.putExtra("net.mivorio.dev540217.app699010.extra.FROM_URI", downloadItem.uri);
                            dlIntent.putExtra("net.mivorio.dev540217.app699010.extra.AUTOPLAY", false);
                            startService(dlIntent);
                            return true;
                        }
                    }
                }

                return true;
            }
            case 13:
            {
                Playlist list = playlist;

                // Cancelling needs the bound cache service; there is no intent fallback, so
                // without it nothing happens.
                if (list != null && cacheService != null)
                {
                    AudioItem downloadItem = list.getItem(itemIndex);

                    if (downloadItem != null)
                    {
                        cacheService.cancelDownload(downloadItem.uri);
                    }
                }

                return true;
            }
            case 14:
                /*-- INTENTIONAL FALL-THROUGH --*/
            case 15:
            {
                // Both groups play the row, just as a tap on it would.
                playTrack(itemIndex);
                getEventName();
                getActivityTitleForAnalytics();

                return true;
            }
            // Pause is sent only when the service holds this playlist and Playlist.isCurrentIndex
            // accepts the row. The menu item is consumed either way.
            case 16:
            {
                // The row must be the service's current row of this very playlist; otherwise the
                // entry is consumed with no effect.
                if (audioService != null)
                {
                    if (playlist != null)
                    {
                        boolean isPlayingThis = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()))
                        {
                            if (playlist.isCurrentIndex(itemIndex))
                            {
                                isPlayingThis = true;
                            }
                        }

                        if (isPlayingThis)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, Audio220394.this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                }

                return true;
            }
            case 17:
            {
                // Same test as the pause group above; only a match sends the service's stop
                // action.
                if (audioService != null)
                {
                    if (playlist != null)
                    {
                        boolean isPlayingThis = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()))
                        {
                            if (playlist.isCurrentIndex(itemIndex))
                            {
                                isPlayingThis = true;
                            }
                        }

                        if (isPlayingThis)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, Audio220394.this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                }

                return true;
            }
            // Resets the stored resume position of the row to 0. If the service has this playlist
            // and it is the current row, playback is also sought to the start. The list is redrawn
            // only if something was reset.
            case 18:
            {
                if (audioService != null && playlist != null)
                {
                    boolean isPlayingThis = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()))
                    {
                        if (playlist.isCurrentIndex(itemIndex))
                        {
                            isPlayingThis = true;
                        }
                    }

                    boolean needRefresh = false;

                    if (isPlayingThis)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                        {
                            cacheService.updateProgress(playlist.getItemKey(itemIndex), 0);
                        }

                        needRefresh = true;
                    }
                    else
                    {
                        if (cacheService != null)
                        {
                            cacheService.updateProgress(playlist.getItemKey(itemIndex), 0);
                            needRefresh = true;
                        }
                    }

                    if (needRefresh)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                return true;
            }
            // Removes the row's cached copy through the bound cache service, or by a DELETE intent
            // to AudioCacheService when it is not bound.
            case 19:
            {
                Playlist list = playlist;

                if (list != null)
                {
                    AudioItem deleteItem = list.getItem(itemIndex);

                    if (deleteItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteItem(deleteItem.uri);
                        }
                        else
                        {
                            Intent dlIntent = new Intent("net.mivorio.dev540217.app699010.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            dlIntent.putExtra("net.mivorio.dev540217.app699010.extra.FROM_URI", deleteItem.uri);
                            startService(dlIntent);
                            return true;
                        }
                    }
                }

                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Ignores null or empty messages. The single toast is created on first use, and later calls
     * only change its text and show it again.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(Audio220394.this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Installs the playlist in the RecyclerView, creating the adapter on the first call with this
     * activity as row-click and context-menu listener, and scrolls to the saved listIndex. It then
     * acts on a pending auto-play request as the comment below describes. Without a RecyclerView
     * it does nothing.
     */
    private void updateAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio220394));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            // listIndex is written by savePlaybackState, which runs in onPause and before a
            // refresh.
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play starts only when the service is stopped, or is paused on a different
        // playlist, so a track the user is already listening to is never restarted.
        // pendingAutoPlayTrack is cleared once it has been considered. Both flags stay set while
        // the service is not yet bound, so onServiceConnected can act on them.
        if (playlist != null && audioService != null)
        {
            if (pendingAutoPlayTrack >= 0)
            {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
                {
                    playTrack(pendingAutoPlayTrack);
                }

                pendingAutoPlayTrack = -1;
            }
            else if (autoPlayFirst)
            {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
                {
                    playTrack(0);
                }
            }

            autoPlayFirst = false;
        }
    }

    /**
     * Records the text in statusText before looking for the view, so the text survives into the
     * saved state and into later comparisons with the no-track placeholder even when the layout
     * has no title view.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the screen and obtains a playlist. It inflates the controls stub, wires the buttons,
     * prepares the list, restores the track-info and menu state, then reads the auto-play row from
     * the starting intent. When the manager is not already loading, an expandable playlist is
     * loaded from its saved JSON and a fixed one is built from the resource arrays and shown at
     * once; when it is loading, the screen waits for the manager's broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio220394_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout rather than taking the
            // stub's.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        recyclerView = (android.support.v7.widget.RecyclerView) findViewById(R.id.recycler);
        // A fixed size tells the RecyclerView that adapter changes do not alter its own size, so
        // row updates need no relayout of the list itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
        {
            accentColor = AppInfo.getAccentColor(this);
        }

        Intent startingIntent;
        boolean needScan = false;

        // Restores the track-info fields and menu flags. needScan is true when a metadata scan was
        // still running at save time, because trackInfoItem is saved only then.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one onSaveInstanceState writes.
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            needScan = trackInfoItem != null;

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        startingIntent = getIntent();

        if (startingIntent != null)
        {
            // -1 when the extra is absent, which means no auto-play row.
            pendingAutoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // A load already in progress, for example across a configuration change, is not started
        // twice.
        if (!Audio220394_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(Audio220394.this, R.array.Audio220394_track_types, R.array.Audio220394_track_files);

            if (playlistExpandable)
            {
                needsRefresh = true;

                long maxAgeMillis = 86400000L; // 24 hours
                // 0 is passed while the track-info dialog or a scan is being restored; otherwise
                // the 24-hour limit applies.
                maxAgeMillis = showingTrackInfo || needScan ? 0L : maxAgeMillis;

                loadPlaylist(maxAgeMillis);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio220394/playlist_699010_540217_220394";

                builder = builder.fromResources(
                        this,
                        R.array.Audio220394_track_files,
                        R.array.Audio220394_track_titles,
                        R.array.Audio220394_track_descriptions,
                        R.array.Audio220394_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.playlistMode = getPlaylistMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                // The resource-built list goes into the adapter straight away, with no broadcast
                // round trip.
                updateAdapter();
            }
        }
        else
        {
            // On a fresh start during a running load, expandability is computed again; after a
            // restart it came from the saved state.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio220394_track_types, R.array.Audio220394_track_files);
                needsRefresh = playlistExpandable;
            }

            // An expansion still running from before shows the spinner again, deferred until the
            // menu exists.
            if (Audio220394_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColor take the foreground from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Receives the colors chosen for the toolbar. A background other than -1 is stored and also
     * paints the controls bar, and the foreground, which may be -1, is handed on for tinting.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        if (backgroundColor != -1)
        {
            this.toolbarColor = backgroundColor;

            LinearLayout contentView = (LinearLayout) findViewById(R.id.music_controls);

            if (contentView != null)
            {
                contentView.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColor(foregroundColor);
    }

    /**
     * Sets primaryColor from the argument, or from the toolbar theme's primary text color when it
     * is -1, then derives secondaryColor through the theme, equal to primaryColor when no theme
     * resolves. Buttons, title and times are tinted with primaryColor and the shuffle and repeat
     * indicators with secondaryColor. With -1 and no toolbar theme, primaryColor keeps its
     * previous value.
     */
    private void applyToolbarColor(int foregroundColor)
    {
        if (foregroundColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0)
            {
                Context theme = ThemeUtils.resolveTheme(this, toolbarTheme);
                foregroundColor = ThemeUtils.getPrimaryTextColor(theme);
                primaryColor = foregroundColor;
            }
        }
        else
        {
            primaryColor = foregroundColor;
        }

        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0)
        {
            Context theme = ThemeUtils.resolveTheme(this, toolbarTheme);
            secondaryColor = ThemeUtils.getSecondaryColor(theme, primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);

        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);

        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null)
        {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null)
        {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Drops the share or refresh entry when the screen does not want it. refreshItem is kept only
     * while needsRefresh is true, and a spinner deferred by startRefreshAnimation is started as
     * soon as the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needsRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);

            // refreshItem is now set, so this call shows the spinner instead of deferring again.
            if (refreshAnimating)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens and checks the submenu entries that match the saved shuffle
     * and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item;

        item = menu.findItem(R.id.shuffle_mode);

        if (item != null)
        {
            SubMenu sub = item.getSubMenu();

            if (sub != null)
            {
                PlaylistMode shuffleMode = getPlaylistMode();
                item = sub.findItem(shuffleMode == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null)
        {
            SubMenu sub = item.getSubMenu();

            if (sub != null)
            {
                RepeatMode repeatMode = getRepeatMode();
                int itemId  = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                }

                item = sub.findItem(itemId);

                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        final int itemId = item.getItemId();
        RepeatMode mode;

        switch (itemId)
        {
            case R.id.refresh:
            {
                // The scroll position is saved first because the expanded playlist is installed
                // through updateAdapter, which scrolls back to listIndex.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_off:
                /*-- INTENTIONAL FALL-THROUGH --*/
            case R.id.repeat_mode_single:
                /*-- INTENTIONAL FALL-THROUGH --*/
            case R.id.repeat_mode_all:
            {
                // Without a playlist the repeat entries stay unhandled and go on to the
                // superclass.
                if (playlist != null)
                {
                    mode = itemId == R.id.repeat_mode_off
                            ? RepeatMode.OFF
                            : itemId == R.id.repeat_mode_single
                            ? RepeatMode.ONE_TRACK
                            : RepeatMode.ALL_TRACKS;

                    setRepeatMode(mode, null);
                    handled = true;
                }

                break;
            }
            case R.id.goto_current_track:
            {
                // This entry always answers with the no-current-track toast.
                Toast.makeText(Audio220394.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            // Prefers what a prepared service reports as now playing, adding the uri for a
            // cacheable current item; otherwise it uses the playlist's current row through
            // buildNowPlayingText; and when neither gives text, the app name goes into the
            // listening format. The service branch is taken even when the service plays another
            // playlist.
            case R.id.share:
            {
                Intent shareIntent = null;
                String status = "";

                if (audioService != null && audioService.isPrepared())
                {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        status = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null)
                    {
                        if (currentItem.isCacheable())
                        {
                            if (status.length() > 0)
                            {
                                status += " ";
                            }

                            status += currentItem.uri;
                        }
                    }
                }
                else
                {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        status = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (status.length() == 0)
                {
                    status = getString(R.string.listening_to, AppInfo.getAppName(Audio220394.this, accentColor));
                }

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, status);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // The shuffle entries leave handled false, so the superclass also receives them and
            // its result is returned.
            case R.id.shuffle_mode_off:
                setShuffleMode(PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(PlaylistMode.SHUFFLE, null);
                break;
        }

        if (!handled)
        {
            return super.onOptionsItemSelected(item) ? true : false;
        }

        return true;
    }

    /**
     * The local playlist is reshuffled every time shuffle is switched on. The service's playlist
     * is reshuffled only when list.hasSameOrder(playlist) is false, so a list matching the one just
     * shuffled is not shuffled a second time. The mode is saved to the shared preferences for the
     * next launch.
     */
    private void setShuffleMode(PlaylistMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.playlistMode = shuffleMode;

            if (shuffleMode == PlaylistMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist list = audioService != null ? audioService.getPlaylist() : null;

        if (list != null)
        {
            list.playlistMode = shuffleMode;

            if (shuffleMode == PlaylistMode.SHUFFLE)
            {
                boolean needShuffle = playlist != null ? !list.hasSameOrder(playlist) : true;

                if (needShuffle)
                {
                    list.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Dialog 2 shows track info; it is built once and refilled in onPrepareDialog. Dialog 3 is the
     * indeterminate progress shown during a metadata fetch. Cancelling dialog 3 while a task runs
     * cancels the task, clears the scan item and removes the dialog, so the next showDialog(3)
     * builds it anew.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        LayoutInflater inflater;
        Dialog dialog = null;

        switch (dialogId)
        {
            case 2:
            {
                inflater = LayoutInflater.from(this);
                // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
                // its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.audio_context_menu_track_info);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Clearing the flag here and on cancel stops a later restart from
                        // restoring the dialog.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }
            case 3:
            {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    /**
     * Runs before each display of a managed dialog, including dialogs restored after a
     * configuration change, so it is where dialog 2 is filled and dialog 3 starts its scan.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        String text;
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
            {
                // Artist, album, year, stream status and description each show their heading,
                // divider and text only when the value is non-empty and hide all three otherwise;
                // the title always shows, using a placeholder when empty.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (titleTextView != null)
                    {
                        text = (trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title);
                        titleTextView.setText(text);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackArtist != null && trackArtist.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (tv != null)
                        {
                            tv.setText(trackArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackAlbum != null && trackAlbum.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (tv != null)
                        {
                            tv.setText(trackAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackYear != null && trackYear.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (tv != null)
                        {
                            tv.setText(trackYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackShoutcast != null && trackShoutcast.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (tv != null)
                        {
                            tv.setText(trackShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackDescription != null && trackDescription.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (tv != null)
                        {
                            tv.setText(trackDescription);
                            tv.setVisibility(View.VISIBLE);
                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null)
                            {
                                // Posting waits until the new text has been laid out, so the saved
                                // scroll offset can actually be reached.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }

                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }
            case 3:
            {
                // Starts the scan that ends in showTrackInfo. A live stream is queried unless its
                // url equals lastBadUri, in which case only the basic info is shown. Assets are
                // opened through the asset manager, and every other item is read as a file by its
                // url.
                final AudioItem itemToScan = trackInfoItem;

                if (itemToScan != null)
                {
                    if (itemToScan.type.isLive())
                    {
                        if (differsFromLastBadUri(itemToScan.uri))
                        {
                            trackInfoItem = itemToScan;

                            // On success showTrackInfo receives the stream info. For the
                            // listener's two recorded error codes the uri is stored in lastBadUri,
                            // so the next request for that uri skips the query and shows basic
                            // info.
                            LiveMetadataTask liveTask = new LiveMetadataTask(new TrackInfoResultListener(Audio220394.this, itemToScan));

                            trackInfoTask = liveTask;
                            liveTask.execute(itemToScan.uri);
                        }
                        else
                        {
                            // Show the basic info on the track.
                            showTrackInfo(itemToScan, StreamInfo.empty());
                        }
                    }
                    else
                    {
                        trackInfoItem = itemToScan;

                        TrackInfoCallback callback = new TrackInfoCallback(Audio220394.this, itemToScan);

                        if (itemToScan.isAsset())
                        {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            trackInfoTask = assetTask;

                            try
                            {
                                String assetPath = itemToScan.uri;
                                // A dialog restored after a turn is prepared before the playlist
                                // has loaded again. Example: folder "audio" and url "a.mp3" give
                                // the asset path "audio/a.mp3".
                                String assetFolder = playlist != null ? playlist.folder : "Audio220394/playlist_699010_540217_220394";

                                if (assetFolder != null && !"".equals(assetFolder))
                                {
                                    assetPath = assetFolder + "/" + assetPath;
                                }

                                // openFd throws IOException when the asset cannot be opened as a
                                // descriptor; the handler then shows only the basic info.
                                assetTask.execute(getAssets().openFd(assetPath));
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            showTrackInfo(itemToScan, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            FileMetadataTask fileTask = new FileMetadataTask(callback);
                            trackInfoTask = fileTask;
                            fileTask.execute(itemToScan.uri);
                        }
                    }
                }
                else
                {
                    // With no item to scan, the progress dialog is removed through the handler
                    // after this prepare step returns.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                }

                break;
            }
        }
    }

    /**
     * Turns a live-stream query result into the dialog fields and shows dialog 2. The work is
     * posted to handler, so it runs on the main thread whatever thread calls it. With real info
     * the title gains the current song and a stream-status block is built; with StreamInfo.empty()
     * or null only the title is used. Artist, album and year are always blank on this path.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    String shoutcast = "";

                    // Identity comparison with StreamInfo.empty() detects the placeholder passed
                    // on the fallback paths.
                    if (info != null && info != StreamInfo.empty())
                    {
                        String lineSeparator = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0)
                        {
                            // Example: item title "Radio" and song "Tune" give "Radio", two line
                            // separators, then "Tune".
                            trackTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        }
                        else
                        {
                            trackTitle = item.title;
                        }

                        // online is read as a flag: any non-zero value shows the online status.
                        shoutcast += getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += lineSeparator;
                        shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        shoutcast += lineSeparator;
                        shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcast += lineSeparator;
                        shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcast += lineSeparator;
                        shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                        trackShoutcast = shoutcast;
                    }
                    else
                    {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }

                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    differsFromLastBadUri(item.uri);
                }
            });
        }
    }

    /**
     * Links a live-stream query back to the activity. Being static, it refers to the activity only
     * through the audio field given to it.
     */
    static final class TrackInfoResultListener implements LiveMetadataTask.ResultListener {
        final Audio220394 audio;
        final AudioItem item;
        TrackInfoResultListener(Audio220394 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onError (String uri, int code) {
            // The uri is recorded only for error codes -3 and -1. All other errors are ignored.
            switch (code) {
                case LiveMetadataTask.ERROR_NOT_STATUS:
                case LiveMetadataTask.ERROR_NO_PAGE:
                    break;
                default:
                    return;
            }
            // lastBadUri is volatile, so a write from the task's thread is seen by the main
            // thread.
            audio.lastBadUri = uri;
        }

        @Override
        public final void onResult (final StreamInfo info) {
            audio.showTrackInfo(item, info);
        }
    }

    /**
     * Fills the dialog fields from file or asset metadata and swaps the progress dialog for dialog
     * 2. It calls removeDialog and showDialog directly, so it must run on the main thread. A null
     * trackInfo gives blank artist, album and year.
     */
    static final class TrackInfoCallback implements TrackInfoListener {
        final Audio220394 audio;
        final AudioItem item;
        TrackInfoCallback(Audio220394 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo (final TrackInfo trackInfo) {
            audio.removeDialog(3);
            audio.trackInfoTask = null;
            audio.trackInfoItem = null;
            audio.trackTitle = item.title;
            if (trackInfo != null) {
                audio.trackArtist = trackInfo.artist;
                audio.trackAlbum = trackInfo.album;
                audio.trackYear = trackInfo.year;
            } else {
                audio.trackArtist = "";
                audio.trackAlbum = "";
                audio.trackYear = "";
            }
            audio.trackShoutcast = "";
            audio.trackDescription = item.description;
            audio.trackInfoScrollY = 0;
            audio.showingTrackInfo = true;
            audio.showDialog(2);
        }
    }

    /**
     * Runnable version of the basic-info path: it swaps the progress dialog for dialog 2 showing
     * only the item's title and description.
     */
    static final class ShowTrackInfoTask implements Runnable {
        final Audio220394 audio;
        final AudioItem item;
        ShowTrackInfoTask(Audio220394 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run () {
            audio.removeDialog(3);
            audio.trackInfoTask = null;
            audio.trackInfoItem = null;
            audio.trackTitle = item.title;
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
            audio.trackShoutcast = "";
            audio.trackDescription = item.description;
            audio.trackInfoScrollY = 0;
            audio.showingTrackInfo = true;
            audio.showDialog(2);
        }
    }

    /**
     * Removes the progress dialog and reports with a long toast that no track info could be read.
     */
    static final class TrackInfoErrorTask implements Runnable {
        final Audio220394 audio;
        TrackInfoErrorTask(Audio220394 audio) {
            this.audio = audio;
        }

        @Override
        public final void run () {
            audio.removeDialog(3);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running metadata scan and drops the service reference; the binding itself was
     * released in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves the list position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * When coming back to an expandable playlist, follows the manager's last status: EXPANDED
     * starts a new expansion and SAVED reloads with the 24-hour limit, while any other status does
     * nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.resume();
            PlaylistStatus status = Audio220394_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back, under the same keys. trackInfoItem is non-null only while a
     * scan is running, so its presence tells onCreate to scan again. The dialog's scroll offset is
     * read from the live view and saved only while the dialog shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service once per start and registers the three local receivers, each only
     * if not already registered; onStop undoes all of it. serviceBindPending blocks a second bind
     * while the first is still connecting. updatePlaybackUi runs right away and again in
     * onServiceConnected.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindPending)
        {
            serviceBindPending = true;
            Intent intent = new Intent("net.mivorio.dev540217.app699010.audio.action.START", null, this, AudioService.class);
            // Player type 0 is the same value the play actions send.
            intent.putExtra("net.mivorio.dev540217.app699010.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev540217.app699010.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev540217.app699010.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev540217.app699010.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev540217.app699010.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev540217.app699010.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev540217.app699010.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev540217.app699010.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev540217.app699010.Audio220394.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev540217.app699010.Audio220394.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev540217.app699010.Audio220394.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev540217.app699010.Audio220394.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev540217.app699010.Audio220394.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * An expandable playlist is saved unless the manager is already saving. The cached view
     * references are dropped and are looked up again on the next start.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio220394_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbindService is also called when only a bind was pending, since bindService had already
        // been issued and must be matched.
        if (serviceBound || serviceBindPending)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindPending = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Mirrors the service's local broadcasts onto the controls. Every action is ignored unless the
     * service holds this screen's playlist, so playback of another playlist never changes these
     * views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingPlaylist())
            {
                return;
            }

            if ("net.mivorio.dev540217.app699010.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("net.mivorio.dev540217.app699010.extra.STATE");
                intent.getIntExtra("net.mivorio.dev540217.app699010.extra.PLAYER_TYPE", 0);
                // A missing or unknown state extra makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                // Paused shows play and blinks the time; Preparing shows pause, updates the title
                // and zeroes the time; Playing does a full refresh, which also restarts the
                // progress poll; Stopped zeroes the bar and time and blanks a real title.
                switch (state)
                {
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlinking();
                        break;
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // A real title is blanked, while the no-track placeholder stays in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;
                }

                // Each state change redraws the rows so their per-row state follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev540217.app699010.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The bar and label take the broadcast position directly, without asking the
                    // service.
                    int position = intent.getIntExtra("net.mivorio.dev540217.app699010.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("net.mivorio.dev540217.app699010.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("net.mivorio.dev540217.app699010.extra.NOW_PLAYING_TEXT");
                String finalText;

                if (nowPlaying != null && nowPlaying.length() != 0)
                {
                    finalText = nowPlaying;

                    // While the service is stopped and the title is not the placeholder, the new
                    // text becomes an empty string; a null or empty text shows the placeholder.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        finalText = "";
                    }
                }
                else
                {
                    finalText = getString(R.string.no_track);
                }

                setTrackTitle(finalText);
            }
            else if ("net.mivorio.dev540217.app699010.broadcast.TRACK_CHANGED".equals(action))
            {
                ;
            }
            else if ("net.mivorio.dev540217.app699010.broadcast.ERROR".equals(action))
            {
                String errMessage = intent.getStringExtra("net.mivorio.dev540217.app699010.extra.ERROR_MESSAGE");

                if (errMessage != null)
                {
                    // The service's error message replaces the title until a later title update.
                    setTrackTitle(errMessage);
                }
            }
        }
    }

    /**
     * Registered for the ringtone service's success and error broadcasts; neither branch takes any
     * action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("net.mivorio.dev540217.app699010.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                ;
            }
            else if ("net.mivorio.dev540217.app699010.SetRingtoneService.ERROR".equals(action))
            {
                ;
            }
       }
    }

    /**
     * Installs playlists produced by the manager. LOADED and EXPANDED both take the shared
     * playlist, apply the saved modes, sync it into the service and refresh the list and
     * indicators, and LOADED also saves it back. NOT_LOADED falls back to expanding from
     * resources, and among ERROR statuses only an expansion failure stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean autoplay = true;

            if ("net.mivorio.dev540217.app699010.Audio220394.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // autoplay stays true only when the service exists and holds either no playlist or
                // the same playlist as this screen; the test runs before playlist is replaced by
                // the loaded one.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    autoplay = false;
                }

                RepeatMode repeatMode = getRepeatMode();
                PlaylistMode playlistMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio220394_PlaylistManager.getSharedPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    syncServicePlaylist(playlist);

                    updateAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saving right after the load writes the list with the modes just applied.
                    savePlaylist();

                    if (autoplay)
                    {
                        // autoplay can only be true with a service, so audioService is non-null
                        // here.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            startTitleBlinking();
                        }
                    }
                }
            }
            else if ("net.mivorio.dev540217.app699010.Audio220394.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("net.mivorio.dev540217.app699010.Audio220394.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    autoplay = false;
                }

                RepeatMode repeatMode = getRepeatMode();
                PlaylistMode playlistMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio220394_PlaylistManager.getSharedPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    syncServicePlaylist(playlist);

                    updateAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (autoplay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("net.mivorio.dev540217.app699010.Audio220394.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                ;
            }
            else if ("net.mivorio.dev540217.app699010.Audio220394.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.STATUS");

                if (statusName != null)
                {
                    // An unknown status name makes valueOf throw.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Background pass that reconciles the cache service's records with the files on disk and with
     * what the audio service is playing, then redraws the list when anything changed. owner must
     * be set before execute, since the pass reads the activity's fields through it from the
     * background thread.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio220394 owner;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            Playlist list = owner.playlist;
            boolean updated = false;

            // Nothing changes without a playlist and a bound cache service, and the result is then
            // false.
            if (list != null && owner.cacheService != null)
            {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean canDequeue = CacheSettings.isQueueEnabled();

                // With an audio service the pass also stops stale playing markers and marks the
                // current item; without one it only reconciles the pinned and downloaded states.
                if (owner.audioService != null)
                {
                    boolean playingPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // The item we are currently playing.
                    AudioItem currentItem = playingPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = owner.playlist.size();

                    for (int index = 0; index < size && !isCancelled(); ++index)
                    {
                        AudioItem item = owner.playlist.getItem(index);

                        if (item == null)
                        {
                            continue;
                        }

                        String url = item.uri;
                        boolean isSelectedItem = item.isSameAs(currentItem);

                        if (owner.cacheService.hasItem(url))
                        {
                            CacheItem cacheItem = owner.cacheService.getItem(url);

                            // A pinned download stays pinned only while the cache is enabled
                            // and its file still exists on disk. Otherwise the pin is dropped.
                            if (cacheItem.cached)
                            {
                                if (!(cacheEnabled && owner.isCachedFilePresent(cacheItem.fileName)))
                                {
                                    owner.cacheService.setCached(url, false);
                                    updated = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (cacheEnabled && owner.isCachedFilePresent(cacheItem.fileName))
                                {
                                    owner.cacheService.setCached(url, true);
                                }
                                else
                                {
                                    owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }

                                updated = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // Queued items are enqueued again when the queue setting allows it;
                            // rows still marked PLAYING or STREAMING that are not the service's
                            // current item of this playlist are set to STOPPED.
                            if (canDequeue && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isCacheable() && !item.type.isLive())
                                {
                                    owner.cacheService.enqueueDownload(item.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!playingPlaylist || !isSelectedItem))
                            {
                                owner.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }

                        // Mark the item that is currently playing, streaming or paused.
                        if (playingPlaylist && isSelectedItem)
                        {
                            CacheItem.CacheState newState;

                            if (owner.audioService.isPlaying())
                            {
                                newState = owner.audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING
                                        : CacheItem.CacheState.PLAYING;
                            }
                            else
                            {
                                // A current item that is neither playing nor paused keeps its
                                // status.
                                if (!owner.audioService.isPaused())
                                {
                                    continue;
                                }

                                newState = CacheItem.CacheState.PAUSED;
                            }

                            owner.cacheService.setItemStatus(url, newState);
                            updated = true;
                        }
                    }
                }
                else
                {
                    // The same pinned and downloaded rules as above, without any playback state:
                    // kept pins and items in other states are skipped, and every change counts as
                    // an update.
                    int size = owner.playlist.size();

                    for (int index = 0; index < size && !isCancelled(); ++index)
                    {
                        AudioItem item = owner.playlist.getItem(index);

                        if (item == null)
                        {
                            continue;
                        }

                        String url = item.uri;

                        if (owner.cacheService.hasItem(url))
                        {
                            CacheItem cacheItem = owner.cacheService.getItem(url);

                            if (cacheItem.cached)
                            {
                                if (cacheEnabled && owner.isCachedFilePresent(cacheItem.fileName))
                                {
                                    continue;
                                }

                                owner.cacheService.setCached(url, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                {
                                    continue;
                                }

                                if (cacheEnabled && owner.isCachedFilePresent(cacheItem.fileName))
                                {
                                    owner.cacheService.setCached(url, true);
                                }
                                else
                                {
                                    owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                            }

                            updated = true;
                        }
                    }
                }
            }
            else if (owner.playlist != null)
            {
                AudioCacheService service = owner.cacheService;
            }

            return new Boolean(updated);
        }

        /**
         * Redraws the rows only when the pass changed something and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            Boolean updated = (Boolean) result;

            if (!isCancelled() && updated && owner.recyclerView != null)
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
