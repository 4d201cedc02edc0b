package net.mivorio.dev540217.app699010;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous file downloads  on a background service thread.
 */
public class FileDownloader extends IntentService {
    /**
     * An action to cancel the current download.
     * The URI of the download to cancel is specified using {@link #EXTRA_FROM_URI}. If no URI is
     * given, the current download is cancelled regardless of its URI.
     */
    public static final String ACTION_CANCEL = "net.mivorio.dev540217.app699010.FileDownloader.action.CANCEL";

    /**
     * A broadcast to get when the file has been sucessfully downloaded.
     *
     * The intent url of the completed download task is specified using {@link #EXTRA_FROM_URI}.
     */
    public static final String BROADCAST_DOWNLOADED = "net.mivorio.dev540217.app699010.FileDownloader.broadcast.DOWNLOADED";

    /**
     * A broadcast to get when the file is being downloaded.
     *
     * The intent url of the current download task is specified using {@link #EXTRA_FROM_URI}.
     */
    public static final String BROADCAST_DOWNLOADING = "net.mivorio.dev540217.app699010.FileDownloader.broadcast.DOWNLOADING";

    /**
     * A broadcast to get when the file's download has been cancelled.
     *
     * The intent url of the cancelled download task is specified using {@link #EXTRA_FROM_URI}.
     */
    public static final String BROADCAST_CANCELLED = "net.mivorio.dev540217.app699010.FileDownloader.broadcast.CANCELLED";

    /**
     * A broadcast to get when the file's download has  failed.
     *
     * The intent url of the failed download task is specified using {@link #EXTRA_FROM_URI}.
     */
    public static final String BROADCAST_ERROR = "net.mivorio.dev540217.app699010.FileDownloader.broadcast.ERROR";

    /**
     * A broadcast to get the progress of the current download.
     *
     * Includes {@link #EXTRA_PROGRESS_BYTES} and {@link #EXTRA_TOTAL_BYTES}.
     */
    public static final String BROADCAST_PROGRESS = "net.mivorio.dev540217.app699010.FileDownloader.broadcast.PROGRESS";

    /**
     * The error message included in the {@link #BROADCAST_ERROR} broadcast.
     */
    public static final String EXTRA_ERROR_MESSAGE = "net.mivorio.dev540217.app699010.extra.ERROR_MESSAGE";

    /**
     * The URI of the file to download or cancel.
     *
     * Supplied in the intent that starts a download or {@link #ACTION_CANCEL}.
     * Also included in all of the broadcasts as a means to identify the corresponding download task.
     * When cancelling a download, it must be exactly equal to the one specifed when starting
     * the download.
     */
    public static final String EXTRA_FROM_URI = "net.mivorio.dev540217.app699010.extra.FROM_URI";

    /**
     * Optional timestamp which determines if the {@link #ACTION_CANCEL} action should proceed.
     * The value should be a long integer.
     *
     * A cancel action only goes through if its timestamp is after (or is the same with) the
     * timestamp of the current download. If either timestamp is 0, the check is skipped.
     */
    public static final String EXTRA_TIMESTAMP = "net.mivorio.dev540217.app699010.extra.TIMESTAMP";

    /**
     * The location and name to save the downloaded file into.
     *
     * Supplied in the intent that starts the download.
     * Included in the {@link #BROADCAST_DOWNLOADING} and {@link #BROADCAST_DOWNLOADED} broadcasts
     * as the location for the downloaded file.
     */
    private static final String EXTRA_TO_PATH = "net.mivorio.dev540217.app699010.extra.TO_PATH";

    /**
     * The Accept header to send with the download request.
     *
     * Supplied in the intent that starts the download.
     */
    private static final String EXTRA_ACCEPT_HEADER = "net.mivorio.dev540217.app699010.extra.ACCEPT_HEADER";

    /**
     * A list of unacceptable mime types for the downloaded file.
     *
     * Supplied in the intent that starts the download. If the resource
     * being downloaded does match one of these mime types, the download will fail.
     */
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "net.mivorio.dev540217.app699010.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Overwrite the destination file if it already exists.
     *
     * Supplied in the intent that starts the download. If
     * true, the destination file will always be overwritten. If false, download will be
     * skipped, if the destination file already exists.
     */
    private static final String EXTRA_OVERWRITE = "net.mivorio.dev540217.app699010.extra.OVERWRITE";

    /**
     * The size of the file being downloaded (so it can be included in broadcasts).
     */
    private static final String EXTRA_TOTAL_BYTES = "net.mivorio.dev540217.app699010.extra.TOTAL_BYTES";

    /**
     * The updated size of the file being currently downloaded (to be included in broadcasts)
     */
    private static final String EXTRA_PROGRESS_BYTES = "net.mivorio.dev540217.app699010.extra.PROGRESS_BYTES";

    /**
     * These fields are written on the worker thread and read by onStartCommand on the main thread,
     * so they must stay volatile.
     */
    private volatile String fromUri; // Holds the current URI for which the request is in progress
    private volatile boolean cancelled;
    private volatile long timestamp;
    volatile DownloadListener listener;
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // This is set before any intent is delivered, since every broadcast path uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A download still in flight is told to stop at its next progress callback.
        cancelled = true;
        if (listener != null)
            listener.cancelled = true;

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel is handled in onStartCommand; queued here it would be taken for a download.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        // The service lives on after a cancel, so each download starts uncancelled.
        cancelled = false;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A missing timestamp becomes 0, which disables the timestamp check on cancel.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);

        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri != null && toPath != null) {
            File toPathFileObj = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancellation is checked before the result, because a cancelled transfer can still
            // return a non-null file. onStartCommand has already broadcast the cancel.
            if (cancelled) {
                return;
            }
            if (toPathFileObj != null) {
                broadcastDownloaded(fromUri, toPathFileObj.getAbsolutePath(), intent);
            }
            // If toPathFileObj is null, then that means error broadcasts have already been broadcasted
        } else {
            // Either parameter may be missing here, so the broadcast URI can be null.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * Download a file given by <code>fromUri</code> and save it to the destination determined by <code>toPath</code>.
     * @param fromUri Source of file to download.
     * @param toPath Path where the file should be saved. If a file already exists at this location,
     * it will be overwritten if <code>overwrite</code> is true. If this is a path to a directory,
     * the download will attempt to determine the filename from the given uri and save it under
     * that name inside that directory.
     * @param acceptHeader An override for the accept header to be sent to the download server.
     * @param unacceptableMimeTypes The list of mime types that are not allowed during download.
     * If this is <code>null</code>, any mime type is accepted.
     * @param overwrite If true, always overwrites the file given in <code>toPath</code> if it exists.
     * @param intentObj The intent whose extras are included in the broadcasts for identification.
     * @return The <code>File</code> object where the download was written into, if successful. Null
     * otherwise. It is the responsibility of the caller to check for sucess or failure by examining
     * the return value.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite,
                              Intent intentObj) {
        if (fromUri == null || toPath == null)
            return null;

        File file = new File(toPath);
        if (file.isDirectory()) {
            toPath = URLUtil.guessFileName(fromUri, null, null);
            if (toPath == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            file = new File(file, toPath);
        }

        // When overwriting is off and the file exists, no request is made and the existing file is
        // reported as downloaded.
        if (overwrite || !file.exists()) {
            WifiManager.WifiLock wifiLock = null;
            try {
                // Hold a wifi lock, so that wifi Internet connection is not killed while the
                // downloading is in progress.
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
                if (wifiLock != null) {
                    // Without reference counting, the single release in the finally block frees
                    // the lock however often it was acquired.
                    wifiLock.setReferenceCounted(false); // No counting. Multiple @acquire() calls will not be stacked down by the same number of @release() calls.

                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                Intent localIntent;
                String toPathNew = file.getAbsolutePath();
                // Send Broadcast Intent to notify now that a download is about to start
                localIntent = new Intent();
                localIntent.setAction(BROADCAST_DOWNLOADING);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Copy the extras of the original intent into the new intent
                if (intentObj != null)
                    localIntent.putExtras(intentObj.getExtras());
                localIntent.putExtra(EXTRA_FROM_URI, fromUri);
                // This is the final path, including the guessed filename when a directory was
                // given.
                localIntent.putExtra(EXTRA_TO_PATH, toPathNew);
                broadcastManager.sendBroadcast(localIntent);

                // ---------------------------- START OF DOWNLOAD TASK ------------------------------------------
                // Send a HTTP request to download the resource
                listener = new DownloadListener(fromUri, new Intent(intentObj));
                if (fromUri == null)
                    throw new IllegalArgumentException("spec cannot be null");
                HttpURLConnection conn = HttpDownloads.openConnection(fromUri, acceptHeader, null, 30000, 60000);
                if (conn != null) {
                    if (unacceptableMimeTypes == null || !HttpDownloads.hasContentType(conn, unacceptableMimeTypes)) {
                        HttpDownloads.download(conn, file, this.listener);
                        // ---------------------------- END OF DOWNLOAD TASK ------------------------------------------
                    } else {
                        conn.disconnect();
                        // FileNotFoundException is an IOException, so it reaches the catch below
                        // and is broadcast as an error with this message.
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                }

                return file;
            } catch (IOException e) {
                e.printStackTrace();

                broadcastError(fromUri, e.getMessage(), intentObj);
            } finally {
                // The lock is released only if it is held, since acquiring it may have failed.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        } else {
            return file;
        }

        // This is reached only after an IOException, whose error has already been broadcast, so
        // the caller sends nothing more.
        return null;
    }

    private void broadcastDownloaded(String fromUri, String toPathNew, Intent intentObj) {
        // Send Broadcast Intent to notify now that the download has finished
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_DOWNLOADED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copy the extras of the original intent into the new intent
        if (intentObj != null)
            localIntent.putExtras(intentObj.getExtras());
        localIntent.putExtra(EXTRA_FROM_URI, fromUri);
        localIntent.putExtra(EXTRA_TO_PATH, toPathNew);
        broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastCancelled(String fromUri, Intent intentObj) {
        // Send Broadcast Intent to notify that the download has been cancelled
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_CANCELLED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copy the extras of the original intent into the new intent
        if (intentObj != null)
            localIntent.putExtras(intentObj.getExtras());
        localIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intentObj) {
        // Send Broadcast Intent to notify that the download has failed
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copy the extras of the original intent into the new intent
        if (intentObj != null)
            localIntent.putExtras(intentObj.getExtras());
        localIntent.putExtra(EXTRA_FROM_URI, fromUri);
        localIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(localIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while onHandleIntent may be blocked in a download on the
        // worker thread, so a cancel takes effect here immediately instead of waiting in the
        // queue.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
                // A cancel older than the current download is ignored, and a zero on either side
                // skips the check. With a current timestamp of 1000, a cancel stamped 999 is
                // dropped, while 1000, 1001 or 0 proceed.
                boolean sync = timestamp == 0L || this.timestamp == 0L || timestamp >= this.timestamp;
                // A missing URI cancels whatever is running. An empty URI never matches anything,
                // and any other URI must equal the current one exactly.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && sync)) {
                    cancelled = true;
                    if (listener != null)
                        listener.cancelled = true;

                    // This reports the current download's URI, not the cancel intent's, so
                    // receivers still learn which task stopped when the cancel gave no URI.
                    broadcastCancelled(this.fromUri, intent);
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The download listener class to get callbacks from the http downloader logic for getting the
     * necessary notificationss as well as connection and download parameters.
     */
    private final class DownloadListener implements HttpDownloads.TransferListener {
        volatile boolean cancelled;

        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;

        DownloadListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // Use 5%, or at least 2MB.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no further progress is broadcast.
            if (!cancelled) {
                Intent intentObj = originalIntent;
                Intent localIntent;
                // Send Broadcast Intent to notify about the download progress
                localIntent = new Intent();
                localIntent.setAction(BROADCAST_PROGRESS);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Copy the extras of the original intent into the new intent
                if (intentObj != null)
                    localIntent.putExtras(intentObj.getExtras());
                localIntent.putExtra(EXTRA_FROM_URI, fromUri);
                localIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                localIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(localIntent);
            }

            // Returning true makes the transfer stop, so a cancel set from another thread ends it
            // at the next progress callback.
            return cancelled; // Return cancelled so that it returns false for download to continue, and true to stop
        }
    }
}
