// Stand-in for the Android Support Library's MenuItemCompat helpers (not served here). The class and
// method names are single letters because the app calls them so.
package android.support.v4.view;

import android.app.ActivityThread;
import android.view.MenuItem;
import android.widget.ProgressBar;

public class g {

    /** Shows an indeterminate ProgressBar in place of the item (the item gives no Context, so the app's is used). */
    public static void b(MenuItem item) {
        item.setActionView(new ProgressBar(ActivityThread.currentApplication()));
    }

    /** Removes the action view put there by {@link #b(MenuItem)}. */
    public static void a(MenuItem item) {
        item.setActionView(null);
    }
}
