package net.mivorio.dev540217.app699010;

import android.widget.Toast;

/**
 * On failure, closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Audio220369$19 implements Runnable {
    final /* synthetic */ Audio220369 this$0;

    Audio220369$19(Audio220369 audio220369) {
        this.this$0 = audio220369;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
