/*
 * Looks up styles and colours in themes for code that draws the player controls. A caller resolves
 * a style attribute to a resource id with resolveThemeAttr, wraps the context in that style with
 * obtainTheme, and then reads colours from the wrapped context. Every colour read goes through one
 * private method, which falls back to a given default.
 */
package com.NortaRa.SongsAsianGames2018Offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours of the player controls, taken from the screen's theme and from the toolbar theme that
 * R.attr.toolbar_theme names.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id that attribute attr refers to in the context's theme, or 0 when the theme
     * does not set it.
     */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The true flag follows references, so an attribute that points at another attribute
        // yields the final resource id.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The context's theme with the style themeResId laid over it.
     */
    public static Context obtainTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The theme's primary text colour, the colour of icons and text drawn on the toolbar.
     */
    public static int getActiveColor(Context theme) {
        return resolveColor(theme, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /**
     * The theme's secondary text colour, or activeColor when the theme has none.
     */
    public static int getInactiveColor(Context theme, int activeColor) {
        return resolveColor(theme, android.R.attr.textColorSecondary, activeColor);
    }

    /**
     * The colour that the colour attribute attr has in the context's theme, 0 when it is unset.
     */
    public static int resolveColor(Context context, int attr) {
        return resolveColor(context, attr, 0);
    }

    private static int resolveColor(Context context, int attr, int defaultColor) {
        // Reads from the context's current theme; the one-element array puts the attribute at
        // index 0.
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        int color = values.getColor(0, defaultColor);
        // A TypedArray is pooled, so it is recycled straight after the read and must not be
        // touched afterwards.
        values.recycle();
        return color;
    }
}
