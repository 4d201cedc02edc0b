/*
 * Runs a playlist player screen: it builds the track list from resource arrays or fetches it
 * through Audio296386_PlaylistManager, shows it in a RecyclerView, and drives a bound AudioService
 * by sending it play, pause, stop, previous and next intents through startService. The service
 * reports back through local broadcasts that AudioServiceReceiver turns into seek bar, time, title
 * and play/pause updates, while PlaylistManagerReceiver swaps in a loaded or expanded playlist and
 * hands it to the service. Shuffle and repeat modes live in a private preferences file and are
 * pushed to the local list, the service's list and the control icons together. Row context menus
 * open a track-info dialog filled by background metadata tasks, share a track as text, or set it
 * as a ringtone after the write-settings and storage permissions are in place. Binding and
 * receiver registration happen in onStart and are undone in onStop, so each visible period has one
 * binding and one set of receivers.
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

import net.mivorio.dev540217.app699010.Playlist.PlaylistMode;
import net.mivorio.dev540217.app699010.Playlist.RepeatMode;

/**
 * The activity is its own listener for the control buttons and for the adapter's row clicks and
 * row context menus, so taps on the control bar and on playlist rows both end up in onClick,
 * playTrack or onContextItemSelected.
 */
public class Audio296386 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

	// ---------------------------------------------
	// DATA MEMBERS
	// ---------------------------------------------

	private static boolean enabled = true;
	/**
	 * Static, so one checker serves every instance of this screen; isParentReachable passes it
	 * this activity and the string "material" as it stands.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	// Keys used to save and restore all important variables
	// if the activity is destroyed (such as for an
	// orientation change).

	private final String KEY_STATUS_TEXT = "StatusText";
	/**
	 * Each key pairs a field written in onSaveInstanceState with the same field read back in
	 * onCreate, so renaming a key string stops state saved under the old name from being restored.
	 * KEY_GETTING_TRACK_INFO holds the pending AudioItem as a Parcelable, not a flag; its presence
	 * is what marks a metadata fetch as in progress.
	 */
	private final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private final String KEY_LAST_BAD_URI = "LastBad7Html";
	private final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private final String KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	private final String KEY_START_PROGRESS = "StartProgressWhenActionReady";
	private final String KEY_REFRESH_NEEDED = "NeedRefreshAction";
	private final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Keys in the preferences file returned by getPrefs; the stored values are enum names written
	 * with name() and read back with valueOf. The shuffle key's string differs from its constant
	 * name, but getShuffleMode and setShuffleMode both go through the constant, so they stay in
	 * step.
	 */
	private final String REPEAT_MODE = "REPEAT_MODE";
	private final String SHUFFLE_MODE = "PLAYLIST_MODE";

	/**
	 * Action of the intent used to bind the service in onStart; the player-type extra is put as 0
	 * wherever this class builds a service intent.
	 */
	private final String AUDIO_START = "net.mivorio.dev540217.app699010.audio.action.START";
	private final String AUDIO_EXTRA_PLAYER_TYPE = "net.mivorio.dev540217.app699010.extra.PLAYER_TYPE";

	/**
	 * Ids for the managed showDialog, onCreateDialog and onPrepareDialog calls. DIALOG_PROGRESS is
	 * shown first while metadata is fetched, and the fetch result replaces it with
	 * DIALOG_TRACKINFO.
	 */
	private final static int DIALOG_TRACKINFO = 2;
	private final static int DIALOG_PROGRESS = 3;

	// Request codes for the ringtone feature.

	private final int WRITE_SETTINGS = 50;
	/**
	 * These three codes serve as requestPermissions codes and as values of pendingRingtoneType;
	 * onRequestPermissionsResult and startRingtoneRequest map each back to a RingtoneManager type.
	 * WRITE_SETTINGS is a separate activity-result code so onActivityResult can tell the settings
	 * screen's return apart.
	 */
	final private int REQUEST_RINGTONE = 1;
	final private int REQUEST_NOTIFICATION = 2;
	final private int REQUEST_ALARM = 3;

	private int toolbarColor;
	/**
	 * Mirrors the last text passed to setTrackTitle; it is saved and restored, and several
	 * handlers compare it with the no_track string before deciding whether to overwrite the title.
	 */
	private String statusText;
	/**
	 * Set only in onServiceConnected and cleared in onDestroy; callers test it for null, because
	 * taps and broadcasts can arrive before the binding completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and cleared in onStop when present, so a sync pass does not outlive the visible
	 * activity.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Inflated once by onCreateDialog and reused; onPrepareDialog fills it each time the dialog is
	 * shown, and onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;

	// Track info

	int trackInfoScrollY;
	/**
	 * These fields are filled by showTrackInfo or TrackInfoCallback, saved across recreation and
	 * rendered by onPrepareDialog; a null or empty value hides that section of the dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata is being fetched. Non-null means a progress dialog is in flight;
	 * onCreate treats a restored value as a fetch still to be redone, and the progress dialog's
	 * cancel listener clears it.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata task; the progress dialog's cancel listener and onDestroy cancel it, and
	 * every completion path sets it back to null.
	 */
	TrackInfoTask currentTask;
	/**
	 * Live-stream URI whose status request last failed with a code TrackInfoResultListener keeps;
	 * while it matches, onPrepareDialog skips the network request for that stream. It is saved and
	 * restored with instance state.
	 */
	volatile String lastBadUri;

	/**
	 * Decides whether playlist state goes through the manager: onStop saves the list to file and
	 * onRestart reloads or re-expands it only when this is true.
	 */
	private boolean playlistExpandable;
	/**
	 * When true and no explicit autoPlayTrack is set, onServiceConnected or refreshAdapter starts
	 * track 0 once and clears the flag.
	 */
	private boolean autoplayPending;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainedInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Non-null only while the options menu keeps the refresh item; startRefreshAnimation puts a
	 * progress view on it.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers that a refresh animation was requested before the menu existed, so
	 * onCreateOptionsMenu can start it once refreshItem is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; set for expandable playlists and saved with
	 * instance state.
	 */
	private boolean refreshNeeded;
	/**
	 * True while the track-info dialog is on screen; the dialog's OK and cancel handlers clear it,
	 * and a saved true value forces a fresh playlist load in onCreate.
	 */
	boolean showingTrackInfo;
	/**
	 * Local playlist. It may be replaced by the service's own playlist object on connection, or by
	 * the manager's shared playlist when a load or expansion finishes.
	 */
	private Playlist playlist;
	private AudioCacheInterface cacheInterface;
	private SeekBar seekBar;
	/**
	 * The current-time label, looked up lazily by setCurrentTime; blinkController toggles its
	 * visibility while playback is paused.
	 */
	private TextView blinkView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Colors

	int defaultColor = -1;

	/**
	 * -1 in both means no ringtone request is pending. The pair survives the trip to the system
	 * settings screen and the permission prompt but is not saved with instance state.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a rapid second message replaces the text of the first
	 * instead of queueing another toast.
	 */
	private Toast toast = null;
	private int accentColor = -536870913;
	private int iconTint = -536870913;
	/**
	 * bindRequested stays true from bindService until onStop, so onStart does not bind twice while
	 * a connection is still pending; onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Feature flags that decide which entries onCreateItemContextMenu adds and which ones
	 * onContextItemSelected acts on; the ringtone entry also needs telephony.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareItem = true;
	/**
	 * Next visibility for blinkView; each blink tick applies it and then flips it.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it
	 * touch views from the UI thread.
	 */
	private final Handler uiHandler = new Handler();
	private int lastRotation = -1;
	/**
	 * Row index from the launching intent's "AutoPlayTrack" extra, -1 for none; whichever of
	 * onServiceConnected or refreshAdapter runs with a bound service consumes it once and resets
	 * it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connection for the playback service. On connect it adopts or seeds the shared playlist,
	 * handles any pending autoplay and refreshes the controls.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder serviceBinder) {

			// The binder is cast to ServiceBinder and its serviceReference supplies the service
			// object; the following steps test audioService for null before using it.
			audioService = (AudioService)((ServiceBinder)serviceBinder).serviceReference.get();
			serviceBound = true;
			// Runs after audioService is assigned so the seek bar, times and buttons reflect the
			// service rather than the reset state onStart drew.
			refreshPlaybackViews();

			// Show the player as paused if it was paused when stopped.

			if (audioService != null && isPlayingCurrentPlaylist() == true && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkController != null) {
					blinkController.start();
				}
			}

			// Sync up the local playlist with the service's playlist if needed.

			if (playlist != null && audioService != null) {
				// If the service already holds the same playlist, the activity adopts the
				// service's object so both share one current index and one set of modes. If the
				// service list is empty it receives the local list. A non-empty service list for a
				// different playlist is left alone.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						// Every playlist hand-off in this class resets startIndex to 0 and turns
						// autoplay off on the service.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// An explicit autoPlayTrack wins over autoplayPending. Since && binds tighter than
				// ||, the track plays when the service is stopped, or paused on a different
				// playlist. Example: autoPlayTrack 3 with a stopped service plays row 3; with the
				// service playing anything nothing starts. Either way the value resets to -1, so
				// it fires once.
				if (autoPlayTrack >= 0) {
					// As in refreshAdapter, it never starts over something already playing.
					if (audioService.isStopped() || audioService.isPaused() && playlist.isSamePlaylist(audioService.getPlaylist()) == false) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoplayPending = false;
				}
				else if (autoplayPending) {
					playTrack(0);
					autoplayPending = false;
				}
			}

			// Make sure the shuffle and repeat modes are set properly.

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; bindRequested stays true, so onStart binds again only
			// after onStop has reset it.
			serviceBound = false;
		}
	};

	/**
	 * Connection for the cache service; onContextItemSelected and CacheSyncTask talk to it
	 * directly while it is bound and fall back to service intents otherwise.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder serviceBinder) {

			audioCacheService = (AudioCacheService)((ServiceBinder)serviceBinder).serviceReference.get();
			cacheBound = true;
			// Selects the cache data file and preloads the file for this screen as soon as the
			// service is reachable; the disconnect handler clears cacheBound and cacheInterface.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Audio296386_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheInterface = null;
		}
	};

	// Blinks the current time while playback is paused.

	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// Each tick of blinkController flips the current-time label between visible and
			// invisible; resetBlink stops the ticks and leaves the label visible, so a stop never
			// strands it hidden.
			if (blinkView != null) {
				blinkView.setVisibility(blinkVisible == true ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Self-rescheduling tick that re-posts itself on the seek bar every 1000 ms only while the
	 * service reports playing, so the loop ends on its own after a pause or stop. onStop nulls
	 * seekBar, which turns any tick still queued into a no-op.
	 */
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getCurrentPosition();
				// A position of -1 is shown as "0:00"; setProgress(-1) is clamped by the SeekBar
				// to its minimum.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Yields "audio_event": "Audio" lowercased plus the "_event" suffix.
	 */
	private static String getAnalyticsEventName() { return "Audio".toLowerCase() + "_event"; }

// ---------------------------------------------
// PUBLIC METHODS
// ---------------------------------------------

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {

		// The same handler serves the play, pause, stop, previous, next, shuffle and repeat
		// controls, told apart by view id; a null view is ignored.
		if (v == null) {
			return;
		}

		int vid = v.getId();
		// Play pushes the local playlist into the service, replacing whatever list it held, then
		// sends PLAY with the local current index, or 0 when there is no playlist. Without a bound
		// service the tap does nothing.
		if (vid == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int playTrackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				playerIntent.putExtra("net.mivorio.dev540217.app699010.extra.TRACK_INDEX", playTrackIndex);
				playerIntent.putExtra(AUDIO_EXTRA_PLAYER_TYPE, 0);
				startService(playerIntent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (vid == R.id.pause) {
			// Pause and stop are only sent when the service is bound; otherwise the tap is
			// dropped.
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (vid == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (vid == R.id.prev) {
			// When the service is playing this playlist it moves the track itself; otherwise only
			// the local cursor moves and the list redraws so the new current row is highlighted
			// without starting playback.
			if (isPlayingCurrentPlaylist() == true) {
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			}
			else if (playlist != null) {
				// Moves only the local cursor; the service is not told, so playback starts from
				// this row only when play is pressed.
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (vid == R.id.next) {
			if (isPlayingCurrentPlaylist() == true) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			}
			else if (playlist != null) {
				// The MANUAL reason is passed to the local playlist's next, as for a user skip.
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (vid == R.id.indicator_shuffle) {
			// Toggle: SEQUENTIAL turns shuffle on, and any other mode turns it off, each with a
			// toast naming the new state.
			PlaylistMode mode = getShuffleMode();
			if (mode == PlaylistMode.SEQUENTIAL) {
				setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (vid == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step;
			// other modes are left unchanged.
			RepeatMode mode = getRepeatMode();
			switch (mode) {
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
	public void onItemClick(int position) {

		// Negative positions, such as -1 for a row no longer bound, are ignored before playTrack
		// can use them as an index.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {

		// The group id of each entry encodes the action and the item id carries the row position;
		// onContextItemSelected decodes both. Groups: 6 track info, 1 ringtone, 2 notification
		// sound, 3 alarm, 4 share. Example: long-pressing row 5 adds entries (6,5) and (4,5) when
		// only sharing is enabled.
		if (playlist != null && playlist.isValidIndex(position) == true) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Track info is offered only when the row has an item; the header falls back to a
				// generic title otherwise.
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Devices without a phone radio get no ringtone entry, matching the telephony check in
			// setAsRingtone.
			if (this.ringtoneEnabled == true && this.hasTelephony() == true) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationEnabled == true) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmEnabled == true) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareEnabled == true) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio296386_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string-array resource rather than code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The string "material" is passed to the shared checker as it stands.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Note that we've returned from the "Can Modify System Settings"
		// permission activity.

		if (requestCode == this.WRITE_SETTINGS) {
			// Coming back from the system write-settings screen: if the permission is now granted,
			// the stored ringtone request resumes through startRingtoneRequest; otherwise it is
			// discarded so a later permission result cannot act on stale values.
			if (this.canWriteSettings() == true) {
				if (this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
					this.startRingtoneRequest(this.pendingRingtoneType, this.pendingTrackIndex);
				}
			}
			else {
				this.pendingRingtoneType = -1;
				this.pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Obtained before onStart, which registers the three receivers through it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);

		// -----------------------------------------------------------------------
		// Load GUI elements.
		// -----------------------------------------------------------------------

		setToolbarTitle(R.string.Audio296386_activity_title);
		// Inflates the control bar layout from its ViewStub before the button lookups below.
		loadMusicControls();

		// -----------------------------------------------------------------------
		// Set up the player controls.
		// -----------------------------------------------------------------------

		if (playButton == null) {
			// Play and pause are kept in fields because updatePlayPauseButtons swaps their
			// visibility; the other buttons only need a listener and reuse one local variable.
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton)findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		// -----------------------------------------------------------------------
		// Create the playlist view.
		// -----------------------------------------------------------------------

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Row size does not depend on adapter contents, which lets RecyclerView skip relayout of
		// the list on data changes.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -----------------------------------------------------------------------
		// Restore values from a previous state, if any.
		// -----------------------------------------------------------------------

		boolean trackInfoGenerating = false;

		// Restore the default color

		if (this.defaultColor == -1) {
			// -1 marks the color as unset; it is filled once from the app's accent color and later
			// passed to AppInfo.getAppName when building share text.
			this.defaultColor = AppInfo.getAccentColor(this);
		}

		// Restoring after recreation. trackInfoGenerating becomes true when the dialog was showing
		// or a fetch was pending; it forces a fresh playlist load below.
		if (savedInstanceState != null) {

			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			trackInfoGenerating = showingTrackInfo;
			lastBadUri = savedInstanceState.getString(KEY_LAST_BAD_URI);
			// A restored pending item means the progress dialog was up; when Android restores that
			// managed dialog, onPrepareDialog restarts the fetch with this item.
			pendingItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			if (pendingItem != null) {
				trackInfoGenerating = true;
			}

			// Track info

			this.trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			this.trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			this.trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			this.trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			this.trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			this.trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			this.trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLLY, 0);

			// Update the status text

			this.statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}

			// Update the rest

			startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS);
			refreshNeeded = savedInstanceState.getBoolean(KEY_REFRESH_NEEDED);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		}

		// -----------------------------------------------------------------------
		// Determine if an item needs to be automatically queued for playing.
		// -----------------------------------------------------------------------

		Intent intent = this.getIntent();
		// -1 means no autoplay request; any non-negative value is a row index consumed once a
		// bound service is available.
		if (intent != null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Plain launches do not start the first track; only an explicit autoPlayTrack plays on
		// open.
		autoplayPending = false;

		// -----------------------------------------------------------------------
		// Load or build the playlist unless the PlaylistManager is already
		// loading or expanding it.
		// -----------------------------------------------------------------------

		if (Audio296386_PlaylistManager.isLoadingOrExpanding(this) == false) {

			// A list counts as expandable when Playlist.isExpandable accepts the track type and file
			// arrays. Such lists go through the manager; all others are built in place.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio296386_track_types, R.array.Audio296386_track_files);
			// Expandable lists are loaded from the manager's saved file and the refresh menu item
			// is kept for them; other lists are built in place from the four parallel resource
			// arrays.
			if (playlistExpandable == true) {

				refreshNeeded = true;

				// Load the playlist.  Set the maximum age to zero
				// if we're showing or getting the track info.

				long maxAge = 86400000L;
				// 86400000 ms is 24 hours; it drops to 0 while a track-info dialog is showing or
				// being fetched.
				if (showingTrackInfo == true || trackInfoGenerating == true) {
					maxAge = 0;
				}
				this.startPlaylistManagerLoad(maxAge);
			}
			else {

				// Create the playlist.

				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// Folder of the bundled tracks; onPrepareDialog joins it with an asset track's uri
				// to open the file, and setAsRingtone forwards it to SetRingtoneService.
				builder.folder = "Audio296386/playlist_699010_540217_296386";
				Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Audio296386_track_files, R.array.Audio296386_track_titles, R.array.Audio296386_track_descriptions, R.array.Audio296386_track_types);
				tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracksBuilder.playlistMode = this.getShuffleMode();
				tracksBuilder.repeatMode = this.getRepeatMode();
				// The class name becomes the playlist id, the same id expandPlaylist gives its
				// list.
				tracksBuilder.id = this.getClass().getName();
				this.playlist = tracksBuilder.build();

				// Set up the view.

				this.refreshAdapter();
			}
		}

		// -----------------------------------------------------------------------
		// The PlaylistManager is loading or expanding the playlist.
		// -----------------------------------------------------------------------
		else {

			// Without saved state the expandable flags are computed afresh; with saved state the
			// values restored above are kept.
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio296386_track_types, R.array.Audio296386_track_files);
			}

			// If the playlist is expanding, show the refresh progress indicator.

			if (Audio296386_PlaylistManager.isExpanding(this)) {
				// If the manager is expanding, the refresh spinner is requested now; before the
				// menu exists this only sets startProgressWhenReady.
				startRefreshAnimation();
			}
		}

		// -----------------------------------------------------------------------
		// Miscellaneous GUI
		// -----------------------------------------------------------------------

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Places the banner in the content ad container; onDelayedAdLoad repeats the same call.
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Remember the rotation at creation time.

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.lastRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to take colors from the toolbar theme until
		// onToolbarSwatchReady supplies a legible color.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;

		// Managed dialogs: onCreateDialog builds each one once per id, and onPrepareDialog
		// refreshes it before every show.
		switch (id) {
			case DIALOG_TRACKINFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field so onPrepareDialog can fill it each time and onSaveInstanceState
				// can read its scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							// OK and cancel both clear the flag, so state saved afterwards no
							// longer marks the dialog as showing.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			}
			case DIALOG_PROGRESS: {

				// Indeterminate because no metadata task reports progress.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				// Register a cancellation listener.

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancelling stops the fetch and drops pendingItem so a later save or
						// recreation does not restart it; removeDialog discards the dialog so the
						// next show builds a fresh one.
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});

				dialog = progressDialog;
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is always shown as an action with its icon; with showShareItem false it
		// is removed instead.
		if (this.showShareItem == true) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (this.refreshNeeded == true) {
			// refreshItem is kept only while a refresh is possible; a spinner requested before the
			// menu existed starts now that the item is available.
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady == true) {
				this.startRefreshAnimation();
			}
		}
		else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {

		super.onDelayedAdLoad();

		// Reload the Ad!

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {

		// Cancels any metadata fetch and drops the pending item; the service reference is cleared
		// here, while the binding itself is released in onStop.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}

		pendingItem = null;

		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;

		switch (item.getItemId()) {
			// This item only shows a toast.
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh: {

				// Save the current list position.

				saveListState();

				// Saves the list position first, so refreshAdapter can scroll back to it once the
				// expanded list arrives.
				this.expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}
			case R.id.share: {

				String text = "";

				// Share text. With a prepared service it is the now-playing text in the
				// listening_to template, unless that text is the no_track string, followed by the
				// now-playing URI when the item is cacheable. Example: now playing "Song" on a
				// cacheable item with uri "u" gives the template filled with "Song" and then " u".
				if (this.audioService != null && this.audioService.isPrepared() == true) {
					String trackTitle = this.audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && trackTitle.equals(getString(R.string.no_track)) == false) {
						text = getString(R.string.listening_to, trackTitle);
					}

					// Append the URI of the now-playing track.

					AudioItem nowPlaying = this.audioService.getCurrentItem();
					if (nowPlaying != null && nowPlaying.isCacheable() == true) {
						if (text.length() > 0) {
							text += " ";
						}
						text += nowPlaying.uri;
					}
				}
				else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					// Without a prepared service the local current item is described by
					// buildNowPlayingText, which already wraps its text in the listening_to
					// template.
					text = this.buildNowPlayingText(this.playlist.getCurrentItem());
				}

				// Falls back to the app name when nothing above produced text.
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppInfo.getAppName(this, this.defaultColor));
				}

				// Send the share intent.

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);

				handled = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			}
			// Mode items from the menu change state without a toast; the shuffle cases leave
			// handled false, so the item is also passed to super.
			case R.id.shuffle_mode_on: {
				this.setShuffleMode(PlaylistMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				this.setShuffleMode(PlaylistMode.SEQUENTIAL, null);
				break;
			}
			// The repeat items count as handled only when a playlist exists; with none they also
			// fall through to super.
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					handled = true;
					this.setRepeatMode(RepeatMode.ONE_TRACK, null);
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					handled = true;
					this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					handled = true;
					this.setRepeatMode(RepeatMode.OFF, null);
				}
				break;
			}
		}

		// Any item not handled above goes to the base class.
		if (handled == false) {
			if (super.onOptionsItemSelected(item)) {
				handled = true;
			}
		}

		return handled;
	}

	@Override
	protected void onPause() {
		// Saves the list position on every pause, so refreshAdapter can scroll back to it after a
		// restart or recreation.
		super.onPause();

		// Save the list state so that if the user restarts,
		// they will return to the same place in the list.

		saveListState();

		// Cleared on each pause; onRetainCustomNonConfigurationInstance sets it again when the
		// pause is part of a configuration change.
		this.retainedInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		// Runs before each show, so the dialog always reflects the current trackInfo fields,
		// including values restored after recreation.
		if (id == DIALOG_TRACKINFO) {

			// Each section is a heading, a divider and a text view, shown together only when its
			// field is non-empty and hidden together otherwise.
			if (this.showingTrackInfo == true && this.trackInfoView != null) {

				// Show the sections that have information and hide the rest.

				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				// The title row stays visible and falls back to the track_has_no_title string.
				if (titleView != null) {
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
				}
				else {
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

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
				}
				else {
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

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
				}
				else {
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

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
				}
				else {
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

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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

						// Restore the scroll position.

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						// The scroll is posted so it runs after the dialog has been laid out, when
						// scrollTo has content to move.
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, Audio296386.this.trackInfoScrollY);
								}
							});
						}
						// The description is the last section, so returning here skips nothing.
						return;
					}
				}
				else {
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
		}
		else if (id == DIALOG_PROGRESS) {

			// Start the task that gets the track info.

			final AudioItem trackItem = this.pendingItem;
			// A restored or fresh pendingItem picks the fetch path: a live stream uses
			// LiveMetadataTask, an asset uses AssetMetadataTask and anything else uses
			// FileMetadataTask. Each path records its task in currentTask so cancel and onDestroy
			// can stop it.
			if (trackItem != null) {
				// For live streams the metadata request is skipped when the uri equals
				// lastBadUri. In that case the dialog shows only the item's own title and
				// description.
				if (trackItem.type.isLive()) {
					// A live stream whose uri matches lastBadUri goes straight to showTrackInfo
					// with StreamInfo.empty(), which shows only the item's own title and
					// description.
					if (differsFromLastBadUri(trackItem.uri)) {
						this.pendingItem = trackItem;
						// The listener also remembers a stream whose status page failed.
						LiveMetadataTask.ResultListener listener = new TrackInfoResultListener(this, trackItem);
						// The task receives the stream uri, and its listener reports either stream
						// info or an error code.
						LiveMetadataTask streamTask = new LiveMetadataTask(listener);
						currentTask = streamTask;
						streamTask.execute(new String[] {trackItem.uri});
						return;
					}
					// StreamInfo.empty() is the exact instance showTrackInfo checks to skip the
					// stream status section.
					showTrackInfo(trackItem, StreamInfo.empty());
					return;
				}

				this.pendingItem = trackItem;
				// Files and assets are told their tags, so the dialog shows them.
				TrackInfoListener listener = new TrackInfoCallback(this, trackItem);

				// Asset tracks are opened from the packaged assets by path and handed over as a
				// file descriptor.
				if (trackItem.isAsset()) {

					// Create the asset task.

					AssetMetadataTask assetTask = new AssetMetadataTask(listener);
					// Recorded before the file is opened, so an IOException can clear it again.
					currentTask = assetTask;
					try {
						String uri = trackItem.uri;
						// A dialog restored after a turn is prepared before the playlist has
						// loaded again.
						String folder = this.playlist != null ? this.playlist.folder : "Audio296386/playlist_699010_540217_296386";
						// Example: folder "Audio296386/playlist_699010_540217_296386" and uri
						// "a.mp3" give that folder, a slash and "a.mp3"; a null or empty folder
						// leaves just "a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[] {this.getAssets().openFd(path)});
						return;
					}
					catch (IOException e) {
						// On failure the dialog still opens, showing only the title and
						// description, after the current prepare call returns.
						e.printStackTrace();
						currentTask = null;
						this.pendingItem = null;
						if (uiHandler != null) {
							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(trackItem, StreamInfo.empty());
								}
							});
						}
						return;
					}
				}

				// Create the file task.

				FileMetadataTask metadataTask = new FileMetadataTask(listener);
				// Non-asset, non-live items have their uri passed to the file metadata task.
				currentTask = metadataTask;
				metadataTask.execute(new String[] {trackItem.uri});
				return;
			}

			// Reached only with no pending item, for example after the fetch was cancelled; the
			// progress dialog is removed by a post so it happens after this prepare call returns.
			if (uiHandler != null) {
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_PROGRESS);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Set the state of the shuffle radiobuttons.

		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		// Marks the checked entry of the shuffle and repeat radio groups from the stored modes, so
		// the submenus match the control icons.
		if (shuffleItem != null) {
			final SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				PlaylistMode mode = getShuffleMode();
				int id = mode == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem modeItem = shuffleMenu.findItem(id);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		// Set the state of the repeat radiobuttons.

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			final SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				RepeatMode mode = getRepeatMode();
				// Defaults to the OFF entry; only ONE_TRACK and ALL_TRACKS choose another.
				int id = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem modeItem = repeatMenu.findItem(id);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

		// The request code is the pendingRingtoneType passed to requestPermissions. A grant calls
		// setAsRingtone for pendingTrackIndex with the matching RingtoneManager type; any other
		// code goes to super.
		switch (requestCode) {

			case REQUEST_RINGTONE : {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_NOTIFICATION : {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_ALARM : {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// The pending request is cleared after every result, granted or denied, so a later result
		// cannot reuse it.
		this.pendingRingtoneType = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Restart the PlaylistManager, if needed.

		if (playlistExpandable == true) {

			// Only expandable playlists are reloaded on restart; fixed lists built in onCreate
			// stay as they are.
			AdManager.resume();

			// Resumes from the manager's stored status: EXPANDED triggers a new expansion and
			// SAVED a load with the 24-hour maximum age; any other status changes nothing.
			PlaylistStatus status = Audio296386_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				this.startPlaylistManagerLoad(86400000L);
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

		// Flags that this pause is part of a configuration change; onPause clears it again.
		this.retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// The item is written only when a fetch is pending, so onCreate reads null and does not
		// restart one otherwise.
		if (pendingItem != null) {
			savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
		}

		// lastBadUri and the showing flag are saved even when null or false, so the restored state
		// matches exactly.
		savedInstanceState.putString(KEY_LAST_BAD_URI, lastBadUri);
		savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, this.showingTrackInfo);

		// Save the scroll position of the track info dialog.

		if (this.showingTrackInfo == true && this.trackInfoView != null) {

			// The scroll offset is saved only while the dialog is showing; otherwise onCreate
			// reads its default of 0.
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(KEY_TRACK_INFO_SCROLLY, this.trackInfoScrollY);
			}
		}

		// Save the track info.

		savedInstanceState.putString(KEY_TRACK_INFO_TITLE, this.trackInfoTitle);
		savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, this.trackInfoAlbum);
		savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, this.trackInfoArtist);
		savedInstanceState.putString(KEY_TRACK_INFO_YEAR, this.trackInfoYear);
		savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
		savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);

		// Saved so a restored activity can restart a spinner, keep the refresh item and keep
		// routing through the manager.
		savedInstanceState.putBoolean(KEY_START_PROGRESS, this.startProgressWhenReady);
		savedInstanceState.putBoolean(KEY_REFRESH_NEEDED, this.refreshNeeded);
		savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
		savedInstanceState.putString(KEY_STATUS_TEXT, this.statusText);
	}

	@Override
	protected void onStart() {

		super.onStart();

		// Player preferences are re-read on each start, so changes made elsewhere apply on return.
		this.playerType = PodcastPreferences.getPlayerType(this);
		// Binds once per start: bindRequested blocks a second bind while the first connection is
		// still pending, and BIND_AUTO_CREATE creates the service if it is not running.
		if (serviceBound == false && bindRequested == false) {
			bindRequested = true;

			Intent intent = new Intent(AUDIO_START, null, this, AudioService.class);
			intent.putExtra(AUDIO_EXTRA_PLAYER_TYPE, 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Register to receive messages from the AudioService.

		if (audioReceiver == null) {

			// Each receiver is registered only when its field is null; onStop unregisters it and
			// nulls the field, so each start and stop pair registers it exactly once.
			IntentFilter playerFilter = new IntentFilter("net.mivorio.dev540217.app699010.broadcast.STATE_CHANGED");
			playerFilter.addAction("net.mivorio.dev540217.app699010.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playerFilter.addAction("net.mivorio.dev540217.app699010.broadcast.POSITION_CHANGED");
			playerFilter.addAction("net.mivorio.dev540217.app699010.broadcast.TRACK_CHANGED");
			playerFilter.addAction("net.mivorio.dev540217.app699010.broadcast.ERROR");
			playerFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				this.broadcastManager.registerReceiver(audioReceiver, playerFilter);
			}
		}

		// Register to receive messages from the SetRingtoneService.

		if (ringtoneReceiver == null) {

			IntentFilter ringtoneFilter = new IntentFilter("net.mivorio.dev540217.app699010.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("net.mivorio.dev540217.app699010.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		// Register to receive messages from the PlaylistManager.

		if (playlistReceiver == null) {

			IntentFilter playlistFilter = new IntentFilter("net.mivorio.dev540217.app699010.Audio296386.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("net.mivorio.dev540217.app699010.Audio296386.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("net.mivorio.dev540217.app699010.Audio296386.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("net.mivorio.dev540217.app699010.Audio296386.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("net.mivorio.dev540217.app699010.Audio296386.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				this.broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// Redraws the controls from whatever service reference is held now; onServiceConnected
		// redraws again once the binding completes.
		this.refreshPlaybackViews();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Expandable playlists are written back to file on stop unless the manager is already
		// saving or expanding.
		if (this.playlistExpandable == true) {
			if (Audio296386_PlaylistManager.isSavingOrExpanding(this) == false) {
				this.savePlaylistToFile();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds even when the connection never completed, since a requested binding must be
		// released too; both flags reset so the next onStart binds again.
		if (serviceBound == true || bindRequested == true) {
			this.unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioReceiver != null) {
			this.broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping these references makes the next setTrackTitle look the view up again, and turns
		// any pending progress tick into a no-op.
		trackTitleView = null;
		seekBar = null;

		// Also clears startProgressWhenReady, so a spinner requested now does not resurface on the
		// next menu creation.
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int storedColor, int legibleColor) {

		// -1 means no stored toolbar color; the control bar background is then left as is.
		if (storedColor != -1) {
			this.toolbarColor = storedColor;

			// Restyle the music controls to match the toolbar color.

			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}

		// The legible color becomes the accent for the control icons and labels.
		this.applyThemeColors(legibleColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// Supplies the layout the base class sets as content view.
		setContentView(R.layout.audio_main);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// The item id carries the row position set by onCreateItemContextMenu, and -1 marks an
		// entry that is not tied to a row.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		// Track info

		if (groupId == 6) {
			// Track info: storing pendingItem and showing the progress dialog is enough, because
			// onPrepareDialog starts the fetch for it.
			if (this.playlist != null) {
				AudioItem trackItem = this.playlist.getItem(position);
				if (trackItem != null) {
					trackItem.type.isLive();
					this.pendingItem = trackItem;
					showDialog(DIALOG_PROGRESS);
				}
			}
			return true;
		}

		Intent intent = null;

		switch (groupId) {
			case 1:
				// Ringtone, notification and alarm follow one path: with write-settings permission
				// the storage check and save run at once; otherwise the request is parked and the
				// settings screen is offered first.
				if (this.ringtoneEnabled == true) {
					if (this.canWriteSettings() == true) {
						this.startRingtoneRequest(REQUEST_RINGTONE, position);
					}
					else {
						this.showWriteSettingsDialog(REQUEST_RINGTONE, position);
					}
				}
				return true;
			case 2:
				if (this.notificationEnabled == true) {
					if (this.canWriteSettings() == true) {
						this.startRingtoneRequest(REQUEST_NOTIFICATION, position);
					}
					else {
						this.showWriteSettingsDialog(REQUEST_NOTIFICATION, position);
					}
				}
				return true;
			case 3:
				if (this.alarmEnabled == true) {
					if (this.canWriteSettings() == true) {
						this.startRingtoneRequest(REQUEST_ALARM, position);
					}
					else {
						this.showWriteSettingsDialog(REQUEST_ALARM, position);
					}
				}
				return true;
			case 4:
				// Shares a text description of the chosen row, falling back to the app name; a
				// missing item or playlist shows an error toast.
				if (this.shareEnabled == true) {
					if (this.playlist != null) {
						AudioItem shareItem = this.playlist.getItem(position);
						if (shareItem != null) {

							String text = this.buildNowPlayingText(shareItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppInfo.getAppName(this, this.defaultColor));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				return true;
			case 11:
			{
				// Download the track and play it afterwards.

				if (this.playlist != null) {

					// Download-then-play applies only to cacheable, non-live tracks; others are
					// ignored.
					AudioItem track = this.playlist.getItem(position);
					if (track != null && track.isCacheable() == true && track.type.isLive() == false) {

						// Each PendingIntent gets a fresh request code from IdGenerator, so it
						// does not replace an earlier pending intent with the same target.
						int pendingIntentId = IdGenerator.next();
						Playlist playlist = this.playlist;
						String trackTitle = track.title;

						// The play intent is carried by the download, so the track starts once it
						// has been fetched; it names the row, the playlist id and the manager
						// prefix, plus a pending load intent for the saved playlist file.
						Intent playIntent = new Intent("net.mivorio.dev540217.app699010.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("net.mivorio.dev540217.app699010.extra.TRACK_INDEX", position);
						playIntent.putExtra(AUDIO_EXTRA_PLAYER_TYPE, 0);
						if (playlist != null) {
							playIntent.putExtra("net.mivorio.dev540217.app699010.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("net.mivorio.dev540217.app699010.extra.PLAYLIST_MANAGER_PREFIX", Audio296386_PlaylistManager.getActionPrefix());

						if (trackTitle != null && trackTitle.isEmpty() == false) {
							playIntent.putExtra("net.mivorio.dev540217.app699010.extra.TITLE", trackTitle);
						}

						Intent loadIntent = Audio296386_PlaylistManager.createLoadIntent(this, "Audio296386_playlist.json");
						playIntent.putExtra("net.mivorio.dev540217.app699010.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent playPendingIntent = PendingIntent.getService(this, pendingIntentId, playIntent, 0);
						if (playPendingIntent != null) {
							// With the cache service bound the download is requested directly;
							// otherwise a DOWNLOAD intent starts the service with the same
							// autoplay intent.
							if (audioCacheService != null) {
								audioCacheService.download(track.uri, false, true, playPendingIntent);
							}
							else {
								Intent downloadIntent = new Intent("net.mivorio.dev540217.app699010.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("net.mivorio.dev540217.app699010.extra.FROM_URI", track.uri);
								downloadIntent.putExtra("net.mivorio.dev540217.app699010.extra.AUTOPLAY", true);
								downloadIntent.putExtra("net.mivorio.dev540217.app699010.extra.AUTOPLAY_INTENT", playPendingIntent);
								this.startService(downloadIntent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							return true;
						}

						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				return true;
			}
			case 12:
			{
				// Queue the track for downloading.

				if (this.playlist != null) {

					// Queues a cacheable, non-live track without playing it, again either directly
					// or through a DOWNLOAD intent with autoplay false.
					AudioItem track = this.playlist.getItem(position);
					if (track != null && track.isCacheable() == true && track.type.isLive() == false) {

						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(track.uri);
							return true;
						}

						Intent downloadIntent = new Intent("net.mivorio.dev540217.app699010.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("net.mivorio.dev540217.app699010.extra.FROM_URI", track.uri);
						downloadIntent.putExtra("net.mivorio.dev540217.app699010.extra.AUTOPLAY", false);
						this.startService(downloadIntent);
						return true;
					}
				}
				return true;
			}
			case 13:
			{
				// Cancel the download.

				if (this.playlist != null && this.audioCacheService != null) {
					// Cancelling a download needs the bound cache service; without it the entry
					// does nothing.
					AudioItem track = this.playlist.getItem(position);
					if (track != null) {
						audioCacheService.cancelDownload(track.uri);
						return true;
					}
				}
				return true;
			}
			case 14:
			case 15:
			{
				playTrack(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			case 16:
			{
				// Pause and stop apply only when the row is the current track of the playlist the
				// service is playing; for any other row they do nothing.
				if (this.audioService != null && this.playlist != null
						&& this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
					this.audioService.startIndex = 0;
					this.audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					this.startService(intent);
					return true;
				}
				return true;
			}
			case 17:
			{
				if (this.audioService != null && this.playlist != null
						&& this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
					this.audioService.startIndex = 0;
					this.audioService.setAutoPlay(false);
					intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(intent);
					return true;
				}
				return true;
			}
			case 18:
			{
				// Reset the playback progress of the track.

				if (this.audioService != null && this.playlist != null) {
					// For the current track of the playing playlist the service seeks to 0 and the
					// cached progress is zeroed; for any other row only the cached progress is
					// zeroed. The list redraws only when something changed.
					boolean refresh = false;
					if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						this.audioService.seekTo(0);
						if (this.audioCacheService != null) {
							this.audioCacheService.updateProgress(this.playlist.getItemKey(position), 0);
						}
						refresh = true;
					}
					else if (this.audioCacheService != null) {
						this.audioCacheService.updateProgress(this.playlist.getItemKey(position), 0);
						refresh = true;
					}

					if (refresh == true) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			}
			case 19:
			{
				// Delete the downloaded track.

				if (this.playlist != null) {

					AudioItem track = this.playlist.getItem(position);
					if (track != null) {
						// Deletes through the bound cache service when available, otherwise
						// through a DELETE intent to the same service.
						if (audioCacheService != null) {
							audioCacheService.deleteItem(track.uri);
							return true;
						}

						Intent deleteIntent = new Intent("net.mivorio.dev540217.app699010.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("net.mivorio.dev540217.app699010.extra.FROM_URI", track.uri);
						this.startService(deleteIntent);
						return true;
					}
				}
				return true;
			}
			default:
				return super.onContextItemSelected(item);
		}
	}

// ---------------------------------------------
// PRIVATE METHODS
// ---------------------------------------------

	private void applyThemeColors(int legibleColor) {

		// With legibleColor -1 the accent comes from the toolbar theme's primary text color; if
		// the theme attribute is missing the accent keeps its previous value.
		int iconColor = legibleColor;

		if (iconColor == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				iconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, themeId));
				this.accentColor = iconColor;
			}
		}
		else {
			this.accentColor = iconColor;
		}

		// iconTint is derived from the accent through the theme's secondary color and tints the
		// shuffle and repeat icons, while the accent itself colors the play, pause, previous and
		// next icons and the text labels.
		this.iconTint = this.accentColor;

		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			this.iconTint = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeId), this.accentColor);
		}

		ImageView imageView;

		imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView;

		textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}
	}

	/**
	 * Describes one item for sharing, inside the listening_to template.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String value = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {

				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Build the title and add the info in parentheses.

				if (hasArtist == true || hasAlbum == true || hasYear == true) {

					// Parenthesised extras in artist, album, year order, joined with ", " and
					// skipping empty ones. Example: title "T", artist "A", no album, year "Y"
					// gives "T (A, Y)"; a title alone stays "T".
					String info = title + " (";
					if (hasArtist == true) {
						info += artist;
						if (hasAlbum == true) {
							info += ", " + album;
						}
						if (hasYear == true) {
							info += ", " + year;
						}
					}
					else if (hasAlbum == true) {
						info += album;
						if (hasYear == true) {
							info += ", " + year;
						}
					}
					else if (hasYear == true) {
						info += year;
					}
					info += ")";

					title = info;
				}

				// If the item can be shared, append its URI to the title.

				if (item.isCacheable() == true) {
					// A cacheable item gets its uri appended after a space, so "T (A, Y)" with uri
					// "u" becomes "T (A, Y) u".
					if (title.length() > 0) {
						title = title + " ";
					}
					title = title + item.uri;
				}

				value = title;
			}
			else {

				// If there is no title, show the URI, if any.

				String uri = item.uri;
				// With no title the uri alone is used; a null item or one with no title and no uri
				// yields the template filled with "".
				if (uri != null && uri.length() > 0) {
					value = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, value);
	}

	/**
	 * Asks the manager to build the full playlist from the resource arrays and save it afterwards;
	 * the result arrives as PLAYLIST_EXPANDED or an ERROR broadcast.
	 */
	private void expandPlaylist() {

		Intent expandIntent = new Intent("net.mivorio.dev540217.app699010.Audio296386.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio296386_PlaylistManager.class);

		// Build the context's playlist.

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// The base list carries folder, load mode, modes and id and is handed over through the
		// manager's static shared slot, while the tracks travel as resource ids in the intent.
		builder.folder = "Audio296386/playlist_699010_540217_296386";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.playlistMode = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		builder.id = this.getClass().getName();
		Audio296386_PlaylistManager.setSharedPlaylist(builder.build());

		// Send the track resources to the manager.

		expandIntent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.FILES_RES_ID", R.array.Audio296386_track_files);
		expandIntent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio296386_track_titles);
		expandIntent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio296386_track_descriptions);
		expandIntent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio296386_track_types);

		expandIntent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.FILENAME", "Audio296386_playlist.json");
		// Saving after expanding lets the next launch load the file instead of expanding again.
		expandIntent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// Send the intent.

		startService(expandIntent);
		// The spinner stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		startRefreshAnimation();
	}

	private void refreshAdapter() {

		if (recyclerView == null) {
			return;
		}

		// The adapter is created once; later calls only swap in the current playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio296386));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Scrolls back to the row saved by saveListState, or the top when none is saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// If autoplay is requested, start playing the chosen or first track.

		if (playlist != null && audioService != null) {

			// Same rule as in onServiceConnected: start only when the service is stopped, or
			// paused on a different playlist; the request is consumed either way.
			if (this.autoPlayTrack >= 0) {
				boolean equalPlaylists = playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && equalPlaylists == false) {
					this.playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			}
			else {
				// Without a pending autoplay the method returns here, leaving autoplayPending as
				// it is.
				if (autoplayPending == false) {
					return;
				}
				boolean equalPlaylists = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && equalPlaylists == false) {
					this.playTrack(0);
				}
			}
			autoplayPending = false;
		}
	}

	/**
	 * A named preferences file holding the shuffle and repeat modes.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("net.mivorio.dev540217.app699010.AudioActivity", Context.MODE_PRIVATE);
	}

	private RepeatMode getRepeatMode() {

		RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// The default OFF is used when nothing is stored; valueOf throws
			// IllegalArgumentException for a stored name that is not a RepeatMode constant.
			mode = RepeatMode.valueOf(prefs.getString(REPEAT_MODE, RepeatMode.OFF.name()));
		}

		// The playlist and service fallbacks apply only when no preferences object is available.
		if (mode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			mode = RepeatMode.OFF;
		}

		return mode;
	}

	private PlaylistMode getShuffleMode() {

		PlaylistMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// As for repeat: SEQUENTIAL by default, and valueOf rejects an unknown stored name.
			mode = PlaylistMode.valueOf(prefs.getString(SHUFFLE_MODE, PlaylistMode.SEQUENTIAL.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				return playlist.playlistMode;
			}
			if (audioService != null) {
				return audioService.getPlaylistMode();
			}
			mode = PlaylistMode.SEQUENTIAL;
		}

		return mode;
	}

	private void saveListState() {

		// Save the list state so that if the user restarts,
		// they will return to the same place in the list.

		if (layoutManager != null) {
			// The first fully visible row is saved; -1, when no row is fully visible, is stored as
			// 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {

					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						// The playback state and current index are saved alongside the list
						// position.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are on disk before the pause
					// continues.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Gate used throughout: broadcasts, transport buttons and the seek bar act on the service only
	 * when it holds this playlist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {

		boolean canWrite = true;

		// Below Android 6.0 writing system settings needs no runtime grant, so this returns true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
		// rules the ringtone option out.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean cacheFileExists(String path) {
		// False when the cache service is not bound or the path is null or empty; otherwise checks
		// the resolved file on disk.
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
	}

	private void loadMusicControls() {
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {

			viewStub.setLayoutResource(R.layout.music_controls);

			// Allow the ViewStub to be reinflated

			viewStub.setInflatedId(ViewStub.NO_ID);
			// A null result from inflate hides the stub.
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The negative button also uses okListener, whose BUTTON_NEGATIVE branch clears the pending
	 * request, and the cancel listener covers dismissal by back press.
	 */
	private void showPermissionDialog(String msg, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(msg)
			.setPositiveButton(android.R.string.ok, okListener)
			.setNegativeButton(android.R.string.cancel, okListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	private void refreshPlaybackViews() {

		// Looked up again on each call because onStop nulls the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {

			// Without a service playing this playlist the controls reset to zero, show play, show
			// no_track, stop blinking and redraw the rows, then return.
			if (audioService != null && isPlayingCurrentPlaylist() == true) {
				seekBar.setEnabled(true);
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				return;
			}

			// Only a prepared service has a duration; unprepared, the bar just sits at 0.
			if (audioService.isPrepared() == true) {
				seekBar.setMax(audioService.getDuration());
				// The service's text replaces the title only when none is shown yet or it reads
				// no_track, so an error message set by a broadcast stays visible.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int audioPosition = audioService.getCurrentPosition();
				String timeText = "";
				// -1 from the service shows as 0 and "0:00", for both position and duration.
				if (audioPosition != -1) {
					seekBar.setProgress(audioPosition);
					timeText = TimeFormatter.format(audioPosition);
				}
				else {
					seekBar.setProgress(0);
					timeText = "0:00";
				}

				setCurrentTime(timeText);

				int duration = audioService.getDuration();
				if (duration != -1) {
					timeText = TimeFormatter.format(duration);
				}
				else {
					timeText = "0:00";
				}
				setTotalTime(timeText);

				// Keep the seek bar and time up to date while playing.

				if (audioService.isPlaying()) {
					// Starts the one-second progress loop, which stops itself when playback stops.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				seekBar.setProgress(0);
			}

			// The listener is replaced on each refresh. Only touch changes seek the service, and
			// only when it plays this playlist; the label still follows the thumb otherwise.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar bar, int value, boolean fromTouch) {
					if (fromTouch == true && audioService != null) {
						if (isPlayingCurrentPlaylist() == true) {
							audioService.seekTo(value);
						}

						// Update the display.
						setCurrentTime(TimeFormatter.format(value));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar bar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar bar) {
				}
			});

			// audioService is non-null here, because the reset branch above returned when it was
			// null.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void savePlaylistToFile() {

		Intent saveIntent = new Intent("net.mivorio.dev540217.app699010.Audio296386.PlaylistManager.action.SAVE", null, this, Audio296386_PlaylistManager.class);

		saveIntent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.FILENAME", "Audio296386_playlist.json");
		// The manager reads the list from its static shared slot, so it is set before the SAVE
		// intent is sent.
		Audio296386_PlaylistManager.setSharedPlaylist(playlist);

		this.startService(saveIntent);
	}

	/**
	 * The result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers
	 * expandPlaylist.
	 */
	private void startPlaylistManagerLoad(long maxAgeMSecs) {

		Intent loadIntent = new Intent("net.mivorio.dev540217.app699010.Audio296386.PlaylistManager.action.LOAD", null, this, Audio296386_PlaylistManager.class);
		loadIntent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.FILENAME", "Audio296386_playlist.json");
		loadIntent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMSecs);
		startService(loadIntent);
	}

	/**
	 * Second step of a ringtone request, after write-settings is granted: ensures storage
	 * permission, then saves the track.
	 */
	private void startRingtoneRequest(int requestType, int trackIndex) {

		// Get the storage permission for the ringtone.

		this.pendingRingtoneType = requestType;
		this.pendingTrackIndex = trackIndex;

		// The pending pair is stored first so the permission callback or the rationale dialog's
		// buttons can finish or clear it.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Show an explanation to the user, then request the permission.

				String msg = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The parked type doubles as the request code, so
								// onRequestPermissionsResult knows which sound type to set.
								ActivityCompat.requestPermissions(Audio296386.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio296386.this.pendingRingtoneType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Audio296386.this.pendingRingtoneType = -1;
								Audio296386.this.pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Audio296386.this.pendingRingtoneType = -1;
						Audio296386.this.pendingTrackIndex = -1;
					}
				};

				showPermissionDialog(msg, okListener, cancelListener);
				return;
			}

			// No explanation needed, simply request permission.
			// The callback method will handle the result.

			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			// The result comes to onRequestPermissionsResult, which also clears the pending pair.
			return;
		}

		// Save the track as a ringtone

		switch (requestType) {
			// Permission already held: the track is saved at once and the pending pair cleared.
			case REQUEST_RINGTONE: {
				this.setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case REQUEST_NOTIFICATION: {
				this.setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case REQUEST_ALARM: {
				this.setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
				break;
		}

		this.pendingRingtoneType = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Applies the mode to the service, the local playlist, the icon and preferences in one place;
	 * a null or empty toast text shows nothing.
	 */
	private void setRepeatMode(RepeatMode mode, String toast) {

		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		this.updateRepeatIcon(mode);

		// Save the repeat mode.

		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		// This notifies the user with an optional toast.

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	private void setShuffleMode(PlaylistMode mode, String toast) {

		// Switching to SHUFFLE reshuffles the local list; switching to SEQUENTIAL only changes the
		// mode field and reorders neither list.
		if (playlist != null) {
			playlist.playlistMode = mode;
			if (mode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// The service's list is updated too; its second shuffle is skipped when hasSameOrder
		// reports it already matches the just-shuffled local list.
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.playlistMode = mode;
			if (mode == PlaylistMode.SHUFFLE) {

				// Shuffle the service's list unless it has the same tracks as the local list.

				boolean isClone = playlist != null ? servicePlaylist.hasSameOrder(playlist) : false;
				if (isClone == false) {
					servicePlaylist.shuffle();
				}
			}
		}

		this.updateShuffleIcon(mode);

		// Save the shuffle mode.

		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHUFFLE_MODE, mode.name());
				editor.commit();
			}
		}

		// This notifies the user with an optional toast.

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Sends the chosen track to SetRingtoneService after these checks: external storage mounted, a
	 * playlist present, a valid index, not a live stream, and telephony when the type is RINGTONE.
	 * Each failed check shows its own toast.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {

		// Verify that the external storage is available.

		String state = Environment.getExternalStorageState();
		boolean hasMedia = Environment.MEDIA_MOUNTED.equals(state);
		if (hasMedia == true) {

			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null) {

					// Live streams cannot be saved as sounds; the toast names the sound type
					// through getRingtoneTypeName.
					if (item.type.isLive() == true) {
						String ringtoneDescription = this.getRingtoneTypeName(ringtoneType);
						String msg = getString(R.string.unable_to_set_live_stream, ringtoneDescription);
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					}
					else if (this.hasTelephony() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {

						// The item, its folder and the RingtoneManager type go to the service; its
						// outcome is broadcast as RINGTONE_SET or ERROR.
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("net.mivorio.dev540217.app699010.SetRingtoneService.AUDIO_ITEM", item);
						setRingtoneIntent.putExtra("net.mivorio.dev540217.app699010.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra("net.mivorio.dev540217.app699010.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(setRingtoneIntent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			String ringtoneDescription = this.getRingtoneTypeName(ringtoneType);
			String msg = getString(R.string.unable_to_set_no_external_storage, ringtoneDescription);
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Lookups are lazy and cached in fields; a null lookup leaves the label untouched.
	 */
	private void setCurrentTime(String time) {
		if (blinkView == null) {
			blinkView = (TextView)findViewById(R.id.time_current);
		}
		if (blinkView != null) {
			blinkView.setText(time);
		}
	}

	private void setTotalTime(String time) {

		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setTrackTitle(String title) {

		// statusText is updated even when the view cannot be found, so saved state still records
		// the latest title.
		this.statusText = title;
		if (this.trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Final step of a live-stream fetch, whether it succeeded or was skipped.
	 */
	private void showTrackInfo(final AudioItem trackInfoItem, final StreamInfo streamInfo) {

		// Task state is cleared right away; the dialog work is posted to uiHandler so it runs on
		// the main thread whatever thread calls in.
		currentTask = null;
		pendingItem = null;

		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {

					// Remove the progress dialog and show the result.

					removeDialog(DIALOG_PROGRESS);

					// Only a real result, not the StreamInfo.empty() instance compared by
					// identity, adds stream status. The title becomes the item title, two line
					// separators and the song title when one is present.
					if (streamInfo != null && streamInfo != StreamInfo.empty()) {

						String eol = System.getProperty("line.separator");
						trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? trackInfoItem.title + eol + eol + streamInfo.getSongTitle() : trackInfoItem.title;

						StringBuilder streamInfoBuilder = new StringBuilder();
						// Five status lines: online or offline, current and unique listeners, peak
						// listeners, maximum listeners and bitrate.
						streamInfoBuilder.append(getString(streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(eol);
						streamInfoBuilder.append(getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)).append(eol);
						streamInfoBuilder.append(getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)).append(eol);
						streamInfoBuilder.append(getString(R.string.metadata_max_listeners, streamInfo.maxListeners)).append(eol);
						streamInfoBuilder.append(getString(R.string.metadata_bitrate, streamInfo.bitrate));
						trackInfoShoutcast = streamInfoBuilder.toString();
					}
					else {
						trackInfoTitle = trackInfoItem.title;
						trackInfoShoutcast = "";
					}

					// The sections that don't have any information get hidden in onPrepareDialog().

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackInfoItem.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					Audio296386.this.showDialog(Audio296386.DIALOG_TRACKINFO);

					differsFromLastBadUri(trackInfoItem.uri);
				}
			});
		}
	}

	/**
	 * Example: with lastBadUri "x", url "x" gives false and url "y" gives true; with lastBadUri
	 * null any non-null url gives true.
	 */
	private boolean differsFromLastBadUri(String url) {
		// A null url never counts as new. Any other url counts as new unless it equals
		// lastBadUri.
		return url != null ? !url.equals(lastBadUri) : false;
	}

	/**
	 * First step of a ringtone request on Android 6.0 and later: the user is sent to the system
	 * screen that grants this app write-settings access.
	 */
	private void showWriteSettingsDialog(int requestType, int trackIndex) {

		// Save the pending request for when the user returns from the settings screen.

		this.pendingRingtoneType = requestType;
		this.pendingTrackIndex = trackIndex;

		String msg = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:net.mivorio.dev540217.app699010"));
						// The result returns to onActivityResult under WRITE_SETTINGS, which
						// resumes or discards the parked request.
						startActivityForResult(intent, WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						Audio296386.this.pendingRingtoneType = -1;
						Audio296386.this.pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Audio296386.this.pendingRingtoneType = -1;
				Audio296386.this.pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(msg, okListener, cancelListener);
	}

	private void showToast(String message) {

		if (message != null && message.length() > 0) {
			// Created lazily with empty text, then reused.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other value throws, and setAsRingtone
	 * only passes the three types handled here.
	 */
	private String getRingtoneTypeName(int ringtoneType) {

		int resId;

		switch (ringtoneType) {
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
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(resId);
	}

	/**
	 * Moves the local cursor, then starts the track through the service when both an adapter item
	 * and a bound service exist; otherwise only the cursor moves.
	 */
	private void playTrack(int index) {

		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}

		// Start playing the selected track.

		PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = playlistAdapter != null ? (AudioItem)playlistAdapter.getItem(index) : null;
		if (item != null && audioService != null) {

			// Like every hand-off in this class, this replaces the service's list, resets
			// startIndex to 0 and turns autoplay off before the PLAY intent.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("net.mivorio.dev540217.app699010.extra.TRACK_INDEX", index);
			this.startService(playIntent);

			// Dropped so the next title update looks the view up again.
			this.trackTitleView = null;

			// If the service is not bound yet, the same intent is used to bind; onServiceConnected
			// then refreshes the views.
			if (this.serviceBound == false) {
				this.bindRequested = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			this.refreshPlaybackViews();
		}
	}

	/**
	 * Installs a freshly loaded or expanded playlist in the service while keeping the service's
	 * current track selected in it.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {

		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.sync();
				// A service list that does not match the local one but is not the same playlist
				// either is left alone, and the method returns without replacing it.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// Find the track that the service is playing in the new playlist.

					int index = servicePlaylist.getCurrentIndex();
					// The service's current index is trusted only when it still points at the item
					// being played; otherwise the item is searched in the new list by identity,
					// then by uri. Example: the service sits at index 4 but plays a track found at
					// 6 in the new list, so 6 becomes current.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list inherits the service's playback state before it is installed.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void resetBlink() {
		if (blinkController != null && blinkView != null) {
			blinkController.stop();
			// Leaves the time label visible after stopping, whichever phase the blink was in.
			blinkView.setVisibility(View.VISIBLE);
		}
	}

	private void startRefreshAnimation() {

		// Before the options menu exists there is no item to animate, so the request is deferred
		// through startProgressWhenReady.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			this.startProgressWhenReady = false;
		}
		else {
			this.startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {

		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}
		this.startProgressWhenReady = false;
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause shows only while playing this playlist. Example: the service playing another
		// playlist still shows play here.
		boolean showPause = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause == true ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause == true ? View.VISIBLE : View.GONE);
		}
	}

	private void updateRepeatIcon(RepeatMode mode) {

		int itemTint = this.iconTint;
		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			// OFF uses the plain icon with iconTint; ONE_TRACK uses the repeat-one icon with the
			// accent; ALL_TRACKS uses the plain icon and ends accent-tinted by the filter applied
			// after the switch.
			switch (mode) {
				case OFF: {
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					itemTint = this.iconTint;
					break;
				}
				case ONE_TRACK: {
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					itemTint = this.accentColor;
					break;
				}
				case ALL_TRACKS: {
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					itemTint = this.accentColor;
					break;
				}
				default: {
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
					return;
				}
			}

			repeatIcon.setColorFilter(itemTint, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateShuffleIcon(PlaylistMode mode) {

		int itemTint = this.iconTint;
		ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			switch (mode) {
				case SEQUENTIAL: {
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					itemTint = this.iconTint;
					break;
				}
				// SHUFFLE keeps the current drawable and only switches to the accent tint.
				case SHUFFLE: {
					itemTint = this.accentColor;
					break;
				}
				default: {
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
					return;
				}
			}

			shuffleIcon.setColorFilter(itemTint, PorterDuff.Mode.SRC_IN);
		}
	}

// ---------------------------------------------
// Broadcast receivers
// ---------------------------------------------

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Take no action.

			String action = intent.getAction();
			if ("net.mivorio.dev540217.app699010.SetRingtoneService.RINGTONE_SET".equals(action) == false) {
				"net.mivorio.dev540217.app699010.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Completes playlist manager work: adopts loaded or expanded lists, triggers expansion when
	 * loading fails, and stops the spinner on expansion errors.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("net.mivorio.dev540217.app699010.Audio296386.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) == true) {

				// Computed before the local list is replaced: true when the service has no list or
				// holds the same playlist as the old local one.
				boolean isPlayingPlaylist = false;
				if (audioService != null) {
					Playlist playingList = audioService.getPlaylist();
					if (playingList == null || playingList.isSamePlaylist(playlist) == true) {
						isPlayingPlaylist = true;
					}
				}

				RepeatMode repeatMode = getRepeatMode();
				PlaylistMode shuffleMode = getShuffleMode();

				// Load the playlist into the activity.

				Playlist sp = Audio296386_PlaylistManager.getSharedPlaylist();
				// The loaded list replaces the local one and takes the stored modes, because the
				// saved file may carry older ones.
				if (sp != null) {
					playlist = sp;

					// Store the playlist modes with the playlist.

					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;

					// The service keeps its current track through syncServicePlaylist before the
					// adapter shows the new list.
					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Writes the list back to file right after loading.
					savePlaylistToFile();

					// audioService is non-null here because isPlayingPlaylist is only set when it
					// is.
					if (isPlayingPlaylist == true) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Refresh the UI to show the values.

					refreshPlaybackViews();

					// After the refresh, a paused service on this playlist resumes the blinking
					// time.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkController != null) {
							blinkController.start();
						}
					}
				}
				return;
			}

			if ("net.mivorio.dev540217.app699010.Audio296386.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) == true) {

				// The saved playlist could not be loaded, so expand the playlist.

				expandPlaylist();
				// A load that fails falls back to a full expansion from the resource arrays.
				return;
			}

			// Same adoption as a load, without saving here, since the EXPAND intent asked the
			// manager to save; the spinner stops in either case.
			if ("net.mivorio.dev540217.app699010.Audio296386.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) == true) {

				boolean isPlayingPlaylist = false;
				if (audioService != null) {
					Playlist playingList = audioService.getPlaylist();
					if (playingList == null || playingList.isSamePlaylist(playlist) == true) {
						isPlayingPlaylist = true;
					}
				}

				RepeatMode repeatMode = getRepeatMode();
				PlaylistMode shuffleMode = getShuffleMode();

				// Load the playlist into the activity.

				Playlist sp = Audio296386_PlaylistManager.getSharedPlaylist();
				if (sp != null) {
					playlist = sp;

					// Store the playlist modes with the playlist.

					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (isPlayingPlaylist == true) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshAnimation();
				return;
			}

			// SAVED needs no action. For ERROR the status extra is parsed with valueOf, and only
			// ERROR_EXPANDING stops the spinner.
			if ("net.mivorio.dev540217.app699010.Audio296386.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) == false
					&& "net.mivorio.dev540217.app699010.Audio296386.PlaylistManager.broadcast.ERROR".equals(action) == true) {

				String status = intent.getStringExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus) {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors service state into the controls, but only for broadcasts about this activity's
	 * playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// Ignore broadcasts while the service is playing a different playlist.

			if (isPlayingCurrentPlaylist() == false) {
				return;
			}

			if ("net.mivorio.dev540217.app699010.broadcast.STATE_CHANGED".equals(action) == true) {

				String stateValue = intent.getStringExtra("net.mivorio.dev540217.app699010.extra.STATE");
				intent.getIntExtra("net.mivorio.dev540217.app699010.extra.PLAYER_TYPE", 0);

				// Preparing shows the pause button and zeroes progress; Stopped resets and blanks
				// the title unless it reads no_track; Playing refreshes everything; Paused starts
				// blinking.
				switch (AudioService.PlaybackState.valueOf(stateValue)) {
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");

						updatePlayPauseButtons(false);
						resetBlink();
						if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
							setTrackTitle("");
						}
						break;
					}
					case Playing: {
						refreshPlaybackViews();
						updatePlayPauseButtons(true);
						resetBlink();
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinkController != null) {
							blinkController.start();
						}
						break;
					}
					default:
					break;
				}

				// Every state change redraws the rows so the row highlighting follows playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			if ("net.mivorio.dev540217.app699010.broadcast.POSITION_CHANGED".equals(action) == true) {

				if (seekBar != null) {
					// A missing position extra moves the bar to 0.
					int seekTo = intent.getIntExtra("net.mivorio.dev540217.app699010.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekTo);
					setCurrentTime(TimeFormatter.format(seekTo));
				}
				return;
			}

			if ("net.mivorio.dev540217.app699010.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) == true) {
				String msg = intent.getStringExtra("net.mivorio.dev540217.app699010.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. Non-empty text is blanked while the service is
				// stopped and the title does not read no_track, which keeps a stopped player
				// showing an empty title.
				if (msg == null || msg.length() == 0) {
					msg = getString(R.string.no_track);
				}
				else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
						msg = "";
					}
				}
				setTrackTitle(msg);
				return;
			}

			// ERROR shows the message in the title area; TRACK_CHANGED matches neither branch and
			// changes nothing here.
			if ("net.mivorio.dev540217.app699010.broadcast.TRACK_CHANGED".equals(action) == false
					&& "net.mivorio.dev540217.app699010.broadcast.ERROR".equals(action) == true) {

				// Display the error message in the status text.

				String msg = intent.getStringExtra("net.mivorio.dev540217.app699010.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}

// ---------------------------------------------
// INNER CLASSES
// ---------------------------------------------

	// Synchronizes the cache states of the playlist's tracks with the cache and the player.

	final class CacheSyncTask extends AsyncTask {

		/**
		 * Must be set before execute; doInBackground reads the activity's playlist and service
		 * fields off the main thread.
		 */
		Audio296386 activity;

		@Override
		protected final Object doInBackground(Object[] params) {

			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.audioCacheService != null) {

				// Cache rules per playlist item known to the cache: a kept item whose file is
				// gone, or with caching disabled, loses the kept flag; a DOWNLOADED item becomes
				// kept if its file exists, else NONE. Example: caching disabled and ci.cached true
				// makes setCached false and sets changed.
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean cacheQueued = CacheSettings.isQueueEnabled();

				if (activity.audioService != null) {

					boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist is playing, each row is compared with
					// AudioItem.empty() instead of the service's current item.
					AudioItem trackItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {

							String uri = item.uri;
							boolean sameTrack = item.isSameAs(trackItem);
							if (activity.audioCacheService.hasItem(uri) == true) {
								CacheItem ci = activity.audioCacheService.getItem(uri);

								if (ci.cached == true) {

									// If the file no longer exists, clear the keep flag.

									if ((cacheEnabled && activity.cacheFileExists(ci.fileName)) == false) {
										activity.audioCacheService.setCached(uri, false);
										changed = true;
									}
								}
								else if (ci.state == CacheItem.CacheState.DOWNLOADED) {

									if (cacheEnabled && activity.cacheFileExists(ci.fileName)) {
										activity.audioCacheService.setCached(uri, true);
									}
									else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = ci.state;
								// With queueing enabled, QUEUED items are handed back to the
								// download queue; otherwise PLAYING or STREAMING items that are
								// not the service's current track become STOPPED.
								if (cacheQueued == true && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && item.type.isLive() == false) {
										activity.audioCacheService.enqueueDownload(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingPlaylist || !sameTrack)) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// Mark the track the player is on as playing, streaming or paused.

							if (playingPlaylist == true && sameTrack == true) {
								// The service's current track is marked STREAMING or PLAYING while
								// playing and PAUSED while paused; when it is stopped the row is
								// left as the checks above set it.
								CacheItem.CacheState playState;
								if (activity.audioService.isPlaying() == true) {
									playState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								}
								else {
									if (activity.audioService.isPaused() == false) {
										continue;
									}
									playState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemStatus(uri, playState);
								changed = true;
							}
						}
					}
				}
				else {

					// Without a bound player only the file-based rules run; rows not covered by
					// them are skipped by the continue statements.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri) == true) {
								CacheItem ci = activity.audioCacheService.getItem(uri);
								if (ci.cached == true) {
									if (cacheEnabled && activity.cacheFileExists(ci.fileName)) {
										continue;
									}
									activity.audioCacheService.setCached(uri, false);
								}
								else {
									if (ci.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && activity.cacheFileExists(ci.fileName)) {
										activity.audioCacheService.setCached(uri, true);
									}
									else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}

			// The flag tells onPostExecute whether the rows need redrawing.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {

			Boolean syncedPlaylist = (Boolean)result;
			// Redraws only when something changed and the task was not cancelled.
			if (!isCancelled() && syncedPlaylist && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Carries one live item and the activity to the stream task's callbacks; onResult hands the
	 * stream info to showTrackInfo.
	 */
	static final class TrackInfoResultListener
		implements LiveMetadataTask.ResultListener
	{
		final AudioItem item;
		final Audio296386 owner;

		TrackInfoResultListener(Audio296386 owner, AudioItem item)
		{
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onError(String uri, int code)
		{
			// The uri is kept only for codes -3 and -1. Other codes are ignored.
			if (code == LiveMetadataTask.ERROR_NOT_STATUS || code == LiveMetadataTask.ERROR_NO_PAGE)
				owner.lastBadUri = uri;
		}

		@Override
		public final void onResult(StreamInfo streamInfo)
		{
			owner.showTrackInfo(item, streamInfo);
		}
	}

	/**
	 * Fills the dialog from file or asset tags; unlike showTrackInfo it sets the fields and shows
	 * the dialog directly, without posting to uiHandler.
	 */
	static final class TrackInfoCallback
		implements TrackInfoListener
	{
		final AudioItem item;
		final Audio296386 owner;

		TrackInfoCallback(Audio296386 owner, AudioItem item)
		{
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo track)
		{
			// Dialog 3 is removed first. A null track leaves artist, album and year empty.
			owner.removeDialog(DIALOG_PROGRESS);
			owner.currentTask = null;
			owner.pendingItem = null;
			owner.trackInfoTitle = item.title;
			if (track != null)
			{
				owner.trackInfoArtist = track.artist;
				owner.trackInfoAlbum = track.album;
				owner.trackInfoYear = track.year;
			}
			else
			{
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.trackInfoScrollY = 0;
			owner.showingTrackInfo = true;
			owner.showDialog(DIALOG_TRACKINFO);
		}
	}

	/**
	 * Runnable form of the fallback that showTrackInfo produces for StreamInfo.empty(), holding
	 * the activity and item until a handler runs it.
	 */
	static final class ShowTrackInfoTask
		implements Runnable
	{
		final AudioItem item;
		final Audio296386 owner;

		ShowTrackInfoTask(Audio296386 owner, AudioItem item)
		{
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void run()
		{
			// Shows the info dialog with only the item's title and description, leaving every other
			// field empty.
			owner.removeDialog(DIALOG_PROGRESS);
			owner.currentTask = null;
			owner.pendingItem = null;
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.trackInfoScrollY = 0;
			owner.showingTrackInfo = true;
			owner.showDialog(DIALOG_TRACKINFO);
		}
	}

	/**
	 * Runnable form of the failure path, holding only the activity.
	 */
	static final class TrackInfoErrorTask
		implements Runnable
	{
		final Audio296386 owner;

		TrackInfoErrorTask(Audio296386 owner)
		{
			this.owner = owner;
		}

		@Override
		public final void run()
		{
			owner.removeDialog(DIALOG_PROGRESS);
			// Dialog 3 is removed and replaced by a long toast.
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
