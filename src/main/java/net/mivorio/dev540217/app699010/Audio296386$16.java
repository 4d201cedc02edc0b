package net.mivorio.dev540217.app699010;

final class Audio296386$16
	implements LiveMetadataTask.ResultListener
{
	final AudioItem item;
	final Audio296386 this$0;

	Audio296386$16(Audio296386 audio296386, AudioItem audioitem)
	{
		this$0 = audio296386;
		item = audioitem;
	}

	@Override
	public final void onRedirect(String location, int responseCode)
	{
		// The location is kept only for response codes -3 and -1. Other codes are ignored.
		if (responseCode == -3 || responseCode == -1)
			this$0.redirectLocation = location;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo)
	{
		Audio296386.access$3300(this$0, item, streamInfo);
	}
}
