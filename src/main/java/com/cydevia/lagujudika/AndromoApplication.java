/*
 * Application subclass that keeps the application context and resources in static fields, runs two
 * initializers around rate-prompt setup, and toggles analytics. attachBaseContext installs
 * MultiDex before onCreate runs. onCreate assigns the static fields before
 * ApplicationInitializer.init and LateInitializer.init, so getAppContext returns null until then.
 * Each launch writes the install date once and raises the stored launch count by one.
 */
package com.cydevia.lagujudika;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Date;

import rate.prompt.core.RatePreferences;
import rate.prompt.core.RatePrompt;

public class AndromoApplication extends AirBopApplication {
    private static Context appContext;
    private static Resources resources;

    public static Context getAppContext() {
        return appContext;
    }

    static void setAnalyticsEnabled(boolean enabled) {
        if (!enabled) {
            AnalyticsToggle.disable();
            SharedPreferences sharedPreferences;
            // Before onCreate assigns appContext, only AnalyticsToggle.disable runs and the false
            // flag is not saved.
            if ((appContext != null) && ((sharedPreferences = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(appContext)) != null)) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("enable_analytics_fa", false);
                editor.apply();
            }
        } else {
            // This branch passes appContext unchecked, so calling it before onCreate hands both
            // calls a null context.
            AnalyticsToggle.enable(appContext);
            AnalyticsTracker.firebaseAnalytics = FirebaseAnalytics.getInstance(appContext);
        }
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        resources = getResources();
        appContext = getApplicationContext();

        ApplicationInitializer.init(this);

        RatePrompt ratePrompt = RatePrompt.with(this);
        ratePrompt.installDays = 1;
        ratePrompt.launchTimes = 0;
        ratePrompt.remindInterval = 7;
        ratePrompt.dialogOptions.textResId = R.string.rate_popup_text;
        // Store the install date on the first launch, then count this launch
        if (ratePrompt.context.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).getLong("android_rate_install_date", 0L) == 0L) {
            SharedPreferences.Editor editor = RatePreferences.getEditor(ratePrompt.context);
            editor.putLong("android_rate_install_date", new Date().getTime());
            editor.apply();
        }
        // The stored count plus one is written back, so a stored 4 becomes 5 on this launch.
        int launchCount = RatePreferences.getLaunchTimes(ratePrompt.context) + 1;
        SharedPreferences.Editor editor = RatePreferences.getEditor(ratePrompt.context);
        editor.putInt("android_rate_launch_times", launchCount);
        editor.apply();

        LateInitializer.init(this);
    }
}
