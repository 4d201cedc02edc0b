package net.mivorio.dev540217.app699010;

final class Audio296386$18
	implements Runnable
{
	final AudioItem item;
	final Audio296386 this$0;

	Audio296386$18(Audio296386 audio296386, AudioItem audioitem)
	{
		this$0 = audio296386;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// Shows the info dialog with only the item's title and URL, leaving every other field
		// empty.
		this$0.removeDialog(3);
		Audio296386.access$5400(this$0);
		Audio296386.access$5600(this$0);
		this$0.infoTitle = item.title;
		this$0.infoName = "";
		this$0.infoAuthor = "";
		this$0.infoDescription = "";
		this$0.infoDetails = "";
		this$0.infoUrl = item.url;
		Audio296386.access$5100(this$0);
		this$0.trackInfoReady = true;
		this$0.showDialog(2);
	}
}
