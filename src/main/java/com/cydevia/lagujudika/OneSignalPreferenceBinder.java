/*
 * Connects a settings screen's analytics switch to the app-wide analytics setting.
 */
package com.cydevia.lagujudika;

import android.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

final class OneSignalPreferenceBinder {
    private OneSignalPreferenceBinder() {
    }

    /**
     * Turns analytics on or off with the switch; the switch stores its own value.
     */
    static void bind(PreferenceFragmentCompat fragment) {
        Preference analytics = fragment.findPreference("enable_analytics_fa");
        // A screen without this key gets no listener.
        if (analytics != null) {
            analytics.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The cast expects a Boolean, as a switch preference delivers; analytics is
                    // toggled before the change is accepted.
                    AndromoApplication.setAnalyticsEnabled((Boolean) newValue);
                    return true;
                }
            });
        }
    }
}
