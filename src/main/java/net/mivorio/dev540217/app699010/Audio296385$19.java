package net.mivorio.dev540217.app699010;

import android.widget.Toast;

final class Audio296385$19
    implements Runnable
{
    final Audio296385 owner;

    Audio296385$19(Audio296385 owner)
    {
        this.owner = owner;
    }
    
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is closed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
