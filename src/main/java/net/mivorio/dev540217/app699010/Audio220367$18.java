package net.mivorio.dev540217.app699010;

final class Audio220367$18 implements Runnable
{
  final Audio220367 audio;
  final AudioItem track;

  Audio220367$18(Audio220367 paramAudio, AudioItem paramAudioItem)
  {
    this.audio = paramAudio;
    this.track = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // Shows the dialog with only the title and description, clearing all other fields.
    // prepareTrackInfo runs before the fields are set.
    this.audio.removeDialog(3);
    this.audio.resetTrackInfo();
    this.audio.prepareTrackInfo();
    this.audio.trackInfoTitle = this.track.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.track.description;
    this.audio.refreshTrackInfo();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
