/*
 * Starts AudioCacheService with intents built the way the app builds them, and lets AndroidHost
 * run the service and its FileDownloader. Downloads come from an HttpServer on a free loopback
 * port. A local broadcast receiver records every cache broadcast and the downloader's cancel
 * broadcast as a short event string, with the status extra when there is one, and keeps the latest
 * intent per event for its extras. Tests wait on these events with until, which advances host time
 * until a condition holds or ten seconds pass. A latch holds the slow response half sent, so a
 * test can act while a download is in progress.
 */
package net.mivorio.dev540217.app699010;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * AudioCacheService and FileDownloader started by intents as the app starts them (AndroidHost runs
 * them), downloading from a server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * The prefix of every action and extra name. The receiver strips it so events read as short
	 * names such as AudioCache.DOWNLOADED.
	 */
	private static final String PACKAGE = "net.mivorio.dev540217.app699010.";
	/**
	 * 3000 bytes, each set to 7 below, so a downloaded file can be compared byte for byte.
	 */
	private static final byte[] BODY = new byte[3000];
	/**
	 * Every map file a test may register. forgetMaps clears them all so no map in memory carries
	 * into the next test.
	 */
	private static final String[] MAP_FILES = {"audio_cache.dat", "a.dat", "b.dat", "Audio220367_cache.dat"};

	static {
		Arrays.fill(BODY, (byte) 7);
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> events = new ArrayList<>();
	private final Map<String, Intent> last = new HashMap<>();
	/**
	 * Counted down once. After that, every slow response, including later ones, is sent without
	 * waiting.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// For example, the action PACKAGE + "AudioCache.broadcast.STATUS_CHANGE" with status
			// QUEUED is recorded as "AudioCache.STATUS_CHANGE QUEUED".
			String event = intent.getAction().replace(PACKAGE, "").replace(".broadcast", "");
			// Only the newest intent per event name is kept.
			last.put(event, intent);
			String status = intent.getStringExtra(PACKAGE + "extra.STATUS");
			events.add(status != null ? event + " " + status : event);
		}
	};
	private HttpServer server;
	private AndroidHost host;

	@Before
	public void setUp() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 picks a free port, and url() reads it back.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// A cached thread pool lets one slow response block its thread while other requests are
		// still served, which the cancel test needs.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/track.mp3", exchange -> send(exchange, "audio/mpeg", false));
		// /page.mp3 answers with an HTML content type, which the download reports as an error in
		// failedDownloadsReportErrorForTheirUri.
		server.createContext("/page.mp3", exchange -> send(exchange, "text/html; charset=utf-8", false));
		server.createContext("/slow.mp3", exchange -> send(exchange, "audio/mpeg", true));
		server.start();
		// The filter takes the downloader's CANCELLED broadcast and every AudioCache broadcast.
		// The default category is added so intents that carry it still match.
		IntentFilter filter = new IntentFilter(PACKAGE + "FileDownloader.broadcast.CANCELLED");
		for (String name : "STATUS_CHANGE DOWNLOADING DOWNLOADED ALREADY_IN_CACHE DELETED LOADED SAVED ERROR".split(" ")) {
			filter.addAction(PACKAGE + "AudioCache.broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
		// The host is created after the receiver is registered, so no broadcast from a started
		// service is missed.
		host = new AndroidHost();
	}

	// The slow answer stops half way until the test releases it.
	private void send(HttpExchange exchange, String type, boolean slow) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		// Content-Length declares all 3000 bytes, so a client sees a short body if the transfer is
		// cut half way.
		exchange.sendResponseHeaders(200, BODY.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(BODY, 0, BODY.length / 2);
			out.flush();
			// The wait lasts at most ten seconds; after that the second half is sent anyway.
			if (slow) release.await(10, TimeUnit.SECONDS);
			out.write(BODY, BODY.length / 2, BODY.length - BODY.length / 2);
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	@After
	public void tearDown() {
		// Releasing the latch first lets any blocked server thread finish before server.stop runs.
		release.countDown();
		// Its receivers would outlive the test in LocalBroadcastManager.
		if (cache() != null) cache().onDestroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
		server.stop(0);
		forgetMaps();
	}

	private static void forgetMaps() {
		// Registers null under each name, so no loaded map carries over. restart relies on the
		// same step.
		for (String file : MAP_FILES) AudioCacheService.registerMap(file, null);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * Builds an explicit intent for AudioCacheService with the action PACKAGE +
	 * "AudioCache.action." + name and the URI in extra.FROM_URI. START and SAVE_CACHE pass a null
	 * URI.
	 */
	private Intent cacheIntent(String action, String uri) {
		return new Intent(PACKAGE + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(PACKAGE + "extra.FROM_URI", uri);
	}

	// Started as the app starts it; the host runs it.
	private AudioCacheService start(Intent intent) {
		app.startService(intent);
		// 50 ms of host time lets the service be created and take the intent before it is looked
		// up.
		host.run(Duration.ofMillis(50));
		return cache();
	}

	private AudioCacheService cache() {
		return host.service(AudioCacheService.class);
	}

	// What was posted before done turned true is still delivered.
	private void until(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		// The condition is read before the last run of host time. Broadcasts already queued at
		// that point still reach the receiver before the loop ends.
		for (boolean finished = false; !finished; ) {
			assertTrue("timed out; seen " + events, System.currentTimeMillis() < end);
			finished = done.getAsBoolean();
			host.run(Duration.ofMillis(50));
		}
	}

	private AudioCacheService download(String uri) {
		AudioCacheService service = start(cacheIntent("DOWNLOAD", uri));
		until(() -> events.contains("AudioCache.DOWNLOADED"));
		return service;
	}

	@Test
	public void downloadPutsTheTrackIntoTheCacheOnce() throws IOException {
		String uri = url("/track.mp3");
		// The autoplay extras ask the service to send this PendingIntent when the download
		// completes. The test later finds test.AUTOPLAY among the app's broadcasts.
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
		AudioCacheService service = start(cacheIntent("DOWNLOAD", uri)
				.putExtra(PACKAGE + "extra.AUTOPLAY", true).putExtra(PACKAGE + "extra.AUTOPLAY_INTENT", autoplay));
		until(() -> events.contains("AudioCache.DOWNLOADED"));

		// The exact order is queued, then downloading, then the downloaded status and its own
		// event.
		assertEquals(Arrays.asList("AudioCache.STATUS_CHANGE QUEUED", "AudioCache.STATUS_CHANGE DOWNLOADING", "AudioCache.DOWNLOADING",
				"AudioCache.STATUS_CHANGE DOWNLOADED", "AudioCache.DOWNLOADED"), events);
		File file = new File(last.get("AudioCache.DOWNLOADED").getStringExtra(PACKAGE + "extra.TO_PATH"));
		// The file must sit in the cache map's directory and hold exactly the served bytes.
		assertEquals(new File(service.cacheMap.getDirectory()), file.getParentFile());
		assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);
		assertEquals(file.getPath(), service.getFilePath(service.getItem(uri).fileName));
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(sent -> "test.AUTOPLAY".equals(sent.getAction())));
		assertTrue(shadowOf(service).isForegroundStopped());

		// A second request for the same URI must report ALREADY_IN_CACHE with the same path
		// instead of downloading again.
		events.clear();
		start(cacheIntent("DOWNLOAD", uri));
		until(() -> events.contains("AudioCache.ALREADY_IN_CACHE"));
		assertEquals(file.getPath(), last.get("AudioCache.ALREADY_IN_CACHE").getStringExtra(PACKAGE + "extra.TO_PATH"));
		// Nothing was started, so the service does not stay in the foreground.
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void cancelStopsTheDownloadAndLeavesNoFileAndTheQueuedOneFollows() throws IOException {
		String uri = url("/slow.mp3");
		String queued = url("/track.mp3");
		AudioCacheService service = start(cacheIntent("DOWNLOAD", uri));
		// Waiting for DOWNLOADING leaves the slow transfer half sent and blocked on the latch.
		until(() -> events.contains("AudioCache.DOWNLOADING"));
		// This second download queues behind the blocked one.
		start(cacheIntent("DOWNLOAD", queued));
		// The path is read before the cancel so the test can check afterwards that no partial file
		// was left.
		String path = service.getFilePath(uri);
		service.cancelDownload(uri);
		until(() -> events.contains("FileDownloader.CANCELLED"));
		// Android would destroy a downloader that stops itself, with the download queued behind.
		assertFalse(shadowOf(host.service(FileDownloader.class)).isStoppedBySelf());
		// Releasing the latch lets the blocked server thread finish its response.
		release.countDown();
		// The queued download follows the stopped transfer; then the downloader takes the queued cancel intent.
		until(() -> events.contains("AudioCache.DOWNLOADED"));
		// Another 300 ms lets the downloader handle the queued cancel intent after the queued
		// download.
		host.run(Duration.ofMillis(300));

		assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(uri).state);
		assertFalse(new File(path).exists());
		assertEquals(queued, last.get("AudioCache.DOWNLOADED").getStringExtra(PACKAGE + "extra.FROM_URI"));
		// Exactly one DOWNLOADED event: the cancelled download never reports completion.
		assertEquals(1, Collections.frequency(events, "AudioCache.DOWNLOADED"));
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(queued).state);
		assertFalse(events.contains("AudioCache.ERROR"));
	}

	@Test
	public void failedDownloadsReportErrorForTheirUri() throws IOException {
		// Binding port 0 and closing the socket at once leaves a port with no listener, so the
		// third URI's connection is refused.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		// Three kinds of failure: a non-audio content type, a 404 from the server for a path with
		// no context, and a refused connection.
		String[] uris = {url("/page.mp3"), url("/missing.mp3"), "http://127.0.0.1:" + closed.getLocalPort() + "/a.mp3"};
		for (String uri : uris) {
			// Events are cleared for each URI, so until waits for that URI's own error.
			events.clear();
			AudioCacheService service = start(cacheIntent("DOWNLOAD", uri));
			until(() -> events.contains("AudioCache.ERROR"));
			Intent error = last.get("AudioCache.ERROR");
			assertEquals(uri, error.getStringExtra(PACKAGE + "extra.FILE"));
			assertTrue(error.getStringExtra(PACKAGE + "extra.ERROR_MESSAGE").length() > 0);
			assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
			// A failed download must leave no file at the path the service would use.
			assertFalse(new File(service.getFilePath(uri)).exists());
		}
	}

	@Test
	public void deleteRemovesTheCachedFile() throws IOException {
		String uri = url("/track.mp3");
		// The track is downloaded first, and its path is kept to check that DELETE removes this
		// exact file.
		AudioCacheService service = download(uri);
		String path = service.getFilePath(uri);
		start(cacheIntent("DELETE", uri));
		until(() -> events.contains("AudioCache.DELETED"));

		assertEquals(path, last.get("AudioCache.DELETED").getStringExtra(PACKAGE + "extra.TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(uri));
	}

	@Test
	public void cacheMapIsSavedAndLoadedBackWithAPreloadedFileMerged() throws IOException {
		String uri = url("/track.mp3");
		// The first service records into Audio220367_cache.dat. The download and the SAVED
		// broadcast then put the item into that file on disk.
		start(cacheIntent("START", null)).setCurrentFile("Audio220367_cache.dat");
		String path = download(uri).getFilePath(uri);
		until(() -> events.contains("AudioCache.SAVED"));
		AudioCacheService service = restart();

		// The screen's own file is merged into the shared one and then deleted.
		service.setCurrentFile("audio_cache.dat");
		service.preloadFile("Audio220367_cache.dat");
		// The wait covers both the LOADED broadcast and the deletion of the merged file.
		until(() -> events.contains("AudioCache.LOADED") && !app.getFileStreamPath("Audio220367_cache.dat").exists());
		assertTrue(service.isCached(uri));
		// A save that runs only if the map changed must still report SAVED, so the merge counts as
		// a change.
		start(cacheIntent("SAVE_CACHE", null).putExtra(PACKAGE + "extra.ONLY_IF_CHANGED", true));
		until(() -> events.contains("AudioCache.SAVED"));

		// A second restart loads audio_cache.dat from disk alone, and it must still hold the item
		// with the same path.
		service = restart();
		service.setCurrentFile("audio_cache.dat");
		until(() -> events.contains("AudioCache.LOADED"));
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);
		assertEquals(path, service.getFilePath(uri));
	}

	@Test
	public void downloadEndingAfterAFileSwitchIsRecordedInItsOwnFile() throws Exception {
		String uri = url("/slow.mp3");
		AudioCacheService service = start(cacheIntent("START", null));
		// a.dat is the current map when the download starts.
		service.setCurrentFile("a.dat");
		start(cacheIntent("DOWNLOAD", uri));
		until(() -> events.contains("AudioCache.DOWNLOADING"));
		// The map is switched to b.dat while the transfer is still half sent.
		service.setCurrentFile("b.dat");
		release.countDown();
		until(() -> events.contains("AudioCache.DOWNLOADED"));

		// Read straight from disk, a.dat holds the item as downloaded and cached, while the
		// current map, b.dat, has no entry for it.
		CacheItem item = AudioCacheLoader.read(app, "a.dat").getItem(uri);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertTrue(item.cached);
		assertFalse(service.hasItem(uri));
	}

	// As after a new start of the app: no service, no maps in memory.
	private AudioCacheService restart() {
		// The service is destroyed first so its receivers do not remain registered in
		// LocalBroadcastManager.
		cache().onDestroy();
		forgetMaps();
		events.clear();
		// A new host makes the next start create a new service instance.
		host = new AndroidHost();
		return start(cacheIntent("START", null));
	}
}
