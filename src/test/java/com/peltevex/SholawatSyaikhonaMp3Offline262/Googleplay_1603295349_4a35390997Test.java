package com.peltevex.SholawatSyaikhonaMp3Offline262;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Googleplay_1603295349_4a35390997Test {
    /**
     * Shared tail of both store links; the market and web forms differ only in what comes before
     * it.
     */
    private static final String SUBLINK = "details?id=com.peltevex.SholawatSyaikhonaMp3Offline262";

    /**
     * JUnit makes a new test instance per method, so each test gets its own set-up activity.
     */
    private final DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();

    /**
     * Returns the activity the cell started, or null when none was.
     */
    private Intent tapStoreCell() {
        RecyclerView list = activity.findViewById(R.id.dashboard_list);
        list.getChildAt(5).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void theStoreCellOpensTheMarketLink() {
        Intent intent = tapStoreCell();

        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://" + SUBLINK, intent.getDataString());
    }

    @Test
    public void withNoMarketAppTheWebLinkOpensAndWithNeitherTheUserIsTold() {
        // Activities must now resolve, as on a device; nothing takes market:// or, at first, http.
        shadowOf(activity.getApplication()).checkActivities(true);
        // Nothing resolves either link, so no activity starts and a toast reports it.
        assertNull(tapStoreCell());
        assertEquals(activity.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());

        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/" + SUBLINK));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        // Registers a browser only for the web store intent, so the market link still fails and
        // the web one is used.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);

        assertEquals(web.getData(), tapStoreCell().getData());
    }
}
