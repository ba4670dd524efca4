package com.mivorio.dev614087.app988445;

final class EmptyTrackInfoRunnable implements Runnable {
	private final Audio546585 owner;
	private final AudioItem item;
	
	EmptyTrackInfoRunnable(Audio546585 actual, AudioItem theItem) {
		owner = actual;
		item = theItem;
	}

	/**
	 * Same result as a null TrackInfo in TrackInfoLoadedCallback: only the item's title and
	 * description are shown.
	 */
	public void run() {
		owner.removeDialog(3);
		owner.cancelTimeouts();
		owner.clearLiveInfo();
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		owner.setInfoImageViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
