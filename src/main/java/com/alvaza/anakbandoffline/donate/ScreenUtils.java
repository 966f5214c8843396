package com.alvaza.anakbandoffline.donate;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/** What ColumnGridLayoutManager needs to know of the screen. */
public final class ScreenUtils {
    private ScreenUtils() {
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** The display's width in portrait, its shorter side, in pixels. */
    public static int getPortraitWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The smaller side is the portrait width in either orientation: 1920 by 1080 pixels gives
        // 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
