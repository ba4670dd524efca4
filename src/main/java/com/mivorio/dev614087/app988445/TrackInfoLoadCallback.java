package com.mivorio.dev614087.app988445;

final class TrackInfoLoadCallback implements TrackDataLoader.ChooserCallback
{
  final Audio546587 activity;
  final AudioItem item;

  TrackInfoLoadCallback(Audio546587 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onLoaded(TrackData trackData) {
    Audio546587.showTrackInfo(this.activity, this.item, trackData);
  }

  @Override
  public final void onError(String html, int reason) {
    // Only reasons -3 and -1 keep the returned HTML on the activity; other reasons are ignored.
    switch (reason) {
    default:
      break;
    case -3:
    case -1:
      this.activity.lastBadHtml = html;
    }
  }
}
