// Stand-in for the Android Support Library's MultiDex (not served here): nothing to install.
package android.support.multidex;

import android.content.Context;

public final class MultiDex {

    /** Does nothing: the platform runtime (ART) already loads every dex file of the app. */
    public static void install(Context context) {
    }
}
