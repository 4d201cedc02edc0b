/*
 * Fetches the status page of a live stream's server on a background thread and parses its
 * comma-separated status line into a StreamInfo. It records an error code on failure and reports
 * to the listener on the main thread. The page is requested from the stream URL's scheme, host and
 * port with the path replaced.
 */
package net.mivorio.dev540217.app699010;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the status page of a live stream's SHOUTcast v1 server: GET scheme://host:port/7.html of
 * the stream URL. Its body is one line, CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG TITLE.
 */
public class LiveMetadataTask extends TrackInfoTask {
	/**
	 * Told the result on the main thread. A failed fetch calls onError with the stream uri and a
	 * code, then onResult with null.
	 */
	public interface ResultListener {
		void onResult(StreamInfo info);

		void onError(String uri, int code);
	}

	// No page could be had: bad URL, no connection, an HTTP error.
	public static final int ERROR_NO_PAGE = -1;
	// A reply came, but it is not a status line.
	public static final int ERROR_NOT_STATUS = -3;

	/**
	 * DOTALL lets the body span lines. The greedy group takes everything up to the last closing
	 * body tag.
	 */
	private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	// The page is one short line; more than this is a stream sent instead of the page.
	private static final int MAX_PAGE_BYTES = 4096;
	private static final int TIMEOUT_MILLIS = 10000;

	private final ResultListener listener;
	private String uri;
	/**
	 * Written in doInBackground and read in onPostExecute; AsyncTask makes the background result
	 * visible on the main thread.
	 */
	private int error;

	public LiveMetadataTask(final ResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamInfo doInBackground(final Object... params) {
		this.uri = (String) params[0];
		HttpURLConnection connection = null;
		try {
			final URL stream = new URL(this.uri);
			// Only the scheme, host and port are kept, and the path and query are replaced. A URL
			// without a port passes -1, which selects the scheme's default port.
			connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// SHOUTcast v1 sends the audio stream, not the page, to clients that aren't browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android)");
			// Any code other than 200, including a redirect, counts as no page.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				this.error = ERROR_NO_PAGE;
				return null;
			}
			// A reply that has no body element, or fewer than seven parts, or a non-numeric count,
			// counts as not a status page.
			final StreamInfo info = parse(read(connection.getInputStream()));
			if (info == null) {
				this.error = ERROR_NOT_STATUS;
			}
			return info;
		} catch (IOException e) {
			this.error = ERROR_NO_PAGE;
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(final Object result) {
		if (result == null) {
			// After a failure, onError runs first and onResult then still runs with null, so
			// listeners must accept a null result.
			this.listener.onError(this.uri, this.error);
		}
		this.listener.onResult((StreamInfo) result);
	}

	private static String read(final InputStream in) throws IOException {
		try {
			final ByteArrayOutputStream page = new ByteArrayOutputStream();
			final byte[] buffer = new byte[1024];
			int n;
			// Reading stops once 4096 bytes are held, so a stream sent in place of the page is cut
			// off; the last read can add up to 1023 more bytes.
			while (page.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1) {
				page.write(buffer, 0, n);
			}
			// Decoded as UTF-8; a multibyte character cut off by the size limit becomes a
			// replacement character.
			return new String(page.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	// Null when the page is not a status line.
	static StreamInfo parse(final String page) {
		final Matcher body = BODY.matcher(page);
		if (!body.find()) {
			return null;
		}
		// At most 7 parts: the song title may itself hold commas.
		final String[] parts = body.group(1).trim().split(",", 7);
		if (parts.length < 7) {
			return null;
		}
		try {
			// The six counts are taken in order as current, status, peak, max, unique and bitrate;
			// any that is not an integer rejects the whole page.
			return new StreamInfo(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()),
					Integer.parseInt(parts[3].trim()), Integer.parseInt(parts[4].trim()), Integer.parseInt(parts[5].trim()), parts[6]);
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
