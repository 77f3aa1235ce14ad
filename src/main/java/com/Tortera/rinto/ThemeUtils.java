/*
 * Each reader wraps one attribute id in a one-element array, reads index 0 of the TypedArray with
 * a default, and recycles the array before returning. getAttrColor and resolveThemeAttr read the
 * context's own theme. getThemeStyle builds a separate theme from one style, and getPrimaryColor
 * and getSecondaryColor read that theme instead.
 */
package com.Tortera.rinto;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

/** Reads colours and styles from the theme. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour that a theme attribute holds, 0 when the theme sets none. */
    public static int getAttrColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        // An unset attribute also gives 0, so the result can't tell "unset" apart from a colour of
        // 0.
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    /** The style that a theme attribute names, 0 when the theme sets none. */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int resId = values.getResourceId(0, 0);
        values.recycle();
        return resId;
    }

    /** A theme holding only the given style. */
    public static Resources.Theme getThemeStyle(Context context, int styleId) {
        Resources.Theme theme = context.getResources().newTheme();
        // A new theme starts empty; force true lets the style's values replace any that are
        // already set.
        theme.applyStyle(styleId, true);
        return theme;
    }

    /** The style's colorPrimary, 0 when it sets none. */
    public static int getPrimaryColor(Resources.Theme theme) {
        return colorOf(theme, R.attr.colorPrimary, 0);
    }

    /** The style's colorAccent, or the fallback when it sets none. */
    public static int getSecondaryColor(Resources.Theme theme, int fallback) {
        return colorOf(theme, R.attr.colorAccent, fallback);
    }

    private static int colorOf(Resources.Theme theme, int attr, int fallback) {
        TypedArray values = theme.obtainStyledAttributes(new int[]{attr});
        int color = values.getColor(0, fallback);
        values.recycle();
        return color;
    }
}
