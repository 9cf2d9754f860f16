// Stand-in for a rate-this-app prompt library's preference store (not served here).
package rate.prompt.core;

import android.content.Context;
import android.content.SharedPreferences;

public class RatePreferences {

    private static final String PREF_FILE = "android_rate_pref_file";
    private static final String KEY_LAUNCH_TIMES = "android_rate_launch_times";

    public static SharedPreferences.Editor getEditor(Context context) {
        return context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).edit();
    }

    public static int getLaunchTimes(Context context) {
        return context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).getInt(KEY_LAUNCH_TIMES, 0);
    }
}
