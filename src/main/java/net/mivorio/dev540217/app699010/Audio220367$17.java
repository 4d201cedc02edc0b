package net.mivorio.dev540217.app699010;

final class Audio220367$17 implements TrackInfoListener
{
  final Audio220367 audio;
  final AudioItem track;

  Audio220367$17(Audio220367 paramAudio, AudioItem paramAudioItem)
  {
    this.audio = paramAudio;
    this.track = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.audio.removeDialog(3);
    this.audio.resetTrackInfo();
    this.audio.trackInfoTitle = this.track.title;
    // A null result still opens dialog 2, with artist, album and year blanked rather than left
    // from an earlier track.
    if (paramTrackInfo != null)
    {
      this.audio.trackInfoArtist = paramTrackInfo.artist;
      this.audio.trackInfoAlbum = paramTrackInfo.album;
      this.audio.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.track.description;
    this.audio.refreshTrackInfo();
    this.audio.showingTrackInfo = true;
    // Here prepareTrackInfo runs after the fields are filled and refreshed.
    this.audio.prepareTrackInfo();
    this.audio.showDialog(2);
  }
}
