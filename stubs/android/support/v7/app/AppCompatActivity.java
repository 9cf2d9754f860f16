// Stand-in for the Android Support Library's AppCompatActivity (not served here): a platform Activity
// with the custom non-configuration-instance hooks.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
