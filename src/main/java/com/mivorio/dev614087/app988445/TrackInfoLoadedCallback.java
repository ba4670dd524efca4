package com.mivorio.dev614087.app988445;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	private final Audio546585 owner;
	private final AudioItem item;
	
	TrackInfoLoadedCallback(Audio546585 actual, AudioItem theItem) {
		owner = actual;
		item = theItem;
	}

	@Override
	public void onTrackInfo(TrackInfo ti) {
		owner.removeDialog(3);
		owner.cancelTimeouts();
		
		owner.infoTitle = item.title;
		if (ti != null) {
			owner.infoArtist = ti.artist;
			owner.infoAlbum = ti.album;
			owner.infoYear = ti.year;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		owner.setInfoImageViews();
		owner.showingTrackInfo = true;
		owner.clearLiveInfo();
		owner.showDialog(2);
	}
}
