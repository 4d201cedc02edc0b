/*
 * Describes a playlist track by uri, TrackType and display text, plus optional tags and details
 * that other code sets directly. Comparisons use uri and type, never the title, and the shared
 * empty placeholder matches nothing, not even itself. Parcelling carries only uri, title,
 * description, type, artist, album and year, so the other fields come back null after an item
 * passes through an intent.
 */
package net.mivorio.dev540217.app699010;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (uri), what kind it is (type) and what it is called.
 * Parcelable, because it travels in intents and saved state.
 */
public class AudioItem implements Parcelable {
	/**
	 * The kinds of track named in the R.array.*_track_types arrays, in lower case.
	 */
	public enum TrackType {
		/** A file bundled in the app's assets, under the playlist's folder. */
		ASSET,
		/** A file on this device. */
		FILE,
		/** A file on a web server. */
		URL,
		/** A live stream (SHOUTcast or Icecast). */
		STREAM,
		/** A remote playlist (M3U) whose entries become the tracks when it is expanded. */
		PLAYLIST;

		public boolean isLive() {
			return this == STREAM;
		}

		static TrackType parse(final String name) {
			// Trimming and upper-casing in Locale.US turn " stream " into STREAM whatever the
			// device language; a name that is no constant throws IllegalArgumentException.
			return TrackType.valueOf(name.trim().toUpperCase(java.util.Locale.US));
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	/**
	 * Details a share text may add after the title, such as "3:20", "1.2 MB" and "128kbps".
	 */
	public String duration;
	public String size;
	public String bitrate;
	/** Tags only Audio220392's share text reads. */
	public String albumArtist;
	public String genre;
	public String uri;
	public TrackType type;

	public AudioItem(final String uri, final String title, final String description, final TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/**
	 * A placeholder that is the same as no playlist row.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	public static boolean areSame(final AudioItem a, final AudioItem b) {
		// Gives false when a is null, and isSameAs gives false when b is null.
		return a != null && a.isSameAs(b);
	}

	/**
	 * Same location and kind; two rows may carry the same track under other titles.
	 */
	public boolean isSameAs(final AudioItem other) {
		// Checking EMPTY by reference makes areSame(empty(), empty()) false; a null uri also never
		// matches.
		return other != null && this != EMPTY && other != EMPTY && uri != null && uri.equals(other.uri) && type == other.type;
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/**
	 * The location is a web address, so it can be shared and downloaded into the cache.
	 */
	public boolean isCacheable() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		// type is written by name, so a null type throws here; createFromParcel must read the
		// fields back in exactly this order.
		dest.writeString(type.name());
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(final Parcel in) {
			// Java evaluates arguments left to right, which keeps the first three reads in the
			// uri, title, description order they were written.
			final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(final int size) {
			return new AudioItem[size];
		}
	};
}
