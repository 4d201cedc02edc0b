package net.mivorio.dev540217.app699010;

/**
 * Handles the live metadata lookup for one item.
 */
final class Audio220394$16 implements LiveMetadataTask.ResultListener {
	final Audio220394 audio;
	final AudioItem item;
	Audio220394$16(Audio220394 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onError (String html, int errorType) {
		// The HTML is recorded only for error types -3 and -1. All other errors are ignored.
		switch (errorType) {
			case -3:
			case -1:
				break;
			default:
				return;
		}		
		audio.lastBadHtml = html;
	}

	@Override
	public final void onStreamInfo (final StreamInfo info) {
		audio.showTrackInfo(item, info);
	}
}
