package com.mivorio.dev614087.app988445;

final class TrackInfoDialogCallback implements DialogCallback {
    final Audio546589 outer; final AudioItem item;

    TrackInfoDialogCallback(Audio546589 tia, final AudioItem item0) { outer = tia; item = item0; }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.trackTitle = item.title;
        if (trackInfo != null) {
            outer.trackAlbum = trackInfo.album;
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbumArtist = trackInfo.albumArtist;
        } else {
            outer.trackAlbum = "";
            outer.trackArtist = "";
            outer.trackAlbumArtist = "";
        }
        outer.trackYear = "";
        outer.trackNumber = item.trackNumber;
        outer.refreshTrackInfo();
        outer.showingTrackInfo = (true);
        // Here prepareTrackInfo runs after the fields are filled; TrackInfoRunnable calls it
        // before filling them.
        outer.prepareTrackInfo();
        outer.showDialog(2);
    }
}
