/*
 * Plays one fixed set of audio tracks through a bound playback service and shows them as a list in
 * a RecyclerView. The playlist is either built at once from resource arrays or loaded and expanded
 * by a separate playlist-manager service. That service hands the result over through a static slot
 * and announces it with a local broadcast, after which the field playlist is replaced, synced into
 * the playback service and redrawn. Playback changes come back through the service binding and
 * through local broadcasts, which update the seek bar, the time labels, the play and pause buttons
 * and a time label that blinks while paused. Per-track context actions set system sounds behind a
 * chain of permission steps, share text, fetch metadata into a dialog and drive downloads through
 * the cache service. Receivers and the binding are set up in onStart and released in onStop, so UI
 * updates arrive only while the screen is visible.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Listens to its own control buttons through onClick, and to list rows through the adapter's
 * item-click and context-menu callbacks, which the adapter gets in refreshList.
 */
public class Audio227226 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable is its
	 * only user here.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Managed-dialog ids for onCreateDialog and onPrepareDialog; the track-info dialog shows the
	 * collected trackInfo fields, and the getting-info dialog is the spinner during which the
	 * metadata fetch runs.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_INFO_DIALOG = 3;
	/**
	 * Kept at -1 until onCreate asks AppInfo for the accent colour; it is later passed to
	 * AppInfo.getAppName for the share fallback text.
	 */
	int themeColor = -1;

	/**
	 * These codes serve two purposes: they are the permission request codes handed to the system,
	 * and they select the sound type in requestSetSound and onRequestPermissionsResult, so each
	 * must stay distinct from the others and from REQUEST_WRITE_SETTINGS.
	 */
	private static final int REQUEST_EXTERNAL_STORAGE_SET_RINGTONE = 1;
	private static final int REQUEST_EXTERNAL_STORAGE_SET_NOTIFICATION = 2;
	private static final int REQUEST_EXTERNAL_STORAGE_SET_ALARM = 3;
	/**
	 * Request code of the system write-settings screen; its answer comes back through
	 * onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * The sound request and track index being carried across the explanation dialog, the system
	 * permission prompt or the write-settings screen; -1 in either means nothing is pending, and
	 * every exit path sets both back to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestArg = -1;

	/**
	 * Replaced from the podcast preferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private Toast toast = null;

	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * Which visibility the blink runnable applies next; it flips on every run.
	 */
	private boolean titleBlinkVisible = false;
	/**
	 * True when the playlist comes from the playlist manager instead of being built straight from
	 * resources; it also decides whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * Whether onCreateOptionsMenu keeps the refresh item.
	 */
	private boolean needRefreshAction;
	/**
	 * A refresh spinner has been asked for but no menu item existed yet; onCreateOptionsMenu
	 * applies it once the menu is built.
	 */
	private boolean progressRunning;
	private boolean shareMenuVisible = true;
	private MenuItem refreshMenuItem;
	private Playlist playlist;
	/**
	 * Set when the track-info dialog holds content to show; it and the trackInfo strings below are
	 * written to the saved state so the dialog comes back with the same text after recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose metadata is being fetched; kept in the saved state so onPrepareDialog can
	 * start the fetch again after recreation.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata task, kept so the spinner's cancel and onDestroy can stop it.
	 */
	TrackInfoTask infoTask;
	/**
	 * URL whose status page failed before; volatile, so a write made on any thread is seen by the
	 * others.
	 */
	volatile String lastBadUri;
	private View trackInfoView;
	/**
	 * Vertical scroll of the dialog's description, read at save time and applied again after
	 * layout.
	 */
	int trackInfoScrollY;
	/**
	 * The last text passed to setTrackTitle, kept even when no title view exists; several checks
	 * compare it with the no_track string before changing the title.
	 */
	private String statusText;
	private int normalIconColor = -536870913;
	private int accentIconColor = -536870913;
	private int toolbarColor;
	private AudioService audioService;
	/**
	 * serviceBound turns true only in onServiceConnected; serviceBinding is set as soon as
	 * bindService is issued, so onStart does not bind a second time while a connection is on its
	 * way. onStop clears both together.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Only menu entries whose flag is true are added to the context menu, and
	 * onContextItemSelected checks the same flag again before acting.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * Set true when a non-configuration instance is retained and back to false in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Constructed with the activity on the main thread, so every runnable posted to it runs on the
	 * UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Filled from the default display in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Each run flips the current-time label between visible and invisible; the BlinkController
	 * decides when it runs, and stopTitleBlink leaves the label visible.
	 */
	private BlinkController titleBlinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// The label may not have been looked up yet, or may have been forgotten; then the run
			// does nothing.
			if (currentTimeView != null) {
				int visibility = View.INVISIBLE;
				if (titleBlinkVisible) {
					visibility = View.VISIBLE;
				}
				currentTimeView.setVisibility(visibility);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second while it plays, moving the seek bar and the current-time
	 * label; a position of -1 means the service has none, and the label then shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(formatTime(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}

				// Re-schedule if we are still playing.
				if (audioService.isPlaying()) {
					// Posting through the seek bar ties the callback to that view; once playback
					// stops the chain ends, and updatePlaybackUi starts a new one.
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none; whichever of
	 * refreshList or onServiceConnected first has both a playlist and a service consumes it and
	 * resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Asks for a start at index 0; cleared the same way as autoPlayTrack.
	 */
	private boolean autoPlayPending;
	/**
	 * Binding callbacks for the playback service; on connect it reconciles the service playlist
	 * with this screen's playlist and performs any pending autoplay.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// Get a reference to the service called by the binder
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			// Runs before the playlist checks so the controls show the service's state as soon as
			// it connects.
			updatePlaybackUi();
			// If we're paused, blink the current time.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startTitleBlink();
			}

			// Needs both sides; without a playlist yet, PlaylistManagerReceiver does this syncing
			// when the list arrives.
			if (playlist != null && audioService != null) {

				// If we just started the service, make sure it only plays when we tell it to.
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service gets this screen's playlist with autoplay off, so binding alone
				// never starts sound.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// The service's instance carries the live current index and state, so the
					// screen and the adapter switch to it instead of keeping a separate copy.
					playlist = servicePlaylist; // favor the service playlist
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// Same rule as refreshList: start only when the service is stopped, or paused on
				// another playlist. For example, a service paused on this same playlist keeps its
				// paused track and the requested track is dropped.
				if (autoPlayTrack >= 0) {
					// As in refreshList, it never starts over something already playing.
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Last, because the mode getters may fall back to the playlist or the service that
			// were settled above.
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag changes; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};
	private AudioCacheInterface cacheInterface;
	/**
	 * Binding callbacks for the cache service; on connect they keep the service and point it at
	 * its current and preloaded cache files.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			// Get a reference to the service called by the binder
			audioCacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceReference.get();
			cacheBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Audio227226_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheInterface = null;
		}
	};
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Guard used by most UI updates and by AudioServiceReceiver: true only when the service
	 * exists, a playlist exists and the service holds the same playlist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return this.audioService != null && this.playlist != null &&
				this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	/**
	 * One Toast is created and reused, so a new message replaces the one on screen instead of
	 * queueing behind it; null or empty messages are dropped.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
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
	 * Before API 23 the write-settings right is granted at install time, so only M and later ask
	 * Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Stores the request, explains why it is needed, and on OK opens the system write-settings
	 * screen; the answer comes back in onActivityResult under REQUEST_WRITE_SETTINGS. Cancel, any
	 * other button or dismissing the dialog clears the pending request.
	 */
	private void requestWriteSettings(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingRequestArg = trackIndex;
		showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent manageWriteSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI makes the system screen open on this app's own setting.
						manageWriteSettingsIntent.setData(Uri.parse("package:net.mivorio.dev540217.app699010"));
						startActivityForResult(manageWriteSettingsIntent, REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingRequestArg = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		});
	}

	/**
	 * A built-in dialog that explains permissions are needed to use the app.
	 */
	private void showPermissionDialog(String systemDialogRequestMessage, DialogInterface.OnClickListener dialogOnClickListener, DialogInterface.OnCancelListener dialogOnCancelListener) {
		// One listener serves both buttons and tells them apart by the button argument; back or a
		// tap outside the dialog goes to the separate cancel listener instead.
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder
				.setMessage(systemDialogRequestMessage)
				.setPositiveButton(android.R.string.ok, dialogOnClickListener)
				.setNegativeButton(android.R.string.cancel, dialogOnClickListener)
				.setOnCancelListener(dialogOnCancelListener)
				.create()
				.show();
	}

	/**
	 * With storage permission already granted the sound is set at once and the pending request
	 * cleared; without it the user is either shown an explanation first or asked directly, and the
	 * result arrives in onRequestPermissionsResult under the same request code.
	 */
	private void requestSetSound(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingRequestArg = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Well, we don't HAVE permission...

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored pending code, which equals the requestCode
								// passed to this method as long as no other request replaced it
								// meanwhile.
								ActivityCompat.requestPermissions(Audio227226.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRequestArg = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestArg = -1;
					}
				});
			} else {

				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);

				// The pending request is cleared again in onRequestPermissionsResult()
			}
		} else {
			// An unknown code sets nothing, yet the pending request is still cleared below.
			switch (requestCode) {
				case REQUEST_EXTERNAL_STORAGE_SET_RINGTONE:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_EXTERNAL_STORAGE_SET_NOTIFICATION:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_EXTERNAL_STORAGE_SET_ALARM:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingRequestArg = -1;
		}
	}

	/**
	 * The system result carries only the code, so the track index comes from pendingRequestArg; an
	 * empty grant array means the prompt was dismissed, and nothing is set. The pending request is
	 * cleared after every case, the default one included.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_EXTERNAL_STORAGE_SET_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// Permission was granted.
					setAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_EXTERNAL_STORAGE_SET_NOTIFICATION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// Permission was granted.
					setAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_EXTERNAL_STORAGE_SET_ALARM: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// Permission was granted.
					setAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}

	/**
	 * Returning from the write-settings screen resumes the chain only when both pending values are
	 * set. For example, choosing ringtone for track 3 without the setting goes to the system
	 * screen, and on return with the right granted requestSetSound(1, 3) runs the storage
	 * permission step.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingRequestArg != -1) {
						requestSetSound(pendingRequestCode, pendingRequestArg);
					}
				} else {
					pendingRequestCode = -1;
					pendingRequestArg = -1;
				}
				break;
			default:
				break;
		}

		// Called after the switch, so every request code, handled or not, also reaches the base
		// class.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Only a TelephonyManager that reports PHONE_TYPE_NONE makes this false; when no manager is
	 * returned the device still counts as a phone.
	 */
	private boolean hasTelephony() {
		boolean isPhone = true;
		TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telManager != null && telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			isPhone = false;
		}
		return isPhone;
	}

	/**
	 * Builds "audio_event" from the lowercased type name.
	 */
	private static String getEventName() {
		String name = "Audio".toLowerCase();
		return name + "_event";
	}

	private static String formatTime(int milliseconds) {
		return TimeFormatter.format(milliseconds);
	}

	/**
	 * False when no cache service is bound or the name is empty; otherwise the service turns the
	 * stored name into a full path and the file's existence decides.
	 */
	private boolean isCachedFileAvailable(String filePath) {
		return audioCacheService != null && filePath != null && filePath.length() > 0
				&& new File(audioCacheService.getFilePath(filePath)).exists();
	}

	/**
	 * Background pass that brings cache records in line with the files on disk and with what the
	 * playback service is doing; it returns a Boolean telling whether any record changed, and
	 * onPostExecute uses it to redraw the list. It reads the activity's fields from the worker
	 * thread and checks for cancellation before each item.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio227226 activity;

		@Override
		protected final Object doInBackground(Object[] objects) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;

			// Without a playlist or a bound cache service the pass changes nothing and reports
			// false.
			if (currentPlaylist != null && activity.audioCacheService != null) {

				// When offline keeping is off, every cached record counts as having no file, so
				// each one is marked uncached or reset to NONE during the pass.
				boolean keepOffline = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isQueueEnabled();

				if (activity.audioService != null) {

					boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

					// For another playlist an empty item stands in, so trackIsSame is false for
					// every row and no row takes the service's live state.
					AudioItem currentServiceItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int index = 0; index < size && !isCancelled(); ++index) {

						AudioItem item = activity.playlist.getItem(index);
						if (item == null) {
							continue;
						}
						String url = item.uri;
						boolean trackIsSame = item.isSameAs(currentServiceItem);

						// Make sure items that say DOWNLOADED are good.
						if (activity.audioCacheService.hasItem(url)) {

							// First the cached flag is matched to the file: cached but missing
							// becomes uncached, and DOWNLOADED but not flagged becomes cached when
							// the file exists or NONE when it does not.
							CacheItem cacheItem = activity.audioCacheService.getItem(url);
							if (cacheItem.cached) {
								boolean hasFile = keepOffline && activity.isCachedFileAvailable(cacheItem.fileName);
								if (!hasFile) {
									activity.audioCacheService.setCached(url, false);
									changed = true;
								}
							} else {
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean hasFile = keepOffline && activity.isCachedFileAvailable(cacheItem.fileName);
									if (hasFile) {
										activity.audioCacheService.setCached(url, true);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}

							CacheItem.CacheState cacheState = cacheItem.state;

							// Queued rows are handed to the downloader only when auto-download is
							// on and the item is cacheable and not a live stream; this step does
							// not set changed.
							if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {

								if (item.isCacheable() && !item.type.isLive()) {
									activity.audioCacheService.enqueueDownload(item.uri);
								}
							}

							// See if we need to fix statuses
							else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {

								// If we say we're playing but we aren't.
								if (!isSamePlaylist || !trackIsSame) {
									// A row left as PLAYING or STREAMING that is not the service's
									// current item on this playlist is put back to STOPPED.
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// See if we need a status update because of a service change.
						if (isSamePlaylist && trackIsSame) {
							// The service's current row takes its status from the live service:
							// STREAMING or PLAYING while it plays, PAUSED while paused; a stopped
							// service leaves the row as it is.
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
								}
								changed = true;

							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}

				} else {
					// Just make sure downloads didn't get corrupted.
					int size = activity.playlist.size();
					// Without a playback service only the file checks run, since there is no live
					// state to copy.
					for (int index = 0; index < size && !isCancelled(); ++index) {
						AudioItem item = activity.playlist.getItem(index);
						if (item == null) {
							continue;
						}
						String url = item.uri;
						if (activity.audioCacheService.hasItem(url)) {

							CacheItem cacheItem = activity.audioCacheService.getItem(url);
							if (cacheItem.cached) {
								boolean hasFile = keepOffline && activity.isCachedFileAvailable(cacheItem.fileName);
								if (!hasFile) {
									activity.audioCacheService.setCached(url, false);
									changed = true;
								}
							} else {
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean hasFile = keepOffline && activity.isCachedFileAvailable(cacheItem.fileName);
									if (hasFile) {
										activity.audioCacheService.setCached(url, true);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			// Boxed because the untyped AsyncTask passes results as Object.
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Runs on the UI thread; a cancelled or unchanged pass leaves the list alone.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * row saved by savePlaylistState and carries out any pending autoplay once a service is bound.
	 * Unlike onServiceConnected, a pending start at index 0 here also obeys the
	 * stopped-or-paused-elsewhere rule.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			// The activity is passed as both the click and the context-menu listener; the row
			// layout is this screen's own.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio227226));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Update the list from new information.
		if (playlist != null && audioService != null) {
			// Without a bound service the request stays pending, and onServiceConnected handles it
			// later.
			if (autoPlayTrack >= 0) {

				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Start it playing ONLY if it is preparing, or paused on another playlist
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					// A stopped service, or one paused on a different playlist, is the only case
					// where the requested track starts.
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Start it playing ONLY if it is preparing, or paused on another playlist
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON under the given age limit; it answers with
	 * PLAYLIST_LOADED, which replaces the playlist, or PLAYLIST_NOT_LOADED, which leads to
	 * expandPlaylist. onCreate passes 0 while a dialog is being restored and 86400000 (24 hours)
	 * otherwise.
	 */
	private void loadPlaylist(long maxAgeInMilliSeconds) {

		// If a new version of this list exists, replace the one we have stashed.
		Intent intent = new Intent("net.mivorio.dev540217.app699010.Audio227226.PlaylistManager.action.LOAD", null, Audio227226.this, Audio227226_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.FILENAME", "Audio227226_playlist.json");
		intent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliSeconds);
		startService(intent);
	}

	/**
	 * Builds an empty playlist with the folder, the stored modes and an id, and hands it to the
	 * manager through its static slot before sending the resource-array ids to expand from; the
	 * result arrives as PLAYLIST_EXPANDED or an ERROR broadcast, and the refresh spinner shows
	 * until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("net.mivorio.dev540217.app699010.Audio227226.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio227226_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Audio227226/playlist_699010_540217_227226";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.playlistMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		// The class name is the id, the same one the resource-built playlist in onCreate gets.
		builder.id = getClass().getName();
		// Shared static state: it must be set before the intent is sent, since the manager picks
		// the playlist up from there.
		Audio227226_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.FILES_RES_ID", R.array.Audio227226_track_files);
		intent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio227226_track_titles);
		intent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio227226_track_descriptions);
		intent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio227226_track_types);
		intent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.FILENAME", "Audio227226_playlist.json");
		intent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshProgress();
	}

	/**
	 * The stored preference wins, with SEQUENTIAL as its default; an unknown stored name makes
	 * valueOf throw IllegalArgumentException. The playlist, service and SEQUENTIAL fallbacks run
	 * only when no preferences object is returned.
	 */
	private Playlist.PlaylistMode getShuffleMode() {

		String strPlaylistMode = null;
		Playlist.PlaylistMode mode = null;

		SharedPreferences settings = getAppPreferences();
		if (settings != null) {
			strPlaylistMode = settings.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
			mode = Playlist.PlaylistMode.valueOf(strPlaylistMode);
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.playlistMode;
			} else if (audioService != null) {
				mode = audioService.getPlaylistMode();
			} else {
				mode = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Same lookup as getShuffleMode for the repeat mode, with OFF as the default stored name and
	 * last fallback.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		String strRepeatMode = null;
		Playlist.RepeatMode mode = null;

		SharedPreferences settings = getAppPreferences();
		if (settings != null) {
			strRepeatMode = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(strRepeatMode);
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Hands the current playlist to the manager through the static slot, then asks it to write the
	 * JSON file; success is announced as PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("net.mivorio.dev540217.app699010.Audio227226.PlaylistManager.action.SAVE", null, this, Audio227226_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.FILENAME", "Audio227226_playlist.json");
		Audio227226_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * A named preferences file holding the shuffle and repeat modes, unlike getPreferences, which
	 * holds this activity's list position and playback state.
	 */
	private SharedPreferences getAppPreferences() {
		return this.getSharedPreferences("net.mivorio.dev540217.app699010.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The flag is set first and cleared only when the menu item exists and the spinner is
	 * attached, so a request made before the menu is built survives until onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		progressRunning = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressRunning = false;
		}
	}

	/**
	 * Clearing the flag here also stops onCreateOptionsMenu from putting the spinner back.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressRunning = false;
	}

	/**
	 * Two states. When the service is missing or plays another playlist, the controls go idle with
	 * 0:00 times, the no_track title and no blinking; otherwise the seek bar is enabled, filled
	 * from a prepared service, polling restarts while playing, and the seek listener is attached.
	 * The seek bar is looked up again on each call because onStop forgets it.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				this.setCurrentTime("0:00");
				this.setTotalTime("0:00");
				this.setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				// The list is redrawn so rows stop showing a playing state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {

				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					// The service's now-playing text replaces the title only when none is shown or
					// it reads no_track, so an error or other broadcast text stays.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					String timeText;
					if (position != -1) {
						seekBar.setProgress(position);
						timeText = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					this.setCurrentTime(timeText);
					int duration = audioService.getDuration();

					if (duration != -1) {
						timeText = TimeFormatter.format(duration);
					} else {
						timeText = "0:00";
					}
					this.setTotalTime(timeText);
					if (audioService.isPlaying()) {
						// Starts the once-a-second chain of progressRunnable.
						seekBar.postDelayed(progressRunnable, 1000);

					}
				} else {
					// Not yet prepared: duration and position are unknown, so the bar stays at the
					// start.
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only drags by the user seek; the setProgress calls made by this class
						// also reach this listener with fromUser false.
						if (fromUser) {
							if (audioService != null) {
								// The seek reaches the service only when it plays this playlist,
								// but the label follows the thumb either way.
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(formatTime(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}

		}
	}

	/**
	 * Exactly one of play and pause is visible; pause shows only when the caller reports playing
	 * and the service holds this playlist. Buttons are looked up lazily on first use.
	 */
	private void updatePlayPauseButtons(boolean isCurrentItemPlaying) {
		boolean displayPauseButton = isCurrentItemPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (displayPauseButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (displayPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SEQUENTIAL sets the shuffle drawable with the accent tint, SHUFFLE keeps the current
	 * drawable with the normal tint; any other mode is drawn like SEQUENTIAL and returns early.
	 */
	private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int tintColor;
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					tintColor = this.accentIconColor;
					break;
				case SHUFFLE:
					tintColor = this.normalIconColor;
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(this.accentIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to this screen's playlist and to the service's playlist, updates the
	 * indicator, stores the mode and shows the optional message. A service holding the same
	 * instance, or a list already in the same order, is not shuffled a second time; any other
	 * service list gets its own shuffle.
	 */
	private void setShuffleMode(Playlist.PlaylistMode mode, String message) {

		if (playlist != null) {
			playlist.playlistMode = mode;

			if (mode == Playlist.PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Change the service's playlist as well.
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE) {
				if (playlist != null) {
					if (!servicePlaylist.hasSameOrder(playlist)) {
						servicePlaylist.shuffle();
					}
				} else {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences settings = getAppPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so a following getShuffleMode reads the new value.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the accent tint, ONE_TRACK the repeat-one icon and
	 * ALL_TRACKS the plain icon, both in the normal tint applied at the end; any other mode is
	 * drawn like OFF and returns early.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int tintColor;
			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					tintColor = this.accentIconColor;
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					tintColor = this.normalIconColor;
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					tintColor = this.normalIconColor;
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(this.accentIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on the service and on the local playlist, each only when present, then updates
	 * the indicator, stores the mode synchronously and shows the optional message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {

		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences settings = getAppPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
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
	 * Reads both modes through the getters, so the stored preferences decide the icons.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * The view is looked up lazily and cached; a missing view makes the call do nothing.
	 */
	private void setCurrentTime(String label) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(label);
		}
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * statusText is recorded even when no title view exists, so the text is still saved with the
	 * instance state and restored in onCreate.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

    /**
     * Moves the local current index, reads the item at that index from the adapter and returns
     * when there is none. With a service, it hands over this playlist with autoplay off and sends
     * the play action with the index; the service must already be bound for this to run. The list
     * view is expected to exist here.
     */
    private void playTrack(int trackIndex) {
	    if (this.playlist != null) {
		    this.playlist.setCurrentIndex(trackIndex);
	    }

	    AudioItem item = null;
	    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
	        item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item == null) {
			return;
        }


        if (audioService != null) {


			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

	        Intent intent = new Intent(audioService.getPlayAction(),
			        null,
			        this,
			        audioService.getClass());
	        intent.putExtra("net.mivorio.dev540217.app699010.extra.TRACK_INDEX", trackIndex);
	        startService(intent);
	        // Forgotten so the next setTrackTitle looks the view up again.
	        this.trackTitleView = null;
	        // Not yet bound: bind with the same play intent; once bound the UI is simply
	        // refreshed.
	        if (!serviceBound) {
				serviceBinding = true;
		        bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
	        } else {
		        updatePlaybackUi();
	        }
        }
    }

	private void startTitleBlink() {
		if (titleBlinker != null) {
			titleBlinker.start();
		}
	}

	/**
	 * Acts only when the time label is known, and leaves it visible so a stop in the middle of a
	 * blink does not hide it.
	 */
	private void stopTitleBlink() {
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Puts the item's title with its details in brackets, the URI for cacheable items, or just the
	 * URI when there is no title, into the listening_to text. For example, title "Song", artist
	 * "A", no album and year "1999" give "Song (A, 1999)".
	 */
	private String buildItemTitle(AudioItem item) {
		String title = "";
		if (item != null) {
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0) {

				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {

					itemTitle += " (";

					if (hasArtist) {
						itemTitle += artist;

						if (hasAlbum) {
							itemTitle += ", " + album;
						}

						// Year has to come after album.
						if (hasYear) {
							itemTitle += ", " + year;
						}
					} else {
						if (hasAlbum) {
							itemTitle += album;
							if (hasYear) {
								itemTitle += ", " + year;
							}
						} else if (hasYear) {
							itemTitle += year;
						}
					}
					itemTitle += ")";
				}
				title = itemTitle;

				if (item.isCacheable()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					title += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					title = item.uri;
				}
			}
		}
		title = this.getString(R.string.listening_to, title);
		return title;
	}

	/**
	 * Only the three RingtoneManager types have names; any other value throws
	 * IllegalArgumentException, so callers pass only those three.
	 */
	private String getSoundTypeName(int typeOfSound) {
		int resId;
		switch (typeOfSound) {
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
				throw new IllegalArgumentException("Invalid type: " + typeOfSound);
		}
		return getString(resId);
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a live stream and, for ringtones, the device has telephony; each failure shows
	 * its own toast. The copy itself is left to SetRingtoneService, which gets the item, the
	 * playlist folder and the sound type.
	 */
	private void setAsSound(int trackIndex, int typeOfSound) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (this.playlist != null) {
				AudioItem selectedItem = null;
				if (this.playlist.isValidIndex(trackIndex)) {
					selectedItem = this.playlist.getItem(trackIndex);
				}
				if (selectedItem != null) {

					if (selectedItem.type.isLive()) {

						String explanation = getString(R.string.unable_to_set_live_stream, getSoundTypeName(typeOfSound));
						Toast.makeText(this, explanation, Toast.LENGTH_LONG).show();
						return;

					} else if (!hasTelephony() && (typeOfSound == RingtoneManager.TYPE_RINGTONE)) {

						// Alarms and notifications are allowed, but make sure user knows that WiFi does not support ringtones.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("net.mivorio.dev540217.app699010.SetRingtoneService.AUDIO_ITEM", selectedItem);
					intent.putExtra("net.mivorio.dev540217.app699010.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					intent.putExtra("net.mivorio.dev540217.app699010.SetRingtoneService.RINGTONE_TYPE", typeOfSound);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {

			String explanation = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(typeOfSound));
			Toast.makeText(this, explanation, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Managed dialogs are created once per id and reused, and onPrepareDialog refills them before
	 * each showing; removeDialog throws one away so the next showDialog creates it again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {

			case TRACK_INFO_DIALOG:
				LayoutInflater factory = LayoutInflater.from(this);
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the fields
				// and scroll view inside it.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										showingTrackInfo = false;
									}
								})
						.setOnCancelListener(
								new DialogInterface.OnCancelListener() {
									public void onCancel(DialogInterface dialog) {
										showingTrackInfo = false;
									}
								}
						)
						.create();
				break;

			case GETTING_INFO_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the spinner stops the fetch and clears pendingItem, so a
						// later recreation does not start it again.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(GETTING_INFO_DIALOG);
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

	/**
	 * Stops any running metadata fetch and drops the service reference before the activity goes
	 * away.
	 */
	@Override
	protected void onDestroy() {

		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * For the track-info dialog, fills each section and hides its heading, line and text when the
	 * value is empty. For the getting-info dialog this is where the fetch starts, so showDialog
	 * starts one each time it shows the spinner, including after recreation with a restored
	 * pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG) {
			// Without content the dialog is shown as it was last filled.
			if (showingTrackInfo && trackInfoView != null) {
				// We have info, so just populate the dialog.
				TextView textView;

				textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String title = trackInfoTitle;
					if (title == null || title.length() == 0) {
						title = this.getString(R.string.track_has_no_title);
					}
					textView.setText(title);
				}


				View headingLayout;
				View lineView;

				headingLayout = this.trackInfoView.findViewById(R.id.artist_heading);
				lineView = this.trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingLayout != null) {
						headingLayout.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingLayout != null) {
						headingLayout.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}


				headingLayout = this.trackInfoView.findViewById(R.id.album_heading);
				lineView = this.trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingLayout != null) {
						headingLayout.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingLayout != null) {
						headingLayout.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}


				headingLayout = this.trackInfoView.findViewById(R.id.year_heading);
				lineView = this.trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingLayout != null) {
						headingLayout.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingLayout != null) {
						headingLayout.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}


				headingLayout = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingLayout != null) {
						headingLayout.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingLayout != null) {
						headingLayout.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}


				headingLayout = this.trackInfoView.findViewById(R.id.description_heading);
				lineView = this.trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingLayout != null) {
						headingLayout.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll is applied after layout, when the text has a
							// height to scroll in.
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, Audio227226.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headingLayout != null) {
						headingLayout.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == GETTING_INFO_DIALOG) {

			final AudioItem item = pendingItem;
			if (item != null) {
				// Live streams fetch the station status page; an earlier failed URL or a null one
				// is skipped and only the item's own details are shown.
				if (item.type.isLive()) {

					// If the URL matches lastBadUri, or is null, no fetch is made and only the
					// item's own details are shown.
					if (differsFromLastBadUri(item.uri)) {
						pendingItem = item;
						// A failed status page is remembered in lastBadUri, so it isn't fetched again.
						LiveMetadataTask.ResultListener callback = new TrackInfoResultListener(this, item);

						// The listener is a static nested class that keeps the activity and item,
						// and the task is kept in infoTask so it can be cancelled.
						LiveMetadataTask streamInfoTask = new LiveMetadataTask(callback);
						infoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{item.uri});

					} else {
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					pendingItem = item;
					// For files and assets the listener copies the tag fields and applies them on
					// the UI thread through the handler.
					TrackInfoListener callback = new TrackInfoListener() {

						// The task reads the ID3 frame or the MP4 atom of each tag.
						public void onTrackInfo(TrackInfo metaData) {
							String title;
							String artist;
							String album;
							String year;

							title = metaData.title;

							artist = metaData.artist;

							album = metaData.album;

							// Year keeps only its first run of four digits, so "2003-05-01"
							// becomes "2003"; text without such a run is left unchanged.
							year = metaData.year;
							if (year != null) {
								Pattern p = Pattern.compile("(\\d\\d\\d\\d)");
								Matcher m = p.matcher(year);
								while (m.find()) {
									year = m.group(1);
									// The break keeps the first match only.
									break;
								}
							}


							String description = item.description;

							// Cleared before the result is posted, so a recreation from here on
							// does not fetch again.
							pendingItem = null;
							infoTask = null;

							if (handler != null) {
								final String scopeTitle = title;
								final String scopeArtist = artist;
								final String scopeAlbum = album;
								final String scopeYear = year;
								final String scopeDescription = description;
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(GETTING_INFO_DIALOG);

										// An empty tag title falls back to the playlist's own
										// title for the item.
										if (scopeTitle != null && scopeTitle.length() > 0) {
											trackInfoTitle = scopeTitle;
										} else {
											trackInfoTitle = item.title;
										}

										trackInfoArtist = scopeArtist != null ? scopeArtist : "";
										trackInfoAlbum = scopeAlbum != null ? scopeAlbum : "";
										trackInfoYear = scopeYear != null ? scopeYear : "";
										// Cleared, so a stream's listener statistics shown before don't stay.
										trackInfoShoutcast = "";
										trackInfoDescription = scopeDescription != null ? scopeDescription : "";
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(TRACK_INFO_DIALOG);

										differsFromLastBadUri(item.uri);
									}
								});
							}
						}
					};


					// Assets are opened as file descriptors inside the APK; if opening fails the
					// item's own details are shown instead of tag data.
					if (item.isAsset()) {
						AssetMetadataTask metaDataTask = new AssetMetadataTask(callback);
						infoTask = metaDataTask;
						try {


							String filename = item.uri;
							// The asset path is the playlist folder joined to the item URL, e.g.
							// folder "f" and url "a.mp3" give "f/a.mp3". With no folder, the URL
							// alone is used.
							// A dialog restored after a turn is prepared before the playlist has
							// loaded again.
							String playlistFolder = this.playlist != null ? this.playlist.folder : "Audio227226/playlist_699010_540217_227226";
							// With folder "f" and URL "a.mp3" this opens "f/a.mp3"; an empty
							// folder leaves the URL alone.
							if (playlistFolder != null && !"".equals(playlistFolder)) {
								filename = playlistFolder + "/" + filename;
							}
							metaDataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
						} catch (IOException e) {
							e.printStackTrace();

							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {

										removeDialog(GETTING_INFO_DIALOG);
										showTrackInfo(item, StreamInfo.empty());
									}
								});
							}

						}

					} else {
						// Other items are read by their URI string.
						FileMetadataTask metaDataTask = new FileMetadataTask(callback);
						infoTask = metaDataTask;

						metaDataTask.execute(new String[]{item.uri});
					}
				}
			} else {

				// Nothing is pending, so the spinner is only removed, on the next pass of the UI
				// loop.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {

							removeDialog(GETTING_INFO_DIALOG);
						}
					});
				}
			}
		}
	}

	/**
	 * Fills the track info fields from a stream item and its stream info.
	 */
	private void fillStreamTrackInfo(AudioItem item, StreamInfo streamInfo) {
		// The stream block is built only for a real StreamInfo; the check compares identity with
		// the shared empty instance. A song title gives "Station", two line breaks, then the song.
		// Artist, album and year are always cleared, since a stream has none.
		String shoutcast;
		if (streamInfo != null && streamInfo != StreamInfo.empty()) {
			String newline = System.getProperty("line.separator");
			trackInfoTitle = streamInfo.getSongTitle().length() > 0
					? item.title + newline + newline + streamInfo.getSongTitle() : item.title;
			shoutcast = new StringBuilder()
					.append(getString(streamInfo.online != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))).append(newline)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(streamInfo.peakListeners))).append(newline)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(streamInfo.maxListeners))).append(newline)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(streamInfo.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Displays the track info.
	 * <p>
	 * Executes on the UI thread.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		// Clears the pending fetch at once, while the dialog work is posted to the UI thread, so
		// the method can be called from a task callback.
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {

					removeDialog(GETTING_INFO_DIALOG);
					fillStreamTrackInfo(item, streamInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					differsFromLastBadUri(item.uri);
				}
			});
		}
	}

	/**
	 * True only for a non-null URL that differs from lastBadUri.
	 */
	private boolean differsFromLastBadUri(String urlString) {
		// Null counts as not different, so a null URL never starts a fetch.
		boolean different = false;
		if (urlString != null && !urlString.equals(lastBadUri)) {
			different = true;
		}
		return different;
	}

	/**
	 * Keeps the service's playing position when a reloaded copy of the same playlist arrives, then
	 * hands the new copy to the service. When the service holds a different playlist it returns
	 * early and the service keeps its own.
	 */
	private void syncServicePlaylist(Playlist receiverPlaylist) {
		if (audioService != null && receiverPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {

				Playlist.sync();

				// A service list matching this screen's current one needs no index search; only
				// its playback state is copied.
				if (!servicePlaylist.matches(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(receiverPlaylist)) {
						return;
					}

					// Find out what's playing, if anything, and keep the matching item index.
					int receiverIndex = servicePlaylist.getCurrentIndex();
					// The stored index is trusted only if the service's item at it is the one
					// playing; otherwise the item is looked up in the new list, first as an item
					// and then by URI, and -1 means not found.
					if (receiverIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(receiverIndex), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							receiverIndex = receiverPlaylist.indexOf(serviceItem);
							if (receiverIndex == -1) {
								receiverIndex = receiverPlaylist.indexOfUri(serviceItem.uri);
							}
						} else {
							receiverIndex = -1;
						}
					}
					// An invalid index, -1 included, leaves the received list's current index as
					// it is.
					if (receiverPlaylist.isValidIndex(receiverIndex)) {
						receiverPlaylist.setCurrentIndex(receiverIndex);
					}
				}
				receiverPlaylist.playbackState = audioService.getState();
			}
			// Runs whenever the service exists and a list was received, even if the service held
			// no playlist, so the service always ends up with the received list.
			audioService.setPlaylist(receiverPlaylist);
			audioService.startIndex = 0;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Both results of SetRingtoneService are matched and the screen is left as it is for
			// either.
			String action = intent.getAction();
			if ("net.mivorio.dev540217.app699010.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("net.mivorio.dev540217.app699010.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Turns playback broadcasts into UI updates; every broadcast is ignored while the service
	 * plays another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("net.mivorio.dev540217.app699010.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("net.mivorio.dev540217.app699010.extra.STATE");
				intent.getIntExtra("net.mivorio.dev540217.app699010.extra.PLAYER_TYPE", 0);

				// valueOf throws for a missing or unknown state name.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					// Shows the pause button and resets the bar to 0:00 before audio starts, so
					// the controls react at once.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopTitleBlink();
						// The title is blanked unless it already reads no_track.
						if (statusText != null && !statusText.equals(Audio227226.this.getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startTitleBlink();
						break;
					default:
						break;
				}
				// Every state change redraws the list so rows show the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("net.mivorio.dev540217.app699010.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra counts as 0.
					int position = intent.getIntExtra("net.mivorio.dev540217.app699010.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(formatTime(position));
				}
			} else if ("net.mivorio.dev540217.app699010.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("net.mivorio.dev540217.app699010.extra.NOW_PLAYING_TEXT");
				// Empty text reads as no_track; with the service stopped and some title already
				// shown, the title is blanked instead of showing stale text.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("net.mivorio.dev540217.app699010.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do for track changed.
			} else if ("net.mivorio.dev540217.app699010.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("net.mivorio.dev540217.app699010.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Handles the playlist manager's answers: a loaded or expanded list replaces the playlist and
	 * is synced, a missing one starts an expansion, and an expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			boolean mirrorReceiversActivePlayback = true;
			if ("net.mivorio.dev540217.app699010.Audio227226.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Decided against the old playlist, before it is replaced: a service holding no
				// playlist or this same one will be given the new list. A null service makes the
				// flag false, so the later service calls are not reached.
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					mirrorReceiversActivePlayback = false;
				}

				// The loaded list carries the modes it was saved with, but the stored preferences
				// win.
				final Playlist.RepeatMode mode = getRepeatMode();
				final Playlist.PlaylistMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio227226_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {

					playlist = loadedPlaylist;
					playlist.repeatMode = mode;
					playlist.playlistMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshList();
					updateModeIndicators();

					// The loaded list is written back at once, so the file keeps the stored modes
					// and synced index.
					savePlaylist();

					if (mirrorReceiversActivePlayback) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updatePlaybackUi();

					// If we're paused, blink the current time.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startTitleBlink();
					}
				}
			} else if ("net.mivorio.dev540217.app699010.Audio227226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list within the age limit, so build one from the resource arrays.
				expandPlaylist();
			} else if ("net.mivorio.dev540217.app699010.Audio227226.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					mirrorReceiversActivePlayback = false;
				}

				final Playlist.RepeatMode mode = getRepeatMode();
				final Playlist.PlaylistMode shuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Audio227226_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = mode;
					playlist.playlistMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshList();
					updateModeIndicators();

					if (mirrorReceiversActivePlayback) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Hidden even when no expanded list was handed over, so the spinner never outlives
				// the request.
				hideRefreshProgress();
			} else if ("net.mivorio.dev540217.app699010.Audio227226.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				;
			} else if ("net.mivorio.dev540217.app699010.Audio227226.PlaylistManager.broadcast.ERROR".equals(action)) {
				String strStatus = intent.getStringExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.STATUS");
				if (strStatus != null) {

					// valueOf throws for an unknown status name; only an expansion error needs the
					// spinner hidden.
					switch (PlaylistStatus.valueOf(strStatus)) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	@Override
	public final void onItemClick(int position) {

		// Negative positions, such as a row that is no longer in the adapter, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The group id chooses the action and the item id carries the track index, as set in
	 * onCreateItemContextMenu; ids no case handles go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// Means this item has no context menu at all.
		if (item.getItemId() == -1) {
			return super.onContextItemSelected(item);
		}

		int menuIdentifier = item.getGroupId();
		int trackIndex = item.getItemId();
		Intent intent;
		switch (menuIdentifier) {
			// Sound entries go through write settings first, then storage permission; each step
			// may hand off to a system screen and resume from its callback.
			case 1: // Ringtone.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestSetSound(REQUEST_EXTERNAL_STORAGE_SET_RINGTONE, trackIndex);
					} else {
						requestWriteSettings(REQUEST_EXTERNAL_STORAGE_SET_RINGTONE, trackIndex);
					}
				}
				break;
			case 2: // Notification sound.
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestSetSound(REQUEST_EXTERNAL_STORAGE_SET_NOTIFICATION, trackIndex);
					} else {
						requestWriteSettings(REQUEST_EXTERNAL_STORAGE_SET_NOTIFICATION, trackIndex);
					}
				}
				break;
			case 3: // Alarm sound.
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestSetSound(REQUEST_EXTERNAL_STORAGE_SET_ALARM, trackIndex);
					} else {
						requestWriteSettings(REQUEST_EXTERNAL_STORAGE_SET_ALARM, trackIndex);
					}
				}
				break;
			// Shares the built title as plain text, falling back to the app name; a missing item
			// or playlist shows a toast and nothing is sent.
			case 4: { // Share
				if (shareAllowed) {
					intent = null;
					if (this.playlist != null) {
						AudioItem selectedItem = this.playlist.getItem(trackIndex);
						if (selectedItem != null) {
							String title = buildItemTitle(selectedItem);

							// Fall back to the app title if there is nothing to share.
							if (title.length() == 0) {
								title = getString(R.string.listening_to, AppInfo.getAppName(Audio227226.this, themeColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, title);
						} else {
							Toast.makeText(Audio227226.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audio227226.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
			}
			break;

			// Stores the item and shows the spinner; onPrepareDialog then starts the fetch.
			case 6:
				if (this.playlist != null) {
					AudioItem selectedItem = this.playlist.getItem(trackIndex);
					if (selectedItem != null) {
						selectedItem.type.isLive();
						pendingItem = selectedItem;
						showDialog(GETTING_INFO_DIALOG);
					}
				}
				break;

			// Explicit play action
			case 14:
			case 15:
				// Play from the menu works like a tap on the row.
				playTrack(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			// Explicit pause action
			case 16:
				// Pause goes to the service only for the track it is playing on this playlist;
				// other rows do nothing.
				if (audioService != null && this.playlist != null
						&& this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					Intent serviceIntent = new Intent(audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					startService(serviceIntent);
				}
				break;

			// Explicit stop action
			case 17:
				// Stop follows the same rule as pause: only the service's current track on this
				// playlist.
				if (audioService != null && this.playlist != null
						&& this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					Intent serviceIntent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(serviceIntent);
				}
				break;

			// For the service's current track it also seeks to 0; for other tracks only the
			// cache's stored progress is reset. The list is redrawn only when something was
			// cleared.
			case 18: // Clear play progress.
				if (audioService != null && this.playlist != null) {

					boolean clearedService = false;

					if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.updateProgress(this.playlist.getItemKey(trackIndex), 0);
						}
						clearedService = true;

					} else if (audioCacheService != null) {
						audioCacheService.updateProgress(this.playlist.getItemKey(trackIndex), 0);
						clearedService = true;
					}

					if (clearedService) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19: // Delete file.

				if (this.playlist != null) {
					AudioItem selectedItem = this.playlist.getItem(trackIndex);
					if (selectedItem != null) {

						// A bound cache service deletes directly; otherwise the delete is sent as
						// an intent that starts the service.
						if (audioCacheService != null) {
							audioCacheService.deleteItem(selectedItem.uri);
						} else {

							intent = new Intent("net.mivorio.dev540217.app699010.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev540217.app699010.extra.FROM_URI", selectedItem.uri);
							startService(intent);
						}

					}

				}

			break;
			// Asks the cache to download the track and fire a PendingIntent that plays it when
			// done. That intent carries the index, the playlist id, the manager prefix, the title
			// and a second PendingIntent that reloads the playlist JSON, so the service can
			// restore the list on its own.
			case 11: // Download and play.

				if (this.playlist != null) {
					AudioItem selectedItem = this.playlist.getItem(trackIndex);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLive()) {

						// Fresh request codes keep these PendingIntents apart, since the system
						// treats two PendingIntents as the same when request code and intent
						// match, whatever their extras.
						int nextRequestId = IdGenerator.next();

						Playlist currentPlaylist = this.playlist;
						String trackTitle = selectedItem.title;
						Intent playIntent = new Intent("net.mivorio.dev540217.app699010.audio.action.PLAY",
								null,
								this,
								AudioService.class);
						playIntent.putExtra("net.mivorio.dev540217.app699010.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("net.mivorio.dev540217.app699010.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("net.mivorio.dev540217.app699010.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("net.mivorio.dev540217.app699010.extra.PLAYLIST_MANAGER_PREFIX", Audio227226_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) {
							playIntent.putExtra("net.mivorio.dev540217.app699010.extra.TITLE", trackTitle);
						}

						// Lets the service reload the playlist.
						Intent subIntent = Audio227226_PlaylistManager.createLoadIntent(this, "Audio227226_playlist.json");
						playIntent.putExtra("net.mivorio.dev540217.app699010.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), subIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(this, nextRequestId, playIntent, 0);

						if (pendingIntent != null) {
							if (this.audioCacheService != null) {
								// The boolean arguments are passed as given; with no bound service
								// the same request goes as a DOWNLOAD intent with autoplay on.
								this.audioCacheService.download(selectedItem.uri, false, true, pendingIntent);
							} else {
								intent = new Intent("net.mivorio.dev540217.app699010.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.mivorio.dev540217.app699010.extra.FROM_URI", selectedItem.uri);
								intent.putExtra("net.mivorio.dev540217.app699010.extra.AUTOPLAY", true);
								intent.putExtra("net.mivorio.dev540217.app699010.extra.AUTOPLAY_INTENT", pendingIntent);

								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							// Returns here after starting the download, so the default return at
							// the end is not reached.
							return true;

						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}

			break;
			// Plain download with autoplay off; only cacheable, non-live items are queued.
			case 12: // Download.

				if (this.playlist != null) {
					AudioItem selectedItem = this.playlist.getItem(trackIndex);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLive()) {

						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(selectedItem.uri);
						} else {
							intent = new Intent("net.mivorio.dev540217.app699010.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev540217.app699010.extra.FROM_URI", selectedItem.uri);
							intent.putExtra("net.mivorio.dev540217.app699010.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}

			break;

			case 13: // Cancel download.

				// Cancelling needs the bound cache service; without it nothing happens.
				if (this.playlist != null && audioCacheService != null) {
					AudioItem selectedItem = this.playlist.getItem(trackIndex);
					if (selectedItem != null) {

						audioCacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;


			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Pins the share action when enabled and keeps the refresh item only when needRefreshAction is
	 * set; a refresh started before the menu existed gets its spinner here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressRunning) {
				this.showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Shuffle items set the mode yet report unhandled, so the base class also sees them; repeat
	 * items do the same only when there is no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled = true;
		switch (itemId) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.share:
				String shareTitle = "";
				// Prefers the service's now-playing text and URI when prepared, then the local
				// current item, then the app name.
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
						shareTitle = this.getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isCacheable()) {
						if (shareTitle.length() > 0) {
							shareTitle += " ";
						}
						shareTitle += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareTitle = buildItemTitle(playlist.getCurrentItem());
				}

				// Fall back to the app title if there is nothing to share.
				if (shareTitle.length() == 0) {
					shareTitle = getString(R.string.listening_to, AppInfo.getAppName(Audio227226.this, themeColor));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareTitle);
				startActivity(sendIntent);


				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.refresh:
				// The list position is saved before the playlist is rebuilt.
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			default:
				handled = false;
				break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Checks the submenu entries that match the stored modes each time the menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Select the currently-active item.
		MenuItem subMenuHolder = menu.findItem(R.id.shuffle_mode);
		SubMenu subMenu = null;
		if (subMenuHolder != null) {
			subMenu = subMenuHolder.getSubMenu();
			if (subMenu != null) {
				MenuItem item = subMenu.findItem(getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		subMenuHolder = menu.findItem(R.id.repeat_mode);
		if (subMenuHolder != null) {
			subMenu = subMenuHolder.getSubMenu();
			if (subMenu != null) {
				int itemId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Group ids here match the cases in onContextItemSelected, and each entry's item id is the row
	 * index. The info entry needs a real item, and the ringtone entry also needs telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (this.playlist != null && this.playlist.isValidIndex(index)) {
			AudioItem item = this.playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			Intent intent;
			switch (v.getId()) {
				case R.id.play:
					if (audioService != null) {
						// The current index goes with the play action; without a playlist index 0
						// is sent.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;

						int index = 0;
						if (playlist != null) {
							index = playlist.getCurrentIndex();
						}
						intent = new Intent(audioService.getPlayAction(),
								null,
								this,
								audioService.getClass());
						intent.putExtra("net.mivorio.dev540217.app699010.extra.TRACK_INDEX", index);
						intent.putExtra("net.mivorio.dev540217.app699010.extra.PLAYER_TYPE", 0);
						startService(intent);
						getEventName();
						getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (audioService != null) {
						intent = new Intent(audioService.getPauseAction(),
								null,
								this,
								audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						intent = new Intent(audioService.getStopAction(),
								null,
								this,
								audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.prev:
					// When the service plays this playlist it moves; otherwise only the local
					// current index moves and the list is redrawn.
					if (this.isPlayingCurrentPlaylist()) {
						intent = new Intent(audioService.getPreviousAction(),
								null,
								this,
								audioService.getClass());
						startService(intent);

					} else {
						if (this.playlist != null) {

							// Note this won't do any good if activity is killed and comes back.
							this.playlist.previous();

							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				case R.id.next:
					if (this.isPlayingCurrentPlaylist()) {
						intent = new Intent(audioService.getNextAction(),
								null,
								this,
								audioService.getClass());
						startService(intent);

					} else {
						if (this.playlist != null) {

							// Note this won't do any good if activity is killed and comes back.
							this.playlist.next(Playlist.AdvanceReason.MANUAL);

							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;

				case R.id.indicator_shuffle:
					// Toggles between SEQUENTIAL and SHUFFLE with a toast for the new state.
					if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
						setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;

				case R.id.indicator_repeat:
					// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
					// own toast.
					final Playlist.RepeatMode mode = getRepeatMode();
					switch (mode) {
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
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the banner into the content ad layout after the base class has run.
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * -1 means no color was found. Only a found background color tints the controls, and the
	 * foreground color goes to applyToolbarColors, where -1 selects the theme default.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		// The control strip's background is changed only for a found colour, while the foreground
		// colour is always passed on.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(foregroundColor);
	}

	/**
	 * The normal icon color comes from the foreground color or the toolbar theme, and the accent color
	 * is derived from it. With -1 and no theme attribute, the previous normal color is kept.
	 */
	private void applyToolbarColors(int foregroundColor) {
		// The accent colour starts as the normal colour and is replaced by the toolbar theme's
		// secondary colour when that theme exists, with the normal colour as its fallback. Play,
		// pause, prev, next and the time and title texts take the normal colour; the two
		// indicators take the accent.
		int color = foregroundColor;

		if (foregroundColor == -1) {
			int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (attr != 0) {
				Context style = ThemeUtils.resolveTheme(this, attr);
				color = ThemeUtils.getPrimaryTextColor(style);
				this.normalIconColor = color;
			}
		} else {
			this.normalIconColor = color;
		}

		this.accentIconColor = this.normalIconColor;
		int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (attr != 0) {
			Context style = ThemeUtils.resolveTheme(this, attr);
			this.accentIconColor = ThemeUtils.getSecondaryColor(style, this.normalIconColor);
		}

		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(this.normalIconColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(this.normalIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.normalIconColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.normalIconColor);
		}
		view = (ImageView) findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(this.normalIconColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(this.normalIconColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(this.accentIconColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(this.accentIconColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.normalIconColor);
		}
	}

	/**
	 * Inflates the control strip before looking up its buttons, sets up the list, restores dialog
	 * and title state, then gets a playlist: loaded through the manager when expandable, or built
	 * at once from resources. When the manager is already loading, the result arrives later
	 * through PlaylistManagerReceiver.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		this.setToolbarTitle(R.string.Audio227226_activity_title);

		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps whatever id the inflated layout's root has.
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton  == null) {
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

		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}

		ImageButton next = (ImageButton) findViewById(R.id.next);
		if(next != null) {
			next.setOnClickListener(this);
	    }

		ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(indicatorShuffle != null) {
			indicatorShuffle.setOnClickListener(this);
	    }

		ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if(indicatorRepeat != null) {
			indicatorRepeat.setOnClickListener(this);
	    }

		recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		// The layout is expected to contain the list; a missing view would throw here.
		recyclerView.setHasFixedSize(true);

		this.layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(this.layoutManager);

		if (themeColor == -1) {
			themeColor = AppInfo.getAccentColor(this);
		}

		boolean dontRefresh = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// A restored track-info dialog or a pending fetch also lowers the load age limit to 0.
			dontRefresh = showingTrackInfo;
			// These keys pair with the ones written in onSaveInstanceState.
			this.lastBadUri = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				dontRefresh = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the launching intent asks for no autoplay.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		if (!Audio227226_PlaylistManager.isLoading(this)) {

			playlistExpandable = Playlist.isExpandable(this, R.array.Audio227226_track_types, R.array.Audio227226_track_files);

		if (playlistExpandable) {
				needRefreshAction = true;
			// 0 while a dialog is being restored, otherwise 86400000, which is 24 hours.
			loadPlaylist(showingTrackInfo || dontRefresh ? 0 : 86400000L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Audio227226/playlist_699010_540217_227226";
				builder = builder.fromResources(this, R.array.Audio227226_track_files, R.array.Audio227226_track_titles, R.array.Audio227226_track_descriptions, R.array.Audio227226_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.playlistMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();
			playlist = builder.build();
			this.refreshList();
			}
		} else {
			// Only a fresh start recomputes these; after recreation the saved values stand while
			// the manager works.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio227226_track_types, R.array.Audio227226_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio227226_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}
		// -1 selects the toolbar theme's colours until a swatch arrives.
		applyToolbarColors(-1);

	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}


	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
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
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio227226_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list position and the playback state each time the screen leaves the front.
		savePlaylistState();

		retainingInstance = false;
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
	public void onSaveInstanceState(Bundle outState) {
		// Every key written here is read back in onCreate; the scroll offset is read from the live
		// dialog so the restored dialog opens at the same place.
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", this.lastBadUri);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.progressRunning);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is retaining an instance; onPause resets the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
			// binds with a START intent and BIND_AUTO_CREATE, and serviceBinding stops a second
			// bind while one is already on its way.
			if (!serviceBound && !serviceBinding) {
				serviceBinding = true;
				Intent serviceIntent = new Intent("net.mivorio.dev540217.app699010.audio.action.START",
						null,
						this,
						AudioService.class);
				serviceIntent.putExtra("net.mivorio.dev540217.app699010.extra.PLAYER_TYPE", 0);
				bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			}

		// Each receiver is registered once, through LocalBroadcastManager, so it only hears
		// broadcasts sent inside this app's process.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev540217.app699010.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev540217.app699010.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev540217.app699010.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev540217.app699010.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev540217.app699010.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev540217.app699010.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev540217.app699010.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev540217.app699010.Audio227226.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev540217.app699010.Audio227226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev540217.app699010.Audio227226.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev540217.app699010.Audio227226.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev540217.app699010.Audio227226.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Brings the controls in line with the service, which may already be bound.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable list is saved unless a save is already running.
		if (this.playlistExpandable && !Audio227226_PlaylistManager.isSaving(this)) {
			this.savePlaylist();
		}
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		// Unbind, but leave the service running.
		if (serviceBound || serviceBinding) {
			// Unbinding drops this screen's connection; a service also started with startService
			// keeps running.
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}


		// Forget the views.
		this.trackTitleView = null;
		// Views are forgotten so the next lookups fetch them again from the current layout.
		this.seekBar = null;

		// Also clears progressRunning, so a restart does not bring back a stale spinner.
		this.hideRefreshProgress();

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// An expanded list is expanded again, and a saved one is reloaded within 24 hours.
		if (this.playlistExpandable) {
			AdManager.resume();

			PlaylistStatus status = Audio227226_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}

	}

	private void savePlaylistState() {

		if (layoutManager != null) {
			// The first fully visible row is saved, or 0 when none is; refreshList scrolls back to
			// it.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						// The playback state name and the current index are saved with the
						// position, and commit writes them synchronously.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Static, so it holds the activity only through its owner field. onError records the URL for
	 * the two page errors, so it is not fetched again, and other codes are ignored; onResult shows
	 * the info through showTrackInfo.
	 */
	static final class TrackInfoResultListener implements LiveMetadataTask.ResultListener {
		final Audio227226 owner;
		final AudioItem item;

		@Override
		final public void onError(String uri, int code) {
			switch (code) {
				case LiveMetadataTask.ERROR_NOT_STATUS:
				case LiveMetadataTask.ERROR_NO_PAGE: owner.lastBadUri = uri; break;
			}
		}

		@Override
		final public void onResult(StreamInfo streamInfo) {
			owner.showTrackInfo(item, streamInfo);
		}

		TrackInfoResultListener(Audio227226 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}
	}

	/**
	 * Fills the dialog from tag data with the playlist's own title and description; a null result
	 * clears artist, album and year.
	 */
	static final class TrackInfoCallback implements TrackInfoListener {
		final Audio227226 owner;
		final AudioItem item;

		@Override
		final public void onTrackInfo(TrackInfo trackInfo) {
			owner.removeDialog(GETTING_INFO_DIALOG);
			owner.infoTask = null;
			owner.pendingItem = null;
			owner.trackInfoTitle = item.title;
			if (trackInfo != null) {
				owner.trackInfoArtist = trackInfo.artist;
				owner.trackInfoAlbum = trackInfo.album;
				owner.trackInfoYear = trackInfo.year;
			}
			else {
				owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
			}
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.trackInfoScrollY = 0;
			owner.showingTrackInfo = true;
			owner.showDialog(TRACK_INFO_DIALOG);
		}

		TrackInfoCallback(Audio227226 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}
	}

	/**
	 * Shows only the item's own title and description, with every tag field and the stream block
	 * cleared.
	 */
	static final class ShowTrackInfoTask implements Runnable {
		final Audio227226 owner;
		final AudioItem item;

		@Override
		final public void run() {
			owner.removeDialog(GETTING_INFO_DIALOG);
			owner.infoTask = null;
			owner.pendingItem = null;
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.trackInfoScrollY = 0;
			owner.showingTrackInfo = true;
			owner.showDialog(TRACK_INFO_DIALOG);
		}

		ShowTrackInfoTask(Audio227226 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}
	}

	/**
	 * Removes the spinner and reports with a long toast that no track info could be read.
	 */
	static final class TrackInfoErrorTask implements Runnable {
		final Audio227226 owner;

		@Override
		final public void run() {
			owner.removeDialog(GETTING_INFO_DIALOG);
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

		TrackInfoErrorTask(Audio227226 owner) {
			this.owner = owner;
		}
	}
}
