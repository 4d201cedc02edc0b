package net.mivorio.dev540217.app699010;

import android.widget.Toast;

final class Audio220392$19 implements Runnable {

	final Audio220392 this$0;

	Audio220392$19(final Audio220392 this$0) {
		super();
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		// Only removes dialog 3 and shows a long toast; the track info fields are left unchanged.
		this$0.removeDialog(3);

		Toast
				.makeText(
						this$0,
						R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG)
				.show();
	}

}
