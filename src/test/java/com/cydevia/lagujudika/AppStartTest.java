/*
 * Robolectric tests covering application start-up, the analytics switch on the settings screen and
 * the measuring of AspectRatioImageView. The first test runs the application's onCreate again on
 * stored rating counters. The settings test drives the real preference screen and checks whether
 * an analytics event reaches the log. The view tests measure a 100 by 50 drawable, a 2:1 ratio,
 * against various bounds.
 */
package com.cydevia.lagujudika;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start, its settings screen and the aspect-ratio view.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final AndromoApplication app = (AndromoApplication) RuntimeEnvironment.getApplication();

    private SharedPreferences ratePrefs() {
        // This is the rating counter file that the application's start writes to.
        return app.getSharedPreferences("android_rate_pref_file", 0);
    }

    @Test
    public void startStoresInstallDateOnceAndCountsEveryLaunch() {
        // Robolectric has already run onCreate once before the test, so a start has been counted
        // and an install date stored.
        long installDate = ratePrefs().getLong("android_rate_install_date", 0L);
        assertTrue(installDate > 0);
        assertEquals(1, ratePrefs().getInt("android_rate_launch_times", 0));

        // A nonzero install date is in place before the second start, so that start must keep 1234
        // and only bump the launch count from 4 to 5.
        ratePrefs().edit().putInt("android_rate_launch_times", 4).putLong("android_rate_install_date", 1234L).commit();
        app.onCreate();
        assertEquals(5, ratePrefs().getInt("android_rate_launch_times", 0));
        assertEquals(1234L, ratePrefs().getLong("android_rate_install_date", 0L));
    }

    private static boolean analyticsReached() {
        // The log is cleared first, so only this one event is inspected.
        ShadowLog.clear();
        Analytics.logEvent("Audio", "Play", "Audio505309");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            // An "audio_event" line under the FirebaseAnalytics tag means the event got through
            // while analytics is on.
            if (item.msg.contains("audio_event")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void settingsSwitchTurnsAnalyticsOffAndOnAndNextStartKeepsIt() {
        ActivityController<AndromoPreferencesActivity> controller =
                Robolectric.buildActivity(AndromoPreferencesActivity.class).setup();
        PreferenceFragment fragment = (PreferenceFragment) controller.get().getFragmentManager()
                .findFragmentById(android.R.id.content);
        SwitchPreference analytics = (SwitchPreference) fragment.findPreference("enable_analytics_fa");
        assertTrue(analytics.isChecked());
        assertTrue(analyticsReached());

        ListView list = fragment.getView().findViewById(android.R.id.list);
        // The analytics switch is the list's first row, so clicking position 0 toggles it.
        list.performItemClick(null, 0, 0);
        assertFalse(analytics.isChecked());
        assertFalse(analyticsReached());
        SharedPreferences defaults = android.preference.PreferenceManager.getDefaultSharedPreferences(app);
        // The switch writes to the default preferences, which is what the next start reads.
        assertFalse(defaults.getBoolean("enable_analytics_fa", true));

        list.performItemClick(null, 0, 0);
        assertTrue(analyticsReached());

        // Writing false directly and then restarting checks that onCreate applies the stored
        // setting by itself, without the settings screen.
        defaults.edit().putBoolean("enable_analytics_fa", false).commit();
        app.onCreate();
        assertFalse(analyticsReached());
    }

    /**
     * The drawable's intrinsic size is 100 by 50, and both dimensions are measured AT_MOST, so the
     * view picks a size within the bounds.
     */
    private AspectRatioImageView measure(String fit, int width, int height, int padding) {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fit, fit).build();
        AspectRatioImageView view = new AspectRatioImageView(app, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        view.setPadding(padding, 0, padding, 0);
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void aspectRatioViewFitsItsDrawableToTheBound() {
        // Fitting both dimensions in 300 by 100 means height is the limit: 100 tall gives 200 wide
        // at 2:1.
        AspectRatioImageView both = measure("width|height", 300, 100, 0);
        assertEquals(200, both.getMeasuredWidth());
        assertEquals(100, both.getMeasuredHeight());

        // With only width fitted, 300 wide gives 150 tall, even though up to 1000 is allowed.
        // Fitting only height to 100 gives a width of 200.
        assertEquals(150, measure("width", 300, 1000, 0).getMeasuredHeight());
        assertEquals(200, measure("height", 1000, 100, 0).getMeasuredWidth());

        AspectRatioImageView sizeless = measure("width|height", 300, 100, 0);
        // A ColorDrawable has no intrinsic size, so there is no ratio to apply, and the EXACTLY
        // specs decide the size unchanged.
        sizeless.setImageDrawable(new ColorDrawable(0xFF000000));
        sizeless.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
        assertEquals(300, sizeless.getMeasuredWidth());
        assertEquals(100, sizeless.getMeasuredHeight());
    }

    @Test
    public void aspectRatioViewNarrowsToTheNamedAncestor() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, "width|height")
                .addAttribute(R.attr.parentId, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build();
        FrameLayout ancestor = new FrameLayout(app);
        ancestor.setId(android.R.id.content);
        // The named ancestor is 400 wide, and the view's width ratio of 0.5 is applied to it
        // rather than to the 1000 the parent would allow.
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        FrameLayout parent = new FrameLayout(app);
        ancestor.addView(parent);
        AspectRatioImageView view = new AspectRatioImageView(app, attrs);
        parent.addView(view);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        view.setPadding(10, 0, 10, 0);
        view.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        // 400 x 0.5 - 20 padding gives 180, then the padding is added back
        assertEquals(200, view.getMeasuredWidth());
        // Height comes from the 180 content width at 2:1, which gives 90. Horizontal padding does
        // not add to the height.
        assertEquals(90, view.getMeasuredHeight());
    }
}
