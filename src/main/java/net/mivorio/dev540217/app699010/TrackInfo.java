/*
 * Immutable holder of four tag strings set once by the constructor; any of them may be null, so
 * callers check each one.
 */
package net.mivorio.dev540217.app699010;

/**
 * The tags of a file or asset track. A tag the file doesn't hold is null.
 */
public class TrackInfo {
	public final String title;
	public final String artist;
	public final String album;
	public final String year;

	public TrackInfo(final String title, final String artist, final String album, final String year) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
