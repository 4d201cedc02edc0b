package net.mivorio.dev540217.app699010;

import android.widget.Toast;

final class Audio220367$19
  implements Runnable
{
  final Audio220367 audio;

  Audio220367$19(Audio220367 paramAudio)
  {
    this.audio = paramAudio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
