/*
 * Drives a playlist screen that shows the list through PlaylistAdapter and controls AudioService
 * by started-service intents and direct calls. The playlist is either built from resource arrays
 * in onCreate or delivered by the playlist manager, whose LOADED and EXPANDED broadcasts hand over
 * a Playlist through its static slot. Service broadcasts update the seek bar, title, buttons and
 * blinking time while the service holds a matching list. A launch-time autoplay request waits
 * until both the playlist and the bound service exist, whichever arrives last. Row menus download
 * through the cache service, open track-info dialogs, or set a ringtone after permission steps.
 */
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
 * Audio player screen for one fixed playlist. It binds to AudioService from onStart to onStop and
 * listens for three groups of local broadcasts while started. It can also load, expand and save
 * the playlist through Audio220368_PlaylistManager.
 */
public class Audio220368
    extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
    /**
     * Filled from the accent colour in onCreate. Its only other use is as the colour argument to
     * AppInfo.getAppName when share text falls back to the app name.
     */
    int themeColor = -1;

    /**
     * -1 means no ringtone, notification or alarm request is waiting for a permission.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist index of the track waiting for that request. It is set and cleared together with
     * permissionRequestCode, and both must be other than -1 for onActivityResult to continue the
     * request.
     */
    private int permissionItemIndex = -1;

    /**
     * Read again from PodcastPreferences on every onStart, so a changed preference applies when
     * the screen returns.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created on the first showToast call and then reused for every later message.
     */
    private Toast toast = null;

    /**
     * Overwritten by applyThemeColors. It tints play, pause, previous, next, the title and both
     * times, and marks shuffle and repeat icons as active.
     */
    private int primaryColor = -536870913;
    /**
     * Derived from primaryColor in applyThemeColors, and used for the shuffle and repeat icons
     * while those modes are off.
     */
    private int secondaryColor = -536870913;

    /**
     * Obtained in onCreate. All three receivers are registered and unregistered through this local
     * manager, so they hear only broadcasts sent within this process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. The prev and next
     * buttons and playTrackAt read it to decide whether a new bind is needed.
     */
    private boolean serviceBound = false;
    /**
     * Set at each bindService call and cleared only in onStop, so it stays true after the
     * connection completes as well as while it is pending.
     */
    private boolean serviceBinding = false;

    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Gates both the Share row in the item context menu and the handler for group 4.
     */
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share item is pinned as an action or
     * removed from the menu.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Holds the visibility the next blink tick applies, and is flipped after each tick. For
     * example, with false the tick hides the time and sets it to true.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the main thread and may touch
     * views and dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Index read from the AutoPlayTrack extra. It is consumed by refreshList or
     * onServiceConnected, whichever first finds both a playlist and the service, and then reset to
     * -1.
     */
    private int pendingAutoPlay = -1;
    /**
     * Set when the framework asks to retain state across a configuration change, and cleared again
     * in onPause.
     */
    private boolean retainingInstance;

    /**
     * On connect, the service's playlist is reconciled with this one before any pending autoplay
     * runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The service comes out of the binder's serviceReference. audioService can still be
            // null afterwards, which is why every later step checks it.
            ServiceBinder sBinder = (ServiceBinder) binder;
            audioService = (AudioService) sBinder.serviceReference.get();
            serviceBound = true;

            // This first redraw uses the service's current playlist. If a track starts below,
            // playTrackAt redraws again, because serviceBound is already true.
            updateUi();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                // Make the time blink if the service is already paused when the activity connects.
                startTitleBlink();
            }

            if (playlist != null && audioService != null)
            {
                Playlist oldPlaylist = audioService.getPlaylist();
                // There are three cases. An empty service gets this activity's playlist. A service
                // holding a matching playlist is kept, and the activity and adapter switch to the
                // service's instance, so both sides read one current index and state. A service
                // holding some other playlist is left alone.
                if (oldPlaylist == null || oldPlaylist.size() == 0)
                {
                    // Load new playlist.
                    audioService.setPlaylist(playlist);
                    // Every time this activity hands a playlist to the service, startIndex is
                    // reset to 0 and autoplay is turned off. The same pair appears in playTrackAt
                    // and the pause, stop and reset menu actions.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(oldPlaylist))
                {
                    // Use the service's copy of the same playlist.
                    playlist = oldPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    // Update adapter.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    // With no adapter yet only the field is switched, and refreshList later builds
                    // the adapter from the service's instance.
                    if (adapter != null)
                    {
                        adapter.setPlaylist(oldPlaylist);
                    }
                }

                // A track requested through the launch intent wins over a pending refresh. Both
                // flags are cleared here, so a later reconnect does not start playback again.
                if (pendingAutoPlay >= 0)
                {
                    // As in refreshList, it never starts over something already playing.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                    {
                        playTrackAt(pendingAutoPlay);
                    }
                    pendingAutoPlay = -1;
                    pendingRefresh = false;
                }
                else if (pendingRefresh)
                {
                    // Unlike the same branch in refreshList, this one does not check whether the
                    // service is stopped or paused before it starts track 0.
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            // The icons are set after any playlist switch, and take the modes from the stored
            // preferences rather than from the service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared here. audioService keeps its last reference until
            // onDestroy, so code that checks only for null can still reach the old service.
            serviceBound = false;
        }
    };

    /**
     * Set by cacheConnection. Until it connects, the download and delete menu actions fall back to
     * started intents aimed at AudioCacheService.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private AudioCacheInterface cacheInterface;

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder sBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) sBinder.serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Audio220368_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // cacheService itself is not cleared when the connection drops, only the bound flag
            // and the interface field.
            cacheBound = false;
            cacheInterface = null;
        }
    };

    private SeekBar seekBar;
    /**
     * Button references are looked up lazily wherever they are still null, so onCreate,
     * updatePlayButtons and applyThemeColors can run in any order.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Found by setCurrentTimeText on first use. It is also the view that blinks while playback is
     * paused.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Found lazily by setTitleText. onStop and playTrackAt clear it, and updateUi treats a null
     * reference as leave to replace the title with the service's now-playing text.
     */
    private TextView titleView;
    /**
     * Set in onCreate and used without null checks by most handlers, so the layout must contain
     * R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Last toolbar background applied to the control bar. It changes only when
     * onToolbarSwatchReady gets a colour other than -1.
     */
    private int toolbarColor;

    /**
     * Each tick flips the current-time view between visible and invisible.
     */
    private BlinkController blinkTask = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            // currentTimeView stays null until setCurrentTimeText first looks it up, and until
            // then a tick does nothing, not even flipping titleBlinkVisible.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Last text given to setTitleText. It is saved across recreation, and updateUi and the Stopped
     * handler compare it with no_track to decide whether the title may be replaced or blanked.
     */
    private String statusText;

    /**
     * Set in onServiceConnected and cleared in onDestroy. Every use checks it for null, because
     * onCreate and the first onStart run before any connection.
     */
    private AudioService audioService;
    private AudioServiceReceiver serviceReceiver;

    /**
     * The activity's playlist. onServiceConnected may replace it with the service's matching
     * instance, and the manager receiver with a loaded list, so code reads the field again instead
     * of keeping old references.
     */
    private Playlist playlist;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Asks for track 0 to start once both playlist and service exist. It is cleared whenever it or
     * pendingAutoPlay is consumed.
     */
    private boolean pendingRefresh;
    /**
     * Marks a spinner start that is still waiting for the refresh menu item. It is saved with the
     * activity, so a recreated screen starts the spinner when its menu is built.
     */
    private boolean refreshing;
    /**
     * Keeps the refresh item in the options menu. It is true for expandable playlists and saved
     * across recreation.
     */
    private boolean refreshNeeded;
    /**
     * The refresh item while refreshNeeded holds, and null before the menu is built or when the
     * item is removed. The spinner methods use it to swap the action view.
     */
    private MenuItem refreshItem;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * True when the resource arrays allow the manager to expand the playlist. It decides the load
     * path in onCreate, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Content view of dialog 2. It is inflated in onCreateDialog, filled in onPrepareDialog, and
     * read for the scroll position when state is saved.
     */
    private View trackInfoView;
    /**
     * True while dialog 2 is meant to be open. It is saved so a recreated activity loads with age
     * 0 and the dialog contents survive.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog. It is posted back onto the scroll view after the
     * description is laid out, and reset to 0 for each new item.
     */
    int trackInfoScrollY;
    /**
     * Cancelled with interruption and dropped in onStop, so a pass does not outlive the started
     * state.
     */
    private CacheSyncTask cacheTask;

    /**
     * Texts shown in dialog 2. All six are saved and restored with the activity, so the dialog can
     * be refilled after recreation without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose metadata is being fetched for dialog 3. It is parcelled into the saved state, so
     * a recreated activity restarts the fetch when the framework prepares dialog 3 again.
     */
    AudioItem pendingItem;
    /**
     * Running metadata fetch. It is cancelled when dialog 3 is cancelled or the activity is
     * destroyed, and cleared when results arrive.
     */
    TrackInfoTask pendingTask;
    /**
     * A live url equal to this is not queried for stream metadata.
     */
    volatile String lastBadUri;

    /**
     * Static, so all instances of this activity share one checker.
     */
    private static MivorioActivity.ParentChecker parentReachability = new MivorioActivity.ParentChecker();

    /**
     * Returns "audio_event".
     */
    private static String buildEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * A background of -1 leaves the control bar colour unchanged. The foreground colour is
     * applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            // The lookup finds the inflated control bar only if the music_controls layout's root
            // carries this id. Otherwise it returns null and only the foreground colours change.
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // The superclass runs its own delayed-load step first, then the banner is requested again
        // for the content ad layout. onCreate also requests one.
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio220368_activity_title);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * The empty body replaces the superclass's handling, so leaving the screen through Home runs
     * none of it.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Reconciles the cache service's records for every playlist item with the files on disk and
     * with the audio service's playback state. The activity field must be set before execute,
     * because every step reads through it. The result is a Boolean telling whether any record
     * changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Strong reference to the owning activity, held for as long as the task runs.
         * doInBackground dereferences it without a check.
         */
        Audio220368 activity;

        /**
         * Left empty. After a cancel, AsyncTask calls this instead of onPostExecute, and any
         * records changed before the cancel stay changed.
         */
        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Set by any record change, so onPostExecute can tell whether the list needs a redraw.
            // For example, one stale cached flag on a single item is enough.
            boolean cacheDirty = false;

            // With no playlist or no bound cache service, no record is checked and the result is
            // false.
            if (activity.playlist != null && activity.cacheService != null)
            {
                // Both settings are read once per pass, so a change during the pass applies only
                // to the next one.
                boolean useCache = CacheSettings.isCacheEnabled();
                boolean autoQueue = CacheSettings.isQueueEnabled();

                if (activity.audioService != null)
                {
                    // Decides whether playback marks in the cache records belong to this list at
                    // all. When false, every PLAYING or STREAMING mark below is turned into
                    // STOPPED.
                    boolean isPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the placeholder item is used.
                    // isCurrentItem only matters together with isPlaylist, which is false in that
                    // case.
                    AudioItem currentItem = isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // isCancelled is checked on every item so that cancel(true) from onStop ends
                    // the pass early.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        // A null item is skipped and does not count as a change.
                        if (item == null) continue;
                        String fromUri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        // Items without a cache record skip the record checks, but the current
                        // item can still get a playback status in the block after this one.
                        if (activity.cacheService.hasItem(fromUri))
                        {
                            CacheItem ci = activity.cacheService.getItem(fromUri);
                            // An item flagged as cached loses the flag when caching is off or its
                            // file is gone.
                            if (ci.cached)
                            {
                                // For example, with caching turned off every flagged item loses
                                // its flag on this pass, whether or not its file still exists.
                                if (!(useCache && activity.cachedFileExists(ci.fileName)))
                                {
                                    // Was expected to be in cache but isn't there.
                                    activity.cacheService.setCached(fromUri, false);
                                    cacheDirty = true;
                                }
                            }

                            else if (ci.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A DOWNLOADED item that is not yet flagged gets the flag if its
                                // file exists. Otherwise it drops back to NONE. Either way the
                                // list needs a redraw.
                                if (useCache && activity.cachedFileExists(ci.fileName))
                                {
                                    // Found.
                                    activity.cacheService.setCached(fromUri, true);
                                }
                                else
                                {
                                    // Was expected to be in cache but isn't there.
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                }

                                cacheDirty = true;
                            }

                            CacheItem.CacheState cs = ci.state;
                            // Queued items start downloading only when auto-queue is on, and only
                            // for downloadable, non-live items. PLAYING or STREAMING marks left on
                            // any item other than the service's current one are turned into
                            // STOPPED.
                            if (autoQueue && cs == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isCacheable() && !item.type.isLive())
                                {
                                    activity.cacheService.enqueueDownload(item.uri);
                                }
                            }
                            else if ((cs == CacheItem.CacheState.PLAYING || cs == CacheItem.CacheState.STREAMING)
                                && (!isPlaylist || !isCurrentItem))
                            {
                                // Was playing/streaming but the playlist/item status may have changed.
                                activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                cacheDirty = true;
                            }
                        }

                        // The current item's status is rewritten from the service on every pass:
                        // STREAMING or PLAYING while playing, PAUSED while paused. When stopped,
                        // it is left as it was.
                        if (isPlaylist && isCurrentItem)
                        {
                            // Is this the currently playing item?
                            boolean isPlaying = activity.audioService.isPlaying();
                            // For example, a current item that is playing ends the pass as
                            // STREAMING when the service streams it, or as PLAYING when it plays
                            // from a local source.
                            if (isPlaying)
                            {
                                // Update status.
                                boolean isStream = activity.audioService.isStreaming();
                                CacheItem.CacheState cs = isStream ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                activity.cacheService.setItemStatus(fromUri, cs);
                                cacheDirty = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                // Update status.
                                activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                cacheDirty = true;
                            }
                        }
                    }
                }
                else
                {
                    // Audio Service not running so don't bother correcting "PLAYING" flags.

                    int count = activity.playlist.size();
                    // Without the audio service only the cached-file checks run, so playback marks
                    // are left untouched.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String fromUri = item.uri;
                        if (activity.cacheService.hasItem(fromUri))
                        {
                            CacheItem ci = activity.cacheService.getItem(fromUri);
                            if (ci.cached)
                            {
                                if (!(useCache && activity.cachedFileExists(ci.fileName)))
                                {
                                    // Was expected to be in cache but isn't there.
                                    activity.cacheService.setCached(fromUri, false);
                                    cacheDirty = true;
                                }
                            }

                            else if (ci.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (useCache && activity.cachedFileExists(ci.fileName))
                                {
                                    // Found.
                                    activity.cacheService.setCached(fromUri, true);
                                }
                                else
                                {
                                    // Was expected to be in cache but isn't there.
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                }

                                cacheDirty = true;
                            }
                        }
                    }
                }
            }

            // Boxed so the result can travel through the raw AsyncTask's Object parameter to
            // onPostExecute.
            return (Boolean) cacheDirty;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean dirty = (Boolean) result;
            // The adapter is redrawn only when a record changed and the task was not cancelled.
            if (!isCancelled() && dirty)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty. Otherwise the cache
     * service turns the name into a path and the file is checked on disk.
     */
    private boolean cachedFileExists(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0
            && new File(cacheService.getFilePath(fileName)).exists();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all three receivers through it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio220368_activity_title);

        // The control bar is inflated before any control is looked up, since the buttons below
        // live in that layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated view keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The null checks keep a reference found earlier. On a fresh activity both fields are null
        // and are looked up here, after the control bar is inflated.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // setHasFixedSize tells the RecyclerView that adapter changes do not resize the list view
        // itself, so it can skip a full layout pass on each change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means no theme colour has been read yet.
        if (themeColor == -1)
        {
            themeColor = AppInfo.getAccentColor(this);
        }

        boolean trackInfoWanted;
        if (savedInstanceState != null)
        {
            // The activity is being re-created. Let's restore the state.
            trackInfoWanted = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoWanted;

            // Restored so a stream whose status page failed is not queried again after a rotation.
            lastBadUri = savedInstanceState.getString("LastBad7Html");

            // The parcelled item lets dialog 3, which the framework restores, start its fetch
            // again in onPrepareDialog.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch still running at save time counts as wanting track info, which changes the
            // load age below.
            if (pendingItem != null) trackInfoWanted = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTitleText(statusText);

            // Restored so a spinner that was running before recreation restarts when
            // onCreateOptionsMenu finds the refresh item.
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoWanted = false;
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means the launch intent asked for no track.
            pendingAutoPlay = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingRefresh = false;
        // Unless the manager is already loading or expanding it, the playlist is either loaded
        // through the manager (expandable lists) or built straight from the resource arrays. While
        // the manager works, only the flags and the spinner are set here; its broadcast brings it.
        if (!Audio220368_PlaylistManager.isLoading(this))
        {
            // isExpandable looks at the type and file arrays, and its answer picks between loading
            // through the manager and building the list here.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio220368_track_types,
                R.array.Audio220368_track_files);
            if (playlistExpandable)
            {
                // Can expand the main playlist. Let's do it.
                refreshNeeded = true;
                // The maximum age is 86,400,000 ms, which is 24 hours. 0 is passed when the
                // track-info dialog is open or about to reopen.
                startPlaylistLoad(!showingTrackInfo && !trackInfoWanted ? 86400000L : 0L);
            }
            else
            {
                // Build directly and load locally rather than using a service.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // This folder string must match the one in expandPlaylist and the fallback in
                // onPrepareDialog, because asset paths are resolved against it.
                builder.folder = "Audio220368/playlist_699010_540217_220368";

                builder = builder.fromResources(this,
                    R.array.Audio220368_track_files,
                    R.array.Audio220368_track_titles,
                    R.array.Audio220368_track_descriptions,
                    R.array.Audio220368_track_types);

                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.playlistMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                // The activity's class name serves as the playlist id. expandPlaylist sets the
                // same id on its list.
                builder.id = getClass().getName();
                playlist = builder.build();

                // Binding starts only in onStart, so audioService is still null on a new instance
                // and a pending autoplay survives until onServiceConnected.
                refreshList();
            }
        }
        else
        {
            // On a fresh start expandability is computed again. After recreation the saved flags
            // are kept.
            if (savedInstanceState == null)
            {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio220368_track_types,
                    R.array.Audio220368_track_files);
            }

            // When the activity is recreated while the manager expands, only the spinner is
            // requested here. The PLAYLIST_EXPANDED broadcast or an expanding error stops it.
            if (Audio220368_PlaylistManager.isExpanding(this)) startRefreshAnimation();
        }

        // Hardware volume keys on this screen then adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();

        // Passing -1 makes applyThemeColors take the foreground colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Every key here must match the one read in onCreate, including the spelling of
     * "LastBad7Html".
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Only a fetch in progress is saved. Restoring it makes onCreate treat track info as
        // wanted, so the playlist loads with age 0.
        if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadUri);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Scroll is captured only while the info dialog is showing. Otherwise no value is saved,
        // and onCreate reads it as 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshing);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // The flag is set before the superclass produces the object to retain. onPause clears it
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The preference is read on every start, so a change made on another screen applies when
        // this one returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding stops a second bind while the first connection is still pending.
        if (!serviceBound && !serviceBinding)
        {
            // AudioService not already bound so bind now.
            serviceBinding = true;
            // With BIND_AUTO_CREATE the service is created if needed and kept alive while bound.
            // The START action and PLAYER_TYPE extra travel in the binding intent.
            Intent intent = new Intent("net.mivorio.dev540217.app699010.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev540217.app699010.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen for state changes so that the UI can update.
        if (serviceReceiver == null)
        {
            // Each receiver is registered once while started, and unregistered and nulled in
            // onStop.
            IntentFilter audioServiceFilter = new IntentFilter("net.mivorio.dev540217.app699010.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("net.mivorio.dev540217.app699010.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("net.mivorio.dev540217.app699010.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("net.mivorio.dev540217.app699010.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("net.mivorio.dev540217.app699010.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) broadcastManager.registerReceiver(serviceReceiver, audioServiceFilter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("net.mivorio.dev540217.app699010.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("net.mivorio.dev540217.app699010.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("net.mivorio.dev540217.app699010.Audio220368.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("net.mivorio.dev540217.app699010.Audio220368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("net.mivorio.dev540217.app699010.Audio220368.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("net.mivorio.dev540217.app699010.Audio220368.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("net.mivorio.dev540217.app699010.Audio220368.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }

        // updateUi runs with whatever service reference is already held. On a first start there is
        // none, so the controls show the reset state until onServiceConnected redraws them.
        updateUi();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The first fully visible row is stored on every pause, so refreshList can scroll back to
        // it later.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist not yet saved by the manager is saved before the activity stops.
        if (playlistExpandable && !Audio220368_PlaylistManager.isBusy(this)) savePlaylist();

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both binding flags are cleared so the next onStart binds again.
        if (serviceBound || serviceBinding)
        {
            // unbindService is called even when the connection is still pending, which also
            // cancels that pending bind.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (serviceReceiver != null)
        {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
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

        // Cleared so the views are looked up afresh after restart.
        titleView = null;
        seekBar = null;

        // This also clears the refreshing flag, so a manager load still running does not restart
        // the spinner when the menu is next built.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy()
    {
        // Cancels a metadata fetch so it cannot open dialogs after destruction.
        if (pendingTask != null) { pendingTask.cancel(true); pendingTask = null; }
        pendingItem = null;
        // Dropping the service reference here ends this activity's last link to it.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Dialog 2 shows track info and dialog 3 shows progress while it is fetched. Closing either
     * one clears its own state.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
        case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            // The view is inflated without a parent because the dialog supplies its own container.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            // Both the OK button and a cancel clear showingTrackInfo, so a later save does not ask
            // for the dialog to reopen.
            return new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.audio_context_menu_track_info)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                .create();

        case 3:
            // Cancelling this indeterminate dialog, for example with Back, cancels the pending
            // fetch through the listener below.
            ProgressDialog pd = new ProgressDialog(this);
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            // The dialog is removed, not just cancelled, so the next showDialog(3)
                            // builds it again.
                            removeDialog(3);
                        }
                    }
                });
            return pd;
        }

        return super.onCreateDialog(id);
    }

    /**
     * For dialog 2, each section is shown only when its text is non-null and non-empty. Otherwise
     * its heading, separator and text are all set to GONE. A missing title shows
     * track_has_no_title instead.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch(id)
        {
        case 2:
            // This runs on every show, so the views always match the trackInfo fields at that
            // moment, and nothing is filled when the dialog is not meant to be showing.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView tv;
                View separatorLine;
                View sectionHeader;

                // Title.
                tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null)
                {
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    tv.setText(title);
                }

                // Artist.
                sectionHeader = trackInfoView.findViewById(R.id.artist_heading);
                separatorLine = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section follows the same pattern, and every lookup is null-checked, so a
                // layout without a heading or separator still works.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (sectionHeader != null) sectionHeader.setVisibility(View.VISIBLE);
                    if (separatorLine != null) separatorLine.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (sectionHeader != null) sectionHeader.setVisibility(View.GONE);
                    if (separatorLine != null) separatorLine.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                // Album.
                sectionHeader = trackInfoView.findViewById(R.id.album_heading);
                separatorLine = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (sectionHeader != null) sectionHeader.setVisibility(View.VISIBLE);
                    if (separatorLine != null) separatorLine.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (sectionHeader != null) sectionHeader.setVisibility(View.GONE);
                    if (separatorLine != null) separatorLine.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                // Year.
                sectionHeader = trackInfoView.findViewById(R.id.year_heading);
                separatorLine = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (sectionHeader != null) sectionHeader.setVisibility(View.VISIBLE);
                    if (separatorLine != null) separatorLine.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (sectionHeader != null) sectionHeader.setVisibility(View.GONE);
                    if (separatorLine != null) separatorLine.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                // Shoutcast info.
                sectionHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                separatorLine = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (sectionHeader != null) sectionHeader.setVisibility(View.VISIBLE);
                    if (separatorLine != null) separatorLine.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (sectionHeader != null) sectionHeader.setVisibility(View.GONE);
                    if (separatorLine != null) separatorLine.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                // Description.
                sectionHeader = trackInfoView.findViewById(R.id.description_heading);
                separatorLine = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (sectionHeader != null) sectionHeader.setVisibility(View.VISIBLE);
                    if (separatorLine != null) separatorLine.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new description text has been
                        // laid out.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) scrollView.post(new Runnable()
                            { public final void run() { scrollView.scrollTo(0, trackInfoScrollY); } });
                    }
                }
                else
                {
                    if (sectionHeader != null) sectionHeader.setVisibility(View.GONE);
                    if (separatorLine != null) separatorLine.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
            }
            break;

        // Dialog 3 starts the metadata fetch each time it is shown, and closes itself once the
        // fetch reports back.
        case 3:
            if (pendingItem != null)
            {
                // The item is held in a final local so the posted runnables below can use it after
                // pendingItem is cleared.
                final AudioItem item = pendingItem;
                // A live stream is queried unless its url equals lastBadUri. In that case the
                // info dialog opens at once with empty stream info.
                if (item.type.isLive())
                {
                    if (differsFromLastBadUri(item.uri))
                    {
                        pendingItem = item;
                        // Its error callback remembers a stream whose status page failed.
                        LiveMetadataTask.ResultListener listener = new TrackInfoResultListener(this, item);

                        // The task takes the url as its only parameter and reports through the
                        // listener. Its result goes to showTrackInfo, and its errors may set
                        // lastBadUri.
                        LiveMetadataTask task = new LiveMetadataTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else
                    {
                        // StreamInfo.empty() makes showTrackInfo skip the stream section and show
                        // only the item's title and description.
                        showTrackInfo(item, StreamInfo.empty());
                    }
                }

                else
                {
                    pendingItem = item;
                    // Shows the tags read from the file, which showTrackInfo leaves blank.
                    TrackInfoListener listener = new TrackInfoCallback(this, item);

                    if (item.isAsset())
                    {
                        // The asset is opened here on the main thread. AssetMetadataTask closes
                        // the descriptor after reading it.
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        pendingTask = task;
                        try
                        {
                            String uri = item.uri;
                            // A dialog restored after a turn is prepared before the playlist has
                            // loaded again.
                            String listPath = playlist != null ? playlist.folder : "Audio220368/playlist_699010_540217_220368";
                            // Asset paths are relative to the playlist folder. For example, folder
                            // "music" and uri "a.mp3" open "music/a.mp3". A null or empty folder
                            // uses the uri alone.
                            String assetPath = listPath != null && !"".equals(listPath) ? listPath + "/" + uri : uri;
                            // openFd throws IOException when the asset cannot be opened as a
                            // descriptor, for example when the path does not exist. The catch
                            // below handles that case.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            // This is deferred through the handler so dialog 3 is not removed
                            // while it is still being prepared. The info dialog then opens with
                            // the item's own fields.
                            if (handler != null) handler.post(new Runnable()
                                { public void run() { removeDialog(3); showTrackInfo(item, null); } });
                        }
                    }
                    else
                    {
                        // Other items are passed by uri, and FileMetadataTask reads the tags from
                        // that source.
                        FileMetadataTask task = new FileMetadataTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else
            {
                // With no item to fetch, the progress dialog is removed after this call returns.
                if (handler != null) handler.post(new Runnable()
                    {
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
            }
            break;
        }
    }

    /**
     * Clears the pending fetch at once. All view work is posted to the main thread, because
     * listeners may call back from a task.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        // With these cleared first, a cancel of dialog 3 in the meantime finds no task to cancel.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                removeDialog(3);

                String shoutcast;
                // A null info or the StreamInfo.empty() instance (compared by reference) gives the
                // plain title and no stream section.
                if (info != null && info != StreamInfo.empty())
                {
                    // The platform line separator puts each part on its own line in the dialog
                    // text.
                    String lf = System.getProperty("line.separator");
                    // The song title goes under the item title after a blank line, for example
                    // "Station" + lf + lf + "Song".
                    if (info.getSongTitle().length() > 0)
                        trackInfoTitle = item.title + lf + lf + info.getSongTitle();
                    else
                        trackInfoTitle = item.title;

                    // Five lines: online or offline, then current and unique listeners, peak
                    // listeners, maximum listeners and bitrate, each formatted by its own string
                    // resource.
                    shoutcast = getString(info.online != 0
                        ? R.string.metadata_status_online
                        : R.string.metadata_status_offline) + lf
                        + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lf
                        + getString(R.string.metadata_peak_listeners, info.peakListeners) + lf
                        + getString(R.string.metadata_max_listeners, info.maxListeners) + lf
                        + getString(R.string.metadata_bitrate, info.bitrate);
                }
                else
                {
                    trackInfoTitle = item.title;
                    shoutcast = "";
                }

                trackInfoShoutcast = shoutcast;
                // Artist, album and year are always blank here, so onPrepareDialog hides those
                // sections.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;

                // The scroll is reset, so a dialog for a new item opens at the top.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);

                differsFromLastBadUri(item.uri);
            }
        });
    }

    private boolean differsFromLastBadUri(String url)
    {
        // A null url never counts as differing, so a live item with a null uri is never queried. A
        // null lastBadUri makes every non-null url differ.
        return url != null && !url.equals(lastBadUri);
    }

    /**
     * The refresh item is kept only for expandable playlists. If a refresh started before the menu
     * existed, its spinner starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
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
            // Removing the item when sharing is off keeps it out of the overflow as well.
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            // The item is kept so startRefreshAnimation and stopRefreshAnimation can swap its
            // action view. A start that came earlier is picked up just below.
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshing)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // This runs before each menu display, so the checked shuffle entry follows the stored mode
        // even after a change from the toolbar button.
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null)
        {
            SubMenu submenu = modeItem.getSubMenu();
            if (submenu != null)
            {
                Playlist.PlaylistMode mode = getShuffleMode();
                int id = mode == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(id);
                if (item != null) item.setChecked(true);
            }
        }

        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null)
        {
            SubMenu submenu = modeItem.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                // Any mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
                int id = R.id.repeat_mode_off;
                switch (mode)
                {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem item = submenu.findItem(id);
                if (item != null) item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * okToFinish marks the item as consumed. When it is false, the superclass also sees the item,
     * as happens for the shuffle entries.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean okToFinish = false;

        switch (menuItem.getItemId())
        {
        case R.id.stop:
            if (audioService != null)
            {
                // Stop is sent as a started-service intent with the service's own stop action, and
                // only when a service reference is held.
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            okToFinish = true;
            break;

        case R.id.goto_current_track:
            // Goto current track only shows the no_current_track message.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            okToFinish = true;
            break;

        case R.id.shuffle_mode_on:
            // Shuffle entries pass no toast text, so only the icon and the stored mode change.
            setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
            okToFinish = false;
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
            okToFinish = false;
            break;

        // Repeat entries count as consumed only when a playlist exists.
        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                okToFinish = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                okToFinish = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                okToFinish = true;
            }
            break;

        case R.id.refresh:
            // Expand playlist.
            saveListPosition();
            expandPlaylist();
            buildEventName();
            getActivityTitleForAnalytics();
            okToFinish = true;
            break;

        // Share text comes from the service's now-playing text (ignoring the no_track placeholder)
        // plus a shareable uri. Failing that, it describes the selected track. Failing both, it
        // uses the app name.
        case R.id.share:
            String shareText = "";

            if (audioService != null && audioService.isPrepared())
            {
                String nowPlaying = audioService.getNowPlayingText();
                // For example, a now-playing text of Song for a cacheable item with uri u gives
                // the listening_to text for Song, then a space, then u. The no_track placeholder
                // is skipped.
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                {
                    // Found a title. Build a "Now Playing" string.
                    shareText = getString(R.string.listening_to, nowPlaying);
                }

                AudioItem item = audioService.getCurrentItem();
                if (item != null && item.isCacheable())
                {
                    if (shareText.length() > 0) shareText += " ";
                    shareText += item.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                // Found selected track. Do a "Now Playing" string for it.
                shareText = buildNowPlayingText(playlist.getCurrentItem());
            }

            if (shareText.length() == 0)
            {
                // Default to "Listening to..." using the app name.
                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
            }

            // ACTION_SEND with text/plain lets the user pick any app that accepts plain text.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);

            okToFinish = true;

            break;
        }

        // Items not handled above, and entries left unconsumed, fall through to the superclass.
        if (okToFinish || super.onOptionsItemSelected(menuItem))
        {
            return true;
        }

        return false;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            // Play hands this playlist to the service and starts at its current index, or at 0
            // with no playlist.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Play selected track or restart paused track.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist the intent asks for track 0. Otherwise it asks for the
                    // playlist's current index, which may be -1 when nothing is selected.
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("net.mivorio.dev540217.app699010.extra.TRACK_INDEX", index);
                    intent.putExtra("net.mivorio.dev540217.app699010.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    // Pause is sent whatever playlist the service holds.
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
                // When the service holds this playlist it changes track. Otherwise only the local
                // selection moves and the list redraws.
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    // Only the playlist's own index moves here, and the adapter redraw shows the
                    // new selection.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Any mode other than SEQUENTIAL counts as on, so a press from that state turns
                // shuffle off.
                if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        // The item id carries the track index and the group carries the action. Id -1 is not a
        // track row.
        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 4 and 6 are the entries that onCreateItemContextMenu adds. Each one uses the
        // track index as its item id.
        final int group = item.getGroupId();
        switch (group)
        {
        // Menu groups 1, 2 and 3 become sound types 1, 2 and 4 when they reach
        // setRingtoneFromTrack. Group 3 (alarm) is passed on as 4.
        case 1: // Ringtone.
            if (ringtoneAllowed)
            {
                // Writing settings is checked first, then storage. Both must be granted before the
                // sound is set.
                if (canWriteSettings())
                    requestStoragePermissionThenSet(1, index);
                else
                    requestWriteSettingsThenSet(1, index);
            }
            break;

        case 2: // Notification sound.
            if (notificationAllowed)
            {
                if (canWriteSettings())
                    requestStoragePermissionThenSet(2, index);
                else
                    requestWriteSettingsThenSet(2, index);
            }
            break;

        case 3: // Alarm sound.
            if (alarmAllowed)
            {
                if (canWriteSettings())
                    requestStoragePermissionThenSet(3, index);
                else
                    requestWriteSettingsThenSet(3, index);
            }
            break;

        case 4: // Share.
            if (shareAllowed)
            {
                Intent intent = null;

                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(index);
                    if (track != null)
                    {
                        String shareText = buildNowPlayingText(track);
                        if (shareText.length() == 0)
                        {
                            // Nothing helpful, default to "Listening to..." using the app name.
                            shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null)
                {
                    startActivity(intent);
                }
            }

            break;

        case 6: // Track info.
            if (playlist != null)
            {
                final AudioItem track = playlist.getItem(index);
                if (track != null)
                {
                    track.type.isLive();
                    // The item is parked in pendingItem, and onPrepareDialog for dialog 3 starts
                    // the fetch that fits its type.
                    pendingItem = track;
                    showDialog(3);
                }
            }
            break;

        // Builds a PLAY PendingIntent for the chosen index, playlist id, manager prefix and title.
        // It carries a nested PendingIntent that reloads the saved playlist. The cache service
        // fires it once the download is done. Live and non-downloadable items do nothing.
        case 11: // Download and play.
            if (playlist != null)
            {
                AudioItem track = playlist.getItem(index);
                if (track != null)
                {
                    boolean canDownload = track.isCacheable() && !track.type.isLive();
                    if (canDownload)
                    {
                        // Each PendingIntent gets its own request code from IdGenerator. Android
                        // treats PendingIntents with the same code and an equal intent (extras
                        // ignored) as one, so a shared code would reuse an older download's
                        // intent.
                        int requestId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;

                        Intent audioIntent = new Intent("net.mivorio.dev540217.app699010.audio.action.PLAY",
                                null, this, AudioService.class);
                        audioIntent.putExtra("net.mivorio.dev540217.app699010.extra.TRACK_INDEX", index);
                        audioIntent.putExtra("net.mivorio.dev540217.app699010.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null)
                        {
                            audioIntent.putExtra("net.mivorio.dev540217.app699010.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        audioIntent.putExtra("net.mivorio.dev540217.app699010.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio220368_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                            audioIntent.putExtra("net.mivorio.dev540217.app699010.extra.TITLE", title);

                        // The nested intent loads Audio220368_playlist.json, the same file that
                        // LOAD, SAVE and EXPAND use.
                        Intent loadIntent = Audio220368_PlaylistManager.createLoadIntent(this, "Audio220368_playlist.json");
                        // The nested PendingIntent takes a second fresh code, so it also stays
                        // apart from earlier ones.
                        audioIntent.putExtra(
                                    "net.mivorio.dev540217.app699010.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // With flags 0, an existing PendingIntent with the same code and an equal
                        // intent would be returned unchanged. The fresh requestId means a new one
                        // is made each time.
                        PendingIntent audioPendingIntent = PendingIntent.getService(this, requestId, audioIntent, 0);
                        if (audioPendingIntent != null)
                        {
                            // Goes through the bound cache service when it is available. Otherwise
                            // the same request is sent as a DOWNLOAD intent with AUTOPLAY set.
                            if (cacheService != null)
                            {
                                cacheService.download(track.uri, false, true, audioPendingIntent);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("net.mivorio.dev540217.app699010.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev540217.app699010.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra("net.mivorio.dev540217.app699010.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("net.mivorio.dev540217.app699010.extra.AUTOPLAY_INTENT", audioPendingIntent);
                                startService(cacheIntent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

        // Same download without playback. When the cache service is not bound, AUTOPLAY is false
        // in the intent.
        case 12: // Download to audio cache.
            if (playlist != null)
            {
                AudioItem track = playlist.getItem(index);
                if (track != null)
                {
                    boolean canDownload = track.isCacheable() && !track.type.isLive();
                    if (canDownload)
                    {
                        if (cacheService != null)
                        {
                            // enqueueDownload takes only the uri, so no play request travels with
                            // this download.
                            cacheService.enqueueDownload(track.uri);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("net.mivorio.dev540217.app699010.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev540217.app699010.extra.FROM_URI", track.uri);
                            cacheIntent.putExtra("net.mivorio.dev540217.app699010.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
            }
            break;

        // Groups 14 and 15 both play the row, just as a tap on it does.
        case 14: // Play.
        case 15:
            playTrackAt(index);
            buildEventName();
            getActivityTitleForAnalytics();
            break;

        // Pause and stop act only on the row that is current in the playlist the service is
        // playing.
        case 16: // Pause.
            if (audioService != null && playlist != null)
            {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (playingThisPlaylist && playlist.isCurrentIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            break;

        case 17: // Stop.
            if (audioService != null && playlist != null)
            {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (playingThisPlaylist && playlist.isCurrentIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            break;

        // The current track is rewound and its saved progress zeroed. For any other row only the
        // saved progress is zeroed, which needs the cache service. The list redraws only after a
        // reset.
        case 18: // Reset progress.
            if (audioService != null && playlist != null)
            {
                boolean resetDone = false;
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (playingThisPlaylist && playlist.isCurrentIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    // Reset progress.
                    audioService.seekTo(0);

                    // The saved progress is keyed by playlist.getItemKey, not by the item's uri.
                    if (cacheService != null) cacheService.updateProgress(playlist.getItemKey(index), 0);

                    resetDone = true;
                }
                else if (cacheService != null)
                {
                    cacheService.updateProgress(playlist.getItemKey(index), 0);
                    resetDone = true;
                }

                if (resetDone)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        case 13: // Clear from cache.
            if (playlist != null && cacheService != null)
            {
                AudioItem track = playlist.getItem(index);
                if (track != null)
                {
                    // Clearing from the cache calls cancelDownload on the item's uri. It needs a
                    // bound cache service and has no intent fallback.
                    cacheService.cancelDownload(track.uri);
                }
            }
            break;

        case 19: // Delete.
            if (playlist != null)
            {
                AudioItem track = playlist.getItem(index);
                if (track != null)
                {
                    if (cacheService != null)
                    {
                        // Unlike clearing, delete falls back to a DELETE intent when the cache
                        // service is not bound.
                        cacheService.deleteItem(track.uri);
                    }
                    else
                    {
                        Intent cacheIntent = new Intent("net.mivorio.dev540217.app699010.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("net.mivorio.dev540217.app699010.extra.FROM_URI", track.uri);
                        startService(cacheIntent);
                    }
                }
            }
            break;

        default:
            // Unknown groups go to the superclass, whose result is returned as is.
            return super.onContextItemSelected(item);
        }

        // Every group handled above reports the item as consumed, even when a check skipped the
        // action.
        return true;
    }

    @Override
    public void onItemClick(int index)
    {
        // Negative indexes come from rows with no position and are ignored.
        if (index < 0) return;

        playTrackAt(index);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // Do nothing if the index is not in the playlist.
        if (playlist == null || !playlist.isValidIndex(index)) return;

        AudioItem track = playlist.getItem(index);
        if (track != null)
        {
            menu.setHeaderTitle(track.title);
            // Track info is listed only for a non-null item, as group 6 with the index as its id.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs a phone radio as well as permission from the settings.
        if (ringtoneAllowed && hasCellularNetwork())
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);

        if (notificationAllowed)
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

        if (alarmAllowed)
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

        if (shareAllowed)
            menu.add(4, index, 0, R.string.audio_context_menu_share);
    }

    /**
     * The selection always moves, even with no service. Playback starts only when the adapter has
     * an item at that index and the service exists.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null) playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The track is looked up through the adapter, and playback needs it non-null. The playlist
        // index has already moved by then.
        AudioItem track = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (track != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // Unlike the play button in onClick, this intent carries no PLAYER_TYPE extra.
            intent.putExtra("net.mivorio.dev540217.app699010.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing titleView makes updateUi rewrite the title with the service's now-playing
            // text.
            titleView = null;

            // If the service is not bound yet, binding uses the same PLAY intent. The UI then
            // updates from onServiceConnected instead of here.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateUi();
        }
    }

    /**
     * One Toast is reused, so a new message replaces the one showing instead of queuing behind it.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A foreground of -1 takes the toolbar theme's primary colour. With no theme, primaryColor
     * keeps its last value. Transport controls and times use the primary colour. Shuffle and
     * repeat start in the secondary one.
     */
    private void applyThemeColors(int foregroundColor)
    {
        if (foregroundColor == -1)
        {
            // Default. Check theme for colour.
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                foregroundColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, themeId));
                primaryColor = foregroundColor;
            }
        }
        else
        {
            primaryColor = foregroundColor;
        }

        // The toolbar style, if set, gives a contrasting colour.
        secondaryColor = primaryColor;
        int style = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (style != 0)
        {
            // The secondary colour is computed from primaryColor as it stands now, so it must come
            // after primaryColor is updated above.
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, style), primaryColor);
        }

        // Views are looked up each time, so this can run before the cached button fields are set.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) title.setTextColor(primaryColor);

        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) time.setTextColor(primaryColor);

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        time = (TextView) findViewById(R.id.time_total);
        if (time != null) time.setTextColor(primaryColor);
    }

    /**
     * Before the menu exists, only the refreshing flag is set, and onCreateOptionsMenu starts the
     * spinner later.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            // The action view replaces the refresh icon with the refresh_progress layout.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            // refreshing is cleared once the spinner shows, so it only marks a start that is still
            // waiting for the menu.
            refreshing = false;
        }
        else refreshing = true;
    }

    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            // A null action view brings the normal refresh icon back.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }

        refreshing = false;
    }

    /**
     * A missing TelephonyManager counts as having a phone radio.
     */
    private boolean hasCellularNetwork()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // For example, a device without telephony reports PHONE_TYPE_NONE and gives false.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startPlaylistLoad(long maxAgeMillisecs)
    {
        Intent intent = new Intent("net.mivorio.dev540217.app699010.Audio220368.PlaylistManager.action.LOAD", null, this, Audio220368_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.FILENAME", "Audio220368_playlist.json");
        // The age is passed through unchanged. Callers use 86,400,000, or 0 when track info is
        // wanted.
        intent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share clickListener, which tells them apart by its which argument. A cancel
        // goes to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * soundType (1 to 3) doubles as the permission request code, which is why
     * onRequestPermissionsResult switches on 1, 2 and 3. The pending type and index are stored for
     * the rationale path, and reset to -1 once handled.
     */
    private void requestStoragePermissionThenSet(final int soundType, final int index)
    {
        permissionRequestCode = soundType;
        permissionItemIndex = index;

        // WRITE_EXTERNAL_STORAGE is checked at runtime. On platforms that grant it at install this
        // check passes, and the sound is set at once.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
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
                                // The stored code, equal to soundType, is sent, so the result
                                // arrives under the same code.
                                ActivityCompat.requestPermissions(Audio220368.this,
                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;

                            // Any other outcome also drops the stored request.
                            default:
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            permissionRequestCode = -1;
                            permissionItemIndex = -1;
                        }
                    });
                return;
            }

            // Requests straight away when no rationale is needed. The result arrives in
            // onRequestPermissionsResult with soundType as its code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, soundType);
            return;
        }

        // Storage permission already granted.
        switch (soundType)
        {
        case 1:
            setRingtoneFromTrack(index, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            setRingtoneFromTrack(index, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            setRingtoneFromTrack(index, RingtoneManager.TYPE_ALARM);
            break;

        default:
            break;
        }

        // These are cleared only after the direct path. The request path keeps them for the
        // rationale dialog and for onRequestPermissionsResult.
        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    private void requestWriteSettingsThenSet(final int soundType, final int index)
    {
        permissionRequestCode = soundType;
        permissionItemIndex = index;

        // The stored type and index wait here until onActivityResult receives code 50.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen where the user lets this package modify system
                        // settings.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.mivorio.dev540217.app699010"));
                        // Request code 50 is matched in onActivityResult.
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                        break;

                    default:
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    permissionRequestCode = -1;
                    permissionItemIndex = -1;
                }
            });
    }

    /**
     * Below API 23 the permission is given at install, so this is always true.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    /**
     * Code 50 is the request sent to the write-settings screen. Its resultCode is not used, so the
     * permission is checked again here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            // If the permission is now granted, the stored selection moves on to the
            // storage-permission step. If it was refused, the selection is dropped.
            if (canWriteSettings())
            {
                // Continue with the earlier selection.
                if (permissionRequestCode != -1 && permissionItemIndex != -1)
                    requestStoragePermissionThenSet(permissionRequestCode, permissionItemIndex);
            }
            else
            {
                // A refusal drops the stored track, so a later grant needs a new menu choice.
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        }

        // The superclass still sees code 50 as well as every other result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * requestCode is the sound type chosen in the context menu. An empty grantResults, which
     * Android returns when the request is interrupted, counts as a denial. The stored request is
     * cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // Permission was just granted.
                setRingtoneFromTrack(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // Permission was just granted.
                setRingtoneFromTrack(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        // Alarm requests map from code 3 to sound type 4, as in requestStoragePermissionThenSet.
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // Permission was just granted.
                setRingtoneFromTrack(permissionItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        // Codes other than 1 to 3 do not belong to this activity, so they go to the superclass.
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    /**
     * soundType must be 1, 2 or 4. External storage must be mounted. Live streams are refused, and
     * so are ringtones without a phone radio.
     */
    private void setRingtoneFromTrack(int index, int soundType)
    {
        // mounted is the value of Environment.MEDIA_MOUNTED. Any other storage state stops here
        // with a toast naming the sound type.
        if (!"mounted".equals(Environment.getExternalStorageState()))
        {
            String name = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            Toast.makeText(this, name, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem track = null;
        if (playlist != null)
        {
            // An invalid index leaves track null, which leads to the could-not-get-item message.
            if (playlist.isValidIndex(index))
                track = playlist.getItem(index);

            if (track != null)
            {
                if (track.type.isLive())
                {
                    // Can't set a live stream.
                    String name = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                    Toast.makeText(this, name, Toast.LENGTH_LONG).show();
                }
                else if (!hasCellularNetwork() && soundType == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else
                {
                    // SetRingtoneService receives the item, its playlist folder and the sound
                    // type. Its outcome comes back as the RINGTONE_SET or ERROR broadcast that
                    // this activity registers for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev540217.app699010.SetRingtoneService.AUDIO_ITEM", track);
                    intent.putExtra("net.mivorio.dev540217.app699010.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev540217.app699010.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type)
    {
        int stringId;
        switch (type)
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
        // Callers must pass a mapped sound type (1, 2 or 4), not a menu group.
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringId);
    }

    /**
     * For example, title "Song", duration "3:20", no size and bitrate "128kbps" give "Song (3:20,
     * 128kbps)". A shareable uri is appended after a space. With no title the uri alone is used,
     * and with neither the text is empty inside listening_to.
     */
    private String buildNowPlayingText(AudioItem track)
    {
        String title = "";

        if (track != null)
        {
            if (track.title != null && track.title.length() > 0)
            {
                String heading = track.title;
                String duration = track.duration;
                String size = track.size;
                String bitrate = track.bitrate;

                boolean hasDuration = duration != null && duration.length() > 0;
                boolean hasSize = size != null && size.length() > 0;
                boolean hasBitrate = bitrate != null && bitrate.length() > 0;
                // Separators go only between parts that are present. For example, size 4MB alone
                // gives Song (4MB), and size plus bitrate give Song (4MB, 128kbps).
                if (hasDuration || hasSize || hasBitrate)
                {
                    String text = heading + " (";

                    if (hasDuration)
                    {
                        text += duration;
                        if (hasSize) text += ", " + size;
                        if (hasBitrate) text += ", " + bitrate;
                    }
                    else if (hasSize)
                    {
                        text += size;
                        if (hasBitrate) text += ", " + bitrate;
                    }
                    else if (hasBitrate)
                    {
                        text += bitrate;
                    }

                    heading = text + ")";
                }

                if (track.isCacheable())
                {
                    // heading is never empty here, because the title was not, so a space always
                    // separates it from the uri.
                    title = (heading.length() > 0 ? heading + " " : heading) + track.uri;
                }
                else
                {
                    title = heading;
                }
            }
            else if (track.uri != null && track.uri.length() > 0)
            {
                // A row with no title but a uri shares the bare uri.
                title = track.uri;
            }
        }

        // The result is always wrapped in listening_to, even when title is empty.
        return getString(R.string.listening_to, title);
    }

    private void setTitleText(String text)
    {
        // statusText is stored even when the view is missing, so it is saved and restored with the
        // activity.
        statusText = text;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        // The view is found once and reused, including by the blink runnable, which acts only
        // after this first lookup.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void startTitleBlink()
    {
        if (blinkTask != null) blinkTask.start();
    }

    private void stopTitleBlink()
    {
        // Both steps happen only when the time view has been found. Before that there is nothing
        // visible to stop.
        if (blinkTask != null && currentTimeView != null)
        {
            blinkTask.stop();
            // The view is forced visible, since the blink may have stopped while it was hidden.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The stored name must be a PlaylistMode constant. The playlist and service fallbacks apply
     * only when no preferences object is returned.
     */
    private Playlist.PlaylistMode getShuffleMode()
    {
        Playlist.PlaylistMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String modeStr = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
            // With no stored value the SEQUENTIAL default applies, and valueOf never returns null,
            // so mode is set after this line. A stored name that is not a constant makes valueOf
            // throw IllegalArgumentException.
            mode = Playlist.PlaylistMode.valueOf(modeStr);
        }

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.playlistMode;
            else if (audioService != null)
                mode = audioService.getPlaylistMode();
            else
                mode = Playlist.PlaylistMode.SEQUENTIAL;
        }

        return mode;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String modeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // With no stored value the OFF default applies. As with shuffle, a stored name that is
            // not a constant makes valueOf throw.
            mode = Playlist.RepeatMode.valueOf(modeStr);
        }

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Shared-preferences file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from the
     * activity preferences used for the list position.
     */
    private SharedPreferences getPrefs()
    {
        // MODE_PRIVATE keeps the file readable only by this app.
        return getSharedPreferences("net.mivorio.dev540217.app699010.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Shuffle on uses the primary colour. Off uses the secondary one.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode mode)
    {
        final int resId = R.drawable.ic_shuffle_black_24dp;
        int color;

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            switch (mode)
            {
            case SEQUENTIAL:
                // SEQUENTIAL reloads the plain icon, while SHUFFLE only recolours whatever
                // drawable is showing.
                shuffle.setImageDrawable(getResources().getDrawable(resId));
                color = secondaryColor;
                break;

            case SHUFFLE:
                color = primaryColor;
                break;

            default:
                shuffle.setImageDrawable(getResources().getDrawable(resId));
                shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the plain icon in the secondary colour. ONE_TRACK uses the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the primary colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        final int repeatResId = R.drawable.ic_repeat_black_24dp;
        final int repeatOneResId = R.drawable.ic_repeat_one_black_24dp;
        int color;

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            switch (mode)
            {
            case OFF:
                repeat.setImageDrawable(getResources().getDrawable(repeatResId));
                color = secondaryColor;
                break;

            case ONE_TRACK:
                // ONE_TRACK swaps in the repeat-one icon, and the other modes put the plain icon
                // back.
                repeat.setImageDrawable(getResources().getDrawable(repeatOneResId));
                color = primaryColor;
                break;

            case ALL_TRACKS:
                repeat.setImageDrawable(getResources().getDrawable(repeatResId));
                repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = primaryColor;
                break;

            default:
                repeat.setImageDrawable(getResources().getDrawable(repeatResId));
                repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.PlaylistMode mode, String toast)
    {
        if (playlist != null)
        {
            // The activity's list is reshuffled on every switch to SHUFFLE, even when it was
            // already in that mode.
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // After onServiceConnected or a manager load, pls may be the very object held in playlist,
        // so the mode set on one shows on the other.
        Playlist pls = audioService != null ? audioService.getPlaylist() : null;
        if (pls != null)
        {
            pls.playlistMode = mode;
            // The service's list is reshuffled only when hasSameOrder reports that it differs from
            // the activity's.
            if (mode == Playlist.PlaylistMode.SHUFFLE && (playlist == null || !pls.hasSameOrder(playlist)))
            {
                pls.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is stored before the toast shows.
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
        {
            showToast(toast);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toast)
    {
        // The service is told through its own setRepeatMode, while for shuffle the service's
        // playlist object is edited directly.
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                // Written with commit, as the shuffle mode is.
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
        {
            showToast(toast);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"net.mivorio.dev540217.app699010.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "net.mivorio.dev540217.app699010.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * seekBar is looked up again on every call, since onStop clears it.
     */
    private void updateUi()
    {
        // Find seekbar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // When the service is missing or holds another playlist, the controls reset to 0:00
            // and no_track, and the list redraws so no row looks current.
            if (audioService == null || !isPlayingThisPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                seekBar.setEnabled(true);

                // Get duration and position.
                boolean initialized = audioService.isPrepared();
                if (initialized)
                {
                    // The bar's range is the duration in the service's own units, and the
                    // positions below use the same units.
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text replaces the title only when nothing, or just
                    // the no_track text, is shown.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTitleText(audioService.getNowPlayingText());

                    int position = audioService.getCurrentPosition();

                    // A position of -1 is shown as 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int total = audioService.getDuration();
                    // For example, a duration of -1 shows 0:00 as the total.
                    setTotalTimeText(total != -1 ? TimeFormatter.format(total) : "0:00");

                    // Start progress updater.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each call. A drag seeks the service only when it
                // holds this playlist, but the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // fromUser filters out the progress changes made by updateUi,
                        // progressUpdater and the broadcasts, so only drags seek.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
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

                // updatePlayButtons checks again that this playlist is the service's one.
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause appears only while the service is playing
     * this activity's playlist.
     */
    private void updatePlayButtons(boolean isPlaying)
    {
        // For example, a service that is playing another playlist gives false here, so Play is
        // shown.
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reposts itself every 1000 ms while the service is playing, and stops after the first tick
     * that finds it not playing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // The chain ends quietly once onStop clears seekBar or the service reference is gone,
            // because no new post is made.
            if (audioService != null && seekBar != null)
            {
                int position = audioService.getCurrentPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Registered in onStart for five service actions and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every service broadcast is ignored unless the service holds this activity's
            // playlist.
            if (!isPlayingThisPlaylist()) return;

            if ("net.mivorio.dev540217.app699010.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("net.mivorio.dev540217.app699010.extra.STATE");
                intent.getIntExtra("net.mivorio.dev540217.app699010.extra.PLAYER_TYPE", 0);

                // The STATE extra must be the name of a PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(stateStr))
                {
                // Preparing shows the pause button at once, before playback has actually begun.
                case Preparing:
                    if (audioService != null)
                        setTitleText(audioService.getNowPlayingText());
                    updatePlayButtons(true);
                    stopTitleBlink();

                    if (seekBar != null) seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;

                case Stopped:
                    // seekBar may be null after onStop, so Stopped looks it up again, unlike the
                    // Preparing branch.
                    if (seekBar == null)
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    if (seekBar != null)
                        seekBar.setProgress(0);

                    setCurrentTimeText("0:00");

                    updatePlayButtons(false);
                    stopTitleBlink();

                    // On stop the title is blanked, unless it already shows no_track.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTitleText("");
                    break;

                case Playing:
                    // Playing redraws everything, which also starts a progressUpdater chain while
                    // the service plays.
                    updateUi();
                    updatePlayButtons(true);
                    stopTitleBlink();
                    break;

                case Paused:
                    // Paused keeps the position shown and makes the time blink.
                    updatePlayButtons(false);
                    startTitleBlink();
                    break;

                default:
                    break;
                }

                // Force the track now playing overlay to refresh.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("net.mivorio.dev540217.app699010.broadcast.POSITION_CHANGED".equals(action))
            {
                // The bar moves only when it exists, using SEEK_POSITION with 0 as the default.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("net.mivorio.dev540217.app699010.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }

            else if ("net.mivorio.dev540217.app699010.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("net.mivorio.dev540217.app699010.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no_track. Text that arrives after playback has
                // stopped, while a title is still shown, is blanked.
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null
                    && audioService.getState() == AudioService.PlaybackState.Stopped
                    && statusText != null
                    && !statusText.equals(getString(R.string.no_track)))
                {
                    // Blank out late "now playing" text once playback has stopped.
                    nowPlaying = "";
                }

                setTitleText(nowPlaying);
            }
            else if (!"net.mivorio.dev540217.app699010.broadcast.TRACK_CHANGED".equals(action)
                && "net.mivorio.dev540217.app699010.broadcast.ERROR".equals(action))
            {
                // ERROR shows its message in place of the title. TRACK_CHANGED passes through the
                // chain and changes nothing.
                String text = intent.getStringExtra("net.mivorio.dev540217.app699010.extra.ERROR_MESSAGE");
                if (text != null) setTitleText(text);
            }
        }
    }

    private void savePlaylist()
    {
        // The target is Audio220368_playlist.json, the file that LOAD and EXPAND also use.
        Intent intent = new Intent("net.mivorio.dev540217.app699010.Audio220368.PlaylistManager.action.SAVE", null, this, Audio220368_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.FILENAME", "Audio220368_playlist.json");
        // The playlist goes into the manager's static slot before the SAVE intent is sent.
        Audio220368_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int viewIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION is stored as row 0. refreshList reads this value back.
            if (viewIndex == RecyclerView.NO_POSITION) viewIndex = 0;
            // getPreferences uses a file private to this activity, separate from the mode file
            // behind getPrefs.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", viewIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a playlist that matches this one, whether it is playing, paused
     * or stopped.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The builder's playlist only carries the prefix and modes. The manager fills it from the
     * resource arrays, saves it, and reports PLAYLIST_EXPANDED or ERROR_EXPANDING, which stops the
     * spinner.
     */
    private void expandPlaylist()
    {
        // Setup PlaylistManager to expand and save playlist.
        Intent intent = new Intent("net.mivorio.dev540217.app699010.Audio220368.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio220368_PlaylistManager.class);

        // Same folder, load mode, modes and id as the local build in onCreate.
        Playlist.PlaylistBuilder plb = new Playlist.PlaylistBuilder(this);
        plb.folder = "Audio220368/playlist_699010_540217_220368";
        plb.loadMode = Playlist.LoadMode.AUTOMATIC;
        plb.playlistMode = getShuffleMode();
        plb.repeatMode = getRepeatMode();
        plb.id = getClass().getName();
        Audio220368_PlaylistManager.setCurrentPlaylist(plb.build());
        // The manager receives resource ids, not the arrays, and reads the arrays itself.
        intent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.FILES_RES_ID", R.array.Audio220368_track_files);
        intent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio220368_track_titles);
        intent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio220368_track_descriptions);
        intent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio220368_track_types);
        intent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.FILENAME", "Audio220368_playlist.json");
        intent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * The adapter is created on the first call. Later calls only swap its playlist. The saved
     * scroll row from saveListPosition is restored either way.
     */
    private void refreshList()
    {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null)
        {
            // The activity fills the first three arguments, as it implements both PlaylistAdapter
            // listener interfaces.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio220368));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // Put back last viewed position.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // For example, a list last left at row 12 scrolls back to row 12. A missing value
            // gives 0.
            int viewIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(viewIndex);
        }

        // Autoplay needs a bound service, so while audioService is null both pending flags stay
        // set for onServiceConnected.
        if (playlist != null && audioService != null)
        {
            // The requested track starts only if the service is stopped, or paused on a different
            // playlist. Otherwise current playback wins, but the request is still discarded.
            if (pendingAutoPlay >= 0)
            {
                boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // For example, a service paused on another list gives way to the request, while
                // one paused on this list keeps its place.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylist))
                {
                    playTrackAt(pendingAutoPlay);
                }

                pendingAutoPlay = -1;
            }
            else if (pendingRefresh)
            {
                boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylist))
                {
                    playTrackAt(0);
                }
            }
            else
            {
                // With nothing pending, pendingRefresh needs no reset.
                return;
            }

            // This line is reached only after a pending request was handled, so both flags end
            // cleared.
            pendingRefresh = false;
        }
    }

    // Hands the newly loaded playlist to the service, keeping the current track position.
    private void updateServicePlaylist(Playlist pl)
    {
        // Only a reloaded copy of the list the service already holds replaces it. If the service
        // holds a playlist that does not match pl, this returns before setPlaylist and the service
        // keeps its own list.
        if (audioService != null && pl != null)
        {
            Playlist svPlaylist = audioService.getPlaylist();
            if (svPlaylist != null)
            {
                Playlist.sync();
                // The index is carried over only when the service holds a different object than
                // the activity's current playlist. Otherwise pl keeps its own index.
                if (!svPlaylist.matches(playlist))
                {
                    if (!svPlaylist.isSamePlaylist(pl)) return;

                    int position = svPlaylist.getCurrentIndex();
                    // The service's index is trusted only while it still points at the item the
                    // service is playing. Otherwise the current item is looked up in the new list,
                    // first by item and then by uri. No current item gives -1.
                    if (position == -1
                        || !AudioItem.areSame(svPlaylist.getItem(position), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            // For example, if the service plays item x at index 3 of its old list
                            // and x sits at index 5 in pl, position becomes 5. The uri lookup
                            // covers an item that matches only by address.
                            position = pl.indexOf(current);
                            if (position == -1)
                                position = pl.indexOfUri(current.uri);
                        }
                        else
                        {
                            position = -1;
                        }
                    }
                    // An index that is not valid in the new list is ignored, so pl keeps whatever
                    // index it had.
                    if (pl.isValidIndex(position))
                        pl.setCurrentIndex(position);
                }

                // The new list takes the service's playback state so list rows show what is really
                // playing.
                pl.playbackState = audioService.getState();
            }

            // This is also reached when the service has no playlist, which then simply gets pl.
            audioService.setPlaylist(pl);
            audioService.startIndex = 0;
        }
    }

    // Listens for local broadcasts from PlaylistManager.
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * LOADED and EXPANDED both swap in the manager's playlist while keeping the user's shuffle
         * and repeat modes. wasPlaying is computed before the swap. It is true when the service
         * has no playlist or holds one matching the old list.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("net.mivorio.dev540217.app699010.Audio220368.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Maintain player state at switch over.
                boolean wasPlaying = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The user's stored modes are read before the new list replaces the old one, and
                // are copied onto it below.
                Playlist.RepeatMode lastRepeatMode = getRepeatMode();
                Playlist.PlaylistMode lastShuffleMode = getShuffleMode();

                // The new list is handed over through Audio220368_PlaylistManager's static slot,
                // not through the intent.
                Playlist pl = Audio220368_PlaylistManager.getCurrentPlaylist();
                if (pl != null)
                {
                    playlist = pl;
                    playlist.repeatMode = lastRepeatMode;
                    playlist.playlistMode = lastShuffleMode;

                    // The service is updated before refreshList, so any pending autoplay there
                    // compares against the new list.
                    updateServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A freshly loaded list is saved again. An expanded one is not, since EXPAND
                    // is sent with SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    // Points the service at the new list even when updateServicePlaylist skipped
                    // it, so playback continues on the new instance.
                    if (wasPlaying)
                    {
                        // audioService is non-null here, because wasPlaying needs it.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // The controls redraw after the swap, and the blink resumes if the new list
                    // matches a paused service.
                    updateUi();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startTitleBlink();
                    }
                }
            }

            else if ("net.mivorio.dev540217.app699010.Audio220368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist. Expand it now.
                expandPlaylist();
            }

            else if ("net.mivorio.dev540217.app699010.Audio220368.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Maintain player state at switch over.
                boolean wasPlaying = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode lastRepeatMode = getRepeatMode();
                Playlist.PlaylistMode lastShuffleMode = getShuffleMode();

                Playlist pl = Audio220368_PlaylistManager.getCurrentPlaylist();
                if (pl != null)
                {
                    playlist = pl;
                    playlist.repeatMode = lastRepeatMode;
                    playlist.playlistMode = lastShuffleMode;

                    // Unlike LOADED, this branch neither saves the list nor redraws the controls.
                    updateServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh spinner stops whether or not a playlist came back.
                stopRefreshAnimation();
            }

            else if (!"net.mivorio.dev540217.app699010.Audio220368.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "net.mivorio.dev540217.app699010.Audio220368.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // STATUS must be the name of a PlaylistStatus constant. Only an expanding error
                // stops the refresh spinner.
                String statusName = intent.getStringExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.STATUS");
                // A missing STATUS extra is ignored.
                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status)
                    {
                    // Saving and loading errors change nothing on this screen.
                    case ERROR_SAVING:
                    case ERROR_LOADING:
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

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists reload on restart. EXPANDED expands again, and SAVED loads
        // with a 24-hour (86,400,000 ms) maximum age.
        if (playlistExpandable)
        {
            AdManager.resume();

            // The stored status decides the action. Any other status leaves the current list as it
            // is.
            PlaylistStatus status = Audio220368_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                startPlaylistLoad(86400000L);
        }
    }

    /**
     * Passes live stream metadata to the activity for this item. On error, the text is kept only for
     * codes -3 and -1.
     */
    static final class TrackInfoResultListener implements LiveMetadataTask.ResultListener {
        final Audio220368 owner;
        final AudioItem item;

        TrackInfoResultListener(Audio220368 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public void onResult(StreamInfo streamInfo) {
            // showTrackInfo posts its view work to the handler, so this callback may run on any
            // thread.
            this.owner.showTrackInfo(this.item, streamInfo);
        }

        @Override
        public void onError(String uri, int code) {
            if (code == LiveMetadataTask.ERROR_NOT_STATUS || code == LiveMetadataTask.ERROR_NO_PAGE) {
                // lastBadUri is volatile, so a write made here from another thread is seen by the
                // main thread.
                this.owner.lastBadUri = uri;
            }
        }
    }

    /**
     * Swaps dialog 3 for dialog 2, filled with the item's title and description plus any fetched
     * artist, album and year.
     */
    static final class TrackInfoCallback implements TrackInfoListener {
        final Audio220368 owner;
        final AudioItem item;

        TrackInfoCallback(Audio220368 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            // Unlike showTrackInfo, this does the dialog work directly, so it must be called on
            // the main thread.
            this.owner.removeDialog(3);
            this.owner.pendingTask = null;
            this.owner.pendingItem = null;
            this.owner.trackInfoTitle = this.item.title;
            // A null result still opens the dialog, with artist, album and year left empty.
            if (trackInfo != null) {
                this.owner.trackInfoArtist = trackInfo.artist;
                this.owner.trackInfoAlbum = trackInfo.album;
                this.owner.trackInfoYear = trackInfo.year;
            } else {
                this.owner.trackInfoArtist = "";
                this.owner.trackInfoAlbum = "";
                this.owner.trackInfoYear = "";
            }
            this.owner.trackInfoShoutcast = "";
            this.owner.trackInfoDescription = this.item.description;
            this.owner.trackInfoScrollY = 0;
            this.owner.showingTrackInfo = true;
            this.owner.showDialog(2);
        }
    }

    /**
     * Used when no track info is available: dialog 2 shows only the item's title and description, and
     * the other fields are empty.
     */
    static final class ShowTrackInfoTask implements Runnable {
        final Audio220368 owner;
        final AudioItem item;

        ShowTrackInfoTask(Audio220368 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public void run() {
            // Runs the same steps as TrackInfoCallback, with no metadata to show.
            this.owner.removeDialog(3);
            this.owner.pendingTask = null;
            this.owner.pendingItem = null;
            this.owner.trackInfoTitle = this.item.title;
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
            this.owner.trackInfoShoutcast = "";
            this.owner.trackInfoDescription = this.item.description;
            this.owner.trackInfoScrollY = 0;
            this.owner.showingTrackInfo = true;
            this.owner.showDialog(2);
        }
    }

    /**
     * On failure, closes dialog 3 and shows a long toast saying track info could not be fetched.
     */
    static final class TrackInfoErrorTask implements Runnable {
        final Audio220368 owner;

        TrackInfoErrorTask(Audio220368 owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            // pendingTask and pendingItem are left as they are.
            this.owner.removeDialog(3);
            Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
