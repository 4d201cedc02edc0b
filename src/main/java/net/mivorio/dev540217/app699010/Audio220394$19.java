package net.mivorio.dev540217.app699010;

import android.widget.Toast;

/**
 * Used when track info cannot be fetched. It closes dialog 3 and reports the failure in a long
 * toast.
 */
final class Audio220394$19 implements Runnable {
	final Audio220394 audio;
	Audio220394$19(Audio220394 audio) {
		this.audio = audio;
	}

	@Override
	public final void run () {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
