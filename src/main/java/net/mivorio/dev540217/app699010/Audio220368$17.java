package net.mivorio.dev540217.app699010;

/**
 * Swaps dialog 3 for dialog 2, filled with the item's title and description plus any fetched
 * artist, album and year.
 */
final class Audio220368$17 implements TrackInfoListener {
    final /* synthetic */ Audio220368 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio220368$17(Audio220368 audio220368, AudioItem audioItem) {
        this.this$0 = audio220368;
        this.val$item = audioItem;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result still opens the dialog, with artist, album and year left empty.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        // Runs after the fields and views are set, so the text reflects this item.
        this.this$0.refreshTrackInfoText();
        this.this$0.showDialog(2);
    }
}
