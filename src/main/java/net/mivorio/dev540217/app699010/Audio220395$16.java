package net.mivorio.dev540217.app699010;

final class Audio220395$16 implements DialogCallbacks.ResultListener {

    Audio220395$16(Audio220395 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onHtmlResult(String html, int errCode) {
        // Only codes -3 and -1 store the returned HTML. Every other code leaves lastBadHtml
        // unchanged.
        switch (errCode) {
            case -3:
            case -1:
                activity.lastBadHtml = html;
        }
    }

    @Override
    public final void onTrackResult(TrackResult trackResult) {
        // Passes the track result on together with the item this listener was created for.
        Audio220395.access$3300(activity, item, trackResult);
    }

    final Audio220395 activity;
    final AudioItem item;
}
