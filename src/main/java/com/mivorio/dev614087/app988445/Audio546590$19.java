package com.mivorio.dev614087.app988445;

import android.widget.Toast;

final class Audio546590$19 implements Runnable
{
    final Audio546590 activity;

    Audio546590$19(Audio546590 audio546600)
    {
        activity = audio546600;
    }

    @Override
    public final void run()
    {
        // On failure, only the pending dialog is removed and the toast is shown. Dialog 2 is not
        // opened.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
