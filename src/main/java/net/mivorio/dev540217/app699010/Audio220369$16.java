package net.mivorio.dev540217.app699010;

/**
 * Passes live stream metadata to the activity for this item. On error, the text is kept only for
 * codes -3 and -1.
 */
final class Audio220369$16 implements LiveMetadataTask.ResultListener {
    final /* synthetic */ Audio220369 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio220369$16(Audio220369 audio220369, AudioItem audioItem) {
        this.this$0 = audio220369;
        this.val$item = audioItem;
    }

    @Override
    public void onSuccess(StreamInfo streamInfo) {
        this.this$0.showTrackInfo(this.val$item, streamInfo);
    }

    @Override
    public void onError(String str, int i) {
        if (i == -3 || i == -1) {
            this.this$0.lastBadHtml = str;
        }
    }
}
