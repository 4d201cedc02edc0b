package net.mivorio.dev540217.app699010;

final class Audio220392$18 implements Runnable {

	final Audio220392 this$0;
	final AudioItem val$item;

	Audio220392$18(final Audio220392 this$0, final AudioItem val$item) {
		super();
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void run() {

		// Unlike Audio220392$17, this refreshes the list before the fields are set.
		this$0.removeDialog(3);
		this$0.stopRefreshAnimation();
		this$0.refreshList();

		this$0.trackInfoTitle = val$item.title;
		// No track info is available here, so artist, album, year and shoutcast are always empty.
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";

		this$0.trackInfoDescription = val$item.description;
		this$0.startTitleBlink();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);

	}

}
