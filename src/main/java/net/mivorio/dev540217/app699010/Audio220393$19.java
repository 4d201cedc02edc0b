package net.mivorio.dev540217.app699010;

import android.widget.Toast;

final class Audio220393$19 implements Runnable {
	final Audio220393 activity;

	Audio220393$19(Audio220393 audio220393) {
		activity = audio220393;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// Dialog 3 closes without the info dialog. Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
