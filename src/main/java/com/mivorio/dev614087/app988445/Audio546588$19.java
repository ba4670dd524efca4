package com.mivorio.dev614087.app988445;

import android.widget.Toast;

final class Audio546588$19
  implements Runnable
{
  final Audio546588 audio;

  Audio546588$19(Audio546588 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
