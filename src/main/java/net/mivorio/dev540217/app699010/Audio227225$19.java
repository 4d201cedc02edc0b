package net.mivorio.dev540217.app699010;

import android.widget.Toast;

final class Audio227225$19 implements Runnable {
    final Audio227225 audio;

    Audio227225$19(final Audio227225 value) {
        audio = value;
    }

    @Override
    public final void run() {
        // Removed first so the busy dialog does not stay up behind the failure toast.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
