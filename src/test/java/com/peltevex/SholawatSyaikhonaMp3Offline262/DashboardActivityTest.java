/*
 * Builds the dashboard activity in Robolectric and checks what it shows and where its cells lead.
 * The first test walks the visible view tree to read every non-empty text, then clicks the first
 * five list cells, each of which must start its own player screen. The other tests check the
 * grid's column count on a wide landscape configuration, and check that the list drops its adapter
 * when the activity is destroyed.
 */
package com.peltevex.SholawatSyaikhonaMp3Offline262;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {
    @Test
    public void launchShowsTheSixEntriesAndTheScreenCellsOpenTheirScreens() {
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        List<String> texts = new ArrayList<>();
        // Texts come out in depth-first tree order, which the expected list below relies on.
        collectVisibleTexts(activity.getWindow().getDecorView(), texts);
        // What the screen shows, printed for the README's start command.
        texts.forEach(System.out::println);
        assertEquals(Arrays.asList("Sholawat Syaikhona 1", "Sholawat Syaikhona 2", "Sholawat Syaikhona 3",
                "Sholawat Syaikhona 4", "Sholawat Syaikhona 5", "Google Play", "Sholawat Syaikhona Mp3 Offline"), texts);

        RecyclerView list = activity.findViewById(R.id.dashboard_list);
        Class<?>[] screens = {Audioplayer_1602902993_d1e2a5fafd.class, Audioplayer_1602902996_56c6b3f9fd.class,
                Audioplayer_1602902998_01f198754f.class, Audioplayer_1602903000_a887e11c85.class,
                Audioplayer_1602903000_b78a50d052.class};
        // Each click must start one activity; getNextStartedActivity consumes it, so the next pass
        // sees only its own.
        for (int i = 0; i < screens.length; i++) {
            list.getChildAt(i).performClick();
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /**
     * Skips a view and all its children when it is not shown, and skips empty text views; only
     * ViewGroups are descended into.
     */
    private static void collectVisibleTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectVisibleTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land-mdpi")
    public void onALargeScreenTurnedSidewaysTheFullWidthGridGetsThreeColumns() {
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.dashboard_list);
        // Idling runs the pending layout passes, which the width and span count depend on.
        shadowOf(Looper.getMainLooper()).idle();

        // Upright the screen is 800 px wide, 2 columns of 400 px; of 2, 3, 4 columns the 1280 px list comes closest with 3.
        assertEquals(1280, list.getWidth());
        assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());

        // Taken out of the window and put back, it counts from the 2 columns it was made with again
        ViewGroup parent = (ViewGroup) list.getParent();
        parent.removeView(list);
        parent.addView(list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }

    @Test
    public void theAdapterIsDroppedWhenTheListLeavesTheWindow() {
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.dashboard_list);

        // Takes the activity through to destroyed; the list reference kept from before is then
        // checked directly.
        controller.pause().stop().destroy();

        assertNull(list.getAdapter());
    }
}
