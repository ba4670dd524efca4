package com.mivorio.dev614087.app988445;

/**
 * Shows dialog 2 with only the item's title and description, clearing artist, album, year and
 * shoutcast.
 */
final class ShowTrackInfoRunnable implements Runnable
{
	final Audio546592 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio546592 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override public final void run()
	{
		owner.removeDialog(3);
		owner.stopBlinking();
		owner.updateTrackInfoMenu();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
