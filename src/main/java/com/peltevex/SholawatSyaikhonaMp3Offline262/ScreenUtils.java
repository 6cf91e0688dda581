/*
 * Derives two device measures from the context's resources: whether the screen is large enough for
 * adaptive columns, and its width in pixels when held upright.
 */
package com.peltevex.SholawatSyaikhonaMp3Offline262;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen measures.
 */
final class ScreenUtils {
    /**
     * True on a large screen: smallest width 600dp or more.
     */
    static boolean useAdaptiveColumns(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The width of the screen held upright, in pixels: its shorter side, in either orientation.
     */
    static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // E.g. 1920x1080 in landscape gives 1080, the same value as in portrait.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
