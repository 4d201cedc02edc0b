/*
 * Immutable value object: every field is final and set once by the constructor.
 */
package net.mivorio.dev540217.app699010;

/**
 * What a SHOUTcast v1 server's status page (/7.html) says about its stream: listener counts,
 * whether the stream is up, its bitrate and the song playing now.
 */
public class StreamInfo {
	/**
	 * All zeros and an empty title; the empty title keeps getSongTitle non-null for this instance
	 * too, and online 0 reports the stream as down.
	 */
	private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	// Non-zero while the server has a source, so the stream is up.
	public final int online;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	// In kbit/s.
	public final int bitrate;
	private final String songTitle;

	/**
	 * songTitle must not be null, since getSongTitle returns it unchecked.
	 */
	public StreamInfo(final int currentListeners, final int online, final int peakListeners, final int maxListeners,
			final int uniqueListeners, final int bitrate, final String songTitle) {
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/**
	 * The one instance that stands for "nothing known about the stream". Callers compare it by
	 * reference, so it is always the same object.
	 */
	public static StreamInfo empty() {
		return EMPTY;
	}

	// Never null: callers read its length directly.
	public String getSongTitle() {
		return this.songTitle;
	}
}
