package com.alvaza.anakbandoffline.donate;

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

    private static ColumnGridLayoutManager showGrid() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        activity.setContentView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        return layoutManager;
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
    public void keepsTheCountInPortrait() {
        assertEquals(3, showGrid().getSpanCount());
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-xxhdpi")
    public void landscapeGetsTheColumnWidthNearestPortraitOnceLaidOut() {
        // 1920 by 1080 pixels: 3 columns of 360 in portrait; 5 columns of 384 come nearest.
        assertEquals(5, showGrid().getSpanCount());
    }
}
