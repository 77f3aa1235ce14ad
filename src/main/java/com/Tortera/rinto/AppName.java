/*
 * Looks up the app's label: getResourceId reads the label resource id from the application info,
 * and getText turns that id into its string.
 */
package com.Tortera.rinto;

import android.content.Context;

/** The app's name, as the share texts use it. */
public final class AppName {

    private AppName() {
    }

    /** The string resource id of the app's label. */
    public static int getResourceId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The text of the label id that getResourceId gave. */
    public static String getText(Context context, int nameId) {
        return context.getString(nameId);
    }
}
