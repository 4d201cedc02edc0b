/*
 * Shows one fixed playlist of audio tracks and drives playback of it through a bound AudioService.
 * The playlist comes from one of two places. Expandable playlists go through the
 * Audio220367_PlaylistManager service, which loads or expands the saved JSON file and reports back
 * through local broadcasts. Other playlists are built directly from resource arrays. onStart binds
 * the audio service and registers three local receivers, and onStop saves, unbinds and unregisters
 * them. While bound, the activity and the service try to share one Playlist object, so the list
 * rows, seek bar, title and play/pause buttons follow the service's state. Context-menu actions
 * set a track as a ringtone, notification or alarm sound after a chain of permission steps, share
 * it, manage its cache entry, or fetch metadata for a track-info dialog on a background task. The
 * activity's state for these actions is kept in the pendingPermission*, pendingItem/pendingTask
 * and trackInfo* fields.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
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
 * The activity is its own click listener for the player buttons and is also the adapter's
 * item-click and context-menu listener. That is why refreshList passes `this` three times when it
 * builds the PlaylistAdapter.
 */
public class Audio220367 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

	private static boolean defaultFlag = true;
	/**
	 * One checker is shared by every instance of this activity; isParentReachable asks it about
	 * the "material" parent.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private int toolbarColor;
	/**
	 * Holds the last text given to setTrackTitle, even when the title view was not found. It is
	 * saved under "StatusText", and several paths compare it with the no_track string to decide
	 * whether the title may be replaced.
	 */
	private String statusText;
	/**
	 * Taken from the binder's serviceReference on connect and cleared in onDestroy. Unbinding does
	 * not clear it, so most callers check for null and for isPlayingCurrentPlaylist rather than
	 * trusting audioBound.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	/**
	 * Set only by cacheServiceConnection. The download, enqueue and delete actions fall back to
	 * starting AudioCacheService with an intent when this is null.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask syncTask;
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track-info dialog's ScrollView. onSaveInstanceState reads it
	 * from the live view and onPrepareDialog scrolls back to it; each newly shown dialog resets it
	 * to 0.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo* strings are the content of dialog 2. They are filled by fillStreamTrackInfo
	 * or a metadata listener just before showDialog(2), read by onPrepareDialog, and saved with
	 * the instance state. A null or empty field hides that section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose metadata is being fetched behind progress dialog 3. It is saved under
	 * "GettingTrackInfo", so a recreated activity that restores the dialog can start the fetch
	 * again.
	 */
	AudioItem pendingItem;
	/**
	 * The metadata task now running. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy, and set to null once its result is used.
	 */
	TrackInfoTask pendingTask;
	/**
	 * A live-stream URI whose metadata fetch came back null. A later request for the same URI
	 * skips the network and shows empty stream info. It is volatile, so a write made on another
	 * thread is seen by the main thread.
	 */
	volatile String lastBadUri;
	/**
	 * True when Playlist.isExpandable reports that the resource arrays need the manager service.
	 * In that case the playlist arrives through PlaylistManagerReceiver, is saved in onStop and is
	 * reloaded in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true and no autoPlayTrack is pending, the first track is started as soon as both the
	 * playlist and the service are present. It is cleared after that use.
	 */
	private boolean needsPlaylistRefresh;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Means the refresh spinner was asked for while no menu item existed. onCreateOptionsMenu
	 * replays the request once the item exists, and the value is saved across recreation.
	 */
	private boolean refreshAnimating;
	/**
	 * Controls whether the refresh menu item is kept. It is set for expandable playlists and saved
	 * across recreation.
	 */
	private boolean refreshEnabled;
	/**
	 * True while the track-info dialog is meant to be visible; the dialog's OK and cancel both
	 * clear it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheInterface cacheInterface;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 marks the value as not resolved yet; onCreate fills it from AppInfo.
	 */
	int accentColor = -1;
	/**
	 * The permission flow's pending action: type 1, 2 or 3 (ringtone, notification, alarm) plus
	 * the list position. -1 means nothing is pending. The pair survives the rationale dialog, the
	 * system permission request and the write-settings screen, and every way out of the flow
	 * resets both to -1.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Replaced by setToolbarColors from the toolbar theme or the swatch colour.
	 */
	private int primaryIconColor = -536870913;
	private int secondaryIconColor = -536870913;
	/**
	 * audioBound is set when the connection reports. audioBindRequested is set as soon as
	 * bindService is called, so onStart does not bind twice and onStop unbinds even before the
	 * connection arrived.
	 */
	private boolean audioBound = false;
	private boolean audioBindRequested = false;
	/**
	 * Gates for the context-menu actions. Both onCreateItemContextMenu and onContextItemSelected
	 * check them, so a disabled action is neither offered nor carried out.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuShown = true;
	/**
	 * Flipped on every blink tick. A tick that starts with false hides the time text, and the next
	 * tick shows it again.
	 */
	private boolean blinkVisible = false;
	/**
	 * A no-argument Handler binds to the looper of the thread that creates the activity, the main
	 * thread. Metadata results posted through it therefore touch dialogs on that thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * The "AutoPlayTrack" intent extra; -1 means none. Whichever of refreshList or
	 * onServiceConnected first finds both a playlist and a service uses it once and resets it to
	 * -1.
	 */
	private int autoPlayTrack = -1;
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder binder) {
			// get() may yield null, which is why each later step tests audioService again.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			audioBound = true;
			// Draws the player from the service's present state before the playlists are
			// reconciled below.
			refreshPlayerUi();
			// A service paused on this playlist makes the current-time text blink, as the Paused
			// broadcast does.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (Audio220367.this.playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				// If the service already holds a non-empty copy of the same playlist, the activity
				// adopts the service's instance, so both share one current index and playback
				// state. If the service holds no playlist or an empty one, it is given the
				// activity's playlist instead.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (Audio220367.this.playlist.isSamePlaylist(servicePlaylist)) {
						Audio220367.this.playlist = servicePlaylist;
						// Each hand-off of a playlist in this class also resets startIndex to 0
						// and turns auto-play off.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio220367.this.recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(Audio220367.this.playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				if (Audio220367.this.autoPlayTrack >= 0) {
					// As in refreshList, it never starts over something already playing.
					if (audioService.isStopped() || (audioService.isPaused() && !Audio220367.this.playlist.isSamePlaylist(audioService.getPlaylist()))) {
						Audio220367.this.playTrack(Audio220367.this.autoPlayTrack);
					}
					Audio220367.this.autoPlayTrack = -1;
					Audio220367.this.needsPlaylistRefresh = false;
				} else if (Audio220367.this.needsPlaylistRefresh) {
					Audio220367.this.playTrack(0);
					Audio220367.this.needsPlaylistRefresh = false;
				}
			}
			// The indicators read from preferences, and a preference can be missing; once
			// connected, the service's values can back them up.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// Only the flag drops here; the audioService reference stays until onDestroy.
			audioBound = false;
		}
	};
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder binder) {
			// The service is told which cache file is current and which one to preload.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.preloadFile("Audio220367_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			cacheServiceBound = false;
			// The cache interface belongs to the service connection and is dropped with it.
			cacheInterface = null;
		}
	};
	/**
	 * BlinkController runs this runnable repeatedly while playback is paused. startBlinking and
	 * resetBlink start and stop it, and resetBlink also forces the text visible again.
	 */
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				int visibility;
				if (blinkVisible) {
					visibility = View.VISIBLE;
				} else {
					visibility = View.INVISIBLE;
				}
				currentTimeView.setVisibility(visibility);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Re-posts itself every 1000 ms while the service is playing and stops once it is not.
	 * refreshPlayerUi starts the first run.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getCurrentPosition();
					// A position of -1 means the service has none. ProgressBar clamps -1 to 0, and
					// the text shows 0:00.
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for one item. The title gets an optional bracket of artist, album and
	 * year, joined by ", " in that order and leaving out empty parts. With no title, the item's
	 * URI is used instead. The result always goes through R.string.listening_to, so even an empty
	 * trackText gives non-empty text.
	 */
	private String describeTrack(final AudioItem audioItem) {
		String trackText = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				final String artist = audioItem.artist;
				final String album = audioItem.album;
				final String year = audioItem.year;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				// Examples: title "Song", artist "Band", year "1999" gives "Song (Band, 1999)".
				// Album "LP" with year "1999" gives "Song (LP, 1999)". Year alone gives "Song
				// (1999)".
				if (hasArtist || hasAlbum || hasYear) {
					String withDetails = title + " (";
					if (hasArtist) {
						String withArtist = withDetails + artist;
						withDetails = hasAlbum ? withArtist + ", " + album : withArtist;
						if (hasYear) {
							withDetails = withDetails + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							withDetails = withDetails + year;
						}
					} else {
						withDetails = withDetails + album;
						if (hasYear) {
							withDetails = withDetails + ", " + year;
						}
					}
					title = withDetails + ")";
				}
				// Cacheable items also get their URI, after a space, so the recipient can reach
				// the file itself.
				trackText = audioItem.isCacheable() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
			} else {
				final String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					trackText = audioItem.uri;
				}
			}
		}
		return this.getString(R.string.listening_to, trackText);
	}

	/**
	 * Second step of setting a sound; it needs WRITE_EXTERNAL_STORAGE. Without that permission it
	 * asks for it, first through the rationale dialog when the system advises one, and uses the
	 * action type as the request code. onRequestPermissionsResult then completes the action. With
	 * the permission already granted, it applies the sound at once and clears the pending pair.
	 */
	private void beginSetRingtone(final int pendingPermissionType, final int pendingPermissionTrack) {
		this.pendingPermissionType = pendingPermissionType;
		this.pendingPermissionTrack = pendingPermissionTrack;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int which) {
						// Both buttons share this listener. Only OK requests the permission, and
						// the pending pair stays set until onRequestPermissionsResult uses it.
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE: {
								Audio220367.this.pendingPermissionType = -1;
								Audio220367.this.pendingPermissionTrack = -1;
								return;
							}
							case DialogInterface.BUTTON_POSITIVE: {
								// The request code is the action type, 1 to 3, which
								// onRequestPermissionsResult maps back to a RingtoneManager type.
								ActivityCompat.requestPermissions(Audio220367.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio220367.this.pendingPermissionType);
								return;
							}
							default: {
								Audio220367.this.pendingPermissionType = -1;
								Audio220367.this.pendingPermissionTrack = -1;
								return;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						Audio220367.this.pendingPermissionType = -1;
						Audio220367.this.pendingPermissionTrack = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionType);
			return;
		}
		// Type 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; any other
		// value does nothing.
		switch (pendingPermissionType) {
			case 1: {
				this.setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2: {
				this.setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3: {
				this.setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
				break;
		}
		this.pendingPermissionType = -1;
		this.pendingPermissionTrack = -1;
	}

	/**
	 * Asks the manager service to load the saved playlist JSON file. The answer comes back as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and PlaylistManagerReceiver handles both.
	 * Callers pass 86400000 ms (one day) in the usual case.
	 */
	private void loadPlaylist(final long maxAgeMillisecs) {
		final Intent intent = new Intent("net.mivorio.dev540217.app699010.Audio220367.PlaylistManager.action.LOAD", null, this, Audio220367_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.FILENAME", "Audio220367_playlist.json");
		intent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		this.startService(intent);
	}

	private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
		// The same click listener serves OK and Cancel and tells them apart by `which`. Dismissing
		// the dialog by other means goes to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Fills the dialog fields for a live stream. With stream info, the title is the item title, a
	 * blank line and the song title, for example "Radio", blank line, "Tune". The stream section
	 * then holds five lines: online status, current and unique listeners, peak, maximum and
	 * bitrate. Artist, album and year are blanked, so those sections stay hidden.
	 */
	private void fillStreamTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		String trackInfoShoutcast;
		// A null result and the StreamInfo.empty() value both take the short path, which gives
		// only the item title and no stream section.
		if (streamInfo != null && streamInfo != StreamInfo.empty()) {
			final String lineSeparator = System.getProperty("line.separator");
			this.trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle() : item.title;
			trackInfoShoutcast = new StringBuilder()
					.append(this.getString(streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
					.append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))).append(lineSeparator)
					.append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners))).append(lineSeparator)
					.append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners))).append(lineSeparator)
					.append(this.getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate))).toString();
		} else {
			this.trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		this.trackInfoShoutcast = trackInfoShoutcast;
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	/**
	 * Used when live metadata is ready or known to be unavailable. It clears the pending fetch,
	 * then on the main thread closes progress dialog 3, fills the fields, resets the scroll and
	 * opens dialog 2.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		this.pendingTask = null;
		this.pendingItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio220367.this.removeDialog(3);
					Audio220367.this.fillStreamTrackInfo(item, streamInfo);
					Audio220367.this.trackInfoScrollY = 0;
					Audio220367.this.showingTrackInfo = true;
					Audio220367.this.showDialog(2);
					Audio220367.this.differsFromLastBadUri(item.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with the primary colour. SEQUENTIAL and any
	 * other value reset the shuffle drawable and tint it with the secondary colour.
	 */
	private void updateShuffleIndicator(final Playlist.PlaylistMode playlistMode) {
		final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			int color;
			switch (playlistMode) {
				case SEQUENTIAL: {
					imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = this.secondaryIconColor;
					break;
				}
				case SHUFFLE: {
					color = this.primaryIconColor;
					break;
				}
				default: {
					imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, refreshes the
	 * icon, saves the mode under "PLAYLIST_MODE", and shows the message when one is given. The
	 * activity's playlist is shuffled first, so the hasSameOrder check below sees its new order.
	 */
	private void setShuffleMode(final Playlist.PlaylistMode playlistMode, final String message) {
		if (this.playlist != null) {
			this.playlist.playlistMode = playlistMode;
			if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		final Playlist servicePlaylist = (this.audioService != null) ? this.audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.playlistMode = playlistMode;
			// The service's playlist is shuffled separately only when hasSameOrder reports it
			// doesn't share this playlist's order, so one shared order is not shuffled twice.
			if (playlistMode == Playlist.PlaylistMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
				servicePlaylist.shuffle();
			}
		}
		this.updateShuffleIndicator(playlistMode);
		final SharedPreferences preferences = this.getPrefs();
		if (preferences != null) {
			final SharedPreferences.Editor edit = preferences.edit();
			if (edit != null) {
				// The name() string is what getShuffleMode later passes to valueOf. commit writes
				// synchronously, so an immediate read sees the new value.
				edit.putString("PLAYLIST_MODE", playlistMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * OFF tints the plain repeat icon with the secondary colour. ONE_TRACK shows the repeat-one
	 * icon and ALL_TRACKS the plain icon, both tinted with the primary colour by the call after
	 * the switch.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
		final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color;
			switch (repeatMode) {
				case OFF: {
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = this.secondaryIconColor;
					break;
				}
				case ONE_TRACK: {
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = this.primaryIconColor;
					break;
				}
				case ALL_TRACKS: {
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = this.primaryIconColor;
					break;
				}
				default: {
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on the service and on the activity's playlist, updates the icon, and saves it
	 * under "REPEAT_MODE" for getRepeatMode.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		this.updateRepeatIndicator(repeatMode);
		final SharedPreferences preferences = this.getPrefs();
		if (preferences != null) {
			final SharedPreferences.Editor edit = preferences.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * Pause is shown only while the service is playing this playlist; otherwise Play is shown.
	 * When both views exist, exactly one of them is visible. The views are looked up lazily
	 * because onStop drops some cached views.
	 */
	private void updatePlayButtons(final boolean playing) {
		final boolean showPause = playing && this.isPlayingCurrentPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			this.pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True only for a non-null URI that differs from lastBadUri. A null URI gives false, so
	 * onPrepareDialog shows empty stream info for it without a fetch.
	 */
	private boolean differsFromLastBadUri(final String uri) {
		return uri != null && !uri.equals(this.lastBadUri);
	}

	/**
	 * The cache service maps a file name to a path. Without the service, or with a null or empty
	 * name, the file counts as absent.
	 */
	private boolean isCachedFilePresent(final String fileName) {
		return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * First step of setting a sound where the app may not yet modify system settings. OK opens the
	 * system's manage-write-settings screen for this package with request code 50, and
	 * onActivityResult then checks the permission again and continues.
	 */
	private void requestWriteSettingsPermission(final int pendingPermissionType, final int pendingPermissionTrack) {
		this.pendingPermissionType = pendingPermissionType;
		this.pendingPermissionTrack = pendingPermissionTrack;
		this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialogInterface, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE: {
						Audio220367.this.pendingPermissionType = -1;
						Audio220367.this.pendingPermissionTrack = -1;
						return;
					}
					case DialogInterface.BUTTON_POSITIVE: {
						final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:net.mivorio.dev540217.app699010"));
						Audio220367.this.startActivityForResult(intent, 50);
						return;
					}
					default: {
						Audio220367.this.pendingPermissionType = -1;
						Audio220367.this.pendingPermissionTrack = -1;
						return;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialogInterface) {
				Audio220367.this.pendingPermissionType = -1;
				Audio220367.this.pendingPermissionTrack = -1;
			}
		});
	}

	/**
	 * One Toast is kept and its text replaced, so quick successive messages update that toast
	 * instead of stacking up new ones. Null or empty text shows nothing.
	 */
	private void showToast(final String text) {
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

	// Hands the freshly loaded playlist to the service, keeping the track it is currently on.
	private void syncServicePlaylist(final Playlist newPlaylist) {
		// When the service already has a playlist, Playlist.sync() is called first. If the
		// service's list does not match the activity's and is not the same playlist as the new
		// one, the method returns without a hand-off. If it is the same playlist, the new list
		// gets the service's current index when that index still points at the service's current
		// item. Otherwise the current item is looked up in the new list, first as an item and then
		// by URI.
		if (this.audioService != null && newPlaylist != null) {
			final Playlist current = this.audioService.getPlaylist();
			if (current != null) {
				Playlist.sync();
				if (!current.matches(this.playlist)) {
					if (!current.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
						final AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							// Example: the service is on index 4, but its current item now sits at
							// index 6 of the reloaded list, so index 6 is chosen. If the item is
							// not found, the index stays -1 and isValidIndex leaves the new list's
							// index as it was.
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playback state, so its rows show the right
				// play or pause state.
				newPlaylist.playbackState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startIndex = 0;
		}
	}

	/**
	 * An argument of -1 means "take the primary text colour of the toolbar theme". If no theme
	 * resolves, the earlier primary colour is kept. The secondary colour is derived from the
	 * primary one through the theme, and the two colours are then applied to the play/pause,
	 * prev/next, title and time views and to the mode icons.
	 */
	private void setToolbarColors(int primaryIconColor) {
		if (primaryIconColor == -1) {
			final int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				primaryIconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, theme));
				this.primaryIconColor = primaryIconColor;
			}
		} else {
			this.primaryIconColor = primaryIconColor;
		}
		this.secondaryIconColor = this.primaryIconColor;
		final int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			this.secondaryIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, theme), this.primaryIconColor);
		}
		final ImageView playIcon = (ImageView) this.findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseIcon = (ImageView) this.findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView titleText = (TextView) this.findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(this.primaryIconColor);
		}
		final TextView currentTimeText = (TextView) this.findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(this.primaryIconColor);
		}
		final ImageView prevIcon = (ImageView) this.findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextIcon = (ImageView) this.findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffleIcon = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatIcon = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView totalTimeText = (TextView) this.findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(this.primaryIconColor);
		}
	}

	/**
	 * Checks in this order: external storage is mounted, a playlist exists, the position is valid,
	 * the item is not a live stream, and, for a ringtone, the device has a phone radio. Each
	 * failure shows its own toast. On success SetRingtoneService receives the item, the playlist
	 * folder and the RingtoneManager type.
	 */
	private void setRingtoneOrSound(final int position, final int type) {
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem item;
				if (this.playlist.isValidIndex(position)) {
					item = this.playlist.getItem(position);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!this.hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					final Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("net.mivorio.dev540217.app699010.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("net.mivorio.dev540217.app699010.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					intent.putExtra("net.mivorio.dev540217.app699010.SetRingtoneService.RINGTONE_TYPE", type);
					this.startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
	}

	private void setTotalTime(final String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	/**
	 * Moves the activity's cursor to the position. It then acts only when the adapter has an item
	 * there and the service exists. In that case the service gets the playlist and a play intent
	 * carrying the track index.
	 */
	private void playTrack(final int position) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(position);
		}
		final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		if ((playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(position) : null) != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			this.audioService.setAutoPlay(false);
			final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("net.mivorio.dev540217.app699010.extra.TRACK_INDEX", position);
			this.startService(intent);
			// Dropping the cached title view lets refreshPlayerUi replace the title with the
			// service's now-playing text.
			this.titleView = null;
			if (!this.audioBound) {
				this.audioBindRequested = true;
				// Binding with the same play intent makes onServiceConnected refresh the player
				// once the connection arrives.
				this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			this.refreshPlayerUi();
		}
	}

	private void setCurrentTime(final String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	private static String analyticsEventName() {
		// Gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps RingtoneManager.TYPE_ALARM, TYPE_RINGTONE and TYPE_NOTIFICATION to their display names;
	 * any other type throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(final int type) {
		int resId;
		if (type != RingtoneManager.TYPE_ALARM) {
			switch (type) {
				case RingtoneManager.TYPE_RINGTONE: {
					resId = R.string.ringtone;
					break;
				}
				case RingtoneManager.TYPE_NOTIFICATION: {
					resId = R.string.notification_sound;
					break;
				}
				default: {
					throw new IllegalArgumentException("Invalid type: " + type);
				}
			}
		} else {
			resId = R.string.alarm_sound;
		}
		return this.getString(resId);
	}

	private void setTrackTitle(final String statusText) {
		this.statusText = statusText;
		if (this.titleView == null) {
			this.titleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (this.titleView != null) {
			this.titleView.setText(statusText);
		}
	}

	/**
	 * Registers an empty playlist, with the folder, id and saved modes, as the manager's current
	 * playlist. It then sends EXPAND with the four track resource arrays and the JSON file name,
	 * asking for a save afterwards. The result comes back as PLAYLIST_EXPANDED, whose handler also
	 * stops the refresh spinner started here.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("net.mivorio.dev540217.app699010.Audio220367.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio220367_PlaylistManager.class);
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Audio220367/playlist_699010_540217_220367";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.playlistMode = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		builder.id = this.getClass().getName();
		Audio220367_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.FILES_RES_ID", R.array.Audio220367_track_files);
		intent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio220367_track_titles);
		intent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio220367_track_descriptions);
		intent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio220367_track_types);
		intent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.FILENAME", "Audio220367_playlist.json");
		intent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and otherwise hands it the new playlist. It then scrolls to
	 * the row saved by savePlaylistPosition. With a service present it also acts on a pending
	 * auto-play track or a pending refresh. Neither starts a track while the service is playing,
	 * or while it is paused on this same playlist.
	 */
	private void refreshList() {
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio220367));
		} else {
			final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(this.playlist);
			}
		}
		// getPreferences is this activity's own file, separate from the shared file that getPrefs
		// opens.
		final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			final int listIndex = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayTrack >= 0) {
				final boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)) {
					this.playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			} else {
				// Without a pending auto-play track or refresh, nothing more is done and the flag
				// stays as it is.
				if (!this.needsPlaylistRefresh) {
					return;
				}
				final boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)) {
					this.playTrack(0);
				}
			}
			this.needsPlaylistRefresh = false;
		}
	}

	/**
	 * The shared preferences file that holds the shuffle and repeat modes.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("net.mivorio.dev540217.app699010.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads "REPEAT_MODE", defaulting to OFF. valueOf throws IllegalArgumentException on a stored
	 * name that is not a RepeatMode. The playlist, the service and OFF are only consulted when no
	 * preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		final SharedPreferences preferences = this.getPrefs();
		Playlist.RepeatMode repeatMode;
		if (preferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else {
			repeatMode = null;
		}
		if (repeatMode == null) {
			if (this.playlist != null) {
				return this.playlist.repeatMode;
			}
			if (this.audioService != null) {
				return this.audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Works like getRepeatMode for "PLAYLIST_MODE", defaulting to SEQUENTIAL.
	 */
	private Playlist.PlaylistMode getShuffleMode() {
		final SharedPreferences preferences = this.getPrefs();
		Playlist.PlaylistMode playlistMode;
		if (preferences != null) {
			playlistMode = Playlist.PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
		} else {
			playlistMode = null;
		}
		if (playlistMode == null) {
			if (this.playlist != null) {
				return this.playlist.playlistMode;
			}
			if (this.audioService != null) {
				return this.audioService.getPlaylistMode();
			}
			playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
		}
		return playlistMode;
	}

	/**
	 * Saves the first fully visible row as "listIndex", which refreshList scrolls back to. -1,
	 * meaning no row is fully visible, is stored as 0. It also saves the playlist's playback state
	 * name and current index.
	 */
	private void savePlaylistPosition() {
		if (this.layoutManager != null) {
			int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstCompletelyVisibleItemPosition == -1) {
				firstCompletelyVisibleItemPosition = 0;
			}
			final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor edit = preferences.edit();
				if (edit != null) {
					edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
					if (this.playlist != null) {
						edit.putString("playerState", this.playlist.playbackState.name());
						edit.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * The gate for most player-UI updates; the service may be playing a playlist from somewhere
	 * else.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	/**
	 * System settings writes need the user's grant only from Android M onward; earlier releases
	 * report true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having a phone; PHONE_TYPE_NONE counts as not having
	 * one.
	 */
	private boolean hasPhoneService() {
		final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * With a menu item present, the spinner view is installed and nothing stays pending. Without
	 * one, refreshAnimating records the request for onCreateOptionsMenu. The flag therefore means
	 * "requested but not shown yet", not "spinning".
	 */
	private void startRefreshAnimation() {
		boolean pending;
		if (this.refreshMenuItem != null) {
			MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
			pending = false;
		} else {
			pending = true;
		}
		this.refreshAnimating = pending;
	}

	private void resetSeekBar() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		this.setCurrentTime("0:00");
	}

	private void stopRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.setActionView(this.refreshMenuItem, null);
		}
		this.refreshAnimating = false;
	}

	/**
	 * When the service is missing or plays another playlist, the seek bar is disabled and the
	 * times, title, buttons and blink are reset to idle. Otherwise the bar is enabled. With
	 * prepared media, its maximum, position, times and title come from the service, and the
	 * progress updater starts if the service is playing.
	 */
	private void refreshPlayerUi() {
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService == null || !this.isPlayingCurrentPlaylist()) {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayButtons(false);
				this.setCurrentTime("0:00");
				this.setTotalTime("0:00");
				this.setTrackTitle(this.getString(R.string.no_track));
				this.resetBlink();
				final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			this.seekBar.setEnabled(true);
			if (this.audioService.isPrepared()) {
				this.seekBar.setMax(this.audioService.getDuration());
				// The title is replaced only when it is unset or still shows the placeholder, so
				// text set by broadcasts, such as an error message, stays.
				if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
					this.setTrackTitle(this.audioService.getNowPlayingText());
				}
				final int seekPosition = this.audioService.getCurrentPosition();
				String time;
				if (seekPosition != -1) {
					this.seekBar.setProgress(seekPosition);
					time = TimeFormatter.format(seekPosition);
				} else {
					this.seekBar.setProgress(0);
					time = "0:00";
				}
				this.setCurrentTime(time);
				final int duration = this.audioService.getDuration();
				this.setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
				if (this.audioService.isPlaying()) {
					this.seekBar.postDelayed(this.progressUpdater, 1000L);
				}
			} else {
				this.seekBar.setProgress(0);
			}
			// A new listener is installed on each refresh. A drag seeks the service only while it
			// plays this playlist, but the time text follows the drag in every case.
			this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(final SeekBar seekBar) {
				}

				@Override
				public final void onStopTrackingTouch(final SeekBar seekBar) {
				}
			});
			this.updatePlayButtons(this.audioService.isPlaying());
		}
	}

	/**
	 * Registers the activity's playlist with the manager service and asks it to write the JSON
	 * file.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("net.mivorio.dev540217.app699010.Audio220367.PlaylistManager.action.SAVE", null, this, Audio220367_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.FILENAME", "Audio220367_playlist.json");
		Audio220367_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	private void startBlinking() {
		if (this.blinkTimer != null) {
			this.blinkTimer.start();
		}
	}

	private void resetBlink() {
		// Both the timer and the time view must exist. Without the view there is nothing to make
		// visible again.
		if (this.blinkTimer != null && this.currentTimeView != null) {
			this.blinkTimer.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Both indicators take the modes from preferences, falling back as getShuffleMode and
	 * getRepeatMode describe.
	 */
	private void updateModeIndicators() {
		this.updateShuffleIndicator(this.getShuffleMode());
		this.updateRepeatIndicator(this.getRepeatMode());
	}

	@Override
	public final void onItemClick(final int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}
		this.playTrack(position);
		Audio220367.analyticsEventName();
		this.getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id names the action and its item id carries the list position;
	 * onContextItemSelected reads both back. Group 6 (track info) is offered only for a non-null
	 * item. Groups 1 to 4 depend on the allowed flags, and the ringtone entry also needs a phone
	 * radio.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			final AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneAllowed && this.hasPhoneService()) {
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
		return this.getString(R.string.Audio220367_activity_title);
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
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The shared static checker decides, for the "material" parent, whether navigating up can
		// reach the parent.
		return Audio220367.parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * 50 is the request code used by requestWriteSettingsPermission. If writing settings is now
	 * allowed, the pending action moves on to the storage-permission step; otherwise it is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingPermissionType != -1 && this.pendingPermissionTrack != -1) {
					this.beginSetRingtone(this.pendingPermissionType, this.pendingPermissionTrack);
				}
			} else {
				this.pendingPermissionType = -1;
				this.pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the playlist to the service and starts it at the activity's current index, or 0
	 * without a playlist. Prev and Next go to the service when it plays this playlist. Otherwise
	 * they only move the activity's cursor and redraw the rows, and without a playlist they show a
	 * toast.
	 */
	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startIndex = 0;
					final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					intent.putExtra("net.mivorio.dev540217.app699010.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("net.mivorio.dev540217.app699010.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					Audio220367.analyticsEventName();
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
				if (this.isPlayingCurrentPlaylist()) {
					this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
					return;
				}
				if (this.playlist != null) {
					this.playlist.previous();
					final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.next) {
				if (this.isPlayingCurrentPlaylist()) {
					this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
					return;
				}
				if (this.playlist != null) {
					this.playlist.next(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle icon toggles between the two modes.
				if (this.getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.PlaylistMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
					return;
				}
				this.setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
			} else if (id == R.id.indicator_repeat) {
				// Each tap on the repeat icon moves one step along OFF, ONE_TRACK, ALL_TRACKS and
				// back to OFF.
				final Playlist.RepeatMode repeatMode = this.getRepeatMode();
				switch (repeatMode) {
					case OFF: {
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					}
					default:
						break;
				}
			}
		}
	}

	/**
	 * Item id -1 goes straight to the superclass. Group 6 stores the item and opens progress
	 * dialog 3, whose onPrepareDialog starts the metadata fetch. Groups 1 to 3 start the
	 * permission flow: straight to the storage step when settings may be written, through the
	 * settings screen otherwise. Group 4 shares the item, and groups 11 to 19 are cache and
	 * playback actions.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int itemId = item.getItemId();
		if (itemId != -1) {
			final int groupId = item.getGroupId();
			if (groupId != 6) {
				Intent intent = null;
				boolean changed = false;
				// `break menuGroup` leaves the outer switch and reaches `return true` near the
				// end. A plain `break` inside the inner switch reaches the analytics calls and
				// then returns true.
				menuGroup:
				switch (groupId) {
					case 1: {
						if (this.ringtoneAllowed) {
							if (this.canWriteSettings()) {
								this.beginSetRingtone(1, itemId);
								return true;
							}
							this.requestWriteSettingsPermission(1, itemId);
							return true;
						}
						break;
					}
					case 2: {
						if (this.notificationAllowed) {
							if (this.canWriteSettings()) {
								this.beginSetRingtone(2, itemId);
								return true;
							}
							this.requestWriteSettingsPermission(2, itemId);
							return true;
						}
						break;
					}
					case 3: {
						if (this.alarmAllowed) {
							if (this.canWriteSettings()) {
								this.beginSetRingtone(3, itemId);
								return true;
							}
							this.requestWriteSettingsPermission(3, itemId);
							return true;
						}
						break;
					}
					case 4: {
						if (this.shareAllowed) {
							if (this.playlist != null) {
								final AudioItem selected = this.playlist.getItem(itemId);
								if (selected != null) {
									final String trackText = this.describeTrack(selected);
									// describeTrack never returns an empty string, so this
									// fallback to the app name depends only on that check.
									final String text = trackText.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor)) : trackText;
									intent = new Intent("android.intent.action.SEND");
									intent.setType("text/plain");
									intent.putExtra("android.intent.extra.TEXT", text);
								} else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
							if (intent != null) {
								this.startActivity(intent);
								return true;
							}
						}
						break;
					}
					default: {
						switch (groupId) {
							case 11: {
								if (this.playlist != null) {
									final AudioItem selected = this.playlist.getItem(itemId);
									// Groups 11 and 12 act only on cacheable items that are not
									// live streams; otherwise the menu is closed with nothing
									// done.
									if (selected != null && selected.isCacheable() && !selected.type.isLive()) {
										// Each PendingIntent gets a new request code because
										// PendingIntent matching ignores extras. With a shared
										// code, one track's play intent could take the place of
										// another's.
										final int requestCode = IdGenerator.next();
										final Playlist currentPlaylist = this.playlist;
										final String title = selected.title;
										final Intent playIntent = new Intent("net.mivorio.dev540217.app699010.audio.action.PLAY", null, this, AudioService.class);
										playIntent.putExtra("net.mivorio.dev540217.app699010.extra.TRACK_INDEX", itemId);
										playIntent.putExtra("net.mivorio.dev540217.app699010.extra.PLAYER_TYPE", 0);
										if (currentPlaylist != null) {
											playIntent.putExtra("net.mivorio.dev540217.app699010.extra.PLAYLIST_ID", currentPlaylist.id);
										}
										playIntent.putExtra("net.mivorio.dev540217.app699010.extra.PLAYLIST_MANAGER_PREFIX", Audio220367_PlaylistManager.getActionPrefix());
										if (title != null && !title.isEmpty()) {
											playIntent.putExtra("net.mivorio.dev540217.app699010.extra.TITLE", title);
										}
										final Intent loadIntent = Audio220367_PlaylistManager.createLoadIntent(this, "Audio220367_playlist.json");
										// A PendingIntent for the manager's load action goes with
										// the play intent.
										playIntent.putExtra("net.mivorio.dev540217.app699010.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
										final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
										if (playPendingIntent != null) {
											if (this.cacheService != null) {
												// With the cache service bound, it starts the
												// download directly with the play PendingIntent.
												// Otherwise a DOWNLOAD intent with AUTOPLAY true
												// carries the same PendingIntent.
												this.cacheService.download(selected.uri, false, true, playPendingIntent);
												break;
											}
											final Intent downloadIntent = new Intent("net.mivorio.dev540217.app699010.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
											downloadIntent.putExtra("net.mivorio.dev540217.app699010.extra.FROM_URI", selected.uri);
											downloadIntent.putExtra("net.mivorio.dev540217.app699010.extra.AUTOPLAY", true);
											downloadIntent.putExtra("net.mivorio.dev540217.app699010.extra.AUTOPLAY_INTENT", playPendingIntent);
											this.startService(downloadIntent);
											break;
										}
										// PendingIntent.getService returned null.
										Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
										return true;
									}
								}
								break menuGroup;
							}
							case 12: {
								if (this.playlist != null) {
									final AudioItem selected = this.playlist.getItem(itemId);
									if (selected != null && selected.isCacheable() && !selected.type.isLive()) {
										if (this.cacheService != null) {
											this.cacheService.enqueueDownload(selected.uri);
											return true;
										}
										final Intent downloadIntent = new Intent("net.mivorio.dev540217.app699010.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("net.mivorio.dev540217.app699010.extra.FROM_URI", selected.uri);
										downloadIntent.putExtra("net.mivorio.dev540217.app699010.extra.AUTOPLAY", false);
										this.startService(downloadIntent);
										return true;
									}
								}
								break menuGroup;
							}
							case 13: {
								if (this.playlist != null && this.cacheService != null) {
									final AudioItem selected = this.playlist.getItem(itemId);
									if (selected != null) {
										this.cacheService.cancelDownload(selected.uri);
										return true;
									}
								}
								break menuGroup;
							}
							case 14:
							case 15: {
								// Groups 14 and 15 both play the selected position through
								// playTrack.
								this.playTrack(itemId);
								break;
							}
							case 16: {
								// Groups 16 and 17 pause or stop only when the selected row is the
								// current track of the playlist the service is playing.
								if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
									this.audioService.startIndex = 0;
									this.audioService.setAutoPlay(false);
									this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
									return true;
								}
								break menuGroup;
							}
							case 17: {
								if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
									this.audioService.startIndex = 0;
									this.audioService.setAutoPlay(false);
									this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
									return true;
								}
								break menuGroup;
							}
							// Group 18 rewinds the current track by seeking the service to 0. For
							// any track it also resets the cache service's stored progress to 0,
							// then redraws the rows.
							case 18: {
								if (this.audioService != null && this.playlist != null) {
									if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
										this.audioService.startIndex = 0;
										this.audioService.setAutoPlay(false);
										this.audioService.seekTo(0);
										if (this.cacheService != null) {
											this.cacheService.updateProgress(this.playlist.getItemKey(itemId), 0);
										}
										changed = true;
									} else if (this.cacheService != null) {
										this.cacheService.updateProgress(this.playlist.getItemKey(itemId), 0);
										changed = true;
									}
									if (changed) {
										final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
										if (adapter != null) {
											adapter.notifyDataSetChanged();
											return true;
										}
									}
								}
								break menuGroup;
							}
							case 19: {
								if (this.playlist != null) {
									final AudioItem selected = this.playlist.getItem(itemId);
									if (selected != null) {
										if (this.cacheService != null) {
											// With the cache service bound, the entry is deleted
											// directly; otherwise a DELETE intent is sent to
											// AudioCacheService.
											this.cacheService.deleteItem(selected.uri);
											return true;
										}
										final Intent deleteIntent = new Intent("net.mivorio.dev540217.app699010.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
										deleteIntent.putExtra("net.mivorio.dev540217.app699010.extra.FROM_URI", selected.uri);
										this.startService(deleteIntent);
										return true;
									}
								}
								break menuGroup;
							}
							default: {
								return super.onContextItemSelected(item);
							}
						}
						Audio220367.analyticsEventName();
						this.getActivityTitleForAnalytics();
						return true;
					}
				}
			} else if (this.playlist != null) {
				final AudioItem selected = this.playlist.getItem(itemId);
				if (selected != null) {
					selected.type.isLive();
					this.pendingItem = selected;
					this.showDialog(3);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Inflates the player controls and wires their clicks, sets up the list, and restores dialog
	 * and refresh state from the bundle. It then decides how to get the playlist: load it through
	 * the manager, build it from resources, or wait because the manager is already busy. Toolbar
	 * colours are resolved from the theme last.
	 */
	@Override
	public void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio220367_activity_title);
		final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID as the inflated id, the inflated root keeps the id from its own layout,
			// which onToolbarSwatchReady looks up as a LinearLayout.
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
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
		final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final ImageButton shuffleIcon = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setOnClickListener(this);
		}
		final ImageButton repeatIcon = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setOnClickListener(this);
		}
		// The layout is expected to contain the recycler; later code calls getAdapter on it
		// without a null check.
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.accentColor == -1) {
			this.accentColor = AppInfo.getAccentColor(this);
		}
		boolean restoringTrackInfo;
		if (bundle != null) {
			// Either an open track-info dialog or a fetch still in progress counts as restoring; a
			// pending item forces restoringTrackInfo to true.
			restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = restoringTrackInfo;
			this.lastBadUri = bundle.getString("LastBad7Html");
			this.pendingItem = bundle.getParcelable("GettingTrackInfo");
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
			this.statusText = bundle.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.refreshAnimating = bundle.getBoolean("StartProgressWhenActionReady");
			this.refreshEnabled = bundle.getBoolean("NeedRefreshAction");
			this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		final Intent intent = this.getIntent();
		if (intent != null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.needsPlaylistRefresh = false;
		// Only when the manager is neither loading nor expanding. Expandable playlists are loaded
		// with a one-day maximum age, or 0 while track info is shown or being restored. Other
		// playlists are built at once from the four resource arrays with the saved modes.
		if (!Audio220367_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio220367_track_types, R.array.Audio220367_track_files);
			if (this.playlistExpandable) {
				this.refreshEnabled = true;
				this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Audio220367/playlist_699010_540217_220367";
				final Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio220367_track_files, R.array.Audio220367_track_titles, R.array.Audio220367_track_descriptions, R.array.Audio220367_track_types);
				trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				trackBuilder.playlistMode = this.getShuffleMode();
				trackBuilder.repeatMode = this.getRepeatMode();
				trackBuilder.id = this.getClass().getName();
				this.playlist = trackBuilder.build();
				this.refreshList();
			}
		} else {
			// The manager is already busy, for example after a restart during a load. Its
			// broadcast will deliver the playlist, so only the flags are set here, and the spinner
			// shows while an expansion runs.
			if (bundle == null) {
				this.refreshEnabled = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio220367_track_types, R.array.Audio220367_track_files);
			}
			if (Audio220367_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		}
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
		if (defaultDisplay != null) {
			this.lastRotation = defaultDisplay.getRotation();
		}
		// -1 asks setToolbarColors to resolve the colours from the toolbar theme.
		this.setToolbarColors(-1);
	}

	/**
	 * Dialog 2 is the track-info dialog; its view is kept in trackInfoView for onPrepareDialog to
	 * fill. Both OK and cancel clear showingTrackInfo, so a closed dialog is not restored. Dialog
	 * 3 is the indeterminate progress shown during a metadata fetch, and cancelling it stops the
	 * fetch.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
			case 2: {
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
			}
			case 3: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
			default: {
				return super.onCreateDialog(id);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// When sharing is shown, the share item is pinned to the action bar with the share icon;
		// otherwise it is removed.
		if (this.shareMenuShown) {
			final MenuItem item = menu.findItem(R.id.share);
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
		// The refresh item is kept only for expandable playlists, and a spinner requested before
		// this point is started now.
		if (this.refreshEnabled) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.refreshAnimating) {
				this.startRefreshAnimation();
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
		// Cancelling the fetch stops it from posting dialogs to a destroyed activity.
		if (this.pendingTask != null) {
			this.pendingTask.cancel(true);
			this.pendingTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Shuffle choices apply their mode but report the item as unhandled, so the superclass also
	 * receives it. Repeat choices need a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh: {
				this.savePlaylistPosition();
				this.expandPlaylist();
				Audio220367.analyticsEventName();
				this.getActivityTitleForAnalytics();
				handled = true;
				break;
			}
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
				String trackName = "";
				// When the service has prepared media, the text is its now-playing text in
				// R.string.listening_to, plus the URI for a cacheable item. Otherwise the
				// activity's current item is described with describeTrack.
				if (this.audioService != null && this.audioService.isPrepared()) {
					final String nowPlaying = this.audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
						trackName = this.getString(R.string.listening_to, nowPlaying);
					}
					final AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.isCacheable()) {
						if (trackName.length() > 0) {
							trackName = trackName + " ";
						}
						trackName = trackName + currentItem.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					trackName = this.describeTrack(this.playlist.getCurrentItem());
				}
				// With nothing to describe, the app name is shared instead.
				final String shareText = trackName.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor)) : trackName;
				final Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", shareText);
				this.startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				this.setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				this.setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.stop: {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				handled = true;
				break;
			}
			default: {
				handled = false;
				break;
			}
		}
		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving here keeps the scroll row and playback index even if the activity is then killed.
		this.savePlaylistPosition();
		this.retainingInstance = false;
	}

	/**
	 * For dialog 2, the title gets a fallback text, and each of artist, album, year, stream info
	 * and description has its heading, divider and text shown when the field is non-empty and
	 * hidden otherwise. For dialog 3, it starts the metadata fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
				}
				final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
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
				final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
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
				final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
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
				final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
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
				final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the dialog has laid out its text; an
							// earlier scrollTo would be limited by a view that has no height yet.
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
				return;
			}
		} else if (id == 3) {
			// Live streams not marked bad get a LiveMetadataTask, and a stream marked bad gets
			// empty stream info at once. Asset items are read through an AssetMetadataTask from an
			// asset descriptor, and other items through a FileMetadataTask by URI. With no item
			// the progress dialog is simply removed.
			final AudioItem item = this.pendingItem;
			if (item != null) {
				if (item.type.isLive()) {
					if (this.differsFromLastBadUri(item.uri)) {
						this.pendingItem = item;
						final LiveMetadataTask.ResultListener listener = new LiveMetadataTask.ResultListener() {
							@Override
							public void onResult(final StreamInfo streamInfo) {
								if (streamInfo == null) {
									// A null result marks the URI, so the next request for it
									// skips the network.
									Audio220367.this.lastBadUri = item.uri;
								}
								Audio220367.this.showTrackInfo(item, streamInfo);
							}
							@Override
							public void onError(final String uri, final int code) {
								// The null result that follows a failure marks the URI.
							}
						};
						final LiveMetadataTask liveTask = new LiveMetadataTask(listener);
						this.pendingTask = liveTask;
						liveTask.execute(new String[] { item.uri });
						return;
					}
					this.showTrackInfo(item, StreamInfo.empty());
					return;
				}
				this.pendingItem = item;
				final TrackInfoListener fileListener = new TrackInfoListener() {
					@Override
					public void onTrackInfo(final TrackInfo info) {
						final String title = info.title, artist = info.artist, album = info.album, year = info.year;
						Audio220367.this.pendingTask = null;
						Audio220367.this.pendingItem = null;
						// The task's result is handed to the main thread before the dialogs are
						// touched.
						if (Audio220367.this.handler != null) {
							Audio220367.this.handler.post(new Runnable() {
								@Override
								public final void run() {
									Audio220367.this.removeDialog(3);
									// A track whose file has no title tag keeps its playlist
									// title.
									Audio220367.this.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
									Audio220367.this.trackInfoArtist = artist;
									Audio220367.this.trackInfoAlbum = album;
									Audio220367.this.trackInfoYear = year;
									Audio220367.this.trackInfoShoutcast = "";
									Audio220367.this.trackInfoDescription = item.description;
									Audio220367.this.trackInfoScrollY = 0;
									Audio220367.this.showingTrackInfo = true;
									Audio220367.this.showDialog(2);
								}
							});
						}
					}
				};
				if (item.isAsset()) {
					final AssetMetadataTask assetTask = new AssetMetadataTask(fileListener);
					this.pendingTask = assetTask;
					try {
						final String uri = item.uri;
						// A dialog restored after a turn is prepared before the playlist has loaded
						// again.
						final String folder = this.playlist != null ? this.playlist.folder : "Audio220367/playlist_699010_540217_220367";
						// Example: folder "Audio220367/playlist_699010_540217_220367" and URI
						// "a.mp3" give "Audio220367/playlist_699010_540217_220367/a.mp3". An empty
						// folder leaves the URI alone.
						final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						// openFd throws IOException when the asset cannot be opened. The catch
						// then clears the pending fetch and removes the progress dialog.
						assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
						return;
					} catch (IOException ex) {
						ex.printStackTrace();
						this.pendingTask = null;
						this.pendingItem = null;
						if (this.handler != null) {
							this.handler.post(new Runnable() {
								@Override
								public final void run() {
									Audio220367.this.removeDialog(3);
								}
							});
						}
						return;
					}
				}
				final FileMetadataTask fileTask = new FileMetadataTask(fileListener);
				this.pendingTask = fileTask;
				fileTask.execute(new String[] { item.uri });
				return;
			}
			if (this.handler != null) {
				this.handler.post(new Runnable() {
					@Override
					public final void run() {
						Audio220367.this.removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Checks the submenu entries that match the saved shuffle and repeat modes. Any repeat mode
	 * other than ONE_TRACK or ALL_TRACKS checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			final SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				final MenuItem checkedShuffleItem = subMenu.findItem(this.getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedShuffleItem != null) {
					checkedShuffleItem.setChecked(true);
				}
			}
		}
		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			final SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null) {
				final Playlist.RepeatMode repeatMode = this.getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK: {
						itemId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						itemId = R.id.repeat_mode_all;
						break;
					}
					default:
						break;
				}
				final MenuItem checkedRepeatItem = repeatSubMenu.findItem(itemId);
				if (checkedRepeatItem != null) {
					checkedRepeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 come from beginSetRingtone. A grant applies the pending track with the
	 * matching RingtoneManager type. Afterwards the pending pair is cleared on every path, whether
	 * the request was granted, denied or had another code.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// grantResults is empty when the request was interrupted, so it is checked before
				// index 0.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtoneOrSound(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtoneOrSound(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtoneOrSound(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		this.pendingPermissionType = -1;
		this.pendingPermissionTrack = -1;
	}

	/**
	 * For expandable playlists, the manager's saved status decides what happens. An EXPANDED
	 * status runs the expansion again, and a SAVED status reloads the file with a one-day maximum
	 * age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.resume();
			final PlaylistStatus playlistStatus = Audio220367_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is retaining this instance; onPause clears the mark.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the dialog, fetch and refresh state that onCreate reads back. The scroll offset is
	 * read from the live dialog view only while the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (this.pendingItem != null) {
			bundle.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		// Keeps the bad-URI mark across recreation, so the restored activity still skips that
		// stream's fetch.
		bundle.putString("LastBad7Html", this.lastBadUri);
		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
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
		bundle.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
		bundle.putBoolean("NeedRefreshAction", this.refreshEnabled);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", this.statusText);
	}

	/**
	 * Binds AudioService unless a binding already exists or is requested. It registers each local
	 * receiver only when its field is null, and onStop nulls the fields so they are registered
	 * again. It then draws the player from whatever service state is known.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Only stored here.
		this.playerType = PodcastPreferences.getPlayerType(this);
		if (!this.audioBound && !this.audioBindRequested) {
			this.audioBindRequested = true;
			final Intent intent = new Intent("net.mivorio.dev540217.app699010.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.mivorio.dev540217.app699010.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (this.audioServiceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("net.mivorio.dev540217.app699010.broadcast.STATE_CHANGED");
			intentFilter.addAction("net.mivorio.dev540217.app699010.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("net.mivorio.dev540217.app699010.broadcast.POSITION_CHANGED");
			intentFilter.addAction("net.mivorio.dev540217.app699010.broadcast.TRACK_CHANGED");
			intentFilter.addAction("net.mivorio.dev540217.app699010.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
			}
		}
		if (this.setRingtoneReceiver == null) {
			final IntentFilter ringtoneFilter = new IntentFilter("net.mivorio.dev540217.app699010.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("net.mivorio.dev540217.app699010.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
			}
		}
		if (this.playlistManagerReceiver == null) {
			final IntentFilter playlistFilter = new IntentFilter("net.mivorio.dev540217.app699010.Audio220367.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("net.mivorio.dev540217.app699010.Audio220367.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("net.mivorio.dev540217.app699010.Audio220367.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("net.mivorio.dev540217.app699010.Audio220367.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("net.mivorio.dev540217.app699010.Audio220367.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
			}
		}
		this.refreshPlayerUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Expandable playlists are saved unless the manager is already saving or expanding.
		if (this.playlistExpandable && !Audio220367_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}
		if (this.syncTask != null) {
			this.syncTask.cancel(true);
			this.syncTask = null;
		}
		// A binding that was requested but not yet connected is also unbound.
		if (this.audioBound || this.audioBindRequested) {
			this.unbindService(this.audioServiceConnection);
			this.audioBound = false;
			this.audioBindRequested = false;
		}
		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		// These views are looked up again on the next use.
		this.titleView = null;
		this.seekBar = null;
		this.stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(final int backgroundColor, final int foregroundColor) {
		// -1 means the swatch has no background colour, so the controls keep their current
		// background.
		if (backgroundColor != -1) {
			this.toolbarColor = backgroundColor;
			final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		// -1 as foreground makes setToolbarColors fall back to the toolbar theme.
		this.setToolbarColors(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!"net.mivorio.dev540217.app699010.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"net.mivorio.dev540217.app699010.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * LOADED: adopts the manager's playlist with the saved modes, reconciles it with the service,
	 * redraws, saves it, and hands it to the service when allowed. NOT_LOADED starts an expansion
	 * instead. EXPANDED works like LOADED without the save step, because expansion was requested
	 * with a save, and it stops the spinner. For an ERROR broadcast, an ERROR_EXPANDING status
	 * stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			int serviceTakesPlaylist = 1;
			if ("net.mivorio.dev540217.app699010.Audio220367.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// serviceTakesPlaylist stays 1 only when the service exists and holds either no
				// playlist or this same playlist. The direct audioService calls further down rely on
				// that, because a null service always sets it to 0.
				if (Audio220367.this.audioService == null || Audio220367.this.audioService.getPlaylist() != null && !Audio220367.this.audioService.getPlaylist().isSamePlaylist(Audio220367.this.playlist)) {
					serviceTakesPlaylist = 0;
				}
				// The modes are read before the playlist is replaced, so the saved preferences are
				// what the new list takes over.
				final Playlist.RepeatMode repeatMode = Audio220367.this.getRepeatMode();
				final Playlist.PlaylistMode shuffleMode = Audio220367.this.getShuffleMode();
				final Playlist playlist = Audio220367_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio220367.this.playlist = playlist;
					Audio220367.this.playlist.repeatMode = repeatMode;
					Audio220367.this.playlist.playlistMode = shuffleMode;
					Audio220367.this.syncServicePlaylist(Audio220367.this.playlist);
					Audio220367.this.refreshList();
					Audio220367.this.updateModeIndicators();
					Audio220367.this.savePlaylist();
					// This direct call depends on the flag: it stays 1 only while the service
					// exists.
					if (serviceTakesPlaylist != 0) {
						Audio220367.this.audioService.setPlaylist(Audio220367.this.playlist);
						Audio220367.this.audioService.startIndex = 0;
					}
					Audio220367.this.refreshPlayerUi();
					// Blinks the time when the service is paused on the list just loaded.
					if (Audio220367.this.audioService != null && Audio220367.this.isPlayingCurrentPlaylist() && Audio220367.this.audioService.getState() == AudioService.PlaybackState.Paused) {
						Audio220367.this.startBlinking();
					}
				}
				return;
			}
			if ("net.mivorio.dev540217.app699010.Audio220367.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Audio220367.this.expandPlaylist();
				return;
			}
			if ("net.mivorio.dev540217.app699010.Audio220367.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (Audio220367.this.audioService == null || Audio220367.this.audioService.getPlaylist() != null && !Audio220367.this.audioService.getPlaylist().isSamePlaylist(Audio220367.this.playlist)) {
					serviceTakesPlaylist = 0;
				}
				final Playlist.RepeatMode repeatMode = Audio220367.this.getRepeatMode();
				final Playlist.PlaylistMode shuffleMode = Audio220367.this.getShuffleMode();
				final Playlist currentPlaylist = Audio220367_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					Audio220367.this.playlist = currentPlaylist;
					Audio220367.this.playlist.repeatMode = repeatMode;
					Audio220367.this.playlist.playlistMode = shuffleMode;
					Audio220367.this.syncServicePlaylist(Audio220367.this.playlist);
					Audio220367.this.refreshList();
					Audio220367.this.updateModeIndicators();
					if (serviceTakesPlaylist != 0) {
						Audio220367.this.audioService.setPlaylist(Audio220367.this.playlist);
						Audio220367.this.audioService.startIndex = 0;
					}
				}
				Audio220367.this.stopRefreshAnimation();
				return;
			}
			if (!"net.mivorio.dev540217.app699010.Audio220367.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "net.mivorio.dev540217.app699010.Audio220367.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusName = intent.getStringExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus.
					final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
					switch (playlistStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING: {
							Audio220367.this.stopRefreshAnimation();
							return;
						}
						default:
							return;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Ignores every broadcast unless the service is playing this playlist. STATE_CHANGED updates
	 * the title, the buttons, the blink and the seek bar for each state and then redraws the rows.
	 * POSITION_CHANGED moves the seek bar and the time. NOW_PLAYING_TEXT_CHANGED sets the title,
	 * and ERROR shows its message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("net.mivorio.dev540217.app699010.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("net.mivorio.dev540217.app699010.extra.STATE");
				intent.getIntExtra("net.mivorio.dev540217.app699010.extra.PLAYER_TYPE", 0);
				// The STATE extra must be a PlaybackState name; valueOf throws for a missing or
				// unknown one.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						resetBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					case Stopped: {
						// Stop clears the title unless it already shows the placeholder.
						resetSeekBar();
						updatePlayButtons(false);
						resetBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					case Playing: {
						// Playing refreshes the whole player, which also restarts the per-second
						// progress updater.
						refreshPlayerUi();
						updatePlayButtons(true);
						resetBlink();
						break;
					}
					case Paused: {
						updatePlayButtons(false);
						startBlinking();
						break;
					}
					default:
						break;
				}
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("net.mivorio.dev540217.app699010.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					final int position = intent.getIntExtra("net.mivorio.dev540217.app699010.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				return;
			}
			if ("net.mivorio.dev540217.app699010.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("net.mivorio.dev540217.app699010.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the placeholder. New text that arrives after a stop, once the
				// title was cleared, is blanked so the stopped player shows no track name.
				if (text != null && text.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
				return;
			}
			// TRACK_CHANGED is registered but changes nothing here. Only ERROR sets the title, and
			// only when it carries a message.
			if (!"net.mivorio.dev540217.app699010.broadcast.TRACK_CHANGED".equals(action) && "net.mivorio.dev540217.app699010.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("net.mivorio.dev540217.app699010.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's records for every playlist item with the files on disk and
	 * with the playback state, off the main thread. It reports whether anything changed, so
	 * onPostExecute can redraw the rows. Each loop checks isCancelled before every item, and
	 * onStop cancels the task.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio220367 activity;

		@Override
		protected final Object doInBackground(final Object[] params) {
			final Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.cacheService != null) {
				final boolean storageAvailable = CacheSettings.isCacheEnabled();
				final boolean downloadAllowed = CacheSettings.isQueueEnabled();
				if (activity.audioService != null) {
					final boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// The service's current item is only looked up when it plays this playlist.
					// The PLAYING/STREAMING check below also tests isCurrentPlaylist.
					final AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !this.isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							final boolean isCurrentItem = item.isSameAs(currentItem);
							// An item marked cached whose file is gone, or whose storage
							// CacheSettings disables, loses the mark. A DOWNLOADED item without
							// the mark gets it when the file exists and is reset to NONE
							// otherwise.
							if (activity.cacheService.hasItem(uri)) {
								final CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.cached) {
									if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
										activity.cacheService.setCached(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.cacheService.setCached(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								final CacheItem.CacheState state = cacheItem.state;
								// Queued downloads are only resubmitted when CacheSettings allows
								// downloading, and never for live streams or items that are not
								// downloadable.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLive()) {
										activity.cacheService.enqueueDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item takes its state from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused. A stopped service leaves
							// it as it is.
							if (isCurrentPlaylist && isCurrentItem) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setItemStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without the audio service, only the cached mark and DOWNLOADED status are
					// reconciled against the files.
					final int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !this.isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							if (activity.cacheService.hasItem(uri)) {
								final CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.cached) {
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setCached(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.cacheService.setCached(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object result) {
			final Boolean changed = (Boolean) result;
			// A cancelled task or an unchanged cache leaves the rows alone.
			if (!this.isCancelled() && changed && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * A separate listener object for a live-stream fetch, holding the activity and the track. A
	 * result opens the track-info dialog through showTrackInfo, and two error codes mark the URI
	 * as bad.
	 */
	static final class TrackInfoResultListener implements LiveMetadataTask.ResultListener
	{
		final Audio220367 audio;
		final AudioItem track;

		TrackInfoResultListener(Audio220367 audio, AudioItem track)
		{
			this.audio = audio;
			this.track = track;
		}

		@Override
		public final void onError(String uri, int code)
		{
			// Result codes -3 and -1 fall through to record the URI; every other code returns without
			// storing anything.
			switch (code)
			{
			default:
				return;
			case LiveMetadataTask.ERROR_NOT_STATUS:
			case LiveMetadataTask.ERROR_NO_PAGE:
			}
			this.audio.lastBadUri = uri;
		}

		@Override
		public final void onResult(StreamInfo info)
		{
			this.audio.showTrackInfo(this.track, info);
		}
	}

	/**
	 * Fills the dialog fields from file metadata, always using the track's own title. A null
	 * result blanks artist, album and year. It calls removeDialog and showDialog directly, which
	 * Android expects on the main thread.
	 */
	static final class TrackInfoCallback implements TrackInfoListener
	{
		final Audio220367 audio;
		final AudioItem track;

		TrackInfoCallback(Audio220367 audio, AudioItem track)
		{
			this.audio = audio;
			this.track = track;
		}

		@Override
		public final void onTrackInfo(TrackInfo info)
		{
			this.audio.removeDialog(3);
			this.audio.pendingTask = null;
			this.audio.pendingItem = null;
			this.audio.trackInfoTitle = this.track.title;
			if (info != null)
			{
				this.audio.trackInfoArtist = info.artist;
				this.audio.trackInfoAlbum = info.album;
				this.audio.trackInfoYear = info.year;
			}
			else
			{
				this.audio.trackInfoArtist = "";
				this.audio.trackInfoAlbum = "";
				this.audio.trackInfoYear = "";
			}
			this.audio.trackInfoShoutcast = "";
			this.audio.trackInfoDescription = this.track.description;
			this.audio.trackInfoScrollY = 0;
			this.audio.showingTrackInfo = true;
			this.audio.showDialog(2);
		}
	}

	/**
	 * Shows the track-info dialog with only the title and description, for a track whose metadata
	 * is not fetched. It must run on the main thread because it touches dialogs.
	 */
	static final class ShowTrackInfoTask implements Runnable
	{
		final Audio220367 audio;
		final AudioItem track;

		ShowTrackInfoTask(Audio220367 audio, AudioItem track)
		{
			this.audio = audio;
			this.track = track;
		}

		@Override
		public final void run()
		{
			// Shows the dialog with only the title and description, clearing all other fields.
			this.audio.removeDialog(3);
			this.audio.pendingTask = null;
			this.audio.pendingItem = null;
			this.audio.trackInfoTitle = this.track.title;
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
			this.audio.trackInfoShoutcast = "";
			this.audio.trackInfoDescription = this.track.description;
			this.audio.trackInfoScrollY = 0;
			this.audio.showingTrackInfo = true;
			this.audio.showDialog(2);
		}
	}

	/**
	 * Closes the progress dialog and tells the user the track info could not be read.
	 */
	static final class TrackInfoErrorTask
		implements Runnable
	{
		final Audio220367 audio;

		TrackInfoErrorTask(Audio220367 audio)
		{
			this.audio = audio;
		}

		@Override
		public final void run()
		{
			this.audio.removeDialog(3);
			Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
