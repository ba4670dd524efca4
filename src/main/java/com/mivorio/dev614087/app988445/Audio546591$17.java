package com.mivorio.dev614087.app988445;

final class Audio546591$17
    implements TrackInfoCallback {

    final Audio546591 audio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is closed before any fields change. Dialog 2 is shown only after the fields are
        // filled and refreshed.
        audio.removeDialog(3);
        Audio546591.stopBlinking(audio);
        audio.trackInfoTitle = item.title;
        // A null trackinfo blanks artist, album and year instead of keeping the previous track's
        // values.
        if (trackinfo != null) {
        	audio.trackInfoArtist = trackinfo.artist;
        	audio.trackInfoAlbum = trackinfo.album;
        	audio.trackInfoYear = trackinfo.year;
        } 
        else {
        	audio.trackInfoArtist = "";
        	audio.trackInfoAlbum = "";
        	audio.trackInfoYear = "";
        }
       	// The shoutcast field is cleared on both paths.
       	audio.trackInfoShoutcast = "";
       	audio.trackInfoDescription = item.description;
       	Audio546591.refreshTrackInfoFields(audio);
       	audio.showingTrackInfo = true;
       	Audio546591.refreshTrackInfoDisplay(audio);
        audio.showDialog(2);
    }

    Audio546591$17(Audio546591 audio, AudioItem item) {
    	this.audio = audio;
    	this.item = item;
    }
}
