package com.mivorio.dev614087.app988445;

final class TrackInfoDialogCallback implements DialogCallback
{
	final Audio546592 owner;
	final AudioItem item;

	TrackInfoDialogCallback(Audio546592 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}

	@Override public final void onResult(final TrackInfo ti)
	{
		owner.removeDialog(3);
		owner.stopBlinking();
		owner.trackInfoTitle = item.title;
		// Null track info blanks artist, album and year, so values left over from the previous
		// track are not shown.
		if (ti != null)
		{
			owner.trackInfoArtist = ti.artist;
			owner.trackInfoAlbum = ti.album;
			owner.trackInfoYear = ti.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		// The flag and menu are updated before dialog 2 is shown.
		owner.showingTrackInfo = true;
		owner.updateTrackInfoMenu();
		owner.showDialog(2);
	}
}
