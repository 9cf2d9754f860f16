/*
 * Sends one analytics event through the shared Firebase tracker, and only while the toggle is on
 * and that tracker has been set.
 */
package com.cydevia.lagujudika;

import android.os.Bundle;

final class Analytics {
    private Analytics() {
    }

    /**
     * Sends the event through the tracker only while analytics is on.
     */
    static void logEvent(String category, String action, String label) {
        if (AnalyticsToggle.isEnabled() && AnalyticsTracker.firebaseAnalytics != null) {
            Bundle params = new Bundle();
            params.putString("category", category);
            params.putString("action", action);
            params.putString("label", label);
            // For example, category "Audio" gives the event name "audio_event".
            AnalyticsTracker.firebaseAnalytics.logEvent(category.toLowerCase() + "_event", params);
        }
    }
}
