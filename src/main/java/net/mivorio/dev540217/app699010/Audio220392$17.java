package net.mivorio.dev540217.app699010;

final class Audio220392$17 implements TrackInfoListener {

	final Audio220392 this$0;
	final AudioItem val$item;

	Audio220392$17(final Audio220392 this$0, final AudioItem val$item) {
		super();
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {

		// Dialog 3 is removed before dialog 2 is shown below.
		this$0.removeDialog(3);
		this$0.stopRefreshAnimation();
		this$0.trackInfoTitle = val$item.title;
		if (info != null) {
			this$0.trackInfoArtist = info.artist;
			this$0.trackInfoAlbum = info.album;
			this$0.trackInfoYear = info.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";

		}
		// Cleared on every result, whether or not info was supplied.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.startTitleBlink();
		this$0.showingTrackInfo = true;
		this$0.refreshList();
		this$0.showDialog(2);

	}

}
