package com.mivorio.dev614087.app988445;

final class TrackInfoRunnable implements Runnable {
    final Audio546589 outer; final AudioItem item;

    TrackInfoRunnable(Audio546589 audio, final AudioItem item0) { outer = audio; item = item0; }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        // prepareTrackInfo runs before the fields are set, unlike in TrackInfoDialogCallback.
        outer.prepareTrackInfo();

        outer.trackTitle = item.title;
        // Only the title and track number come from the item; every other field is cleared.
        outer.trackAlbum = "";
        outer.trackArtist = "";
        outer.trackAlbumArtist = "";
        outer.trackYear = "";
        outer.trackNumber = item.trackNumber;
        outer.refreshTrackInfo();

        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
