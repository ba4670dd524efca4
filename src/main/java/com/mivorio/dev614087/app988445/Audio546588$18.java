package com.mivorio.dev614087.app988445;

final class Audio546588$18
  implements Runnable
{
  final Audio546588 audio;
  final AudioItem item;

  Audio546588$18(Audio546588 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // This does the same as the track-info callback when there is no track info. Dialog 3 is
    // removed before dialog 2 is shown.
    this.audio.removeDialog(3);
    this.audio.closeCurrentTrackInfoDialog();
    this.audio.startAutoHideTimer();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.updateTrackInfo();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
