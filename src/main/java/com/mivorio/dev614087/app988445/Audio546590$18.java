package com.mivorio.dev614087.app988445;

final class Audio546590$18 implements Runnable
{
    final Audio546590 activity;
    final AudioItem item;

    Audio546590$18(Audio546590 audio546600, AudioItem audioItem)
    {
        activity = audio546600;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // Same display as a lookup without a result: title and description come from the item, and
        // the other fields are blank.
        activity.removeDialog(3);
        activity.dismissDialog();
        activity.clearAlbumBitmap();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist =  "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Refreshed only after every field is set.
        activity.refreshTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

}
