package net.mivorio.dev540217.app699010;

/**
 * Shows dialog 2 with only the item's own title and description. Artist, album and year are always
 * blank.
 */
final class ShowTrackInfoTask implements Runnable {
    final Audio227226 owner;
    final AudioItem item;

    @Override
    final public void run() {
        owner.removeDialog(3);
        Audio227226.access$5400(owner);
        Audio227226.access$5600(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio227226.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    ShowTrackInfoTask(Audio227226 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
}
