package net.mivorio.dev540217.app699010;

final class Audio296385$18
    implements Runnable
{
    final AudioItem item;
    final Audio296385 owner;

    Audio296385$18(Audio296385 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.dismissLoadingState();
        owner.resetTrackInfoState();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
