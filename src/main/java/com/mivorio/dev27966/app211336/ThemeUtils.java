/*
 * Turns theme attributes into resource ids and colour ints for the music controls, and each helper
 * returns 0 when the theme does not define the attribute. getThemedContext wraps a context in a
 * given theme, so that getTextColor and getInactiveColor read that theme's attributes rather than
 * the caller's.
 */
package com.mivorio.dev27966.app211336;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads the toolbar theme's colours for the music controls.
 */
public final class ThemeUtils {
    private ThemeUtils() {}

    /** The resource id a theme attribute points at, 0 when it is not set. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows attribute references to the final resource, so value.resourceId is
        // the id the chain ends at.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, or the active colour at half its alpha. */
    public static int getInactiveColor(Context themed, int active) {
        int secondary = resolveColor(themed, android.R.attr.textColorSecondary);
        // A theme colour of exactly 0 also takes the fallback. The fallback keeps the RGB bits and
        // shifts the alpha down one bit, so 0xFF202020 becomes 0x7F202020.
        return secondary != 0 ? secondary : (active & 0x00ffffff) | ((active >>> 25) << 24);
    }

    /** The colour a theme attribute gives, 0 when it gives none. */
    public static int resolveColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, 0);
        } finally {
            // Recycling in finally returns the TypedArray to its pool even when getColor throws.
            array.recycle();
        }
    }
}
