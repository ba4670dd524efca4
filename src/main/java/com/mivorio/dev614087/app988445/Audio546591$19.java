package com.mivorio.dev614087.app988445;

import android.widget.Toast;

final class Audio546591$19 implements Runnable {

    final Audio546591 audio;

    @Override
    public final void run() {
        // Closes dialog 3 and shows a long toast. No track info fields are changed.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio546591$19(Audio546591 audio1) {
        audio = audio1;
    }
}
