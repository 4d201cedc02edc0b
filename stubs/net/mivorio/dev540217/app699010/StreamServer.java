// Stand-in for a live stream server (see the class comment): not part of the app.
package net.mivorio.dev540217.app699010;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for a live stream server (SHOUTcast v1 style) and the web server of the remote tracks.
 * The app's live-stream rows play from such a server and read its status page /7.html; runs and
 * tests use this small one on this machine (loopback) instead. It streams a generated 440 Hz tone
 * (8 kHz 8-bit mono WAV, 64 kbit/s) at its stream path and answers /7.html with
 * CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG TITLE from its own state: the stream clients
 * connected now, the most at once, the configured maximum, the distinct client addresses seen, the
 * tone's bitrate and the configured song title. Files of its folder are served under /files/.
 *
 * Start (from the repository root): java stubs/net/mivorio/dev540217/app699010/StreamServer.java
 * [port] [song title], by default 18765 and "Stand-in tone", streaming at /stream and serving
 * stubs/files; Ctrl-C stops it.
 */
public final class StreamServer implements Closeable {
	private static final int SAMPLE_RATE = 8000;
	private static final int BITRATE_KBPS = SAMPLE_RATE * 8 / 1000;
	private static final int TONE_HZ = 440;

	private final ServerSocket server;
	private final Thread acceptor;
	private final String streamPath;
	private final int maxListeners;
	private final String songTitle;
	private final File files;
	private final Set<Socket> clients = new HashSet<>();
	private final Set<InetAddress> listenerAddresses = new HashSet<>();
	private int currentListeners;
	private int peakListeners;

	/** Listens on loopback (port 0 picks a free one) and serves the files of the given folder under /files/. */
	public StreamServer(final int port, final String streamPath, final int maxListeners, final String songTitle, final File files)
			throws IOException {
		this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		this.streamPath = streamPath;
		this.maxListeners = maxListeners;
		this.songTitle = songTitle;
		this.files = files;
		this.acceptor = new Thread(this::accept, "StreamServer");
		this.acceptor.setDaemon(true);
		this.acceptor.start();
	}

	public String getStreamUrl() {
		return "http://127.0.0.1:" + this.server.getLocalPort() + this.streamPath;
	}

	/** Stops listening and drops every client, as a server going down does. */
	@Override
	public void close() throws IOException {
		this.server.close();
		// The socket is let go only once the thread blocked in accept has woken up: until then the
		// port still takes connections.
		try {
			this.acceptor.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		synchronized (this) {
			for (final Socket client : this.clients) {
				client.close();
			}
		}
	}

	private void accept() {
		while (!this.server.isClosed()) {
			try {
				final Socket client = this.server.accept();
				synchronized (this) {
					this.clients.add(client);
				}
				new Thread(() -> this.serve(client), "StreamServer client").start();
			} catch (IOException e) {
				// Closed: the loop ends.
			}
		}
	}

	private void serve(final Socket client) {
		try (Socket socket = client; OutputStream out = socket.getOutputStream()) {
			final InputStream in = socket.getInputStream();
			final String[] request = readLine(in).split(" ");
			String userAgent = "";
			for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
				if (header.toLowerCase().startsWith("user-agent:")) {
					userAgent = header.substring(11).trim();
				}
			}
			final String path = request.length > 1 ? request[1] : "";
			// Like SHOUTcast v1: browsers get the status page, any other client gets the stream.
			if ("/7.html".equals(path) && userAgent.contains("Mozilla")) {
				this.sendStatus(out);
			} else if (this.streamPath.equals(path) || "/7.html".equals(path)) {
				this.stream(socket, out);
			} else if (path.startsWith("/files/") && !path.contains("..") && new File(this.files, path.substring(7)).isFile()) {
				final byte[] file = Files.readAllBytes(new File(this.files, path.substring(7)).toPath());
				out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + file.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				out.write(file);
			} else {
				out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			}
		} catch (IOException e) {
			// The client went away.
		} finally {
			synchronized (this) {
				this.clients.remove(client);
			}
		}
	}

	private void sendStatus(final OutputStream out) throws IOException {
		final String line;
		synchronized (this) {
			// STATUS is 1: the tone generator is always there as the stream's source.
			line = this.currentListeners + ",1," + this.peakListeners + "," + this.maxListeners + ","
					+ this.listenerAddresses.size() + "," + BITRATE_KBPS + "," + this.songTitle;
		}
		final byte[] body = ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8);
		out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: " + body.length + "\r\n\r\n")
				.getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
	}

	private void stream(final Socket socket, final OutputStream out) throws IOException {
		synchronized (this) {
			if (this.currentListeners >= this.maxListeners) {
				out.write("HTTP/1.0 503 Server Full\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				return;
			}
			this.currentListeners++;
			this.peakListeners = Math.max(this.peakListeners, this.currentListeners);
			this.listenerAddresses.add(socket.getInetAddress());
		}
		try {
			// SHOUTcast v1 answers a stream request with an "ICY 200 OK" status line, whereas this
			// server answers with an HTTP/1.0 status line while still sending the icy- headers.
			out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/x-wav\r\nicy-name: Stand-in stream\r\nicy-br: " + BITRATE_KBPS
					+ "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.write(wavHeader());
			// A tenth of a second of tone at a time, paced to play time as a live source is.
			final byte[] chunk = new byte[SAMPLE_RATE / 10];
			for (long sample = 0; ; ) {
				for (int i = 0; i < chunk.length; i++, sample++) {
					chunk[i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * TONE_HZ * sample / SAMPLE_RATE));
				}
				out.write(chunk);
				out.flush();
				Thread.sleep(100);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			synchronized (this) {
				this.currentListeners--;
			}
		}
	}

	// RIFF/WAVE header for 8-bit mono PCM with the largest sizes, as the stream has no end.
	private static byte[] wavHeader() {
		final ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		header.put("RIFF".getBytes(StandardCharsets.ISO_8859_1)).putInt(-1).put("WAVEfmt ".getBytes(StandardCharsets.ISO_8859_1))
				.putInt(16).putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE).putShort((short) 1)
				.putShort((short) 8).put("data".getBytes(StandardCharsets.ISO_8859_1)).putInt(-1 - 36);
		return header.array();
	}

	private static String readLine(final InputStream in) throws IOException {
		final StringBuilder line = new StringBuilder();
		for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
			if (c != '\r') {
				line.append((char) c);
			}
		}
		return line.toString();
	}

	public static void main(final String[] args) throws Exception {
		final StreamServer server = new StreamServer(args.length > 0 ? Integer.parseInt(args[0]) : 18765, "/stream", 32,
				args.length > 1 ? args[1] : "Stand-in tone", new File("stubs/files"));
		System.out.println("Streaming at " + server.getStreamUrl());
		Thread.currentThread().join();
	}
}
