package com.pelveno.nafs;

import android.content.Context;

/**
 * Answers about the screen of the device a context runs on.
 */
public final class DisplayUtils {
    // The smallest screen width, in dp, from which a device counts as a tablet.
    private static final int TABLET_MIN_WIDTH_DP = 600;

    /**
     * Holds only static methods; never instantiated.
     */
    private DisplayUtils() {
    }

    /**
     * @return true if the smallest width of the screen is that of a tablet (600dp or more).
     */
    public static boolean isTablet(Context context) {
        // The smallest width does not change with rotation, so a device counts the same in both
        // orientations.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP;
    }

    /**
     * @return the width of the screen in pixels, in its current orientation.
     */
    public static int getScreenWidth(Context context) {
        // Unlike isTablet's measure, this changes with rotation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
