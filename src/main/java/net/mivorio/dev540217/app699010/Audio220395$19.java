package net.mivorio.dev540217.app699010;

import android.widget.Toast;

final class Audio220395$19 implements Runnable {

    Audio220395$19(Audio220395 audio) {
        activity = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the failure toast is shown, and dialog 2 is not opened.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio220395 activity;
}
