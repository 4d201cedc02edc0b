package net.mivorio.dev540217.app699010;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class TrackInfoErrorTask implements Runnable {
    final Audio227226 owner;

    @Override
    final public void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    TrackInfoErrorTask(Audio227226 owner) {
        this.owner = owner;
    }
}
