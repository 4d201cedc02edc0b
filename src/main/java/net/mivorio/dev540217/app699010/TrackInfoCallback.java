package net.mivorio.dev540217.app699010;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio227226 owner;
    final AudioItem item;

    @Override
    final public void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown with the fetched details.
        owner.removeDialog(3);
        Audio227226.access$5400(owner);
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            // Blanked when no info came back, so values from an earlier track do not carry over.
            owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio227226.access$5100(owner);
        // Set before showDialog so the flag is already true when dialog 2 appears.
        owner.showingTrackInfo = true;
        Audio227226.access$5600(owner);
        owner.showDialog(2);
    }

    TrackInfoCallback(Audio227226 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
}
