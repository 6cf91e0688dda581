/*
 * Decides which store links apply and opens them. The build flags are compile-time constants set
 * to false, so isAmazonBuild and usesAlternateStore always return false, and getAlternateStoreLink
 * always returns null. openLink tries the primary URI, then the fallback, and shows a toast when
 * no activity handles either one.
 */
package com.peltevex.SholawatSyaikhonaMp3Offline262;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens store links.
 */
final class StoreLauncher {
    // The store this build is for: this is the Google Play build, so neither is set.
    private static final boolean AMAZON_BUILD = false;
    private static final boolean ALTERNATE_STORE = false;

    static boolean isAmazonBuild() {
        return AMAZON_BUILD;
    }

    static boolean usesAlternateStore() {
        return ALTERNATE_STORE;
    }

    /**
     * The app id of a "details?id=X" sublink, or "" when the sublink has none.
     */
    static String getAmazonAppId(String sublink) {
        if (sublink.startsWith("details?")) {
            String id = Uri.parse("market://" + sublink).getQueryParameter("id");
            if (id != null) {
                return id;
            }
        }
        return "";
    }

    /**
     * The alternate store's link for the sublink, or null: this build has no alternate store link resource.
     */
    static String getAlternateStoreLink(Context context, String sublink) {
        return null;
    }

    /**
     * Opens uri, or fallbackUri when no app takes uri; tells the user when neither opens.
     */
    static void openLink(Context context, String uri, String fallbackUri) {
        // Only ActivityNotFoundException is caught at each step; any other exception from
        // startActivity propagates to the caller.
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUri)));
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
