package net.mivorio.dev540217.app699010;

final class Audio220393$16 implements StreamInfoFetcher.ResultListener {
	final Audio220393 activity;
	final AudioItem item;

	Audio220393$16(Audio220393 audio220393, AudioItem audioitem) {
		activity = audio220393;
		item = audioitem;
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 keep the message. Other codes are dropped.
		if (code == -3 || code == -1) {
			activity.lastErrorMessage = message;
		}
	}

	@Override
	public final void onResult(StreamInfo streaminfo) {
		// The result is handed to the activity with the item this listener was made for.
		Audio220393.access$3300(activity, item, streaminfo);
	}
}
