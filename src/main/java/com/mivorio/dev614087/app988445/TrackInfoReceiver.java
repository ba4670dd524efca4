package com.mivorio.dev614087.app988445;

final class TrackInfoReceiver
  implements TrackInfoCallback
{
  final Audio546587 activity;
  final AudioItem item;

  TrackInfoReceiver(Audio546587 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Track info is reset before the new values are set. A null trackInfo gives empty strings
    // rather than nulls, so the views show blanks.
    this.activity.removeDialog(3);
    Audio546587.resetTrackInfo(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio546587.updateTrackInfoViews(this.activity);
    // The flag is set before showDialog(2), so it is already true when the dialog is shown.
    this.activity.showingTrackInfo = true;
    Audio546587.hideTrackInfoProgress(this.activity);
    this.activity.showDialog(2);
  }
}
