package com.Tortera.rinto;

import android.content.Context;

/** The app's name, as the share texts use it. */
public final class ThemeColors {

    private ThemeColors() {
    }

    /** The string resource id of the app's label. */
    public static int getAccentColor(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The text of the label id that getAccentColor gave. */
    public static String getColorName(Context context, int nameId) {
        return context.getString(nameId);
    }
}
