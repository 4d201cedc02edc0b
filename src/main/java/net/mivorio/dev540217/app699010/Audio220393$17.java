package net.mivorio.dev540217.app699010;

final class Audio220393$17 implements TrackInfoListener {
	final Audio220393 activity;
	final AudioItem item;

	Audio220393$17(Audio220393 audio220393, AudioItem audioitem) {
		activity = audio220393;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		activity.removeDialog(3);
		Audio220393.access$5400(activity);

		// Title and description always come from the item, and comment is always blank. A null
		// trackinfo blanks artist, album and year instead of failing.
		activity.infoTitle = item.title;
		if (trackinfo != null) {
			activity.infoArtist = trackinfo.artist;
			activity.infoAlbum = trackinfo.album;
			activity.infoYear = trackinfo.year;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";
		}
		activity.infoComment = "";
		activity.infoDescription = item.description;
		Audio220393.access$5100(activity);
		activity.updateTrackInfoDialog = true;
		Audio220393.access$5600(activity);
		activity.showDialog(2);
	}
}
