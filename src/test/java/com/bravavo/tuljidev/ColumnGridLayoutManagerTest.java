package com.bravavo.tuljidev;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /** Attaches a full-width RecyclerView with 3 columns, as the players do, that many times, and returns the span count after the last layout. */
    private static int spanCountAfterLayout(int attaches) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        for (int i = 0; i < attaches; i++) {
            activity.setContentView(recyclerView); // detaches it from the window first, after the first time
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1600, recyclerView.getWidth());
        return layoutManager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1600dp-h1200dp-normal-land-mdpi")
    public void phoneKeepsTheSpanCount() {
        assertEquals(3, spanCountAfterLayout(1));
    }

    @Test
    @Config(qualifiers = "w1600dp-h1200dp-large-land-mdpi")
    public void tabletWidensToTheClosestColumnWidthAndStopsWhenTheDifferenceGrows() {
        // portrait width 1200 / 3 = 400: 3 columns of the 1600 px view give 533, 4 give 400, 5 give 320 (growing again)
        assertEquals(4, spanCountAfterLayout(1));
        // attached again, it widens from the 3 columns asked for, not from the 4 it already has
        assertEquals(4, spanCountAfterLayout(2));
    }
}
