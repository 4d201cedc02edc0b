package net.mivorio.dev540217.app699010;

final class Audio220367$16 implements LiveMetadataTask.ResultListener
{
  final Audio220367 audio;
  final AudioItem track;

  Audio220367$16(Audio220367 paramAudio, AudioItem paramAudioItem)
  {
    this.audio = paramAudio;
    this.track = paramAudioItem;
  }

  @Override
  public final void onPathChosen(String paramString, int paramInt)
  {
    // Result codes -3 and -1 fall through to record the string; every other code returns without
    // storing anything.
    switch (paramInt)
    {
    default:
      return;
    case -3:
    case -1:
    }
    this.audio.lastBadHtml = paramString;
  }

  @Override
  public final void onResultLoaded(StreamInfo paramStreamInfo)
  {
    this.audio.showTrackInfo(this.track, paramStreamInfo);
  }
}
