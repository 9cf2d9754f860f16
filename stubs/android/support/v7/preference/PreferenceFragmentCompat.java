// Stand-in for the Android Support Library's PreferenceFragmentCompat (not served here): the platform
// PreferenceFragment. Methods named a are the names the app uses.
package android.support.v7.preference;

import android.os.Bundle;

@SuppressWarnings("deprecation")
public abstract class PreferenceFragmentCompat extends android.preference.PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a();
    }

    /** Builds the preference screen. */
    public abstract void a();

    /** Adds the preferences from an XML resource. */
    public void a(int xmlResId) {
        addPreferencesFromResource(xmlResId);
    }
}
