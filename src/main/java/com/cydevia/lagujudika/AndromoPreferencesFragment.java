/*
 * Preference fragment whose a() override passes R.xml.one_signal_preferences to the inherited
 * a(int), then hands itself to OneSignalPreferenceBinder.bind.
 */
package com.cydevia.lagujudika;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void a() {
        a(R.xml.one_signal_preferences);
        OneSignalPreferenceBinder.bind(this);
    }
}
