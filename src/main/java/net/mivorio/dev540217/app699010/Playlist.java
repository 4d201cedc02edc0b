/*
 * Holds a list of AudioItems with a cursor (currentIndex) and a play order that next and previous
 * walk, using the shuffle and repeat modes to pick the following track. PlaylistBuilder gathers
 * the tracks, either from resource arrays or by downloading M3U playlists, and build hands a copy
 * of them to the private constructor. That constructor sets up the order and puts the cursor on
 * the first item. PlaylistLoader writes the modes, cursor and tracks to a private JSON file and
 * turns a loaded file back into a Playlist. Builder and loader each keep a volatile state, so
 * another thread can cancel them mid-run and read the outcome.
 */
package net.mivorio.dev540217.app699010;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one audio screen, with the current track, the play order and the modes that
 * decide what follows. The id is the owning activity's class name.
 */
public class Playlist {
	public enum PlaylistMode {
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum LoadMode {
		AUTOMATIC
	}

	/**
	 * Why the playlist moves on: the user asked (MANUAL), or a track ended (COMPLETION), which
	 * follows the repeat mode.
	 */
	public enum AdvanceReason {
		MANUAL, COMPLETION
	}

	private static final Random RANDOM = new Random();

	public String id;
	/**
	 * The playlist's name, which is also the asset sub-folder of its bundled tracks.
	 */
	public String folder;
	public LoadMode loadMode;
	public PlaylistMode playlistMode;
	public RepeatMode repeatMode;
	/**
	 * Read by PlaylistAdapter to mark the current row; Stopped, the starting value, shows no
	 * marker.
	 */
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	/**
	 * Metadata of the playlist, carried over from the shell playlist when it is expanded.
	 */
	public String groupName;
	public String groupId;
	public String groupSortKey;
	public String parentGroupId;
	public String description;
	public String album;
	public String artist;
	public String artwork;
	public String creator;
	public String info;
	public String annotation;
	public String image;
	public String authorEmail;
	public String downloadBaseUrl;
	public String licensingKey;
	public String metadataUrl;
	public String title;
	public String trackType;
	public String author;
	public String imageUrl;
	public String link;
	public String shuffle;
	public String imageUri;
	public String copyright;
	public String mediaBase;
	public String type;
	public String extension;
	public String status;
	public String[] titles;
	public String[] descriptions;
	public String[] trackTypes;
	public String settings;
	public String attributes;
	public String properties;
	public String metadata;
	/**
	 * Fixed at construction: nothing in this class adds or removes items, so order and
	 * currentIndex stay valid for the playlist's life.
	 */
	private final List<AudioItem> items;
	/**
	 * Play order: order[n] is the item index played n-th. Sequential mode ignores it.
	 */
	private int[] order;
	/**
	 * -1 means no current track; it stays -1 only for an empty playlist, since the constructor
	 * points it at item 0 otherwise and setCurrentIndex refuses invalid values.
	 */
	private int currentIndex = -1;

	private Playlist(final PlaylistBuilder builder, final List<AudioItem> items) {
		this.id = builder.id;
		this.folder = builder.folder;
		this.loadMode = builder.loadMode;
		this.playlistMode = builder.playlistMode;
		this.repeatMode = builder.repeatMode;
		this.groupName = builder.groupName;
		this.groupId = builder.groupId;
		this.groupSortKey = builder.groupSortKey;
		this.parentGroupId = builder.parentGroupId;
		this.description = builder.description;
		this.album = builder.album;
		this.artist = builder.artist;
		this.artwork = builder.artwork;
		this.creator = builder.creator;
		this.info = builder.info;
		this.annotation = builder.annotation;
		this.image = builder.image;
		this.authorEmail = builder.authorEmail;
		this.downloadBaseUrl = builder.downloadBaseUrl;
		this.licensingKey = builder.licensingKey;
		this.metadataUrl = builder.metadataUrl;
		this.title = builder.title;
		this.trackType = builder.trackType;
		this.author = builder.author;
		this.imageUrl = builder.imageUrl;
		this.link = builder.link;
		this.shuffle = builder.shuffle;
		this.imageUri = builder.imageUri;
		this.copyright = builder.copyright;
		this.mediaBase = builder.mediaBase;
		this.type = builder.type;
		this.extension = builder.extension;
		this.status = builder.status;
		this.titles = builder.titles;
		this.descriptions = builder.descriptions;
		this.trackTypes = builder.trackTypes;
		this.settings = builder.settings;
		this.attributes = builder.attributes;
		this.properties = builder.properties;
		this.metadata = builder.metadata;
		this.items = items;
		// The identity order [0, 1, ..., n-1] is what shuffle permutes and what sequential mode
		// behaves as.
		this.order = new int[items.size()];
		for (int i = 0; i < this.order.length; i++) {
			this.order[i] = i;
		}
		// shuffle runs while currentIndex is still -1, so no track is pinned to the front; the
		// cursor then goes to item 0, wherever the shuffle put it.
		if (this.playlistMode == PlaylistMode.SHUFFLE) {
			this.shuffle();
		}
		if (!items.isEmpty()) {
			this.currentIndex = 0;
		}
	}

	/**
	 * True when a track type of the arrays is a remote playlist, which the screen's
	 * PlaylistManager must expand in the background.
	 */
	public static boolean isExpandable(final Context context, final int typesRes, final int filesRes) {
		final Resources res = context.getResources();
		final String[] types = res.getStringArray(typesRes);
		final String[] files = res.getStringArray(filesRes);
		// Only indices present in both arrays are checked: with 5 types and 3 files, types 3 and 4
		// are ignored. The loop stops at the first PLAYLIST entry.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Playlists share no state between instances, so there is nothing to reconcile before a sync.
	 */
	public static boolean sync() {
		return true;
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(final int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public boolean isValidIndex(final int index) {
		return index >= 0 && index < items.size();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * Out-of-range values, -1 included, are ignored and leave the cursor where it was;
	 * PlaylistLoader.toPlaylist relies on this for a missing or stale saved index.
	 */
	public void setCurrentIndex(final int index) {
		if (isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(final int index) {
		// The -1 test keeps an empty playlist, whose cursor is -1, from reporting index -1 as
		// current.
		return index != -1 && index == currentIndex;
	}

	/**
	 * The uri of row i, which is also its key in the audio cache.
	 */
	public String getItemKey(final int index) {
		final AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/**
	 * Matching uses AudioItem.isSameAs and returns the first hit, or -1; with duplicate tracks
	 * only the earliest index is found.
	 */
	public int indexOf(final AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(final String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Same playlist: the same owner id, whatever its tracks.
	 */
	public boolean isSamePlaylist(final Playlist other) {
		// A null id matches nothing, not even another null id.
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * The same playlist holding the same tracks in the same order.
	 */
	public boolean matches(final Object other) {
		// Items are compared pairwise at the same index, so the same tracks stored in another
		// order don't match; the play order is not compared.
		if (!(other instanceof Playlist) || !isSamePlaylist((Playlist) other)) {
			return false;
		}
		final Playlist playlist = (Playlist) other;
		if (playlist.size() != size()) {
			return false;
		}
		for (int i = 0; i < size(); i++) {
			if (!items.get(i).isSameAs(playlist.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True when both play their tracks in one order, so shuffling one of them is enough.
	 */
	public boolean hasSameOrder(final Playlist other) {
		// Arrays.equals also compares lengths; a sequential playlist keeps the identity order, so
		// two sequential playlists of equal size count as having the same order.
		return other == this || other != null && java.util.Arrays.equals(order, other.order);
	}

	/**
	 * A new random play order; the current track stays current and comes first, so every other
	 * track follows it once.
	 */
	public void shuffle() {
		final List<Integer> shuffled = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			shuffled.add(i);
		}
		Collections.shuffle(shuffled, RANDOM);
		if (isValidIndex(currentIndex)) {
			// Example: four items, current 2, shuffled [3, 2, 0, 1]: indexOf(2) is 1, the swap
			// gives [2, 3, 0, 1], so track 2 plays first.
			Collections.swap(shuffled, 0, shuffled.indexOf(currentIndex));
		}
		// order is rewritten in place; its length equals items.size() because neither changes
		// after construction.
		for (int i = 0; i < order.length; i++) {
			order[i] = shuffled.get(i);
		}
	}

	/**
	 * Maps a play position to an item index; in SEQUENTIAL mode they are equal, so order is read
	 * only in SHUFFLE mode.
	 */
	private int indexAt(final int position) {
		return playlistMode == PlaylistMode.SHUFFLE ? order[position] : position;
	}

	/**
	 * Linear search of the play order for the cursor, -1 when the cursor is -1. Because next and
	 * previous go through it, a change of playlistMode takes effect at the next move without
	 * reshuffling.
	 */
	private int positionOfCurrent() {
		for (int position = 0; position < items.size(); position++) {
			if (indexAt(position) == currentIndex) {
				return position;
			}
		}
		return -1;
	}

	/**
	 * Moves to the track after the current one in play order. A track that ended repeats under
	 * ONE_TRACK and wraps round only under ALL_TRACKS; a manual move always wraps.
	 *
	 * @return false when a track ended and nothing follows it
	 */
	public boolean next(final AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		// The cursor is left where it is, so the track that just finished is the one played again.
		if (reason == AdvanceReason.COMPLETION && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		// A cursor of -1 gives position 0, the first track in play order. Sequential example with
		// three items and current 2: position 3 runs off the end; COMPLETION under OFF returns
		// false and leaves current at 2, while MANUAL or ALL_TRACKS wraps to item 0.
		int position = positionOfCurrent() + 1;
		if (position >= items.size()) {
			if (reason == AdvanceReason.COMPLETION && repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = 0;
		}
		currentIndex = indexAt(position);
		return true;
	}

	/**
	 * Moves to the track before the current one in play order, wrapping round at the start.
	 */
	public void previous() {
		if (!items.isEmpty()) {
			// Example with three sequential items: current 0 gives position -1, which wraps to 2;
			// a cursor of -1 gives -2, which also lands on the last track. Repeat mode plays no
			// part here.
			int position = positionOfCurrent() - 1;
			if (position < 0) {
				position = items.size() - 1;
			}
			currentIndex = indexAt(position);
		}
	}

	/**
	 * Makes playlists: on a screen from its resource arrays, and in a PlaylistManager, where
	 * addTracks expands remote playlists over the network and can be cancelled from another
	 * thread.
	 */
	public static class PlaylistBuilder {
		/**
		 * PENDING until the first addTracks, then RUNNING; it ends DONE, FAILED or CANCELLED.
		 * Tracks are added only while RUNNING.
		 */
		private enum State {
			PENDING, RUNNING, DONE, FAILED, CANCELLED
		}

		public String id;
		public String folder;
		public LoadMode loadMode = LoadMode.AUTOMATIC;
		public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String groupName;
		public String groupId;
		public String groupSortKey;
		public String parentGroupId;
		public String description;
		public String album;
		public String artist;
		public String artwork;
		public String creator;
		public String info;
		public String annotation;
		public String image;
		public String authorEmail;
		public String downloadBaseUrl;
		public String licensingKey;
		public String metadataUrl;
		public String title;
		public String trackType;
		public String author;
		public String imageUrl;
		public String link;
		public String shuffle;
		public String imageUri;
		public String copyright;
		public String mediaBase;
		public String type;
		public String extension;
		public String status;
		public String[] titles;
		public String[] descriptions;
		public String[] trackTypes;
		public String settings;
		public String attributes;
		public String properties;
		public String metadata;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * volatile so that cancel, called on another thread, is seen by the loops in addTracks and
		 * addRemotePlaylist, which check it per entry and per M3U line.
		 */
		private volatile State state = State.PENDING;

		/**
		 * The context is unused; id and folder stay null until set through the public fields, and
		 * a null id makes isSamePlaylist match nothing.
		 */
		public PlaylistBuilder(final Context context) {
		}

		public PlaylistBuilder(final String id, final String folder) {
			this.id = id;
			this.folder = folder;
		}

		/**
		 * The four arrays are matched by index and files sets the count, so each of the other
		 * three must be at least as long.
		 */
		public PlaylistBuilder fromResources(final Context context, final int filesRes, final int titlesRes, final int descriptionsRes, final int typesRes) {
			final Resources res = context.getResources();
			return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes), res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
		}

		/**
		 * Adds one track per array entry; a remote playlist entry is fetched and each of its
		 * entries becomes a track.
		 */
		public PlaylistBuilder addTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] types) {
			// Only a PENDING builder starts running, so only the first call adds tracks; a second
			// call finds DONE, FAILED or CANCELLED, skips the loop and returns the builder
			// unchanged.
			if (state == State.PENDING) {
				state = State.RUNNING;
			}
			// The state test also ends the loop once a remote entry fails or cancel is called;
			// entries already added stay in items.
			for (int i = 0; i < files.length && state == State.RUNNING; i++) {
				final AudioItem.TrackType type = AudioItem.TrackType.parse(types[i]);
				if (type == AudioItem.TrackType.PLAYLIST) {
					try {
						// The remote playlist's entries all take this entry's description; this
						// entry's title is not used.
						addRemotePlaylist(files[i], descriptions[i]);
					} catch (IOException e) {
						e.printStackTrace();
						// One failed entry makes build return null for the whole playlist, not a
						// playlist without that entry.
						state = State.FAILED;
					}
				} else {
					items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
				}
			}
			// Skipped after a failure or cancel, so build can tell those outcomes from DONE.
			if (state == State.RUNNING) {
				state = State.DONE;
			}
			return this;
		}

		/**
		 * Reads an M3U playlist: "#EXTINF:seconds,title" names the entry on the next line (a title
		 * "Artist - Title" also gives the artist), and -1 seconds marks a live stream.
		 */
		private void addRemotePlaylist(final String location, final String description) throws IOException {
			final URL base = new URL(location);
			final HttpURLConnection connection = (HttpURLConnection) base.openConnection();
			// Timeouts are in milliseconds: 15 s to connect and 30 s between reads, after which
			// the IOException marks the build FAILED.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			try {
				// Any final status other than 200 counts as a failure of the whole expansion.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + location);
				}
				final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
				String title = null;
				String artist = null;
				boolean live = false;
				String line;
				// Checking state per line lets cancel stop a long download between lines; tracks
				// read so far stay in items.
				while ((line = reader.readLine()) != null && state == State.RUNNING) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						final int comma = line.indexOf(',');
						// 8 is the length of "#EXTINF:". Example: "#EXTINF:-1,Band - Song" gives
						// seconds "-1", so live, and the title "Band - Song" splits at " - " into
						// artist "Band" and title "Song".
						final String seconds = comma < 0 ? line.substring(8) : line.substring(8, comma);
						live = seconds.trim().startsWith("-");
						title = comma < 0 ? null : line.substring(comma + 1).trim();
						final int dash = title != null ? title.indexOf(" - ") : -1;
						// dash > 0 keeps a title that starts with " - " whole; a title without " -
						// " gives no artist.
						artist = dash > 0 ? title.substring(0, dash) : null;
						title = dash > 0 ? title.substring(dash + 3) : title;
					} else if (line.length() > 0 && !line.startsWith("#")) {
						// A relative line resolves against the playlist's own URL, so entries can
						// name files beside it; an absolute URL is kept as is.
						final String uri = new URL(base, line).toString();
						// An entry with no #EXTINF before it is titled by its uri; live entries
						// become STREAM tracks, the rest URL tracks.
						final AudioItem item = new AudioItem(uri, title != null ? title : uri, description, live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.URL);
						item.artist = artist;
						items.add(item);
						// Reset so that one #EXTINF line names only the entry right after it.
						title = null;
						artist = null;
						live = false;
					}
				}
			} finally {
				connection.disconnect();
			}
		}

		/**
		 * The playlist, or null when the expansion failed or was cancelled.
		 */
		public Playlist build() {
			// Items are copied, so the playlist does not share the builder's list; a builder never
			// run (PENDING) builds a playlist with no tracks.
			if (state == State.FAILED || state == State.CANCELLED) {
				return null;
			}
			return new Playlist(this, new ArrayList<AudioItem>(items));
		}

		public void cancel() {
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}
	}

	/**
	 * Reads and writes a playlist as JSON in the app's files. Setting state to CANCELLED from
	 * another thread stops a load.
	 */
	public static class PlaylistLoader {
		public enum LoaderState {
			PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED
		}

		/**
		 * volatile because another thread cancels a load by writing CANCELLED here.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/**
		 * When the file was saved, in milliseconds since the epoch.
		 */
		public long lastModified;
		/**
		 * Set only by the one-argument constructor, and save reads it, so saving needs that
		 * constructor.
		 */
		private Playlist playlist;
		/**
		 * Set by load; toPlaylist reads it, so it needs a completed load first.
		 */
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(final Playlist playlist) {
			this.playlist = playlist;
		}

		public void load(final Context context, final String filename) throws IOException {
			state = LoaderState.LOADING;
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// The whole file is read into memory before parsing; cancel is checked between 8 KB
			// reads and returns early with nothing parsed, leaving the state CANCELLED.
			try (InputStream in = context.openFileInput(filename)) {
				final byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					if (state == LoaderState.CANCELLED) {
						return;
					}
					bytes.write(buffer, 0, n);
				}
			}
			try {
				json = new JSONObject(bytes.toString("UTF-8"));
				// The "saved" key that save writes is required; a file without it is rejected as
				// FAILED, like any other unparseable content.
				lastModified = json.getLong("saved");
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException("Not a playlist file: " + filename, e);
			}
			// Not set to DONE if cancel arrived during parsing, so isCancelled stays true.
			if (state == LoaderState.LOADING) {
				state = LoaderState.DONE;
			}
		}

		public Playlist toPlaylist(final Context context) {
			try {
				final PlaylistBuilder builder = new PlaylistBuilder(json.getString("id"), json.optString("folder", null));
				// valueOf throws IllegalArgumentException for a name it doesn't know, which is
				// caught below like malformed JSON.
				builder.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
				builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				final List<AudioItem> items = new ArrayList<AudioItem>();
				final JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					final JSONObject track = tracks.getJSONObject(i);
					// uri and type are required; title and description fall back to null when
					// absent.
					final AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null), track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type")));
					item.artist = track.optString("artist", null);
					item.album = track.optString("album", null);
					item.year = track.optString("year", null);
					items.add(item);
				}
				// The play order isn't stored, so a SHUFFLE playlist gets a new random order here;
				// the metadata strings stay null because save doesn't write them.
				final Playlist loaded = new Playlist(builder, items);
				// A missing index (-1) or one beyond the loaded tracks is ignored, leaving the
				// cursor on item 0 as the constructor set it.
				loaded.setCurrentIndex(json.optInt("currentIndex", -1));
				return loaded;
			} catch (JSONException | IllegalArgumentException e) {
				e.printStackTrace();
				state = LoaderState.FAILED;
				return null;
			}
		}

		public void save(final Context context, final String filename) throws IOException {
			state = LoaderState.SAVING;
			try {
				final JSONObject out = new JSONObject();
				// load reads this back into lastModified; save itself leaves lastModified
				// unchanged.
				out.put("saved", System.currentTimeMillis());
				out.put("id", playlist.id);
				out.put("folder", playlist.folder);
				out.put("playlistMode", playlist.playlistMode.name());
				out.put("repeatMode", playlist.repeatMode.name());
				// The cursor is saved as an item index, not a play position, so it still points at
				// the same track after the reshuffle on load.
				out.put("currentIndex", playlist.currentIndex);
				final JSONArray tracks = new JSONArray();
				for (final AudioItem item : playlist.items) {
					// In org.json a null value removes the key, so a track without a title or
					// artist is written without that key and read back as null by optString.
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description).put("type", item.type.name()).put("artist", item.artist).put("album", item.album).put("year", item.year));
				}
				out.put("tracks", tracks);
				// MODE_PRIVATE replaces any earlier file of that name and keeps it readable only
				// by this app.
				try (OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
					stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
				}
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException(e);
			}
			state = LoaderState.DONE;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean isFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.LOADING || state == LoaderState.SAVING;
		}
	}
}
