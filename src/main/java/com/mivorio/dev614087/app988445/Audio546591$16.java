package com.mivorio.dev614087.app988445;

final class Audio546591$16
    implements ItemInfoTask.ChooserCallback {

    final Audio546591 audio;
    final AudioItem item;

    @Override
    public final void onLoaded(LoadResult loadresult) {
        Audio546591.showTrackInfo(audio, item, loadresult);
    }

    @Override
    public final void onChosen(String html, int idx) {
		// The html is kept in lastBadHtml only for indexes -3 and -1. All other choices are
		// ignored.
		if (idx == -3 || idx == -1) {
    		audio.lastBadHtml  = html;
    	}
    }
    

    Audio546591$16(Audio546591 audio, AudioItem item) {
    	this.audio = audio;
    	this.item = item;
    }
}
