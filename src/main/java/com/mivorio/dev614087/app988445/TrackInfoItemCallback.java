package com.mivorio.dev614087.app988445;

final class TrackInfoItemCallback implements ItemCallback {
    final Audio546586 audio;
    final AudioItem item;

    TrackInfoItemCallback(Audio546586 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult loadResult) {
        Audio546586.access$3300(audio, item, loadResult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the text in lastBadHtml; other codes are ignored.
        if (i == -3 || i == -1) audio.lastBadHtml = s;
    }
}
