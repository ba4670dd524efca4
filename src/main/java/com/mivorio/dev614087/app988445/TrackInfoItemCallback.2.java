package com.mivorio.dev614087.app988445;

final class TrackInfoItemCallback implements ItemLoader.ItemCallback
{
	final Audio546592 owner;
	final AudioItem item;

	TrackInfoItemCallback(Audio546592 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}

	@Override public final void onResult(LoadResult result)
	{
		owner.showTrackInfo(item, result);
	}

	@Override public final void onFailure(String html, int errorCode)
	{
		// Only error codes -3 and -1 keep the returned html in lastBadHtml; all other failures are
		// ignored.
		switch (errorCode)
		{
	      case -3:
	      case -1:
	    	owner.lastBadHtml = html;
			break;
		}
	}
}
