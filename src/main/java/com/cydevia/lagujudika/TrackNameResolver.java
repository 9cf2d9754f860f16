package com.cydevia.lagujudika;

import android.content.Context;

final class TrackNameResolver {
    private TrackNameResolver() {
    }

    /**
     * The app's name, for a share text that names no track; the theme colour plays no part in it.
     */
    static String getAppName(Context context, int themeColor) {
        // themeColor is not read; the name is the application label from the package manager.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * The theme's primary colour.
     */
    static int getDefaultColor(Context context) {
        // Gives 0 when the theme sets no primary colour.
        return ThemeUtils.getAttrColor(context, R.attr.colorPrimary);
    }
}
