package net.mivorio.dev540217.app699010;

/**
 * Shows the track info dialog with only the item's title and description. Every other field is
 * blanked, and the busy dialog is removed first.
 */
final class Audio227225$18 implements Runnable {
    final Audio227225 audio;
    final AudioItem item;

    Audio227225$18(final Audio227225 value, final AudioItem audioItem) {
        audio = value;
        item = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio227225.access$5400(audio);
        Audio227225.access$5600(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio227225.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
