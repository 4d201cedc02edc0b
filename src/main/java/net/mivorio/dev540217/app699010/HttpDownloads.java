/*
 * Opens HTTP GET connections and copies a response body to a file while reporting progress to a
 * listener that can stop the transfer.
 */
package net.mivorio.dev540217.app699010;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP GET downloads for FileDownloader.
 */
public final class HttpDownloads {

    /**
     * Told the size and the progress of a transfer, which it can stop.
     */
    public interface TransferListener {
        /**
         * Interval in bytes between progress reports, not the size of the read buffer.
         */
        int getBufferSize();

        void setTotalBytes(long totalBytes);

        /**
         * @return true to stop the transfer.
         */
        boolean onProgress(long progressBytes);
    }

    /**
     * Opens the connection and reads the response code, so a failure throws here
     * (FileNotFoundException for 4xx) and never yields a connection to an error page.
     *
     * @param userAgent null keeps the default.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
                                                   int connectTimeoutMs, int readTimeoutMs) throws IOException {
        // Timeouts and headers must be set before getResponseCode, which sends the request.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(connectTimeoutMs);
        conn.setReadTimeout(readTimeoutMs);
        if (acceptHeader != null)
            conn.setRequestProperty("Accept", acceptHeader);
        if (userAgent != null)
            conn.setRequestProperty("User-Agent", userAgent);
        // Reading the code here makes the request happen now, so errors surface in this method.
        int code = conn.getResponseCode();
        if (code >= 400) {
            conn.disconnect();
            String message = url + ": HTTP " + code;
            // For example, 404 throws FileNotFoundException with the message "url: HTTP 404",
            // while 503 throws a plain IOException. Codes below 400 return the open connection.
            throw code < 500 ? new FileNotFoundException(message) : new IOException(message);
        }
        return conn;
    }

    /**
     * True when the response's Content-Type, without its parameters, is one of mimeTypes.
     */
    public static boolean hasContentType(HttpURLConnection conn, Collection<String> mimeTypes) {
        String type = conn.getContentType();
        if (type == null)
            return false;
        // For example, "Audio/MPEG; charset=x" becomes "audio/mpeg" before the lookup, so entries
        // in mimeTypes must be lowercase and have no parameters.
        int semicolon = type.indexOf(';');
        if (semicolon >= 0)
            type = type.substring(0, semicolon);
        return mimeTypes.contains(type.trim().toLowerCase(Locale.US));
    }

    /**
     * Writes the response body to dest, reporting the count about every getBufferSize() bytes and
     * at the end. A stopped or failed transfer deletes dest, so no partial file is taken for a
     * downloaded one later.
     */
    public static void download(HttpURLConnection conn, File dest, TransferListener listener) throws IOException {
        // Set only after the whole body is read and the last progress report did not ask to stop;
        // everything else deletes dest.
        boolean complete = false;
        try {
            // HttpURLConnection reports -1 when the length is unknown, and that value is passed on
            // as it is.
            listener.setTotalBytes(conn.getContentLength());
            int step = listener.getBufferSize();
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(dest);
            try {
                byte[] buffer = new byte[8192];
                long total = 0;
                long reported = 0;
                boolean stop = false;
                // The loop ends at end of stream or as soon as a report returns true.
                for (int n; !stop && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    total += n;
                    // With a step of 65536 and full 8192-byte reads, a report is due after every 8
                    // reads. A step of 0 or less reports after every read.
                    if (total - reported >= step) {
                        reported = total;
                        stop = listener.onProgress(total);
                    }
                }
                // The final report happens only when no report has stopped the transfer, and it
                // can still stop the transfer, which deletes the file.
                complete = !stop && !listener.onProgress(total);
            } finally {
                // out closes before in; if out.close throws, in is not closed in this block.
                out.close();
                in.close();
            }
        } finally {
            // Disconnects even if the streams fail to close, and then deletes the partial file.
            conn.disconnect();
            if (!complete)
                dest.delete();
        }
    }
}
