/*
 * Holds a process-wide on/off switch that Analytics reads before each event; it is off until
 * enable runs, and volatile so other threads see changes.
 */
package com.cydevia.lagujudika;

import android.content.Context;

/**
 * Whether analytics events are sent.
 */
final class AnalyticsToggle {
    private static volatile boolean enabled;

    private AnalyticsToggle() {
    }

    static void enable(Context context) {
        enabled = true;
    }

    static void disable() {
        enabled = false;
    }

    static boolean isEnabled() {
        return enabled;
    }
}
