package com.mivorio.dev614087.app988445;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
    final Audio546589 outer;

    UnableToGetTrackInfoRunnable(Audio546589 tia) { outer = tia; }

    @Override
    public final void run() {
        // Dialog 3 is removed here as well, before the toast appears.
        outer.removeDialog(3);

		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
    }
}
