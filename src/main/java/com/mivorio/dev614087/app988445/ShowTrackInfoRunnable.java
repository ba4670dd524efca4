package com.mivorio.dev614087.app988445;

final class ShowTrackInfoRunnable
  implements Runnable
{
  final Audio546587 activity;
  final AudioItem item;

  ShowTrackInfoRunnable(Audio546587 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Same display as TrackInfoReceiver, but without fetched metadata: artist, album and year are
    // always blank.
    this.activity.removeDialog(3);
    Audio546587.resetTrackInfo(this.activity);
    Audio546587.hideTrackInfoProgress(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // Views are refreshed after all fields are set and before dialog 2 is shown.
    Audio546587.updateTrackInfoViews(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
