package com.cydevia.lagujudika;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: sets the content through the setContentView() hook, then the
 * action bar with its up navigation, and hands the toolbar colours on once the views are built; adds the base menu with Settings;
 * logs the screen view and gives ads a delayed second chance to load.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * onDelayedAdLoad runs 3000 ms, or 3 seconds, after onCreate.
     */
    private static final long DELAYED_AD_LOAD_MILLIS = 3000L;

    /**
     * Created with the activity on the main thread, so the delayed load runs on that thread.
     */
    private final Handler adHandler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether an optional module of the app is built in: a bool resource named
     * {module}_module set to true.
     */
    public static class ModuleChecker {
        /**
         * Example: module "audio" looks up the bool audio_module; with no such resource the id is
         * 0 and the module counts as off.
         */
        public boolean isModuleEnabled(Context context, String module) {
            Resources res = context.getResources();
            int id = res.getIdentifier(module + "_module", "bool", context.getPackageName());
            return id != 0 && res.getBoolean(id);
        }
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * True when the screen colours the status bar itself; otherwise the base gives it the toolbar
     * colour.
     */
    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    /**
     * Receives the toolbar's background and foreground colours once they are known.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen's own layout goes in before the action bar is configured.
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            } else {
                // The up arrow shows for detail screens, or when some parent class loads in this
                // build.
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || getParentClass() != null);
            }
        }
        Analytics.logEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
        // onDestroy removes this, so the delayed load never runs after the screen is gone.
        adHandler.postDelayed(delayedAdLoad, DELAYED_AD_LOAD_MILLIS);
    }

    /**
     * The toolbar colours go out once the screen has built its views.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            int background = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // -1 stands for none when the theme names no toolbar_theme; as an ARGB int it equals
            // opaque white.
            int foreground = toolbarTheme != 0
                    ? ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme)) : -1;
            if (!getHandleCustomWindowColor()) {
                // The status bar takes the toolbar background unless the screen colours it itself.
                getWindow().setStatusBarColor(background);
            }
            onToolbarSwatchReady(background, foreground);
        }
    }

    @Override
    public void onDestroy() {
        // Drops a delayed ad load that has not run yet.
        adHandler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /**
     * The first parent screen that can be reached, or null.
     */
    private Class<?> getParentClass() {
        // Names are tried in order and the first class that loads wins; an unreachable parent or
        // no loadable name gives null.
        if (isParentReachable()) {
            for (String name : getParentClassNamesArray()) {
                try {
                    return Class.forName(name);
                } catch (ClassNotFoundException e) {
                    // Not in this build: try the next one
                }
            }
        }
        return null;
    }

    /**
     * Returning true keeps the menu shown; the base menu adds the Settings item.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseMenu) {
        if (addBaseMenu) {
            inflater.inflate(R.menu.andromo_base_menu, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.settings) {
            startActivity(new Intent(this, AndromoPreferencesActivity.class));
            return true;
        }
        if (id == android.R.id.home) {
            Class<?> parent = getParentClass();
            if (parent != null) {
                // CLEAR_TOP brings back an instance of the parent already in the task and closes
                // the screens above it.
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            // This screen finishes even when no parent class loads.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
