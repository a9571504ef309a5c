package com.bravavo.tuljidev;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts for layout decisions.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    /** A large or extra-large screen counts as a tablet. */
    public static boolean isTablet(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The screen's width in portrait, in pixels: the shorter side of the display. */
    public static int getScreenWidth(Context context) {
        return Math.min(context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDisplayMetrics().heightPixels);
    }
}
