/*
 * Drives a playlist screen: a RecyclerView of audio tracks with play, pause, previous, next,
 * shuffle, repeat and a seek bar, all acting on a bound AudioService. The playlist is either built
 * at once from resource arrays or requested from the Audio227225_PlaylistManager service, whose
 * LOAD, EXPAND and SAVE results come back as local broadcasts and reach the player through
 * syncServicePlaylist. onStart binds the player and registers three receivers that onStop
 * unregisters, and AudioServiceReceiver and progressRunnable keep the title, times and seek bar in
 * step. Context-menu rows drive cache downloads, a track-info dialog and a permission chain for
 * setting a track as a system sound.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Passes itself to PlaylistAdapter in refreshList as the click listener and the context-menu
 * builder, so row taps arrive in onItemClick and long presses in onCreateItemContextMenu.
 */
public class Audio227225
		extends MivorioActivity
		implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ItemContextMenuListener {

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Registered in onStart on the local broadcast manager for the five player actions, and
	 * removed in onStop, so it only runs while the activity is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context,
				Intent intent) {
			String action = intent.getAction();

			// isPlayingPlaylist is true only when the service's playlist is the one shown here, so
			// broadcasts about another list's playback never touch these controls.
			if (!isPlayingPlaylist()) {
				return;
			}
			
			// The STATE extra must be the name of a PlaybackState constant, because Enum.valueOf
			// throws on a null or unknown name.
			if ("net.mivorio.dev540217.app699010.broadcast.STATE_CHANGED".equals(action)) {
				
				String state = intent.getStringExtra("net.mivorio.dev540217.app699010.extra.STATE");
				intent.getIntExtra("net.mivorio.dev540217.app699010.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Stopped:
						// seekBar is cleared in onStop and replaced in refreshPlaybackUi, so it is
						// looked up again here before being reset to the start.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseVisibility(false);
						stopTitleBlink();
						// Leaves the no-track message in place but blanks any other title, so a
						// stopped player shows either that message or nothing.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Preparing:
						// While preparing, the service can already report the text of the track it
						// is about to play, so the title updates before playback begins.
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseVisibility(true);
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						// refreshPlaybackUi reloads duration, position and title from the service
						// and, since the service is now playing, schedules progressRunnable to
						// tick every second.
						refreshPlaybackUi();
						updatePlayPauseVisibility(true);
						stopTitleBlink();
						break;
					case Paused:
						updatePlayPauseVisibility(false);
						// Pausing blinks the time view until another state stops it.
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					default:
						break;
				}
				// Every state change redraws all rows, so the row markers for the current track
				// follow the new state.
				RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
				if (recyclerViewAdapter != null) {
					recyclerViewAdapter.notifyDataSetChanged();
				}

			} else if ("net.mivorio.dev540217.app699010.broadcast.POSITION_CHANGED".equals(action)) {
				// The SEEK_POSITION extra uses the same scale as getDuration, which
				// refreshPlaybackUi sets as the seek bar's maximum; a missing extra reads as 0.
				if (seekBar != null) {
					int position = intent.getIntExtra("net.mivorio.dev540217.app699010.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("net.mivorio.dev540217.app699010.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("net.mivorio.dev540217.app699010.extra.NOW_PLAYING_TEXT");
				// A null or empty text shows the no-track string. When the service is stopped and
				// the title is not already that string, the text is replaced by an empty one,
				// matching the Stopped branch above.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("net.mivorio.dev540217.app699010.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("net.mivorio.dev540217.app699010.broadcast.ERROR".equals(action)) {
				// Shows the service's error text in the title slot; a broadcast without a message
				// is ignored and the title stays as it was.
				String error = intent.getStringExtra("net.mivorio.dev540217.app699010.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Registered in onStart and unregistered in onStop for the two results that SetRingtoneService
	 * broadcasts after setAudioAsSound starts it.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context,
				Intent intent) {
			String action = intent.getAction();

			if ("net.mivorio.dev540217.app699010.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("net.mivorio.dev540217.app699010.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Receives the results of the requests made by startPlaylistLoad, startPlaylistExpand and
	 * savePlaylistFile. The playlist itself is not in the intent: it is read from the static
	 * Audio227225_PlaylistManager.getCurrentPlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context,
				Intent intent) {
			String action = intent.getAction();

			if ("net.mivorio.dev540217.app699010.Audio227225.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Because && binds tighter than ||, sameList becomes false when there is no
				// service or when the service holds a playlist that is not this one; a service
				// with no playlist leaves it true.
				boolean sameList = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					sameList = false;
				}
				// The modes are read from preferences before the swap so the loaded playlist keeps
				// the user's current shuffle and repeat choice rather than whatever the file
				// stored.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio227225_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;
					// When the service already has a list, syncServicePlaylist keeps its current
					// track selected in the new playlist before handing the playlist over.
					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Persist the loaded playlist again.
					savePlaylistFile();

					// sameList is true only with a bound service, so the audioService dereference
					// here cannot be reached while it is null.
					if (sameList) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					// Reloads the controls for the new list object, since isPlayingPlaylist now
					// compares against it.
					refreshPlaybackUi();

					// A paused player loses its blink when the controls refresh, so it is
					// restarted here just as onServiceConnected does.
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("net.mivorio.dev540217.app699010.Audio227225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the list is rebuilt from the resource arrays by an
				// EXPAND request, which also saves its result.
				startPlaylistExpand();
			} else if ("net.mivorio.dev540217.app699010.Audio227225.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same hand-over as PLAYLIST_LOADED, but without another save because
				// startPlaylistExpand already asked the manager to save after expanding.
				boolean sameList = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					sameList = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio227225_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (sameList) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The refresh spinner started by startPlaylistExpand is stopped even when the
				// manager delivered no playlist.
				stopRefreshSpinner();

			} else if ("net.mivorio.dev540217.app699010.Audio227225.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("net.mivorio.dev540217.app699010.Audio227225.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The STATUS extra must name a PlaylistStatus constant. Only a failed
					// expansion changes the screen, by stopping the spinner that the expansion
					// started.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Background pass that reconciles the cache service's records with the files on disk and with
	 * the player's current item. It reads fields through `activity`, which must be set before
	 * execute; onStop cancels it through cacheSyncTask.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		Audio227225 activity;

		@Override
		protected Boolean doInBackground(Void... params) {
			// Set when any record was changed, so onPostExecute knows whether the list needs
			// redrawing.
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean isTrackDownloaded;
				CacheItem.CacheState state;

				// With caching disabled every file check below fails, so each cached record is
				// unmarked and each DOWNLOADED record is reset to NONE.
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isQueueEnabled();

				// Mark the current item with its playback state and check which cached files still exist.
				boolean samePlaylist = false;
				AudioItem item = null;
				if (activity.audioService != null) {
					// When this list is not the service's, AudioItem.empty() is used as the
					// current item, so no row matches it.
					samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					item = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int viewCount = activity.playlist.size();
					for (int i = 0; i < viewCount; i++) {
						// Checked once per row so cancel(true) from onStop ends the loop at the
						// next item instead of after the whole list.
						if (isCancelled()) {
							break;
						}

						AudioItem viewItem = activity.playlist.getItem(i);
						if (viewItem != null) {
							String uri = viewItem.uri;
							boolean itemIsCurrent = viewItem.isSameAs(item);

							// Only URIs the cache service already knows are reconciled; other rows
							// are left as they are.
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.cached) {

									isTrackDownloaded = false;
									if (cacheEnabled) {
										if (activity.audioCacheService != null) {
											String path = cacheItem.fileName;
											if (path != null && path.length() > 0) {
												// A record counts as downloaded only if it has a
												// non-empty fileName and getFilePath(fileName)
												// exists on disk; for example, a cached record whose
												// file was deleted is unmarked and sets changed.
												if (new File(activity.audioCacheService.getFilePath(path)).exists()) {
													isTrackDownloaded = true;
												}
											}
										}
									}

									if (!isTrackDownloaded) {
										activity.audioCacheService.setCached(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

									isTrackDownloaded = false;
									if (cacheEnabled) {
										if (activity.audioCacheService != null) {
											String path = cacheItem.fileName;
											if (path != null && path.length() > 0) {
												if (new File(activity.audioCacheService.getFilePath(path)).exists()) {
													isTrackDownloaded = true;
												}
											}
										}
									}

									if (isTrackDownloaded) {
										activity.audioCacheService.setCached(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								state = cacheItem.state;

								// With the download queue enabled, QUEUED records are handed to
								// enqueueDownload again, but only for cacheable tracks that are
								// not live streams.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (viewItem.isCacheable() && !viewItem.type.isLive()) {
										activity.audioCacheService.enqueueDownload(viewItem.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// A row still marked PLAYING or STREAMING that is not the
									// service's current track of this list is set to STOPPED.
									if (!samePlaylist || !itemIsCurrent) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The service's current track receives STREAMING or PLAYING while it
							// plays, and PAUSED while paused; a stopped player leaves the record
							// as it is.
							if (samePlaylist && itemIsCurrent) {

								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a player service only the file checks run, and no playback marks are
					// set.
					int viewCount = activity.playlist.size();
					for (int i = 0; i < viewCount; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem viewItem = activity.playlist.getItem(i);
						if (viewItem != null) {
							String uri = viewItem.uri;

							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.cached) {

									isTrackDownloaded = false;
									if (cacheEnabled) {
										if (activity.audioCacheService != null) {
											String path = cacheItem.fileName;
											if (path != null && path.length() > 0) {
												if (new File(activity.audioCacheService.getFilePath(path)).exists()) {
													isTrackDownloaded = true;
												}
											}
										}
									}

									if (!isTrackDownloaded) {
										activity.audioCacheService.setCached(uri, false);
									} else {
										// The file still exists, so nothing changed and the
										// changed flag below is skipped.
										continue;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

									isTrackDownloaded = false;
									if (cacheEnabled) {
										if (activity.audioCacheService != null) {
											String path = cacheItem.fileName;
											if (path != null && path.length() > 0) {
												if (new File(activity.audioCacheService.getFilePath(path)).exists()) {
													isTrackDownloaded = true;
												}
											}
										}
									}

									if (isTrackDownloaded) {
										activity.audioCacheService.setCached(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								} else {
									// Records that are neither cached nor DOWNLOADED are left
									// untouched in this branch.
									continue;
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * Runs on the main thread; the list is redrawn only when the background pass changed a
		 * record and the task was not cancelled.
		 */
		@Override
		protected void onPostExecute(Boolean changed) {
			if (!isCancelled()) {
				if (changed && activity.recyclerView != null) {
					RecyclerView.Adapter recyclerViewAdapter = activity.recyclerView.getAdapter();
					if (recyclerViewAdapter != null) {
						recyclerViewAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	
	private static boolean enabled = true;

	/**
	 * One checker shared by every instance, used by isParentReachable.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private LocalBroadcastManager localBroadcastManager;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioCacheInterface cacheInterface;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing. It is saved as
	 * "StatusText" and compared with the no-track string to decide whether the title may be
	 * blanked or replaced.
	 */
	String statusText;

	/**
	 * True while dialog 2 (track info) is meant to be shown. It is saved across recreation and
	 * cleared by the dialog's OK button and cancel.
	 */
	boolean showingTrackInfo;
	/**
	 * The trackInfo* strings hold the rows of dialog 2. They are filled by applyStreamInfo or the
	 * metadata listeners, read in onPrepareDialog, and saved in onSaveInstanceState.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the track-info view, captured on save and applied again in onPrepareDialog
	 * so a recreated dialog opens where the user left it.
	 */
	int trackInfoScrollY;
	/**
	 * Track whose details are being fetched while dialog 3 is up. It is parcelled as
	 * "GettingTrackInfo", and in onCreate it sets pendingRestored.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata fetch, kept so that cancelling dialog 3 or destroying the activity can
	 * cancel it.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Written by TrackInfoResultListener.onError and read by differsFromLastBadUri; volatile makes
	 * each write visible to any thread that reads it. Saved under "LastBad7Html".
	 */
	volatile String lastBadUri;
	/**
	 * -1 means no sound-setting request in progress. It holds the context-menu group (1 ringtone,
	 * 2 notification, 3 alarm), which is also used as the permission request code.
	 * permissionItemIndex holds the playlist position of the chosen track.
	 */
	private int pendingRequestCode = -1;
	private int permissionItemIndex = -1;

	/**
	 * Set from Playlist.isExpandable on the track resource arrays. It chooses between a manager
	 * load and a static build in onCreate, and enables the save in onStop and the reload in
	 * onRestart.
	 */
	private boolean playlistExpandable;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Set in playerConnection.onServiceConnected and cleared in onDestroy; null whenever the
	 * player isn't bound yet.
	 */
	private AudioService audioService;
	/**
	 * Set when cacheConnection connects. Every use falls back to sending an intent to
	 * AudioCacheService, or skips the action, while it is null.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * The list shown in the RecyclerView. It may be replaced by the service's own instance in
	 * onServiceConnected or by a manager broadcast.
	 */
	private Playlist playlist;

	private boolean autoPlayPending;
	private boolean retainedInstance;
	protected RecyclerView recyclerView;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * A single Toast reused by showToast, so a quick run of mode changes replaces the message on
	 * screen instead of queueing several toasts.
	 */
	private Toast toast = null;
	private int toolbarColor;
	private int tintColor = -536870913;
	private int dimTintColor = -536870913;

	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives. onStart binds only when neither is set, and onStop unbinds when either is.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * The menu flags gate both building the context-menu rows and acting on them. Ringtone,
	 * notification and alarm start false, so those rows stay hidden until a flag is changed.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareMenuVisible = true;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null when needRefreshAction
	 * removed it; the spinner methods check it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the menu existed. onCreateOptionsMenu starts the
	 * spinner then; saved as "StartProgressWhenActionReady".
	 */
	private boolean refreshSpinnerActive;
	/**
	 * Whether the options menu keeps the refresh item; it is true only for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * -1 means the accent color has not been read yet; onCreate fills it from
	 * AppInfo.getAccentColor.
	 */
	int accentColor = -1;

	/**
	 * Looked up on first use and cached. onStop clears trackTitleView and seekBar, and playTrack
	 * clears trackTitleView, so the next use looks them up again.
	 */
	private TextView trackTitleView, currentTimeView, totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton, pauseButton;
	
	/**
	 * Flipped on each blink tick, so the current-time view alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted from the metadata
	 * callbacks run on the UI thread where the dialogs may be changed.
	 */
	private final Handler handler = new Handler();

	private int lastRotation = -1;
	private View trackInfoView;

	/**
	 * Track index from the "AutoPlayTrack" intent extra, -1 for none. It is played once, by
	 * whichever of refreshList and onServiceConnected finds both the list and the service ready,
	 * and then reset.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Used by savePlaybackPosition to read the first fully visible row and by refreshList to
	 * scroll back to it.
	 */
	protected LinearLayoutManager layoutManager;

	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			// The binder carries a reference to the service; get() may return null, which is why
			// audioService is checked before use below.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			// The controls are refreshed at once so a bind during playback shows the live position
			// and the right play or pause button.
			refreshPlaybackUi();

			if (audioService != null) {
				if (isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			// An empty service receives this list without auto-play. A service holding this same
			// list gives its own instance to the activity and the adapter, so rows show its
			// current index and state. A service busy with another list is left alone.
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(serviceList)) {
					playlist = serviceList;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
					if (recyclerViewAdapter != null) {
						((PlaylistAdapter) recyclerViewAdapter).setPlaylist(serviceList);
					}
				}
				if (autoPlayTrack >= 0) {
					// As in refreshList, it never starts over something already playing.
					if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
						// Example: autoPlayTrack 2 and a stopped service plays track 2; a service
						// paused on this same list keeps its pause and the request is dropped.
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// The icons are redrawn after binding, so they reflect the saved modes against the
			// newly connected service.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps the old reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			ServiceBinder binder = (ServiceBinder) service;
			// The cache service is told which data file to use and to preload this screen's own
			// cache file as soon as it connects.
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Audio227225_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Clears the flag and cacheInterface; audioCacheService keeps its reference.
			cacheServiceBound = false;
			cacheInterface = null;
		}
	};

	private boolean cacheServiceBound;

	/**
	 * Each tick toggles the current-time view; the blink starts when the player pauses and stops
	 * in stopTitleBlink.
	 */
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Builds the share text. Example: title "Song", album "A", no artist and year "1999" give
	 * "Song (A, 1999)"; a cacheable item then gets " " plus its uri. With no title only the uri is
	 * used, and the result is always wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem currentItem) {
		String text = "";
		if (currentItem != null) {

			String title = currentItem.title;
			if (title != null && title.length() > 0) {
				String album = currentItem.album;
				String artist = currentItem.artist;
				String year = currentItem.year;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveAlbum || haveArtist || haveYear) {
					title += " (";
					if (haveAlbum) {
						title += album;
						if (haveArtist) {
							title += ", " + artist;
						}
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveArtist) {
						title += artist;
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveYear) {
						title += year;
					}
					title += ")";
				}
				if (currentItem.isCacheable()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += currentItem.uri;
				}
				text = title;
			} else {
				String uri = currentItem.uri;
				if (uri != null && uri.length() > 0) {
					text = currentItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Called from TrackInfoResultListener.onResult, so the dialog work is posted to the handler:
	 * the busy dialog 3 is removed and dialog 2 is shown with the stream details.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					applyStreamInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					differsFromLastBadUri(item.uri);
				}
			});
		}
	}

	/**
	 * Fills the dialog 2 fields for a live stream. StreamInfo.empty() is compared by reference, so
	 * only that exact instance counts as no information.
	 */
	private void applyStreamInfo(AudioItem item, StreamInfo info) {
		String shoutcastText;
		if (info != null && info != StreamInfo.empty()) {
			String separator = System.getProperty("line.separator");
			// Example: item title "Radio" and song "Tune" give "Radio", two line separators, then
			// "Tune"; an empty song title leaves just "Radio".
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
			// Five lines: online or offline, current and unique listeners, peak listeners, maximum
			// listeners and bitrate, each taken from the StreamInfo counters.
			shoutcastText = new StringBuilder()
					.append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Live streams have no artist, album or year here, so those rows are blanked and
		// onPrepareDialog hides them.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Hands newPlaylist to the service. If the service's list differs from this one and is not the
	 * same playlist, it returns without touching the service; for the same playlist it keeps the
	 * service's current track selected and copies the playback state.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.sync();
				// matches is checked against the playlist field, which the callers have already
				// set to newPlaylist.
				if (!current.matches(playlist)) {
					if (!current.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Keep the track that the service is playing selected in the new playlist.
					int index = current.getCurrentIndex();
					// The stored index is trusted only if it still points at the service's current
					// item; otherwise the item is searched by identity, then by uri. Example:
					// index 3 holding another item is replaced by the item's new position, or by
					// -1 if absent.
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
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
					// An index of -1 fails isValidIndex, so newPlaylist keeps its own current
					// index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			// Reached with no service list, with a matching list, or with the same playlist;
			// startIndex is reset to 0 every time the list is handed over, as elsewhere in this
			// class.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio227225_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Maps the three RingtoneManager types to display names for the error toasts; any other value
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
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
	protected boolean isParentReachable() {
		// Uses the shared static parentChecker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void onActivityResult(int requestCode,
			int resultCode,
			Intent data) {
		// 50 is the request code requestWriteSettingsPermission uses for the system write-settings
		// screen. The result code is ignored; only whether the permission is now held matters.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// With the permission granted, the saved group and position continue to the
				// storage-permission step; a refusal clears the pending request.
				if (pendingRequestCode != -1 && permissionItemIndex != -1) {
					requestStoragePermissionForSound(pendingRequestCode, permissionItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				permissionItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the control bar; buttons are matched by view id, so any view that shares one of
	 * these ids triggers the same action.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
				
					// Set the playlist on the service and play the current track.
					audioService.setPlaylist(playlist);
					// The play intent carries the playlist's current index, or 0 without a
					// playlist, so the service starts from the selected row.
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("net.mivorio.dev540217.app699010.extra.TRACK_INDEX", playlist != null? playlist.getCurrentIndex() : 0);
					intent.putExtra("net.mivorio.dev540217.app699010.extra.PLAYER_TYPE", 0);
					startService(intent);
					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service is playing this list, previous and next go to the service.
				// Otherwise only this list's selection moves and the rows are redrawn, without
				// starting playback.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
						if (recyclerViewAdapter != null) {
							recyclerViewAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
						if (recyclerViewAdapter != null) {
							recyclerViewAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// The button toggles between SEQUENTIAL and SHUFFLE, showing a toast for the new
				// state.
				if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
					setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				switch (getRepeatMode()) {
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
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the playlist position and the group id selects the action; an id of -1
		// and unknown groups go to the superclass.
		int identifier = item.getItemId();
		if (identifier == -1) {
			return super.onContextItemSelected(item);
		}
		AudioItem audioItem = null;
		switch (item.getGroupId()) {
			// Groups 1 to 3 need write-settings permission first and storage permission second;
			// each step stores the group and position so the chain can resume after a system
			// screen.
			case 1:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionForSound(1, identifier);
					} else {
						requestWriteSettingsPermission(1, identifier);
					}
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionForSound(2, identifier);
					} else {
						requestWriteSettingsPermission(2, identifier);
					}
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionForSound(3, identifier);
					} else {
						requestWriteSettingsPermission(3, identifier);
					}
				}
				break;
			case 4:
				// The intent stays null on any error, so no chooser starts and a toast explains
				// the failure instead.
				if (shareMenuEnabled) {
					Intent intent = null;
					if (playlist != null) {
						audioItem = playlist.getItem(identifier);
						if (audioItem != null) {
							String text = buildNowPlayingText(audioItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6:
				// Group 6 only remembers the item and shows the busy dialog 3; onPrepareDialog
				// starts the actual metadata fetch.
				if (playlist != null) {
					audioItem = playlist.getItem(identifier);
					if (audioItem != null) {
						audioItem.type.isLive();
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					audioItem = playlist.getItem(identifier);
					if (audioItem != null) {
						if (audioItem.isCacheable() && !audioItem.type.isLive()) {
							// IdGenerator supplies distinct request codes, because PendingIntents
							// with equal intents and equal request codes would be reused rather
							// than created anew.
							int requestId = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String title = audioItem.title;

							// Intent that plays the track once it has been downloaded.
							Intent trackIntent = new Intent("net.mivorio.dev540217.app699010.audio.action.PLAY", null, this, AudioService.class);
							trackIntent.putExtra("net.mivorio.dev540217.app699010.extra.TRACK_INDEX", identifier);
							trackIntent.putExtra("net.mivorio.dev540217.app699010.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								trackIntent.putExtra("net.mivorio.dev540217.app699010.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							trackIntent.putExtra("net.mivorio.dev540217.app699010.extra.PLAYLIST_MANAGER_PREFIX", Audio227225_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								trackIntent.putExtra("net.mivorio.dev540217.app699010.extra.TITLE", title);
							}

							// The download carries a second PendingIntent that reloads the saved
							// playlist file, nested inside the play intent.
							Intent playlistIntent = Audio227225_PlaylistManager.createLoadIntent(this, "Audio227225_playlist.json");
							PendingIntent playlistPendingIntent = PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0);
							trackIntent.putExtra("net.mivorio.dev540217.app699010.extra.PLAYLIST_LOAD_INTENT", playlistPendingIntent);

							// The play intent is wrapped so the cache service can start playback
							// of this track once the download finishes.
							PendingIntent pendingIntent = PendingIntent.getService(this, requestId, trackIntent, 0);
							if (pendingIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false, true, pendingIntent);
								} else {
									// Without a bound cache service the same download is requested
									// by intent, with AUTOPLAY true and the play intent attached.
									Intent intent = new Intent("net.mivorio.dev540217.app699010.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("net.mivorio.dev540217.app699010.extra.FROM_URI", audioItem.uri);
									intent.putExtra("net.mivorio.dev540217.app699010.extra.AUTOPLAY", true);
									intent.putExtra("net.mivorio.dev540217.app699010.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}
								analyticsEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					audioItem = playlist.getItem(identifier);
					// Group 12 queues a download without autoplay, again only for cacheable tracks
					// that are not live streams.
					if (audioItem != null) {
						if (audioItem.isCacheable() && !audioItem.type.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(audioItem.uri);
							} else {
								Intent intent = new Intent("net.mivorio.dev540217.app699010.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.mivorio.dev540217.app699010.extra.FROM_URI", audioItem.uri);
								intent.putExtra("net.mivorio.dev540217.app699010.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; without it the selection does nothing.
				if (playlist != null && audioCacheService != null) {
					audioItem = playlist.getItem(identifier);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				// Groups 14 and 15 both start the chosen row through playTrack.
				playTrack(identifier);
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause and stop act only when the row is the current track of the list the
				// service is playing, so they never affect another list.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(identifier)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(identifier)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 18:
				if (audioService != null && playlist != null) {
					boolean refresh = false;
					// Restarting the current track also seeks the player to 0. For any other row
					// only the stored cache progress, keyed by getItemKey, is reset.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(identifier)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.updateProgress(playlist.getItemKey(identifier), 0);
						}
						refresh = true;
					} else if (audioCacheService != null) {
						audioCacheService.updateProgress(playlist.getItemKey(identifier), 0);
						refresh = true;
					}
					if (refresh) {
						RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
						if (recyclerViewAdapter != null) {
							recyclerViewAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					audioItem = playlist.getItem(identifier);
					if (audioItem != null) {
						if (audioCacheService != null) {
							// Deletes the cached copy through the bound service, or by a DELETE
							// intent when it is not bound.
							audioCacheService.deleteItem(audioItem.uri);
						} else {
							Intent intent = new Intent("net.mivorio.dev540217.app699010.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev540217.app699010.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio227225_activity_title);
		
		// The control bar is inflated before the buttons are looked up, because those buttons live
		// in the music_controls layout.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated view keeps the id from its own layout.
			viewStub.setInflatedId(View.NO_ID);
			// inflate() returns the new view; when it returns none the stub is hidden instead.
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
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

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size lets RecyclerView skip relayout of itself when the adapter contents change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AppInfo.getAccentColor(this);
		}

		// pendingRestored is true when a track-info dialog was showing or a fetch was in progress;
		// it selects a maximum playlist age of 0 instead of 86400000 ms (24 hours).
		boolean pendingRestored = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingRestored = showingTrackInfo;
			// Keys here must match those written in onSaveInstanceState.
			lastBadUri = savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				pendingRestored = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshSpinnerActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no auto-play request.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// While the manager is loading or expanding no new request is sent; its result will arrive
		// through PlaylistManagerReceiver.
		if (Audio227225_PlaylistManager.isLoading(this)) {
			//
			// Manager is expanding or loading, so use active playlist.
			//
			if (savedInstanceState == null) {
				// Computed only on a fresh start; a recreated activity keeps the flags restored
				// from the bundle.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio227225_track_types, R.array.Audio227225_track_files);
			}
			if (Audio227225_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		} else {
			//
			// Playlist is not loading: load an expandable playlist, or build a static one.
			//
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio227225_track_types, R.array.Audio227225_track_files);
			// Expandable playlists are loaded from the saved file, accepting one up to the chosen
			// age; otherwise the list is built at once from the resource arrays.
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMillis = 0L;
				if (!showingTrackInfo && !pendingRestored) {
					maxAgeMillis = 86400000L;
				}
				startPlaylistLoad(maxAgeMillis);
			} else {
				// The static list uses the same folder and id as startPlaylistExpand, with modes
				// taken from preferences.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Audio227225/playlist_699010_540217_227225";
				builder = builder.fromResources(this, R.array.Audio227225_track_files, R.array.Audio227225_track_titles, R.array.Audio227225_track_descriptions, R.array.Audio227225_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.playlistMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 tells applyAccentColors to take the tint from the toolbar theme.
		applyAccentColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it each
				// time dialog 2 is shown.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					// Both closing paths clear showingTrackInfo, so the dialog isn't shown again
					// after recreation.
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

		case 3:
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);

			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the busy dialog stops the fetch and removes dialog 3, so the next
					// showDialog(3) creates a fresh dialog and onPrepareDialog runs again.
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			return dialog;
	}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// When visible, the share item is always shown on the toolbar with its icon; otherwise it
		// is removed.
		if (shareMenuVisible) {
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

		// The refresh item is kept only when needRefreshAction is set; a spinner requested before
		// the menu existed is started now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinnerActive) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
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
		// Cancelling the fetch on destroy stops its callback from posting dialog work for an
		// activity that is going away.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// This item only shows a toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				// The scroll position is saved before expanding, so refreshList can restore it
				// when the new list arrives.
				savePlaybackPosition();
				startPlaylistExpand();
				analyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.share:
				String text = "";
				// Prefers the service's now-playing text plus the uri of a cacheable track, then
				// the selected row of this list, and finally the app name.
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0) { 
						if (!title.equals(getString(R.string.no_track))) {
							text = getString(R.string.listening_to, title);
						}
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (audioItem.isCacheable()) {
							if (text.length() > 0) {
								text += " ";
							}
							text += audioItem.uri;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					text = buildNowPlayingText(audioItem);
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				handled = true;
				break;

			case R.id.shuffle_mode_on:
				// The shuffle items leave handled false, so the superclass also receives them.
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			// Sends a stop to the player whether or not it is playing this list.
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;

			default:
				break;
		}
		return handled ? handled : super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {

		super.onPause();
		// The visible row is saved on every pause so the next refreshList can scroll back to it.
		savePlaybackPosition();
		retainedInstance = false;
	}

	@Override
	public void onCreateItemContextMenu(
			ContextMenu menu, int position) {
		// Rows are added only for valid positions, with the position as the item id;
		// onContextItemSelected reads it back from there.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// The ringtone row also needs telephony, since setAudioAsSound refuses a ringtone
			// without it.
			if (ringtoneMenuEnabled 
					&& hasTelephony()
				) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
						menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id,
			Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Fills dialog 2 from the trackInfo* fields. Each optional row (artist, album,
				// year, stream, description) shows its heading, divider and text only when the
				// text is non-empty.
				if (showingTrackInfo && trackInfoView != null) {

					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						} else {
							// An empty or null title still shows a placeholder, since the title
							// row is never hidden.
							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View view = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
		}
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
	}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					view = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					
					heading = trackInfoView.findViewById(R.id.year_heading);
					view = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					view = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					
					heading = trackInfoView.findViewById(R.id.description_heading);
					view = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
		}
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Scrolling is posted so it runs after the dialog has been laid
								// out; a scroll made before layout could land at 0.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
	}
					}
				}
			break;
			
			case 3:
				final AudioItem item = pendingItem;
				if (item != null) {
					// Live streams read status data from the stream address; other tracks read
					// tags from the asset or file.
					if (item.type.isLive()) {
						// A live URI equal to lastBadUri skips the network lookup and shows empty
						// stream info.
						if (differsFromLastBadUri(item.uri)) {
								// pendingItem is set again, since a restored activity reaches this
								// point with the item from the saved bundle.
								pendingItem = item;
								// A failed status page is remembered in lastBadUri, so it isn't fetched again.
								TrackInfoTask task = new LiveMetadataTask(new TrackInfoResultListener(this, item));
								pendingTask = task;
								task.execute(new String[] { item.uri });
						} else {
							// For a uri already known to fail, the fetch is skipped and the dialog
							// shows empty stream info at once.
							showTrackInfo(item, StreamInfo.empty());
					}
				} else {

						pendingItem = item;
						TrackInfoTask task;
						// The listener runs when the fetch ends and posts to the handler, so the
						// dialog swap happens on the UI thread.
						TrackInfoListener listener = new TrackInfoListener() {

							@Override
							public void onTrackInfo(final TrackInfo metadata) {
									pendingTask = null;
									pendingItem = null;
										if (handler != null) {
										handler.post(new Runnable() {

											@Override
											public void run() {
												removeDialog(3);
												// With no metadata the dialog falls back to the
												// item's own title, artist, album and year.
												TrackInfo info = metadata != null ? metadata : new TrackInfo(item.title, item.artist, item.album, item.year);
												trackInfoTitle = info.title;
												trackInfoAlbum = info.album;
												trackInfoArtist = info.artist;
												trackInfoYear = info.year;
												trackInfoShoutcast = "";
												trackInfoDescription = item.description;
												trackInfoScrollY = 0;
												showingTrackInfo = true;
												showDialog(2);
											}
										});
									}
							}
						};
							if (item.isAsset()) {
								task = new AssetMetadataTask(listener);
								pendingTask = task;
								try {
									String uriText = item.uri;
									// A dialog restored after a turn is prepared before the
									// playlist has loaded again.
									String folder = playlist != null ? playlist.folder : "Audio227225/playlist_699010_540217_227225";
									// Asset path: folder "audio" and uri "a.mp3" give
									// "audio/a.mp3". A null or empty folder uses the uri alone.
									String path = folder != null && !"".equals(folder) ? folder + "/" + uriText : uriText;
									// openFd needs the asset to be stored uncompressed; failure to
									// open it ends in the catch below.
									task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
								} catch (IOException exception) {
									// On a failed open the pending state is dropped and the busy
									// dialog removed, so no info dialog appears.
									exception.printStackTrace();
									pendingTask = null;
									pendingItem = null;
									if (handler != null) {
										handler.post(new Runnable() {
					
											@Override
											public void run() {
												removeDialog(3);
								}
									});
								}
							}
							} else {
								// Non-asset tracks are read by uri through FileMetadataTask.
								task = new FileMetadataTask(listener);
								pendingTask = task;
								task.execute(new String[] { item.uri });
						}
					}
				} else {
					// Could be cancelled, or error
					if (handler != null) {
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
			}
		}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the current shuffle and repeat modes each time the
		// menu opens.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int id = (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on;
					item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int id;
				// Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
				switch (getRepeatMode()) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						id = R.id.repeat_mode_off;
						break;
				}
					item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode,//
			String[] permissions,//
			int[] grantResults) {
		// Request codes 1 to 3 are the context-menu groups. A grant applies the stored position
		// with the matching sound type; a denial only clears the pending state.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAsSound(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAsSound(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAsSound(permissionItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared in every case, so a later result cannot reuse an old
		// position.
		pendingRequestCode = -1;
		permissionItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// When returning to the screen, an EXPANDED status triggers another expansion and a SAVED
		// status a load accepting a file up to 86400000 ms (24 hours) old.
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio227225_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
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
		// Set when the activity is being recreated for a configuration change; onPause sets it
		// back to false.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only written while a fetch is pending, so onCreate's getParcelable yields null
		// otherwise.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadUri);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while dialog 2 is showing; otherwise
		// the key is absent and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerActive);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
		}

	@Override
	protected void onStart() {
		super.onStart();
		// Reads the player type from PodcastPreferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("net.mivorio.dev540217.app699010.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.mivorio.dev540217.app699010.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the player service if needed; the connection then arrives
			// in playerConnection.
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered once per start and set to null in onStop, so a later start
		// registers it again without duplicates.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev540217.app699010.broadcast.STATE_CHANGED");
			intentFilter.addAction("net.mivorio.dev540217.app699010.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("net.mivorio.dev540217.app699010.broadcast.POSITION_CHANGED");
			intentFilter.addAction("net.mivorio.dev540217.app699010.broadcast.TRACK_CHANGED");
			intentFilter.addAction("net.mivorio.dev540217.app699010.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev540217.app699010.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("net.mivorio.dev540217.app699010.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev540217.app699010.Audio227225.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("net.mivorio.dev540217.app699010.Audio227225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("net.mivorio.dev540217.app699010.Audio227225.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("net.mivorio.dev540217.app699010.Audio227225.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("net.mivorio.dev540217.app699010.Audio227225.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Refreshed again on start, since the service may have changed state while the activity
		// was stopped.
		refreshPlaybackUi();
		}
		
	/**
	 * Looks up the seek bar on every call. When the service plays this list it copies duration,
	 * position and title into the controls and wires seeking; otherwise it resets everything to
	 * the no-track state.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					// The maximum is the track duration, so progress values from the service and
					// from POSITION_CHANGED fit the same scale.
					seekBar.setMax(audioService.getDuration());

					// The title is taken from the service only when nothing else is shown yet or
					// the no-track message is shown, so a text set by a broadcast is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getCurrentPosition();
					String seekText;
					// A position or duration of -1 displays as 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						seekText = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						seekText = "0:00";
					}
					setCurrentTime(seekText);

					String durationText;
					int duration = audioService.getDuration();
					if (duration != -1) {
						durationText = TimeFormatter.format(duration);
					} else {
						durationText = "0:00";
					}
					setTotalTime(durationText);
					if (audioService.isPlaying()) {
						// The first tick is scheduled one second ahead; progressRunnable then
						// reschedules itself while the player keeps playing.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Only user drags seek, and only for this list; changes made in code by
						// setProgress have fromUser false.
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseVisibility(audioService.isPlaying());
			} else {
				// For another list or no service, the seek bar is disabled and title, times and
				// buttons are reset.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseVisibility(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();

				RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
				if (recyclerViewAdapter != null) {
					recyclerViewAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// An expandable playlist is saved on stop unless the manager is already saving it.
		if (playlistExpandable) {
			if (!Audio227225_PlaylistManager.isSaving(this)) {
				savePlaylistFile();
			}
		}
		
		// The cache pass is cancelled here because it reads activity fields from a background
		// thread.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding also covers a bind that is still in progress, and both flags are cleared so
		// onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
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

		// Cached views are cleared so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
		}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		// -1 means the toolbar swatch gave no background; the control bar then keeps its current
		// color.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyAccentColors(foregroundColor);
	}

	/**
	 * With -1 the tint is the primary text color of the toolbar theme; otherwise the given color
	 * is used. The shuffle and repeat buttons use a dimmer secondary color derived from that tint,
	 * the rest use the full tint.
	 */
	private void applyAccentColors(int foregroundColor) {
		if (foregroundColor == -1) {
			int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme); 
			if (resId != 0) {				
				tintColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, resId));
			}
		} else {
			tintColor = foregroundColor;
	}
		dimTintColor = tintColor;
		int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme); 
		if (resId != 0) {				
			dimTintColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, resId), tintColor);
		}
		
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(dimTintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(dimTintColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	private static String analyticsEventName() {
		// Gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Sets the mode on this list and on the service's list and saves it under "PLAYLIST_MODE". A
	 * non-empty message is shown as a toast; the menu paths pass null and show none.
	 */
	private void setShuffleMode(Playlist.PlaylistMode mode, String message) {
		if (playlist != null) {
			playlist.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE) {
				// The service's list is reshuffled only when hasSameOrder reports that its order
				// differs from this list's; without this list it is always reshuffled.
				if (playlist != null ? !serviceList.hasSameOrder(playlist) : true) {
					serviceList.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes the preference synchronously, so getShuffleMode reads the new
				// value right away.
				editor.commit();
			}
		}
		if (message != null) {
			if (message.length() > 0) {
				showToast(message);
			}
		}
	}
	
	/**
	 * Sets the repeat mode on the player and on this list, saves it under "REPEAT_MODE" and shows
	 * a toast for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
				if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null) {
			if (message.length() > 0) {
				showToast(message);
			}
		}
	}
	
	private void showToast(String message) {
		if (message != null) {
			if (message.length() > 0) {
				// The Toast is created once and reused, with its text replaced for each message.
				if (toast == null) {
					toast =Toast.makeText(this, "", Toast.LENGTH_SHORT); 
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}
	
	/**
	 * True for any non-null URI other than lastBadUri. A null URI gives false.
	 */
	private boolean differsFromLastBadUri(String uri) {
		return uri != null && !uri.equals(lastBadUri);
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when the view can't be found, so the text can be restored
		// later.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	private void setCurrentTime(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}
	
	private void setTotalTime(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Saves the first fully visible row under "listIndex" in this activity's private preferences,
	 * separate from the getAppPreferences file; NO_POSITION saves 0. The playlist's state and
	 * current index are saved alongside.
	 */
	private void savePlaybackPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			final SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
			if (sharedPreferences != null) {
				final SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void updatePlayPauseVisibility(boolean isPlaying) {
		// The pause button shows only when the argument is true and the service is on this list;
		// in all other cases the play button shows.
		boolean isCurrentPlaylist = isPlaying && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isCurrentPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isCurrentPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * True whenever the service holds this list, whether it is playing, paused or stopped.
	 */
	private boolean isPlayingPlaylist() {
		boolean play = audioService != null && playlist != null;
		if (play) {
			play = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return play;
	}

	/**
	 * Stops the blink and leaves the time shown. Does nothing until setCurrentTime has looked up
	 * currentTimeView.
	 */
	private void stopTitleBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist. It then scrolls to the
	 * saved row and runs any pending auto-play, just as onServiceConnected does.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio227225));
		} else {
			RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
			if (recyclerViewAdapter != null) {
				((PlaylistAdapter) recyclerViewAdapter).setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play starts only if the player is stopped, or paused on another list, so a
				// track of this list that is already playing or paused is never restarted.
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrack(0);
		}
				autoPlayPending = false;
		}
	}
	}
	
	/**
	 * Selects the row, then reads the item back from the adapter at the same position; without an
	 * item or a service nothing is sent.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
		AudioItem item = recyclerViewAdapter != null ? (AudioItem) ((PlaylistAdapter) recyclerViewAdapter).getItem(position) : null;
		if (item != null && audioService != null) {
			// The service receives this list before the play intent so TRACK_INDEX refers to the
			// right list.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("net.mivorio.dev540217.app699010.extra.TRACK_INDEX", position);
			startService(intent);
			// The title view is dropped so the next title update looks it up again.
			trackTitleView = null;
			// An unbound player is bound with the play intent; otherwise the controls refresh at
			// once.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
			}
		}

	SharedPreferences getAppPreferences() {
		// The shared file where setShuffleMode and setRepeatMode persist "PLAYLIST_MODE" and
		// "REPEAT_MODE".
		return getSharedPreferences("net.mivorio.dev540217.app699010.AudioActivity", MODE_PRIVATE);
	}

	private final Runnable progressRunnable = new Runnable() {

		@Override
		public void run() {
			// Moves the seek bar and time label to the service's position, then reschedules itself
			// one second later while the player is playing; once it stops, the chain ends.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			// The stored name must be a RepeatMode constant, because valueOf throws otherwise; a
			// missing key gives OFF.
			mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		// The playlist and service values are used only when no preferences file is available.
		if (mode == null) {
			mode = Playlist.RepeatMode.OFF;
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
		}
		return mode;
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			int color;
			// OFF shows the plain icon in the dim tint, ONE_TRACK the single-track icon in the
			// full tint, and ALL_TRACKS the plain icon in the full tint.
			switch (mode) {
				case OFF:
				color = dimTintColor;
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					break;

				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = tintColor;
					break;

				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = tintColor;
					break;

				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(dimTintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateShuffleIcon(Playlist.PlaylistMode mode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;
			// SEQUENTIAL shows the shuffle icon dimmed; SHUFFLE keeps the current drawable and
			// uses the full tint.
			switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = dimTintColor;
					break;

				case SHUFFLE:
					color = tintColor;
					break;
				
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(dimTintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private Playlist.PlaylistMode getShuffleMode() {
		Playlist.PlaylistMode mode = null;
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			// The stored name must be a PlaylistMode constant; a missing key gives SEQUENTIAL.
			mode = Playlist.PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			mode = Playlist.PlaylistMode.SEQUENTIAL;
			if (playlist != null) {
				mode = playlist.playlistMode;
			} else if (audioService != null) {
				mode = audioService.getPlaylistMode();
			}
		}
		return mode;
	}

	/**
	 * Asks the manager to load "Audio227225_playlist.json" no older than maxAgeMillis. The answer
	 * is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an expansion.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent("net.mivorio.dev540217.app699010.Audio227225.PlaylistManager.action.LOAD", null, this, Audio227225_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.FILENAME", "Audio227225_playlist.json");
		intent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void startPlaylistExpand() {
		Intent intent = new Intent("net.mivorio.dev540217.app699010.Audio227225.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio227225_PlaylistManager.class);
		
			// The builder sets no tracks; this playlist, with the same folder, modes and id as the
			// static build, is placed in the manager's static slot before the EXPAND intent is
			// sent.
			Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
			builder.folder = "Audio227225/playlist_699010_540217_227225";
			builder.loadMode = Playlist.LoadMode.AUTOMATIC;
			builder.playlistMode = getShuffleMode();
			builder.repeatMode = getRepeatMode();
			builder.id = getClass().getName();
		
		Audio227225_PlaylistManager.setCurrentPlaylist(builder.build());
		// The manager is given the resource ids of the track arrays, the file name and a request
		// to save after expanding; the result arrives as PLAYLIST_EXPANDED.
		intent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.FILES_RES_ID", R.array.Audio227225_track_files);
		intent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio227225_track_titles);
		intent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio227225_track_descriptions);
		intent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio227225_track_types);
		intent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.FILENAME", "Audio227225_playlist.json");
		intent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * The list is placed in the manager's static slot before the SAVE intent, so it is already in
	 * place when the manager reads it.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("net.mivorio.dev540217.app699010.Audio227225.PlaylistManager.action.SAVE", null, this, Audio227225_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev540217.app699010.PlaylistManager.extra.FILENAME", "Audio227225_playlist.json");
		Audio227225_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Without a menu item the request is only recorded; onCreateOptionsMenu starts the spinner
	 * once the item exists.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshSpinnerActive = false;
		} else {
			refreshSpinnerActive = true;
		}
	}
	
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		refreshSpinnerActive = false;
	}

	private boolean canWriteSettings() {
		// Before API 23 (Marshmallow) writing system settings needs no runtime grant, so this is
		// always true there.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}
	
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
		// none.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Both buttons share one listener, which tells them apart by the `which` argument; back or
	 * outside-touch cancel goes to cancelListener.
	 */
	private void showPermissionRationale(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, positiveListener)
			.setNegativeButton(android.R.string.cancel, positiveListener)
			.setOnCancelListener(cancelListener)
			.create()
				.show();
		}
	
	private void requestStoragePermissionForSound(final int requestCode, final int index) {
		// The group and position are stored first, so onRequestPermissionsResult can apply them
		// after the system dialog.
		pendingRequestCode = requestCode;
		permissionItemIndex = index;

		// Trigger requesting runtime permissions.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// A rationale is shown first when Android says the user declined before; OK then asks
			// again using the stored request code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					showPermissionRationale(//
							getString(R.string.file_save_permission_request), //
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									switch (which) {
										case DialogInterface.BUTTON_POSITIVE:
											ActivityCompat.requestPermissions(Audio227225.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
											break;

										case DialogInterface.BUTTON_NEGATIVE:
										default:
											pendingRequestCode = -1;
											permissionItemIndex = -1;
											break;
									}
								}
							}, //
							new DialogInterface.OnCancelListener() {

								@Override
								public void onCancel(DialogInterface dialog) {
									pendingRequestCode = -1;
									permissionItemIndex = -1;
								}
							});
			} else {
				// The group number doubles as the permission request code, returning to
				// onRequestPermissionsResult.
				ActivityCompat.requestPermissions(Audio227225.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			// With storage permission already granted, the sound is set at once and the pending
			// state cleared.
			switch (requestCode) {
				case 1:
					setAudioAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				
				case 2:
					setAudioAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				
				case 3:
					setAudioAsSound(index, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			pendingRequestCode = -1;
			permissionItemIndex = -1;
		}
	}

	/**
	 * Explains the need and, on OK, opens the system write-settings screen for this package with
	 * request code 50; onActivityResult then continues the chain.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index) {
		pendingRequestCode = requestCode;
		permissionItemIndex = index;
		showPermissionRationale(//
				getString(R.string.write_settings_permission_request), //
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent( //
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:net.mivorio.dev540217.app699010"));
								startActivityForResult(intent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								permissionItemIndex = -1;
								break;
						}
					}
				}, //
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						permissionItemIndex = -1;
					}
				});
		}
	
	/**
	 * Needs mounted external storage and a valid position. Live streams are refused, and so is a
	 * ringtone on a device without telephony; otherwise SetRingtoneService receives the item, the
	 * playlist folder and the sound type.
	 */
	private void setAudioAsSound(int position, int soundType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (audioItem != null) {
					if (audioItem.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
								Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("net.mivorio.dev540217.app699010.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("net.mivorio.dev540217.app699010.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("net.mivorio.dev540217.app699010.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Static so that it holds the activity only through its explicit field. A result goes to
	 * showTrackInfo, which posts the dialog work to the UI thread.
	 */
	static final class TrackInfoResultListener implements LiveMetadataTask.ResultListener {
		final Audio227225 audio;
		final AudioItem item;

		TrackInfoResultListener(final Audio227225 audio, final AudioItem audioItem) {
			this.audio = audio;
			item = audioItem;
		}

		@Override
		public final void onError(final String uri, final int errorCode) {
			// Keeps the stream uri in lastBadUri only for error codes -3 and -1. All other errors are
			// ignored.
			if (errorCode == LiveMetadataTask.ERROR_NOT_STATUS || errorCode == LiveMetadataTask.ERROR_NO_PAGE) {
				audio.lastBadUri = uri;
			}
		}

		@Override
		public final void onResult(final StreamInfo result) {
			audio.showTrackInfo(item, result);
		}
	}

	/**
	 * Fills dialog 2 with the item's own title and the result's artist, album and year, blanking
	 * them for a null result. It calls the dialog methods directly, so it must run on the UI
	 * thread.
	 */
	static final class TrackInfoCallback implements TrackInfoListener {
		final Audio227225 audio;
		final AudioItem item;

		TrackInfoCallback(final Audio227225 audio, final AudioItem audioItem) {
			this.audio = audio;
			item = audioItem;
		}

		@Override
		public final void onTrackInfo(final TrackInfo result) {
			// dialog 3: busy, dialog 2: track info
			audio.removeDialog(3);
			audio.pendingTask = null;
			audio.pendingItem = null;
			audio.trackInfoTitle = item.title;
			if (result != null) {
				audio.trackInfoArtist = result.artist;
				audio.trackInfoAlbum = result.album;
				audio.trackInfoYear = result.year;
			} else {
				audio.trackInfoArtist = "";
				audio.trackInfoAlbum = "";
				audio.trackInfoYear = "";
			}
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			audio.trackInfoScrollY = 0;
			audio.showingTrackInfo = true;
			audio.showDialog(2);
		}
	}

	/**
	 * Shows dialog 2 with only the item's title and description, all other fields blank; it also
	 * touches dialogs, so it runs on the UI thread.
	 */
	static final class ShowTrackInfoTask implements Runnable {
		final Audio227225 audio;
		final AudioItem item;

		ShowTrackInfoTask(final Audio227225 audio, final AudioItem audioItem) {
			this.audio = audio;
			item = audioItem;
		}

		@Override
		public final void run() {
			audio.removeDialog(3);
			audio.pendingTask = null;
			audio.pendingItem = null;
			audio.trackInfoTitle = item.title;
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			audio.trackInfoScrollY = 0;
			audio.showingTrackInfo = true;
			audio.showDialog(2);
		}
	}

	/**
	 * Removes the busy dialog 3 and reports with a toast that no track info could be read.
	 */
	static final class TrackInfoErrorTask implements Runnable {
		final Audio227225 audio;

		TrackInfoErrorTask(final Audio227225 audio) {
			this.audio = audio;
		}

		@Override
		public final void run() {
			audio.removeDialog(3);
			Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
