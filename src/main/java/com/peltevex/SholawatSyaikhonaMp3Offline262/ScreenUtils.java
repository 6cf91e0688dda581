package com.peltevex.SholawatSyaikhonaMp3Offline262;

import android.content.Context;

/**
 * Screen measures. SKELETON.
 */
final class ScreenUtils {
    static boolean useAdaptiveColumns(Context context) {
        return false;
    }

    static int getScreenWidth(Context context) {
        return 0;
    }
}
