/*
 * Pure arithmetic on whole seconds, with a fixed locale and no state.
 */
package com.lantavel.drake.bestsong;

import java.util.Locale;

/**
 * Formats a playback position or duration in milliseconds for the time labels: "m:ss" below an
 * hour, "h:mm:ss" from an hour on (e.g. 65000 gives "1:05", 3725000 gives "1:02:05").
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    public static String format(int millis) {
        // Integer division drops the remainder, so 65999 ms also gives 1:05.
        int totalSeconds = millis / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device's locale.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
