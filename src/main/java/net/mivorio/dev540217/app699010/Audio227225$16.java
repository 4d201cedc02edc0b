package net.mivorio.dev540217.app699010;

final class Audio227225$16 implements LiveMetadataTask.ResultListener {
    final Audio227225 audio;
    final AudioItem item;

    Audio227225$16(final Audio227225 value, final AudioItem audioItem) {
        audio = value;
        item = audioItem;
    }

    @Override
    public final void onError(final String html, final int errorCode) {
        // Keeps the page text in lastBadHtml only for error codes -3 and -1. All other errors are
        // ignored.
        if (errorCode == -3 || errorCode == -1) {
            audio.lastBadHtml = html;
        }
    }

    @Override
    public final void onResult(final StreamInfo result) {
        Audio227225.access$3300(audio, item, result);
    }
}
