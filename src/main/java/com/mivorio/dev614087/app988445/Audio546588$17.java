package com.mivorio.dev614087.app988445;

final class Audio546588$17
  implements TrackInfoCallback
{
  final Audio546588 audio;
  final AudioItem item;

  Audio546588$17(Audio546588 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    this.audio.closeCurrentTrackInfoDialog();
    this.audio.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      // When there is no track info, the artist, album and year are blanked so values from an
      // earlier track are not shown.
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    // The fields are set before this call so the update reads the new values. showingTrackInfo is
    // set before dialog 2 is shown.
    this.audio.updateTrackInfo();
    this.audio.showingTrackInfo = true;
    this.audio.startAutoHideTimer();
    this.audio.showDialog(2);
  }
}
