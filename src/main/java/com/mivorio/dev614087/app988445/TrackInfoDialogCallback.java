package com.mivorio.dev614087.app988445;

final class TrackInfoDialogCallback implements DialogCallback {
    final Audio546586 audio;
    final AudioItem item;

    TrackInfoDialogCallback(Audio546586 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, so the two are never on screen together.
        audio.removeDialog(3);
        Audio546586.access$5300(audio);
        audio.infoTitle = item.title;
        // A null trackInfo blanks artist, album and year, so no values are carried over from an
        // earlier track.
        if (trackInfo != null) {
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
            audio.infoYear = trackInfo.year;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        audio.infoShoutcast = "";
        audio.infoDescription = item.description;
        Audio546586.access$5100(audio);
        audio.showingTrackInfo = true;
        Audio546586.access$5500(audio);
        audio.showDialog(2);
    }
}
