package net.mivorio.dev540217.app699010;

final class Audio220395$17 implements TrackInfoListener {

    Audio220395$17(Audio220395 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // removeDialog discards the managed dialog 3, so a later showDialog(3) builds it again.
        activity.removeDialog(3);
        Audio220395.access$5400(activity);
        activity.trackInfoTitle = item.title;
        // With no track info, artist, album and year become empty strings rather than null.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is always cleared. Title and description come from the item, not
        // from trackInfo.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio220395.access$5100(activity);
        activity.showingTrackInfo = true;
        Audio220395.access$5600(activity);
        activity.showDialog(2);
    }

    final Audio220395 activity;
    final AudioItem item;
}
