package net.mivorio.dev540217.app699010;

final class Audio220395$18 implements Runnable {

    Audio220395$18(Audio220395 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Fallback path: it sets the same fields as a successful lookup but leaves artist, album
        // and year empty.
        activity.removeDialog(3);
        Audio220395.access$5400(activity);
        Audio220395.access$5600(activity);
        // Title and description still come from the item, so the dialog has something to show.
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio220395.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio220395 activity;
    final AudioItem item;
}
