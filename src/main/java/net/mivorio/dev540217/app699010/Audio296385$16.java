package net.mivorio.dev540217.app699010;

/**
 * Passes lookup results for one item on to its owner.
 */
final class Audio296385$16 implements TrackLookup.ResultListener
{
    final AudioItem item;
    final Audio296385 owner;

    Audio296385$16(Audio296385 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onResult(TrackResult result)
    {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onStatus(String statusInfo, int statusCode)
    {
        // Only codes -3 and -1 keep their status text in lastBadHtml. Other codes are ignored.
        switch (statusCode) {
            case -3:
            case -1:
                owner.lastBadHtml = statusInfo;
                break;
        }
    }
}
