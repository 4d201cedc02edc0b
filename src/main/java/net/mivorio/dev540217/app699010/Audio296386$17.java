package net.mivorio.dev540217.app699010;

final class Audio296386$17
   implements TrackInfoListener
{
	final AudioItem item;
	final Audio296386 this$0;

	Audio296386$17(Audio296386 audio296386, AudioItem audioitem)
	{
		this$0 = audio296386;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo track)
	{
		// Dialog 3 is removed first. A null track leaves name, author and description empty.
		this$0.removeDialog(3);
		Audio296386.access$5400(this$0);
		this$0.infoTitle = item.title;
		if (track != null)
		{
			this$0.infoName = track.name;
			this$0.infoAuthor = track.author;
			this$0.infoDescription = track.description;
		}
		else
		{
			this$0.infoName = "";
			this$0.infoAuthor = "";
			this$0.infoDescription = "";
		}
		this$0.infoDetails = "";
		this$0.infoUrl = item.url;
		Audio296386.access$5100(this$0);
		// The ready flag is set before dialog 2 is shown.
		this$0.trackInfoReady = true;
		Audio296386.access$5600(this$0);
		this$0.showDialog(2);
	}
}
