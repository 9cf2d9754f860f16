/*
 * Formats a playback position given in milliseconds as clock text for display.
 */
package com.cydevia.lagujudika;

import java.util.Locale;

final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * m:ss, or h:mm:ss from an hour on.
     */
    static String format(int millis) {
        // Negative input counts as zero. For example, 3,725,000 ms becomes 3725 s, which prints as
        // 1:02:05, and 65,000 ms prints as 1:05.
        int seconds = Math.max(0, millis) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
