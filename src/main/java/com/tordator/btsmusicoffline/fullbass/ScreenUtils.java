package com.tordator.btsmusicoffline.fullbass;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen measures for layouts.
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * True on screens whose smallest width is 600dp or more (tablets).
     */
    public static boolean isLargeScreen(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The screen's width as it is held upright, in px: the shorter side of the display.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

}
