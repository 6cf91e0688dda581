package com.peltevex.SholawatSyaikhonaMp3Offline262;

import android.content.Context;

/**
 * Opens store links. SKELETON.
 */
final class StoreLauncher {
    static boolean isAmazonBuild() {
        return false;
    }

    static boolean usesAlternateStore() {
        return false;
    }

    static String getAmazonAppId(String sublink) {
        return "";
    }

    static String getAlternateStoreLink(Context context, String sublink) {
        return null;
    }

    static void openLink(Context context, String uri, String fallbackUri) {
    }
}
