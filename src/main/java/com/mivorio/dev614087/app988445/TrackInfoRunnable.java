package com.mivorio.dev614087.app988445;

final class TrackInfoRunnable implements Runnable {
    final Audio546586 audio;
    final AudioItem item;

    TrackInfoRunnable(Audio546586 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Always blanks artist, album and year. Unlike TrackInfoDialogCallback, access$5500 runs
        // before the info fields are filled.
        audio.removeDialog(3);
        Audio546586.access$5300(audio);
        Audio546586.access$5500(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoShoutcast = "";
        audio.infoDescription = item.description;
        Audio546586.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
