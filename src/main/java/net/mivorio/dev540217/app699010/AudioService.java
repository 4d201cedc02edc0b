/*
 * Plays one playlist's tracks through a single MediaPlayer and keeps the screens informed. Screens
 * bind to get the instance and send action intents to onStartCommand. A playlist that is not yet
 * held is requested with a PendingIntent and arrives later through the static onPlaylistLoaded
 * callback, which is posted to the main thread. play builds a fresh player and calls prepareAsync;
 * onPrepared starts it, and onCompletion advances or repeats. Every state change is copied into
 * the playlist and sent as a local broadcast. The service is in the foreground while preparing or
 * playing, and leaves it on pause or release.
 */
package net.mivorio.dev540217.app699010;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with MediaPlayer: bundled assets, local files, remote files
 * and live streams. The screens bind to it and start it with the actions below; it reports by
 * local broadcast and shows a notification while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	/**
	 * Preparing lasts from prepareAsync until onPrepared. Paused can only follow Playing, because
	 * pause ignores every other state.
	 */
	public enum PlaybackState {
		Preparing, Playing, Paused, Stopped
	}

	/**
	 * The action, extra and broadcast names are all a fixed prefix plus a suffix, so receivers and
	 * senders must use the full concatenated strings.
	 */
	private static final String ACTION_PREFIX = "net.mivorio.dev540217.app699010.audio.action.";
	private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
	private static final String EXTRA_PREFIX = "net.mivorio.dev540217.app699010.extra.";
	private static final String BROADCAST_PREFIX = "net.mivorio.dev540217.app699010.broadcast.";
	private static final String CHANNEL_ID = "audio_playback";
	/**
	 * The same id is passed to every startForeground call, so each new notification replaces the
	 * previous one.
	 */
	private static final int NOTIFICATION_ID = 1;
	/**
	 * Posting through this handler makes the static callbacks, which may be called from any
	 * thread, read and write running and the service fields only on the main thread.
	 */
	private static final Handler MAIN = new Handler(Looper.getMainLooper());
	/**
	 * The running service, for the PlaylistManagers' static callbacks. Set and read on the main
	 * thread only.
	 */
	private static AudioService running;

	/**
	 * Track index that a pending autoplay starts at, once the playlist it waits for is loaded.
	 */
	public int startIndex;
	/**
	 * True from awaitPlaylist until the awaited playlist arrives or setAutoPlay(false) cancels the
	 * wait.
	 */
	private boolean autoPlay;
	/**
	 * Id of the playlist a pending play waits for; setAutoPlay(false) clears it.
	 */
	private String awaitedPlaylistId;
	/**
	 * Set by onPlaylistExpanded and cleared by setPlaylist once it has remapped the current track,
	 * so it affects a single adoption only.
	 */
	private String expandedPlaylistId;
	/**
	 * The same binder is returned for every binding.
	 */
	private final ServiceBinder<AudioService> binder = new ServiceBinder<AudioService>(this);
	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	/**
	 * True only between onPrepared and the next releasePlayer. seekTo, getCurrentPosition and
	 * getDuration check it so they never touch an unprepared or released player.
	 */
	private boolean prepared;
	private String nowPlayingText;

	/**
	 * A PlaylistManager loaded a playlist: a service waiting for it plays it, and one holding the
	 * same playlist takes the new instance.
	 */
	public static void onPlaylistLoaded(final Playlist loaded) {
		MAIN.post(new Runnable() {
			@Override
			public void run() {
				// With no running service the playlist is dropped, not queued.
				if (running != null && loaded != null) {
					running.playlistLoaded(loaded);
				}
			}
		});
	}

	/**
	 * A PlaylistManager expanded a playlist into this new instance whose rows may differ, so the
	 * service finds its current track again by uri when it gets that playlist.
	 */
	public static void onPlaylistExpanded(final Playlist expanded) {
		MAIN.post(new Runnable() {
			@Override
			public void run() {
				if (running != null && expanded != null) {
					// Only the id is recorded here; the instance itself is adopted later through
					// setPlaylist.
					running.expandedPlaylistId = expanded.id;
				}
			}
		});
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Published here so the static callbacks can reach this instance.
		running = this;
		nowPlayingText = getString(R.string.no_track);
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// A null intent has no action, so no branch matches and nothing happens.
		final String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			// -1 means the intent named no track.
			final int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
			final String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
			// If no playlist is held, or a different one is held, the service waits for the named
			// one. For example, holding playlist A and receiving a PLAY for B at index 3 stores B
			// and 3, and plays track 3 once B is loaded.
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				awaitPlaylist(playlistId, index, (PendingIntent) intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT"));
			} else if (playlist != null) {
				// Without an index the current track is played again; if it is the paused one,
				// play resumes it instead of restarting.
				play(index != -1 ? index : playlist.getCurrentIndex());
			}
		} else if (getPauseAction().equals(action)) {
			pause();
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getNextAction().equals(action)) {
			// If next returns false, for example at the end of a playlist that does not repeat,
			// nothing plays.
			if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
				play(playlist.getCurrentIndex());
			}
		} else if (getPreviousAction().equals(action)) {
			if (playlist != null) {
				// The result of previous is not checked. If the index does not move while a track
				// is playing, play sees a state other than Paused and restarts that track from the
				// beginning.
				playlist.previous();
				play(playlist.getCurrentIndex());
			}
		}
		// The system does not recreate the service after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		// The static field is cleared only if it still points at this instance.
		if (running == this) {
			running = null;
		}
		super.onDestroy();
	}

	/**
	 * The service holds another playlist: it asks the playlist's manager to load it and plays
	 * the track once onPlaylistLoaded hands it over.
	 */
	private void awaitPlaylist(final String playlistId, final int index, final PendingIntent loadIntent) {
		awaitedPlaylistId = playlistId;
		startIndex = index;
		// Turned on before the load is requested, so a playlist that arrives quickly still finds
		// the wait in place.
		setAutoPlay(true);
		if (loadIntent != null) {
			try {
				// The loaded playlist comes back through onPlaylistLoaded, not as the result of
				// this call.
				loadIntent.send();
			} catch (PendingIntent.CanceledException e) {
				// A cancelled load intent can never deliver the playlist, so the wait is dropped.
				setAutoPlay(false);
				broadcastError(getString(R.string.error_unable_to_start_audio_service));
			}
		}
	}

	private void playlistLoaded(final Playlist loaded) {
		// Only the awaited playlist triggers a play. Any other load is adopted only when it is a
		// new instance of the playlist already held.
		if (autoPlay && loaded.id != null && loaded.id.equals(awaitedPlaylistId)) {
			setPlaylist(loaded);
			setAutoPlay(false);
			// startIndex is the index that awaitPlaylist stored; play ignores it if it is not
			// valid for the loaded playlist.
			play(startIndex);
		} else if (loaded.isSamePlaylist(playlist)) {
			setPlaylist(loaded);
		}
	}

	/**
	 * Whether a pending play starts by itself when its playlist arrives; the screens turn it off
	 * when they hand over a playlist of their own.
	 */
	public void setAutoPlay(final boolean autoPlay) {
		this.autoPlay = autoPlay;
		if (!autoPlay) {
			// Turning autoplay off also forgets which playlist was awaited, so a later load of it
			// will not start playback.
			awaitedPlaylistId = null;
		}
	}

	/**
	 * Adopts a playlist. A new instance of the playlist already held keeps the current track.
	 */
	public void setPlaylist(final Playlist newPlaylist) {
		// Remapping applies only to a different instance of the same playlist while a track is
		// current; otherwise the new playlist is taken as it is.
		if (newPlaylist != null && newPlaylist != playlist && newPlaylist.isSamePlaylist(playlist) && currentItem != null) {
			// After an expansion the rows may have changed, so lookup by item is skipped and the
			// track is found by uri. Otherwise the uri is tried only when indexOf returns -1.
			int index = newPlaylist.id.equals(expandedPlaylistId) ? -1 : newPlaylist.indexOf(currentItem);
			if (index == -1) {
				index = newPlaylist.indexOfUri(currentItem.uri);
			}
			// If the uri is not found either, -1 is passed on as it is.
			newPlaylist.setCurrentIndex(index);
			// Copies the live state so the new instance reports the same state as the old one.
			newPlaylist.playbackState = state;
			expandedPlaylistId = null;
		}
		playlist = newPlaylist;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	private void play(final int index) {
		// An invalid index or a missing playlist leaves everything as it was, including the state.
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		final AudioItem item = playlist.getItem(index);
		// The index is stored before either branch, so the playlist points at this track even when
		// it only resumes.
		playlist.setCurrentIndex(index);
		// Resuming requires both Paused and the same item. A different track, or any other state,
		// goes through a full prepare.
		if (state == PlaybackState.Paused && item.isSameAs(currentItem)) {
			// Restarts the paused track where it stopped.
			player.start();
			setState(PlaybackState.Playing);
			// Foreground is restored here because pause left it.
			startForeground(NOTIFICATION_ID, buildNotification());
			return;
		}
		// Frees the old player, clears prepared and leaves the foreground before the new player is
		// built.
		releasePlayer();
		currentItem = item;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				final String folder = playlist.folder;
				// An asset is opened as folder/uri when the playlist has a folder, otherwise as
				// uri alone. The descriptor is closed once setDataSource returns.
				try (AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)) {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				}
			} else {
				// Anything that is not an asset is given as a path or URL string.
				player.setDataSource(item.uri);
			}
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			releasePlayer();
			setState(PlaybackState.Stopped);
			broadcastError(getString(R.string.error_unable_to_play, item.title));
			return;
		}
		setNowPlayingText(item.title);
		// The state and notification are set before prepareAsync, so screens show Preparing until
		// onPrepared arrives.
		setState(PlaybackState.Preparing);
		startForeground(NOTIFICATION_ID, buildNotification());
		player.prepareAsync();
	}

	@Override
	public void onPrepared(final MediaPlayer mediaPlayer) {
		// Set before start so position and duration become readable from this point.
		prepared = true;
		mediaPlayer.start();
		setState(PlaybackState.Playing);
		startForeground(NOTIFICATION_ID, buildNotification());
	}

	@Override
	public void onCompletion(final MediaPlayer mediaPlayer) {
		// Sent on every completion, before the playlist advances, including when one track
		// repeats.
		sendLocal(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
		if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETION)) {
			// If next left the index on the current item, for example in a repeat-one mode, the
			// prepared player is rewound and restarted. The state stays Playing.
			if (playlist.getCurrentIndex() == playlist.indexOf(currentItem)) {
				// The same track again (repeat one): start over without preparing again.
				mediaPlayer.seekTo(0);
				mediaPlayer.start();
				return;
			}
			play(playlist.getCurrentIndex());
		} else {
			// When next returns false the playlist has ended, so the player is released and the
			// text reset.
			stop();
		}
	}

	@Override
	public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
		releasePlayer();
		setState(PlaybackState.Stopped);
		broadcastError(getString(R.string.error_unable_to_play, currentItem != null ? currentItem.title : ""));
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	private void pause() {
		// Only a playing track can be paused; a pause during Preparing is ignored.
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
			// Leaving the foreground also removes the notification while paused.
			stopForeground(true);
		}
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		// The text is reset after the state change, so screens receive Stopped first.
		setNowPlayingText(getString(R.string.no_track));
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
		// This runs on every release, including just before a new track is prepared.
		stopForeground(true);
	}

	public void seekTo(final int millis) {
		if (prepared) {
			// The broadcast carries the requested position, not the position the player reaches.
			player.seekTo(millis);
			final Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
			intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", millis);
			sendLocal(intent);
		}
	}

	public int getCurrentPosition() {
		// -1 means no track is prepared; getDuration uses the same value.
		return prepared ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/**
	 * A track is prepared, so duration, position and title are valid.
	 */
	public boolean isPrepared() {
		return prepared;
	}

	/**
	 * The current track plays from the network rather than from the device.
	 */
	public boolean isStreaming() {
		// A track counts as streamed when it is neither an asset nor of type FILE.
		return currentItem != null && !currentItem.isAsset() && currentItem.type != AudioItem.TrackType.FILE;
	}

	public Playlist.PlaylistMode getPlaylistMode() {
		// Without a playlist these getters return fixed defaults and setRepeatMode does nothing.
		return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(final Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		// Each call builds a new string, so callers must compare with equals.
		return ACTION_PREFIX + "PAUSE";
	}

	public String getStopAction() {
		return ACTION_PREFIX + "STOP";
	}

	public String getNextAction() {
		return ACTION_PREFIX + "NEXT";
	}

	public String getPreviousAction() {
		return ACTION_PREFIX + "PREVIOUS";
	}

	private void setState(final PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			// Mirrored into the playlist so screens that read the playlist see the same state as
			// the service.
			playlist.playbackState = newState;
		}
		final Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
		// PLAYER_TYPE is always the ordinal of PlayerType.STREAM, whatever the track is.
		intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", PlayerType.STREAM.ordinal());
		sendLocal(intent);
	}

	private void setNowPlayingText(final String text) {
		nowPlayingText = text;
		final Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", text);
		sendLocal(intent);
	}

	private void broadcastError(final String message) {
		final Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
		intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
		sendLocal(intent);
	}

	private void sendLocal(final Intent intent) {
		// An intent's categories must all appear in a receiver's filter to match, so receivers of
		// these broadcasts must add CATEGORY_DEFAULT to their filters.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * The notification opens the playlist's screen, whose class name is the playlist id.
	 */
	private Notification buildNotification() {
		// Channels exist only from Android O on; creating a channel with an existing id keeps a
		// single channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(nowPlayingText)
				.setOngoing(true);
		if (playlist != null && playlist.id != null) {
			// The playlist id is used as the activity's class name. The extra tells that screen it
			// was opened from the notification.
			final Intent open = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
			// With request code 0 and FLAG_UPDATE_CURRENT the same PendingIntent is reused and its
			// extras are replaced on each build.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		return builder.build();
	}
}
