package com.peltevex.SholawatSyaikhonaMp3Offline262;

import android.content.Context;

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
     * The screen width in pixels.
     */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
