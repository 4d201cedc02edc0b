package net.mivorio.dev540217.app699010;

/**
 * Same effect as the track-info listener when there is nothing to look up. Only the title and
 * description come from the item, and all other fields are cleared.
 */
final class Audio220394$18 implements Runnable {
	final Audio220394 audio;
	final AudioItem item;
	Audio220394$18(Audio220394 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run () {
		audio.removeDialog(3);
		audio.stopBlinking();
		audio.startRefreshAnimation();
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.updateAdapter();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
