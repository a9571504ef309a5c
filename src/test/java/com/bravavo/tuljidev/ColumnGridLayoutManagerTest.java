package com.bravavo.tuljidev;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /** Attaches a 1600 px wide RecyclerView with 3 columns and returns the span count after layout. */
    private static int spanCountAfterLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        activity.setContentView(recyclerView, new FrameLayout.LayoutParams(1600, 400));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1600, recyclerView.getWidth());
        return layoutManager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-normal-mdpi")
    public void phoneKeepsTheSpanCount() {
        assertEquals(3, spanCountAfterLayout());
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-large-mdpi")
    public void tabletWidensToTheClosestColumnWidthAndStopsWhenTheDifferenceGrows() {
        // desired width 1200 / 3 = 400: 3 columns give 533, 4 give 400, 5 give 320 (growing again)
        assertEquals(4, spanCountAfterLayout());
    }
}
