package net.mivorio.dev540217.app699010;

final class Audio220392$16 implements LiveMetadataTask.ResultListener {

	final Audio220392 this$0;
	final AudioItem val$item;

	Audio220392$16(final Audio220392 this$0, final AudioItem val$item) {
		super();
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void onError(String input, int type) {
		// Types -3 and -1 both keep the input in lastBadHtml; any other type is ignored.
		switch (type) {
		case -3:
			this$0.lastBadHtml = input;
			break;

		case -1:
			this$0.lastBadHtml = input;
			break;
		}
	}

	@Override
	public final void onResult(StreamInfo info) {
		// Shows the info for the item captured at construction.
		this$0.showTrackInfo(val$item, info);
	}

}
