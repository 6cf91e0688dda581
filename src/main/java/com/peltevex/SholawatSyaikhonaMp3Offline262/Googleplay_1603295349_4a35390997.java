/*
 * Opens a store page for the sublink string resource, choosing the link form from StoreLauncher's
 * build checks.
 */
package com.peltevex.SholawatSyaikhonaMp3Offline262;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1603295349_4a35390997 {
    public void runIntent(Context context) {
        String sublink = context.getApplicationContext().getResources().getString(R.string.Googleplay_1603295349_4a35390997_sublink);

        if (StoreLauncher.isAmazonBuild()) {
            String amazonAppId = StoreLauncher.getAmazonAppId(sublink);
            // An empty app id means no link can be built, so a short toast is shown instead.
            if (amazonAppId.length() > 0) {
                StoreLauncher.openLink(context, "amzn://apps/" + amazonAppId, "http://www.amazon.com/gp/mas/dl/" + amazonAppId);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (StoreLauncher.usesAlternateStore()) {
            String preferredStore = StoreLauncher.getAlternateStoreLink(context, sublink);

            // Nothing is opened and no message is shown when no alternate link is found.
            if (preferredStore != null && !preferredStore.equals("")) {
                StoreLauncher.openLink(context, preferredStore, preferredStore);
            }
        } else {
            StoreLauncher.openLink(context, "market://" + sublink, (sublink.startsWith("details?") || sublink.startsWith("developer?") ? "http://play.google.com/store/apps/" : sublink.startsWith("dev?") ? "https://play.google.com/store/apps/" : "http://play.google.com/store/") + sublink);
        }
    }
}
