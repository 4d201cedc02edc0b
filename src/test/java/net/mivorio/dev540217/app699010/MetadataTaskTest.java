/*
 * Drives the app's metadata tasks against real sources and records everything they report, in
 * order, in the shared list told. The live tests run LiveMetadataTask against the local
 * StreamServer or against servers that fail. They check either the StreamInfo or an error string
 * made of the URI and the code. The tag tests run the asset and file tasks and read back TrackInfo
 * objects. Every task goes through run, which waits for it to finish, so entries in told follow
 * the order of the calls.
 */
package net.mivorio.dev540217.app699010;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {
	private static final String ASSET = "Audio220367/playlist_699010_540217_220367/tone.mp3";

	// What the tasks told their listeners, in order.
	private final List<Object> told = new ArrayList<>();

	private final LiveMetadataTask.ResultListener liveListener = new LiveMetadataTask.ResultListener() {
		@Override
		public void onResult(final StreamInfo info) {
			told.add(info);
		}

		@Override
		public void onError(final String uri, final int code) {
			told.add(uri + " " + code);
		}
	};

	private final TrackInfoListener tagListener = info -> told.add(info);

	@Test
	public void streamStatusIsReadFromTheServersStatusPage() throws Exception {
		// Port 0 lets the server pick a free port. The maximum of 20 and the song title, commas
		// included, come back through the status page.
		try (StreamServer server = new StreamServer(0, "/live", 20, "Band, The - Song, Part 2", new File("stubs/files"));
				InputStream listener = new URL(server.getStreamUrl()).openStream()) {
			// Reading one byte waits until the server has accepted this client as a stream
			// listener. That makes the status page count one current, peak and unique listener.
			listener.read();
			run(new LiveMetadataTask(liveListener), server.getStreamUrl());
		}
		final StreamInfo info = (StreamInfo) told.get(0);
		// The expected values are current 1, status 1, peak 1, max 20, unique 1 and bitrate 64,
		// where 64 is 8000 samples × 8 bits / 1000.
		assertEquals(Arrays.asList(1, 1, 1, 20, 1, 64), Arrays.asList(info.currentListeners, info.online, info.peakListeners,
				info.maxListeners, info.uniqueListeners, info.bitrate));
		// The title holds commas yet must come back whole, so reading it must not split it at
		// every comma.
		assertEquals("Band, The - Song, Part 2", info.getSongTitle());
	}

	@Test
	public void failedStatusFetchReportsTheStreamUriThenNoInfo() throws Exception {
		// A web server that is no stream server answers /7.html with a page of its own.
		final HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		web.createContext("/", exchange -> {
			final byte[] page = "<html><body>Welcome</body></html>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		web.start();
		final String notStreamServer = "http://127.0.0.1:" + web.getAddress().getPort() + "/stream";
		try {
			run(new LiveMetadataTask(liveListener), notStreamServer);
		} finally {
			web.stop(0);
		}
		// Binding a ServerSocket to port 0 and closing it at once leaves a port that nothing
		// listens on, so connecting to it is refused.
		final int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		final String unreachable = "http://127.0.0.1:" + closedPort + "/stream";
		run(new LiveMetadataTask(liveListener), unreachable);
		// A page without a status line is reported as -3 and a refused connection as -1. Each
		// error is followed by a null result, which is why a null comes after each URI entry.
		assertEquals(Arrays.asList(notStreamServer + " -3", null, unreachable + " -1", null), told);
	}

	@Test
	public void tagsOfBundledAndRemoteTracksAreRead() throws Exception {
		// The host tells Robolectric's MediaMetadataRetriever the tags of the real files.
		new AndroidHost();
		run(new AssetMetadataTask(tagListener), RuntimeEnvironment.getApplication().getAssets().openFd(ASSET));
		run(new FileMetadataTask(tagListener), AndroidHost.LOOPBACK + "/files/remote-tone.mp3");
		// The expected tags are those of the real files: the bundled asset first, then the file
		// the host serves under /files/.
		assertEquals(Arrays.asList("Bundled Tone", "Mivorio Test Band", "Tones", "2024", "Remote Tone", "Loopback Players", "Served Tones", "2023"),
				Arrays.asList(tags(0).title, tags(0).artist, tags(0).album, tags(0).year, tags(1).title, tags(1).artist, tags(1).album, tags(1).year));
	}

	private TrackInfo tags(final int index) {
		// Index i is the i-th thing the listeners told. The cast fails if an error string sits
		// there instead.
		return (TrackInfo) this.told.get(index);
	}

	// Runs the task as an activity does and lets the main looper deliver its result.
	private static void run(final TrackInfoTask task, final Object source) throws InterruptedException {
		task.execute(source);
		// The loop runs up to 1000 rounds of 10 ms, about ten seconds. Idling the looper first
		// delivers anything already posted. A task still running after that is left as is, and the
		// assertions see fewer entries.
		for (int i = 0; i < 1000 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
