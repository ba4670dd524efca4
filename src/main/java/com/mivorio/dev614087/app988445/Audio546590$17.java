package com.mivorio.dev614087.app988445;

final class Audio546590$17 implements DialogCallback
{
    final Audio546590 activity;
    final AudioItem item;

    Audio546590$17(Audio546590 audio546600, AudioItem audioItem)
    {
        activity = audio546600;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        activity.dismissDialog();
        activity.trackInfoTitle = item.title;
        // With no lookup result, the fields are blanked so values from the previous track are not
        // shown.
        if(trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Always cleared for items shown through this path.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // All fields are set before refreshing and showing dialog 2, so the dialog opens with
        // current values.
        activity.refreshTrackInfo();
        activity.showingTrackInfo = true;
        activity.clearAlbumBitmap();
        activity.showDialog(2);
    }
}
