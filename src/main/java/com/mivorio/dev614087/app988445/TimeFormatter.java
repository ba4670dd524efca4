/*
 * Turns a play time in milliseconds into a clock string for display.
 */
package com.mivorio.dev614087.app988445;

import java.util.Locale;

/**
 * Formats a play time.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * m:ss, or h:mm:ss from one hour up.
     */
    public static String format(long millis) {
        // Seconds are rounded down: 3725000 ms gives 3725 s and 1 hour, so "1:02:05".
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
