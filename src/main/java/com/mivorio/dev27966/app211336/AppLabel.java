/*
 * Finds the app's display name from the application info, through its label resource or by loading
 * the label directly.
 */
package com.mivorio.dev27966.app211336;

import android.content.Context;

/**
 * The app's name, used in the share text when nothing is playing.
 */
public final class AppLabel {
    private AppLabel() {}

    /** The string resource of the app's label. */
    public static int resolve(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int labelRes) {
        // A labelRes of 0, or the unresolved -1, falls back to loadLabel through the package
        // manager.
        return labelRes > 0 ? context.getString(labelRes) : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
