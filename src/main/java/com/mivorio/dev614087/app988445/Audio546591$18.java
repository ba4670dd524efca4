package com.mivorio.dev614087.app988445;

final class Audio546591$18 implements Runnable {

    final Audio546591 audio;
    final AudioItem item;

    @Override
    public final void run()  {
        // This path fills the same fields as a null result in Audio546591$17. Here, though, the
        // display is refreshed before the fields are set and before showingTrackInfo is set.
        audio.removeDialog(3);
        Audio546591.stopBlinking(audio);
        Audio546591.refreshTrackInfoDisplay(audio);
	   	audio.trackInfoTitle = item.title;
	   	audio.trackInfoArtist = "";
	   	audio.trackInfoAlbum = "";
	   	audio.trackInfoYear = "";
	   	audio.trackInfoShoutcast = "";
	   	audio.trackInfoDescription = item.description;
	   	Audio546591.refreshTrackInfoFields(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
	
    }

    Audio546591$18(Audio546591 audio, AudioItem item) {
    	this.audio = audio;
    	this.item = item;
    }
}
