package com.mivorio.dev614087.app988445;

final class Audio546593$17 implements TrackInfoCallback
{
	final Audio546593 owner;
	final AudioItem audioItem;
	Audio546593$17(Audio546593 audio546593, AudioItem audioitem)
	{
		owner = audio546593;
		audioItem = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		Audio546593.access$5300(owner);
		// Every track-info field is set before showingTrackInfo and showDialog(2), so the dialog
		// never shows the previous track's values.
		owner.trackInfoTitle = audioItem.title;
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else
		{
			// With no track info, these fields are blanked rather than left from an earlier track.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Always cleared, since this path supplies no value for it.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		Audio546593.access$5100(owner);
		owner.showingTrackInfo = true;
		Audio546593.access$5500(owner);
		owner.showDialog(2);
	}

}
