package net.mivorio.dev540217.app699010;

final class TrackInfoResultListener implements StreamTagResolver.ResultListener {
    final Audio227226 owner;
    final AudioItem item;

    @Override
    final public void onDialogResult(String result, int clickedButton) {
        switch (clickedButton) {
            case -3:
            case -1: owner.lastBadHtml = result; break;
        }
    }

    @Override
    final public void onTagsResolved(StreamInfo streamInfo) {
        // Hands the resolved tags to the owner together with the item they belong to.
        Audio227226.access$3300(owner, item, streamInfo);
    }

    TrackInfoResultListener(Audio227226 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
}
