package net.mivorio.dev540217.app699010;

/**
 * Used when no track info is available: dialog 2 shows only the item's title and description, and
 * the other fields are empty.
 */
final class Audio220369$18 implements Runnable {
    final /* synthetic */ Audio220369 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio220369$18(Audio220369 audio220369, AudioItem audioItem) {
        this.this$0 = audio220369;
        this.val$item = audioItem;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.refreshTrackInfoText();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
