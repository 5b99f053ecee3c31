package com.brilenor.kaliasiska.skareggae;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;
import android.util.DisplayMetrics;

/**
 * Display settings and measures that decide the number of columns of a grid.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * Whether the settings screen's adaptive columns switch is on. It is on until the user turns it
     * off.
     */
    public static boolean useAdaptiveColumns(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("adaptive_columns", true);
    }

    /**
     * The narrower side of the display in pixels: the width in portrait. A column of this width
     * divided by the desired count keeps its width when the view is wider.
     */
    public static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
