package com.mivorio.dev614087.app988445;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
    final Audio546586 audio;

    UnableToGetTrackInfoRunnable(Audio546586 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is dismissed first so it does not stay on screen behind the toast.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
