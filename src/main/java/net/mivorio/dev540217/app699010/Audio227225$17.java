package net.mivorio.dev540217.app699010;

final class Audio227225$17 implements TrackInfoListener {
    final Audio227225 audio;
    final AudioItem item;

    Audio227225$17(final Audio227225 value, final AudioItem audioItem) {
        audio = value;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo result) {
        // dialog 3: busy, dialog 2: track info
        audio.removeDialog(3);
        Audio227225.access$5400(audio);
        audio.trackInfoTitle = item.title;
        // A null result still opens the track info dialog, with artist, album and year left blank.
        if (result != null) {
            audio.trackInfoArtist = result.artist;
            audio.trackInfoAlbum = result.album;
            audio.trackInfoYear = result.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Always cleared, so a value left from an earlier stream never shows here.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio227225.access$5100(audio);
        audio.showingTrackInfo = true;
        Audio227225.access$5600(audio);
        audio.showDialog(2);
    }
}
