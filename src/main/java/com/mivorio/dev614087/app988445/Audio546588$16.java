package com.mivorio.dev614087.app988445;

final class Audio546588$16
  implements ItemInfoTask.ItemCallback
{
  final Audio546588 audio;
  final AudioItem item;

  Audio546588$16(Audio546588 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    // Only error codes -3 and -1 keep the html in lastBadHtml; other codes leave it unchanged.
    if ((errorCode == -3) || (errorCode == -1))
      this.audio.lastBadHtml = html;
  }

  @Override
  public final void onResult(LoadResult result)
  {
    this.audio.addTrackInfoToPlaylist(this.item, result);
  }
}
