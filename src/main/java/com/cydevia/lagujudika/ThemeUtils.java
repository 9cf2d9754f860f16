package com.cydevia.lagujudika;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

final class ThemeUtils {
    private ThemeUtils() {
    }

    static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        // Gives 0 when the theme doesn't set the attribute, so an unset colour and transparent
        // black look alike.
        int color = a.getColor(0, 0);
        // The TypedArray must not be read once it has been recycled.
        a.recycle();
        return color;
    }

    /**
     * The resource an attribute of the theme points at, or 0.
     */
    static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With false, references are not followed, so data holds the id of the resource the
        // attribute points at.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    static Context getThemedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /**
     * The theme's primary text colour: what stands on its background.
     */
    static int getForegroundColor(Context themed) {
        return getAttrColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * The theme's secondary text colour, for controls that are off; the active colour when the
     * theme gives none.
     */
    static int getInactiveColor(Context themed, int activeColor) {
        int color = getAttrColor(themed, android.R.attr.textColorSecondary);
        // A colour of exactly 0 counts as not given.
        return color != 0 ? color : activeColor;
    }
}
