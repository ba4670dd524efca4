/*
 * Answers playback settings; the player type is a constant, so the context is not consulted.
 */
package com.mivorio.dev614087.app988445;

import android.content.Context;

/**
 * The playback preferences of the app.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * How tracks are played: always streamed.
     */
    public static PlayerType getPlayerType(Context ctx) {
        return PlayerType.STREAM;
    }
}
