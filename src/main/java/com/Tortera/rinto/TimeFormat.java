/*
 * Keeps whole seconds only, because integer division drops any remainder below a second.
 */
package com.Tortera.rinto;

import java.util.Locale;

/** Formats a position or duration in milliseconds as m:ss, or h:mm:ss from an hour on. */
public final class TimeFormat {

    private TimeFormat() {
    }

    public static String format(int millis) {
        // Negative input counts as 0. For example, 3725000 gives 3725 s, which formats as 1:02:05,
        // and 65000 gives 1:05.
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
