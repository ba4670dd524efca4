package com.mivorio.dev614087.app988445;

final class Audio546593$18 implements Runnable
{
	final Audio546593 owner;
	final AudioItem audioItem;
	Audio546593$18(Audio546593 audio546593, AudioItem audioitem)
	{
		owner = audio546593;
		audioItem = audioitem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio546593.access$5300(owner);
		Audio546593.access$5500(owner);
		// This path has no track info. Only the title and description from the item are shown, and
		// every other field is blanked.
		owner.trackInfoTitle = audioItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		Audio546593.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
