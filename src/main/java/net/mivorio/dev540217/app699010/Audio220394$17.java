package net.mivorio.dev540217.app699010;

/**
 * Fills the track fields for one item from a looked-up TrackInfo, then shows dialog 2.
 */
final class Audio220394$17 implements TrackInfoListener {
	final Audio220394 audio;
	final AudioItem item;
	Audio220394$17(Audio220394 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo (final TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.stopBlinking();
		audio.trackTitle = item.title;
		// With no info, artist, album and year are cleared to empty strings so values from a
		// previous track are not shown.
		if (trackInfo != null) {
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackYear = trackInfo.year;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		// Every field is assigned before the adapter refresh and the dialog, so both show the new
		// values.
		audio.updateAdapter();
		audio.showingTrackInfo = true;
		audio.startRefreshAnimation();
		audio.showDialog(2);
	}
}
