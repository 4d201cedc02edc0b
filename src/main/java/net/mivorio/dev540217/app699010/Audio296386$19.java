package net.mivorio.dev540217.app699010;

import android.widget.Toast;

final class Audio296386$19
	implements Runnable
{
	final Audio296386 this$0;

	Audio296386$19(Audio296386 audio296386)
	{
		this$0 = audio296386;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Dialog 3 is removed and replaced by a long toast (1 is LENGTH_LONG).
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
