package com.mivorio.dev614087.app988445;

import android.widget.Toast;

final class TrackInfoFailedRunnable
  implements Runnable
{
  final Audio546587 activity;

  TrackInfoFailedRunnable(Audio546587 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // The duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1)
      .show();
  }
}
