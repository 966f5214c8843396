/*
 * Checks how ColumnGridLayoutManager sets its span count from Robolectric's device qualifiers. In
 * portrait it keeps the count it was given; in landscape it takes the count whose columns come
 * nearest the portrait width, and it keeps that count after the view is detached and attached
 * again.
 */
package com.alvaza.anakbandoffline.donate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * Places the grid in a live activity with 3 columns, then idles the main looper so layout has
     * run before the span count is read.
     */
    private static RecyclerView showGrid() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        activity.setContentView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        return recyclerView;
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
    public void keepsTheCountInPortrait() {
        assertEquals(3, ((GridLayoutManager) showGrid().getLayoutManager()).getSpanCount());
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-xxhdpi")
    public void landscapeGetsTheColumnWidthNearestPortraitOnceLaidOut() {
        // 1920 by 1080 pixels: 3 columns of 360 in portrait; 5 columns of 384 come nearest.
        RecyclerView recyclerView = showGrid();
        GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        assertEquals(5, layoutManager.getSpanCount());

        // Removing and re-adding the view attaches it again; idling runs the new layout, which
        // must still give 5 rather than a count derived from the current 5.
        ViewGroup parent = (ViewGroup) recyclerView.getParent();
        parent.removeView(recyclerView);
        parent.addView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("attached again, it computes from the portrait count", 5, layoutManager.getSpanCount());
    }
}
