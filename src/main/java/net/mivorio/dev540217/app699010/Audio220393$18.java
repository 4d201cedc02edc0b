package net.mivorio.dev540217.app699010;

final class Audio220393$18 implements Runnable {
	final Audio220393 activity;
	final AudioItem item;

	Audio220393$18(Audio220393 audio220393, AudioItem audioitem) {
		activity = audio220393;
		item = audioitem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio220393.access$5400(activity);
		Audio220393.access$5600(activity);
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoYear = "";
		activity.infoComment = "";
		activity.infoDescription = item.description;
		Audio220393.access$5100(activity);
		activity.updateTrackInfoDialog = true;
		activity.showDialog(2);
	}
}
