/*
 * Shows the settings fragment as the whole content of the screen.
 */
package com.cydevia.lagujudika;

import android.app.Activity;
import android.os.Bundle;

/**
 * Hosts the settings screen.
 */
public class AndromoPreferencesActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the fragment manager restores the fragment itself, so adding another
        // here would stack a duplicate.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new AndromoPreferencesFragment())
                    .commit();
        }
    }
}
