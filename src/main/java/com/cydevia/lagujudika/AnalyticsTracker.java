/*
 * Holds the shared Firebase Analytics instance; while it is null, Analytics sends nothing.
 */
package com.cydevia.lagujudika;

import com.google.firebase.analytics.FirebaseAnalytics;

final class AnalyticsTracker {
    static FirebaseAnalytics firebaseAnalytics;

    private AnalyticsTracker() {
    }
}
