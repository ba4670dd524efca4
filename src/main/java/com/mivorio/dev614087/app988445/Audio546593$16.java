package com.mivorio.dev614087.app988445;

import com.mivorio.dev614087.app988445.Chooser.ChooserCallback;

final class Audio546593$16 implements ChooserCallback
{
	final Audio546593 owner;
	final AudioItem audioItem;
	Audio546593$16(Audio546593 audio546593, AudioItem audioitem)
	{
		owner = audio546593;
		audioItem = audioitem;
	}

	@Override
	public final void onTrackData(TrackData trackData)
	{
		// Hands the chosen track data to the owner together with the item this callback was
		// created for.
		Audio546593.access$3300(owner, audioItem, trackData);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -1 and -3 keep the message, as the owner's lastBadHtml. All other codes are
		// ignored.
		switch (i)
		{
		default:
			return;

		case -1:
		case -3:
			owner.lastBadHtml = s;
			break;
		}
	}

}
