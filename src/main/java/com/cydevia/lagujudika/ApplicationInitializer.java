package com.cydevia.lagujudika;

import android.app.Application;
import android.support.v7.preference.PreferenceManager;

final class ApplicationInitializer {
    private ApplicationInitializer() {
    }

    /**
     * Applies the stored analytics choice before anything logs; analytics is on until turned off.
     */
    static void init(Application application) {
        // Reads the default shared preferences, where the support preference library stores its
        // settings.
        boolean enabled = PreferenceManager.getDefaultSharedPreferences(application)
                .getBoolean("enable_analytics_fa", true);
        AndromoApplication.setAnalyticsEnabled(enabled);
    }
}
