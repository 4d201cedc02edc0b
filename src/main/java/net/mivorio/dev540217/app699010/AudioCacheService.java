/*
 * Keeps an in-memory map of cached audio items for one named cache file at a time and coordinates
 * the background services that download items, load cache files, save them and record downloads
 * into other cache files. Requests arrive as start commands or through the AudioCacheInterface
 * methods. The worker services answer with local broadcasts, which four inner receivers turn into
 * map updates and AudioCache broadcasts for the rest of the app. Maps are shared by file name
 * through a static registry, and saveFile registers the map under its name before it starts a
 * saver. A count of active downloads keeps the service in the foreground; when it drops to zero,
 * the current map is saved if it changed since the last confirmed save, and the foreground ends.
 */
package net.mivorio.dev540217.app699010;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheInterface by handing reads and status writes to whichever map is live, with
 * empty defaults when there is none.
 */
public class AudioCacheService extends Service implements AudioCacheInterface {

	/**
	 * Created lazily by getNotificationBuilder and then reused, so each progress update changes
	 * this same builder.
	 */
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;

	LocalBroadcastManager broadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Name of the file a save job was last started for, or empty when none. It blocks a second
	 * save of the same file and filters out saver replies for other files.
	 */
	private String savingFile;
	/**
	 * Name of the file a load job was last started for, or empty when none. It keeps loadFile from
	 * starting the same file twice and lets loader replies be matched.
	 */
	private String loadingFile;
	/**
	 * A file waiting to be loaded after the running save ends; loadFile clears it once it starts
	 * that file.
	 */
	private String queuedFile = "";
	/**
	 * Name of the cache file the live map belongs to, or empty until one is activated. It is sent
	 * with each download so that downloader events can be compared against it.
	 */
	private String currentFile = "";
	/**
	 * Wall-clock milliseconds of the last map change and of the last confirmed save. Example: a
	 * change at 1000 and a save at 900 means unsaved changes; a SAVED reply stamped at 1200 clears
	 * that.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Registry from cache file name to map. It is static, so it outlives this service instance and
	 * stays reachable through getMap. It is created on first use. A ConcurrentHashMap rejects null
	 * values, which is why registerMap removes the entry instead of storing null.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * Turns the delete results a map reports into DELETED or ERROR broadcasts; it is given to
	 * every map this service makes live.
	 */
	private AudioCacheMap.DeleteResultListener mapListener = new AudioCacheMap.DeleteResultListener() {
		@Override
		public void onResult(String key, String path, boolean success) {
			if (success) sendDeleted(key, path);
			else sendErrorFor(key, getString(R.string.unable_to_delete_file, path));
		}
	};
	/**
	 * The map for currentFile. activateFile and merge-and-delete loads replace it, and onDestroy
	 * sets it to null, so the public methods check for null first.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
	/**
	 * Every status change stamps lastChangeTime, which marks the map as unsaved. The change is
	 * then broadcast as STATUS_CHANGE with the state name and key, and also passed to listener
	 * when one is set.
	 */
	private StatusListener statusListener = new StatusListener() {
		@Override
		public void setItemStatus(String key, CacheItem.CacheState status) {
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("net.mivorio.dev540217.app699010.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("net.mivorio.dev540217.app699010.extra.STATUS", status.name());
			intent.putExtra("net.mivorio.dev540217.app699010.extra.FILE", key);
			broadcastManager.sendBroadcast(intent);
			if (listener != null) listener.setItemStatus(key, status);
		}
	};
	private StatusListener listener;
	/**
	 * Downloads started by download whose end has not yet been seen. It is clamped at zero, so
	 * extra end events cannot push it negative.
	 */
	private int activeCount;
	/**
	 * URIs with a download in flight. The set is null rather than empty when there are none: each
	 * removal site drops it once it empties, and isPending treats null as "nothing pending".
	 */
	private Set<String> pendingDownloads;

	/**
	 * Stores the map for a file name, or removes the entry when map is null. Null or empty names
	 * are ignored.
	 */
	public static void registerMap(String file, AudioCacheMap map) {
		if (file != null && file.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null) {
				if (map != null) {
					cacheMaps.put(file, map);
				} else {
					cacheMaps.remove(file);
				}
			}
		}
	}

	/**
	 * Returns null for an empty name, before any registration, or when no map is registered under
	 * the name. activateFile treats null as the cue to create a map and start a load.
	 */
	public static AudioCacheMap getMap(String file) {
		AudioCacheMap result = null;
		if (file != null && file.length() > 0 && cacheMaps != null) {
			result = cacheMaps.get(file);
		}
		return result;
	}

	/**
	 * Called when the last active download ends and from onDestroy. It does nothing when no change
	 * was stamped after the last confirmed save.
	 */
	private void saveCurrent() {
		if (hasUnsavedChanges()) saveFile(currentFile);
	}


	/**
	 * The comparison is strict, so a change stamped in the same millisecond as the save reply
	 * counts as saved.
	 */
	private boolean hasUnsavedChanges() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Skips empty names and a file whose save is already running. The map is registered under the
	 * file name first so it can be fetched through getMap by the name sent in the intent.
	 * savingFile is then set so the saver's reply can be matched.
	 */
	private void saveFile(String file) {
		if (file != null && file.length() > 0 && cacheMap != null && !file.equals(savingFile)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			registerMap(file, cacheMap);
			intent.putExtra("net.mivorio.dev540217.app699010.extra.FILENAME", file);
			savingFile = file;
			ContextCompat.startForegroundService(this, intent);
		}
	}

	// Remembers that a cache file does not exist so it is not loaded again
	private static void markNotFound(Context context, String file) {
		if (file != null && file.length() > 0) {
			SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					// The key is the file name prefixed with notfound_. preloadFile reads the same
					// key and skips flagged files. Nothing in this class clears the flag.
					editor.putBoolean("notfound_" + file, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Handles loader replies in two modes. A normal load must match currentFile by name. A
	 * merge-and-delete load is started by preloadFile and is marked by the MERGE_AND_DELETE extra.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev540217.app699010.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String file = intent.getStringExtra("net.mivorio.dev540217.app699010.extra.FILENAME");
				if (file != null && file.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra("net.mivorio.dev540217.app699010.extra.MERGE_AND_DELETE", false);
					// Merge-and-delete takes a preloaded file's map into the live state and then
					// removes the file. It is skipped when the file is the current one or when no
					// map was registered under its name.
					if (mergeAndDelete) {
						if (file != null && file.length() > 0 && !file.equals(currentFile)) {
							AudioCacheMap map = AudioCacheService.getMap(file);
							if (map != null) {
								if (map != null) {
									map.deleteListener = mapListener;
									map.statusListener = statusListener;
									// merge is called on the loaded map with the live map as its
									// argument, and the loaded map then becomes the live one.
									if (map != AudioCacheService.this.cacheMap
											&& AudioCacheService.this.cacheMap != null) {
										map.merge(AudioCacheService.this.cacheMap);
									}
									AudioCacheService.this.cacheMap = map;
								}
								// The resulting map is registered under currentFile, not under the
								// loaded file's name, so later saves of currentFile write it.
								registerMap(currentFile, cacheMap);
								// getFileStreamPath resolves the name inside the app's private
								// files directory. The delete runs asynchronously, and its result
								// is ignored.
								File f = getFileStreamPath(file);
								final String path = f.getAbsolutePath();
								if (f.exists()) {
									new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public void onResult(boolean success) {
										}
									}).execute(path);
								}
								// The file is flagged so preloadFile will not merge it again, and
								// it is dropped from the registry because its map is now
								// registered under currentFile.
								markNotFound(AudioCacheService.this, file);
								if (file != null && file.length() > 0 && cacheMaps != null) {
									cacheMaps.remove(file);
								}
								// Stamping a change makes the next saveCurrent or ONLY_IF_CHANGED
								// save write the merged result.
								lastChangeTime = System.currentTimeMillis();
								sendLoaded(file);
							}
						}
					} else if (file.equals(currentFile)) {
						// With merge true, activateFile takes the map registered under this name
						// and calls merge on it with the previous live map before making it live.
						activateFile(file, true);
						if (file.equals(queuedFile)) queuedFile = "";
						lastChangeTime = System.currentTimeMillis();
						sendLoaded(file);
						// Clearing loadingFile lets loadFile start this same file again later.
						loadingFile = "";
					}
				}
			} else if ("net.mivorio.dev540217.app699010.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String file = intent.getStringExtra("net.mivorio.dev540217.app699010.extra.FILENAME");
				if (file != null && file.equals(loadingFile)) {
					sendCancelled(file);
					loadingFile = "";
				}
			} else if ("net.mivorio.dev540217.app699010.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String file = intent.getStringExtra("net.mivorio.dev540217.app699010.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("net.mivorio.dev540217.app699010.extra.MERGE_AND_DELETE", false);
				// A preload that finds no file is flagged so it is not tried again, and no error
				// broadcast is sent.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, file);
				} else if (file != null && file.equals(loadingFile)) {
					sendError();
					loadingFile = "";
				}
			} else if ("net.mivorio.dev540217.app699010.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String file = intent.getStringExtra("net.mivorio.dev540217.app699010.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("net.mivorio.dev540217.app699010.extra.MERGE_AND_DELETE", false);
				// Errors from merge-and-delete loads send nothing.
				if (!mergeAndDelete && file != null && file.equals(loadingFile)) {
					sendError();
					loadingFile = "";
				}
			}
		}
	}

	/**
	 * The send helpers post on the LocalBroadcastManager, so only receivers in this app process
	 * see these AudioCache broadcasts.
	 */
	final void sendDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev540217.app699010.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev540217.app699010.extra.FROM_URI", fromUri);
		intent.putExtra("net.mivorio.dev540217.app699010.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void sendDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev540217.app699010.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev540217.app699010.extra.FROM_URI", fromUri);
		intent.putExtra("net.mivorio.dev540217.app699010.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void sendCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev540217.app699010.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev540217.app699010.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	final void sendLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev540217.app699010.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev540217.app699010.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries the message and the key of the item it concerns.
	 */
	final void sendErrorFor(String fileName, String error) {
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev540217.app699010.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev540217.app699010.extra.ERROR_MESSAGE", error);
		intent.putExtra("net.mivorio.dev540217.app699010.extra.FILE", fileName);
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * Generic error with an empty FILE extra and no message, used when there is no item key or
	 * text to report.
	 */
	final void sendError() {
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev540217.app699010.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev540217.app699010.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Applies FileDownloader broadcasts to the live map. An event is accepted when its
	 * AUDIO_CACHE_FILENAME equals currentFile, or when the live map already has an entry for the
	 * URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String audioCacheFilename = intent.getStringExtra("net.mivorio.dev540217.app699010.extra.AUDIO_CACHE_FILENAME");
			// A broadcast without the extra never counts as active; it is then handled only if the
			// map knows the URI.
			boolean isActiveFile = audioCacheFilename != null
					&& audioCacheFilename.equals(currentFile);
			if ("net.mivorio.dev540217.app699010.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("net.mivorio.dev540217.app699010.extra.FROM_URI");
				// Events are handled for the current cache file, or for a URI the current map
				// already has an entry for.
				if (fromUri != null && fromUri.length() > 0 && (isActiveFile || cacheMap.hasItem(fromUri))) {
					String toPath = intent.getStringExtra("net.mivorio.dev540217.app699010.extra.TO_PATH");
					cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
					// Tracking the URI here makes its later end event count as pending.
					trackDownload(fromUri);
					Intent in = new Intent();
					in.setAction("net.mivorio.dev540217.app699010.AudioCache.broadcast.DOWNLOADING");
					in.addCategory(Intent.CATEGORY_DEFAULT);
					in.putExtra("net.mivorio.dev540217.app699010.extra.FROM_URI", fromUri);
					in.putExtra("net.mivorio.dev540217.app699010.extra.TO_PATH", toPath);
					broadcastManager.sendBroadcast(in);
				}
			}
			if ("net.mivorio.dev540217.app699010.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("net.mivorio.dev540217.app699010.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isActiveFile || cacheMap.hasItem(fromUri)) {
						String toPath = intent.getStringExtra("net.mivorio.dev540217.app699010.extra.TO_PATH");
						cacheMap.setDownloaded(fromUri, true);
						cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
						// When the download was requested with autoplay, the supplied
						// PendingIntent is fired; a cancelled PendingIntent is ignored.
						if (intent.getBooleanExtra("net.mivorio.dev540217.app699010.extra.AUTOPLAY", false)) {
							PendingIntent autoplay = intent.getParcelableExtra("net.mivorio.dev540217.app699010.extra.AUTOPLAY_INTENT");
							if (autoplay != null) try {
								autoplay.send();
							} catch (PendingIntent.CanceledException ignored) {
							}
						}
						// This must be worked out before the URI leaves the pending set. Checked
						// after the removal, isPending would be false, and a download for another
						// file would never lower the count.
						boolean decrement = isActiveFile || isPending(fromUri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						sendDownloaded(fromUri, toPath);
						if (decrement) {
							activeCount--;
							if (activeCount <= 0) {
								activeCount = 0;
								saveCurrent();
								stopForeground(true);
							}
						}
					}
					// This also runs when the block above already updated the live map, so a
					// download for another file that this map also lists is recorded in both
					// places.
					if (!isActiveFile) {
						// The download belongs to another cache file, let the updater record it there
						String toPath = intent.getStringExtra("net.mivorio.dev540217.app699010.extra.TO_PATH");
						// The download is forwarded only when file name, URI and path are all
						// present. The original extras are copied, so AUTOPLAY and its intent go
						// along with the request.
						if (audioCacheFilename != null && !audioCacheFilename.isEmpty()
								&& fromUri != null && !fromUri.isEmpty()
								&& toPath != null && !toPath.isEmpty()) {
							Intent in = new Intent("net.mivorio.dev540217.app699010.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							in.putExtras(intent.getExtras());
							in.putExtra("net.mivorio.dev540217.app699010.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
							in.putExtra("net.mivorio.dev540217.app699010.extra.KEY", fromUri);
							in.putExtra("net.mivorio.dev540217.app699010.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, in);
						}
					}
				}
			}
			if ("net.mivorio.dev540217.app699010.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("net.mivorio.dev540217.app699010.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isActiveFile || cacheMap.hasItem(fromUri))) {
					long progress = intent.getLongExtra("net.mivorio.dev540217.app699010.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("net.mivorio.dev540217.app699010.extra.TOTAL_BYTES", 0);
					String toPath = intent.getStringExtra("net.mivorio.dev540217.app699010.extra.TO_PATH");
					// Only the last path segment is shown, splitting on '/' first and '\\' second.
					// For example, /data/cache/abc.mp3 shows as abc.mp3; a path with neither
					// separator is shown whole.
					String fileName = "";
					if (toPath != null) {
						fileName = toPath;
						int p = toPath.lastIndexOf('/');
						if (p < 0) {
							p = toPath.lastIndexOf('\\');
						}
						if (p >= 0) {
							p++;
							fileName = toPath.substring(p);
						}
					}
					// This uses the same id as startForeground in download, so it updates the
					// foreground notification in place. If both byte extras are missing,
					// setProgress(0, 0, false) removes the bar.
					notificationManager.notify(R.id.audio_download_notification, getNotificationBuilder().setContentText(fileName).setProgress((int) total, (int) progress, false).build());
				}
			}
			if ("net.mivorio.dev540217.app699010.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("net.mivorio.dev540217.app699010.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isActiveFile || cacheMap.hasItem(fromUri))) {
					cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
					// The same counting rule as DOWNLOADED: only a download of the current file,
					// or one still pending, lowers the count.
					if (isActiveFile || isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						activeCount--;
						if (activeCount <= 0) {
							activeCount = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
			}
			if ("net.mivorio.dev540217.app699010.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("net.mivorio.dev540217.app699010.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isActiveFile || cacheMap.hasItem(fromUri))) {
					cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
					String errorMessage = intent.getStringExtra("net.mivorio.dev540217.app699010.extra.ERROR_MESSAGE");
					// A non-empty message is passed on with the URI as FILE; otherwise the generic
					// error goes out without the URI.
					if (errorMessage != null && errorMessage.length() > 0) {
						Intent in = new Intent();
						in.setAction("net.mivorio.dev540217.app699010.AudioCache.broadcast.ERROR");
						in.addCategory(Intent.CATEGORY_DEFAULT);
						in.putExtra("net.mivorio.dev540217.app699010.extra.ERROR_MESSAGE", errorMessage);
						in.putExtra("net.mivorio.dev540217.app699010.extra.FILE", fromUri);
						broadcastManager.sendBroadcast(in);
					} else {
						sendError();
					}
					if (isActiveFile || isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						activeCount--;
						if (activeCount <= 0) {
							activeCount = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Only replies naming savingFile are handled. Saved, cancelled and error each end the save,
	 * clear savingFile so the file can be saved again, and then load queuedFile if one is waiting.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev540217.app699010.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String file = intent.getStringExtra("net.mivorio.dev540217.app699010.extra.FILENAME");
				if (file != null && file.equals(savingFile)) {
					// Stamping the save time makes hasUnsavedChanges false until the next status
					// change.
					lastSaveTime = System.currentTimeMillis();
					Intent in = new Intent();
					in.setAction("net.mivorio.dev540217.app699010.AudioCache.broadcast.SAVED");
					in.addCategory(Intent.CATEGORY_DEFAULT);
					in.putExtra("net.mivorio.dev540217.app699010.extra.FILENAME", file);
					broadcastManager.sendBroadcast(in);
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						loadFile(queuedFile);
						queuedFile = "";
					}
				}
			} else if ("net.mivorio.dev540217.app699010.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String file = intent.getStringExtra("net.mivorio.dev540217.app699010.extra.FILENAME");
				if (file != null && file.equals(savingFile)) {
					sendCancelled(file);
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						loadFile(queuedFile);
						queuedFile = "";
					}
				}
			} else if ("net.mivorio.dev540217.app699010.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String file = intent.getStringExtra("net.mivorio.dev540217.app699010.extra.FILENAME");
				if (file != null && file.equals(savingFile)) {
					sendError();
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						loadFile(queuedFile);
						queuedFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater replies for downloads recorded into another cache file. The live
	 * map is not touched here; only the autoplay intent, the DOWNLOADED broadcast and the active
	 * count are.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev540217.app699010.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri = intent.getStringExtra("net.mivorio.dev540217.app699010.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					String toPath = intent.getStringExtra("net.mivorio.dev540217.app699010.extra.PATH");
					if (intent.getBooleanExtra("net.mivorio.dev540217.app699010.extra.AUTOPLAY", false)) {
						PendingIntent autoplay = intent.getParcelableExtra("net.mivorio.dev540217.app699010.extra.AUTOPLAY_INTENT");
						if (autoplay != null) {
							try {
								autoplay.send();
							} catch (PendingIntent.CanceledException ignored) { }
						}
					}
					// If the downloader receiver already handled this URI because the live map
					// lists it, the URI is no longer pending, so the count is lowered only once.
					// The download is still announced either way.
					if (isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						sendDownloaded(fromUri, toPath);
						activeCount--;
						if (activeCount <= 0) {
							activeCount = 0;
							saveCurrent();
							stopForeground(true);
						}
					} else {
						sendDownloaded(fromUri, toPath);
					}
				}
			} else
			if ("net.mivorio.dev540217.app699010.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("net.mivorio.dev540217.app699010.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					if (isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						activeCount--;
						if (activeCount <= 0) {
							activeCount = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
			} else
			if ("net.mivorio.dev540217.app699010.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("net.mivorio.dev540217.app699010.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					if (isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						activeCount--;
						if (activeCount <= 0) {
							activeCount = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Makes file current. If no map is registered for it, a fresh map is registered and made live
	 * at once, and a load is started. Otherwise the registered map becomes live, after merge is
	 * called on it with the previous live map when merge is true.
	 */
	private void activateFile(String file, boolean merge) {
		AudioCacheMap map = getMap(file);
		if (map == null) {
			// The constructor receives mapListener, so only the status listener has to be set
			// separately.
			cacheMap = new AudioCacheMap(mapListener);
			cacheMap.statusListener = statusListener;
			registerMap(file, cacheMap);
			loadFile(file);
		} else {
			map.deleteListener = mapListener;
			map.statusListener = statusListener;
			if (merge && cacheMap != null && map != cacheMap) {
				map.merge(cacheMap);
			}
			cacheMap = map;
		}
		// currentFile is set last; the loader reply comes later by broadcast and is matched
		// against this value then.
		currentFile = file;
	}

	/**
	 * The channel id audio_cache matches the channel created in onCreate. The notification is
	 * ongoing and alert-once, so repeated progress updates do not alert again.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Skips empty names and the file already loading. It starts AudioCacheLoader with a plain
	 * startService and drops the file from the queue, since it is now loading.
	 */
	final void loadFile(String file) {
		if (file != null && file.length() > 0 && !file.equals(loadingFile)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("net.mivorio.dev540217.app699010.extra.FILENAME", file);
			loadingFile = file;
			startService(intent);
			if (file.equals(queuedFile)) queuedFile = "";
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again after all of them
		// have unbound.
		return true;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)
				getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26. This one is low importance, hidden on the
		// lock screen, and has no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW
			);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// A missing map, or the shared EMPTY map, is replaced with one this instance owns, so
		// status changes reach statusListener.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
			cacheMap = new AudioCacheMap(mapListener);
		cacheMap.statusListener = statusListener;

		// Each receiver is registered at most once per instance. A null field means it is not yet
		// registered, and onDestroy sets the fields back to null.
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev540217.app699010.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("net.mivorio.dev540217.app699010.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("net.mivorio.dev540217.app699010.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("net.mivorio.dev540217.app699010.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("net.mivorio.dev540217.app699010.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev540217.app699010.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("net.mivorio.dev540217.app699010.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("net.mivorio.dev540217.app699010.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, intentFilter);
				// Resetting savingFile here, and loadingFile below, forgets any job name left
				// over, so the next save or load is not taken for a duplicate.
				savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev540217.app699010.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("net.mivorio.dev540217.app699010.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("net.mivorio.dev540217.app699010.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("net.mivorio.dev540217.app699010.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFile = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev540217.app699010.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("net.mivorio.dev540217.app699010.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("net.mivorio.dev540217.app699010.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

	/**
	 * Receivers are removed first, so no worker reply changes the map during teardown. Next the
	 * pending save is started. Then the map's listeners are cleared, because the map may stay in
	 * the static registry after this instance is gone.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveCurrent();
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Dispatches on the action: START and SET_ITEM do nothing, and unknown actions fall through.
	 * START_NOT_STICKY means the system does not restart the service with a null intent after
	 * killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String fromUri;
		String action = intent.getAction();
		if (action.equals("net.mivorio.dev540217.app699010.AudioCache.action.START")) {
		} else if (action.equals("net.mivorio.dev540217.app699010.AudioCache.action.SAVE_CACHE")) {
			String file = intent.getStringExtra("net.mivorio.dev540217.app699010.extra.FILENAME");
			if ((file == null || file.length() == 0)
				&& currentFile != null && currentFile.length() > 0) {
			file = currentFile;
		}
			// With ONLY_IF_CHANGED, the save is skipped when no change has been stamped since the
			// last confirmed save.
			boolean onlyIfChanged = intent.getBooleanExtra("net.mivorio.dev540217.app699010.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || hasUnsavedChanges()) {
				saveFile(file);
			}
		} else if (action.equals("net.mivorio.dev540217.app699010.AudioCache.action.LOAD_CACHE")) {
			String file = intent.getStringExtra("net.mivorio.dev540217.app699010.extra.FILENAME");
			// Both cache actions fall back to currentFile when no name is given; with neither,
			// loadFile ignores the empty name.
			if ((file == null || file.length() == 0)
					&& currentFile != null && currentFile.length() > 0) {
				file = currentFile;
			}
			loadFile(file);
		} else if (action.equals("net.mivorio.dev540217.app699010.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("net.mivorio.dev540217.app699010.AudioCache.action.DOWNLOAD")) {
			fromUri = intent.getStringExtra("net.mivorio.dev540217.app699010.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("net.mivorio.dev540217.app699010.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("net.mivorio.dev540217.app699010.extra.AUTOPLAY", false);
			PendingIntent pendingAutoplay = intent.getParcelableExtra("net.mivorio.dev540217.app699010.extra.AUTOPLAY_INTENT");
			download(fromUri, overwrite, autoplay, pendingAutoplay);
		} else if (action.equals("net.mivorio.dev540217.app699010.AudioCache.action.DELETE")) {
			fromUri = intent.getStringExtra("net.mivorio.dev540217.app699010.extra.FROM_URI");
			deleteItem(fromUri);
		}
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * These setters pass through to the live map and do nothing while there is none, as after
	 * onDestroy.
	 */
	@Override
	public final void updateProgress(String key, int position) {
		if (cacheMap != null) {
			cacheMap.updateProgress(key, position);
		}
	}

	@Override
	public final void setItemStatus(String key, CacheItem.CacheState state) {
		if (cacheMap != null) {
			cacheMap.setStatus(key, state);
		}
	}

	@Override
	public final void setCached(String key, boolean cached) {
		if (cacheMap != null) {
			cacheMap.setDownloaded(key, cached);
		}
	}

	/**
	 * Returns true when the request is handled: already pending, already cached on disk, or
	 * started. Returns false, with no broadcast, when there is no map, the URI is empty, or
	 * caching is disabled.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPending(fromUri)) return true;
		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			// A cached entry whose file no longer exists is downloaded again rather than reported
			// as already in cache.
			if (!overwrite && cacheMap.isCached(fromUri)) {
				String toPath = cacheMap.getFilePath(fromUri);
				if (new File(toPath).exists()) {
					cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
					Intent in = new Intent();
					in.setAction("net.mivorio.dev540217.app699010.AudioCache.broadcast.ALREADY_IN_CACHE");
					in.addCategory(Intent.CATEGORY_DEFAULT);
					in.putExtra("net.mivorio.dev540217.app699010.extra.FROM_URI", fromUri);
					in.putExtra("net.mivorio.dev540217.app699010.extra.TO_PATH", toPath);
					broadcastManager.sendBroadcast(in);
					return true;
				}
			}
			if (CacheSettings.isCacheEnabled()) {
				cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
				// The cache directory is created before the file path is chosen; the result of
				// mkdirs is not checked.
				new File(cacheMap.getDirectory()).mkdirs();
				cacheMap.setFilePath(fromUri, cacheMap.makeFilePath(fromUri));
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("net.mivorio.dev540217.app699010.extra.FROM_URI", fromUri);
				intent.putExtra("net.mivorio.dev540217.app699010.extra.TO_PATH", cacheMap.getFilePath(fromUri));
				intent.putExtra("net.mivorio.dev540217.app699010.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("net.mivorio.dev540217.app699010.extra.AUTOPLAY", autoplay);
				// The receiver compares AUDIO_CACHE_FILENAME on downloader broadcasts with
				// currentFile to decide whether an event belongs to the live map.
				intent.putExtra("net.mivorio.dev540217.app699010.extra.AUDIO_CACHE_FILENAME", currentFile);
				intent.putExtra("net.mivorio.dev540217.app699010.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null)
					intent.putExtra("net.mivorio.dev540217.app699010.extra.AUTOPLAY_INTENT", autoplayIntent);
				intent.putExtra("net.mivorio.dev540217.app699010.extra.OVERWRITE", false);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("net.mivorio.dev540217.app699010.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

				Notification notification = getNotificationBuilder().setContentText("").build();
				// The count rises and the service enters the foreground only for a download
				// that starts. Each matching DOWNLOADED, CANCELLED or ERROR broadcast lowers it
				// again, and at zero the cache is saved and the foreground ends.
				++activeCount;
				startForeground(R.id.audio_download_notification, notification);
				startService(intent);
				trackDownload(fromUri);
				return true;
			}
		}
		return false;
	}

	/**
	 * Creates the set lazily; adding a URI that is already tracked changes nothing.
	 */
	private void trackDownload(String fromUri) {
		if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
		pendingDownloads.add(fromUri);
	}

	final boolean isPending(String fromUri) {
		return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
	}

	@Override
	public final boolean enqueueDownload(String key) {
		return download(key, false, false, null);
	}

	/**
	 * Only a QUEUED or DOWNLOADING item is cancelled. The count and pending set are not changed
	 * here, only by the CANCELLED broadcast handlers.
	 */
	@Override
	public final void cancelDownload(String key) {
		if (cacheMap != null && key != null && key.length() > 0) {
			CacheItem.CacheState status = cacheMap.getStatus(key);
			if (status == CacheItem.CacheState.QUEUED
				|| status == CacheItem.CacheState.DOWNLOADING) {
			Intent intent = new Intent("net.mivorio.dev540217.app699010.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			intent.putExtra("net.mivorio.dev540217.app699010.extra.FROM_URI", key);
			intent.putExtra("net.mivorio.dev540217.app699010.extra.TIMESTAMP", System.currentTimeMillis());
			intent.putExtra("net.mivorio.dev540217.app699010.extra.AUDIO_CACHE_FILENAME", currentFile);
			startService(intent);
		}
	}
	}

	/**
	 * Returns false when there is nothing to delete: no map, empty key, caching disabled, or item
	 * not cached. True means the request was handled, not that a file was removed. An empty path
	 * returns at once, a missing file only resets the item, and an existing file is deleted
	 * asynchronously, with the outcome broadcast from the callback.
	 */
	@Override
	public final boolean deleteItem(final String key) {
		if (cacheMap == null || key == null || key.length() <= 0) return false;
		if (!CacheSettings.isCacheEnabled()) return false;
		if (!cacheMap.isCached(key)) return false;
		final String path = cacheMap.getFilePath(key);
		if (path == null || path.length() <= 0) return true;
		// The file is already gone, so the item is reset to not downloaded and READY without any
		// broadcast.
		if (!new File(path).exists()) {
			cacheMap.setDownloaded(key, false);
			cacheMap.setStatus(key, CacheItem.CacheState.READY);
			return true;
		}
		new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
			@Override
			public void onResult(boolean success) {
				if (success) {
					cacheMap.setDownloaded(key, false);
					cacheMap.setStatus(key, CacheItem.CacheState.READY);
					sendDeleted(key, path);
				} else {
					sendErrorFor(key, getString(R.string.unable_to_delete_file, path));
				}
			}
		}).execute(path);
		return true;
	}

	/**
	 * The readers return CacheItem.empty(), false or an empty path when there is no live map.
	 */
	@Override
	public final CacheItem getItem(String key) {
		return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
	}
	@Override
	public final boolean hasItem(String url) {
		return cacheMap != null ? cacheMap.hasItem(url) : false;
	}
	@Override
	public final boolean isCached(String url) {
		return cacheMap != null ? cacheMap.isCached(url) : false;
	}
	@Override
	public final String getFilePath(String key) {
		return cacheMap != null ? cacheMap.getFilePath(key) : "";
	}

	/**
	 * Starts a merge-and-delete load of another cache file unless the file is flagged not found or
	 * is the current file; the merge branch of AudioCacheLoaderReceiver handles the reply.
	 * loadingFile is not set, so repeated calls each start a load.
	 */
	@Override
	public final void preloadFile(String file) {
		if (file.length() > 0) {
			boolean ignore = false;
			if (file.length() > 0) {
				SharedPreferences settings = getSharedPreferences("AudioCacheService",
						Context.MODE_PRIVATE);
				if (settings != null) {
					ignore = settings.getBoolean("notfound_" + file, false);
				}
			}
			if (!ignore && !file.equals(currentFile)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("net.mivorio.dev540217.app699010.extra.FILENAME", file);
				intent.putExtra("net.mivorio.dev540217.app699010.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/**
	 * The same name returns at once. When there is a previous file, its map is registered and
	 * saved under the old name, and the new file is activated without merge. When there is no
	 * previous file, the new file is activated with merge, so its registered map gets merge called
	 * with the live map. Example: switching from a to b saves a's map as a, then reuses b's
	 * registered map or starts loading b.
	 */
	@Override
	public final void setCurrentFile(String file) {
		if (file.length() > 0) {
			if (cacheMap != null) {
				if (file.equals(currentFile)) return;
				if (currentFile != null && currentFile.length() > 0) {
					registerMap(currentFile, cacheMap);
					saveFile(currentFile);
				} else {
					activateFile(file, true);
					return;
				}
			}
			// Also reached when there is no live map, as after onDestroy.
			activateFile(file, false);
		}
	}

}
